package albumhost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/**
 * People and faces acts. No face-finding model is behind this stand-in: it finds no face in a
 * photo and tells no one apart. A face exists only because faceadd drew it on a photo; persons
 * come from faceadd, faceassign and facesplit. Its one guess is plain: a loose face on a photo
 * where someone is then tagged by name is put to the user as that person (pending, confirm 3).
 * pid is a photo id in faceadd, persontag and personuntag, a person id in personname, personme,
 * persondel, faceassign and personface; sid is a person id.
 */
public final class PeopleActs {
    private static final int PAGE = 30, PICK = 20, TAG = 30;

    public static final class Person {
        public int id, owner, face;
        public String name = "", relation = "";
        public boolean me;
        /** Photos this person is tagged on by name, without a face. */
        public final Set<Integer> tags = new LinkedHashSet<>();
    }

    /** A box on a photo (fractions), t in ms for a video; confirm 0 auto, 1 confirmed, 3 pending. */
    public static final class Face {
        public int id, owner, photo, person, confirm;
        public long t;
        public double x1, y1, x2, y2;
        /** Persons the user said this face is not. */
        final Set<Integer> not = new HashSet<>();
    }

    public static final class People {
        public final List<Person> persons = new ArrayList<>();
        public final List<Face> faces = new ArrayList<>();
        private int nextPerson = 1, nextFace = 1;

        public Person person(int owner, String name) {
            Person p = new Person();
            p.id = nextPerson++;
            p.owner = owner;
            p.name = name;
            persons.add(p);
            return p;
        }

        public Face face(Photo on, int person, int confirm, double x1, double y1, double x2, double y2) {
            Face f = new Face();
            f.id = nextFace++;
            f.owner = on.owner;
            f.photo = on.id;
            f.person = person;
            f.confirm = confirm;
            f.x1 = x1;
            f.y1 = y1;
            f.x2 = x2;
            f.y2 = y2;
            faces.add(f);
            return f;
        }
    }

    public static People of(Host h) {
        return h.part(People.class, People::new);
    }

    static void register(Host h) {
        h.authed("persons", r -> {
            People s = of(h);
            String q = r.p("q").trim();
            int min = r.i("min_photos");
            List<Person> all = sorted(h, s, r.account, p -> {
                int n = photos(h, s, p).size();
                return n > 0 && (min == 1 ? n == 1 : n >= min) && (q.isEmpty() || matches(p, q));
            });
            boolean hasMe = false;
            int pending = 0;
            for (Person p : s.persons) hasMe |= p.owner == r.account.id && p.me;
            for (Face f : s.faces) if (f.owner == r.account.id && f.confirm == 3) pending++;
            int size = r.i("pagesize") > 0 ? r.i("pagesize") : 60, from = (Math.max(1, r.i("page")) - 1) * size;
            List<Object> list = new ArrayList<>();
            for (int i = from; i < Math.min(all.size(), from + size); i++) list.add(card(h, all.get(i)));
            return Reply.ok("", Json.of("list", list, "has_more", all.size() > from + size ? 1 : 0,
                    "has_me", hasMe ? 1 : 0, "needs_me", !hasMe && counted(h, r.account) > 0 ? 1 : 0,
                    "pending", pending));
        });
        h.authed("personpending", r -> faces(of(h), r, f -> f.owner == r.account.id && f.confirm == 3));
        h.authed("personfaces", r -> {
            Person p = find(h, r, r.i("sid"));
            return p == null ? Reply.fail("没有这个人") : faces(of(h), r, f -> f.person == p.id);
        });
        h.authed("faceconfirm", r -> {
            Face f = face(h, r);
            if (f == null || f.person <= 0) return Reply.fail("这张脸还没归到谁名下");
            f.confirm = 1;
            return Reply.ok("确认了", new Json());
        });
        h.authed("facereject", r -> {
            Face f = face(h, r);
            if (f == null) return Reply.fail("没有这张脸");
            f.not.add(f.person);
            f.person = 0;
            f.confirm = 0;
            return Reply.ok("好的，不是这个人", new Json());
        });
        h.authed("facesplit", r -> {
            Face f = face(h, r);
            if (f == null) return Reply.fail("没有这张脸");
            f.not.add(f.person);
            f.person = of(h).person(r.account.id, "").id;
            f.confirm = 1;
            return Reply.ok("拆出来了", Json.of("personid", f.person));
        });
        h.authed("faceassign", r -> {
            Face f = face(h, r);
            if (f == null) return Reply.fail("没有这张脸");
            Person p = r.i("pid") > 0 ? find(h, r, r.i("pid")) : named(h, r);
            if (p == null) return Reply.fail(r.i("pid") > 0 ? "没有这个人" : "先写个名字");
            f.person = p.id;
            f.confirm = 1;
            p.tags.remove(f.photo);
            return Reply.ok("归到「" + label(p) + "」名下了", people(h, f.photo));
        });
        h.authed("faceadd", r -> {
            Photo ph = h.photo(r.i("pid"));
            if (ph == null || ph.owner != r.account.id) return Reply.fail("没有这张照片");
            double[] b = box(r.p("box"));
            if (b == null) return Reply.fail("框不对，再框一次");
            Person p = r.i("person") > 0 ? find(h, r, r.i("person")) : named(h, r);
            if (p == null) return Reply.fail(r.i("person") > 0 ? "没有这个人" : "先写个名字");
            of(h).face(ph, p.id, 1, b[0], b[1], b[2], b[3]).t = Math.max(0, r.l("t"));
            p.tags.remove(ph.id);
            return Reply.ok("加上了", people(h, ph.id));
        });
        h.authed("personname", r -> {
            Person p = find(h, r, r.i("pid"));
            if (p == null) return Reply.fail("没有这个人");
            if (r.form.containsKey("name")) p.name = r.p("name").trim();
            if (r.form.containsKey("relation")) p.relation = r.p("relation").trim();
            return Reply.ok("改好了", card(h, p));
        });
        h.authed("personme", r -> {
            Person p = find(h, r, r.i("pid"));
            if (p == null) return Reply.fail("没有这个人");
            boolean me = r.i("isme") == 1;
            if (me) for (Person o : of(h).persons) if (o.owner == p.owner) o.me = false;
            p.me = me;
            return Reply.ok(me ? "记住了，这就是你" : "好的，这不是你", card(h, p));
        });
        h.authed("personmerge", r -> {
            Person from = find(h, r, r.i("from")), to = find(h, r, r.i("to"));
            if (from == null || to == null || from == to) return Reply.fail("没法合并这两个人");
            for (Face f : of(h).faces) if (f.person == from.id) f.person = to.id;
            to.tags.addAll(from.tags);
            to.me |= from.me;
            of(h).persons.remove(from);
            return Reply.ok("合并好了", new Json());
        });
        h.authed("persondel", r -> {
            Person p = find(h, r, r.i("pid"));
            if (p == null) return Reply.fail("没有这个人");
            for (Face f : of(h).faces) {
                if (f.person != p.id) continue;
                f.person = 0;
                f.confirm = 0;
            }
            of(h).persons.remove(p);
            return Reply.ok("删掉了", new Json());
        });
        h.authed("personmergelist", r -> pick(h, r, PICK, p -> p.id != r.i("sid"), ""));
        h.authed("persontaglist", r -> pick(h, r, TAG, p -> true, "常出现的人"));
        h.authed("persontag", r -> {
            Photo ph = h.photo(r.i("pid"));
            Person p = find(h, r, r.i("person"));
            if (ph == null || ph.owner != r.account.id || p == null) return Reply.fail("没有这张照片或这个人");
            for (Face f : of(h).faces) if (f.photo == ph.id && f.person == p.id) return Reply.fail("已经在这张照片上了");
            if (!p.tags.add(ph.id)) return Reply.fail("已经在这张照片上了");
            for (Face f : of(h).faces) {
                if (f.photo != ph.id || f.person != 0 || f.not.contains(p.id)) continue;
                f.person = p.id;     // the plain guess: this loose face is the one just tagged
                f.confirm = 3;
                break;
            }
            return Reply.ok("标上了", people(h, ph.id));
        });
        h.authed("personuntag", r -> {
            Person p = find(h, r, r.i("person"));
            if (p == null || !p.tags.remove(r.i("pid"))) return Reply.fail("这个人没有标在这张照片上");
            return Reply.ok("拿掉了", people(h, r.i("pid")));
        });
        h.authed("personface", r -> {
            Person p = find(h, r, r.i("pid"));
            Face f = face(h, r);
            if (p == null || f == null || f.person != p.id) return Reply.fail("这个人名下没有这张脸");
            p.face = f.id;
            return Reply.ok("", new Json());
        });
        h.authed("face", r -> {
            Face f = face(h, r);
            Photo ph = f == null ? null : h.photo(f.photo);
            BufferedImage img = ph == null || ph.video ? null : ImageIO.read(new ByteArrayInputStream(ph.bytes));
            if (img == null) return Reply.fail("这张脸截不出来");
            int x = (int) (f.x1 * img.getWidth()), y = (int) (f.y1 * img.getHeight());
            int w = Math.max(1, Math.min(img.getWidth() - x, (int) ((f.x2 - f.x1) * img.getWidth())));
            int hh = Math.max(1, Math.min(img.getHeight() - y, (int) ((f.y2 - f.y1) * img.getHeight())));
            BufferedImage out = new BufferedImage(w, hh, BufferedImage.TYPE_INT_RGB);
            out.getGraphics().drawImage(img, -x, -y, null);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(out, "jpg", bytes);
            return Reply.bytes("image/jpeg", bytes.toByteArray());
        });
        h.stats.add((r, j) -> {
            for (Person p : of(h).persons) if (p.owner == r.account.id && p.me) j.put("me", card(h, p));
            j.put("persons", counted(h, r.account));
        });
    }

    /** The people of one photo as the app reads them: persons[] (tag 1 = by name, no face) and loose faces[]. */
    public static Json people(Host h, int photo) {
        People s = of(h);
        List<Object> persons = new ArrayList<>(), loose = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        for (Face f : s.faces) {
            if (f.photo != photo) continue;
            Person p = person(s, f.person);
            if (p == null) loose.add(Json.of("id", f.id));
            else if (seen.add(p.id)) persons.add(chip(p, f.id, 0));
        }
        for (Person p : s.persons) if (p.tags.contains(photo) && seen.add(p.id)) persons.add(chip(p, avatar(s, p), 1));
        return Json.of("persons", persons, "faces", loose);
    }

    /** A person card (CardItem keys). */
    public static Json card(Host h, Person p) {
        String label = label(p);
        return Json.of("key", "person:" + p.id, "pid", p.id, "title", label, "name", p.name,
                "relation", p.relation, "count", photos(h, of(h), p).size(), "face", avatar(of(h), p),
                "is_me", p.me ? 1 : 0, "scope", Json.of("scope", "person", "sid", String.valueOf(p.id), "title", label));
    }

    private static Json chip(Person p, int face, int tag) {
        return Json.of("id", p.id, "face", face, "name", p.name, "relation", p.relation,
                "is_me", p.me ? 1 : 0, "tag", tag);
    }

    private static String label(Person p) {
        return !p.name.isEmpty() ? p.name : !p.relation.isEmpty() ? p.relation : p.me ? "我" : "";
    }

    private static boolean matches(Person p, String q) {
        return p.name.contains(q) || p.relation.contains(q);
    }

    /** Ids of the photos a person is on (AlbumActs' person stream). */
    static Set<Integer> photosOf(Host h, int person) {
        Person p = person(of(h), person);
        return p == null ? new HashSet<>() : photos(h, of(h), p);
    }

    /** Names and relations of the people on a photo (SearchActs matches them). */
    static List<String> names(Host h, int photo) {
        List<String> out = new ArrayList<>();
        People s = of(h);
        for (Person p : s.persons)
            if (photos(h, s, p).contains(photo)) { out.add(p.name); out.add(p.relation); }
        return out;
    }

    /** Photos (not in the trash) the person is on by a face or a tag. */
    private static Set<Integer> photos(Host h, People s, Person p) {
        Set<Integer> ids = new LinkedHashSet<>();
        for (Face f : s.faces) if (f.person == p.id) ids.add(f.photo);
        ids.addAll(p.tags);
        ids.removeIf(id -> h.photo(id) == null || h.photo(id).trash > 0);
        return ids;
    }

    /** The chosen face while it is still the person's, else the person's first face. */
    private static int avatar(People s, Person p) {
        int first = 0;
        for (Face f : s.faces) {
            if (f.person != p.id) continue;
            if (f.id == p.face) return f.id;
            if (first == 0) first = f.id;
        }
        return first;
    }

    /** Cards of the account's persons with photos, "me" first (AlbumActs' persons section). */
    static List<Json> cards(Host h, Account a) {
        List<Json> out = new ArrayList<>();
        for (Person p : sorted(h, of(h), a, p -> !photos(h, of(h), p).isEmpty())) out.add(card(h, p));
        return out;
    }

    private static int counted(Host h, Account a) {
        return sorted(h, of(h), a, p -> !photos(h, of(h), p).isEmpty()).size();
    }

    /** The account's persons that pass, "me" first, then by photo count. */
    private static List<Person> sorted(Host h, People s, Account a, Predicate<Person> keep) {
        List<Person> out = new ArrayList<>();
        for (Person p : s.persons) if (p.owner == a.id && keep.test(p)) out.add(p);
        out.sort(Comparator.comparing((Person p) -> !p.me).thenComparing(p -> -photos(h, s, p).size()));
        return out;
    }

    /** Named persons (a name or a relation) matching q, at most max; title only over an unasked list. */
    private static Reply pick(Host h, Req r, int max, Predicate<Person> keep, String title) {
        String q = r.p("q").trim();
        List<Person> all = sorted(h, of(h), r.account,
                p -> keep.test(p) && !(p.name + p.relation).isEmpty() && (q.isEmpty() || matches(p, q)));
        List<Object> list = new ArrayList<>();
        for (Person p : all.subList(0, Math.min(max, all.size()))) list.add(card(h, p));
        return Reply.ok("", Json.of("list", list, "has_more", all.size() > max ? 1 : 0,
                "title", q.isEmpty() && !list.isEmpty() ? title : ""));
    }

    private static Reply faces(People s, Req r, Predicate<Face> keep) {
        List<Face> all = new ArrayList<>();
        for (Face f : s.faces) if (keep.test(f)) all.add(0, f);          // newest first
        int from = (Math.max(1, r.i("page")) - 1) * PAGE;
        List<Object> list = new ArrayList<>();
        for (int i = from; i < Math.min(all.size(), from + PAGE); i++) {
            Face f = all.get(i);
            Person p = person(s, f.person);
            list.add(Json.of("face", f.id, "photo", f.photo, "person", f.person,
                    "name", p == null ? "" : label(p), "confirm", f.confirm, "sim", 0));
        }
        return Reply.ok("", Json.of("list", list, "has_more", all.size() > from + PAGE ? 1 : 0));
    }

    private static Person person(People s, int id) {
        for (Person p : s.persons) if (p.id == id) return p;
        return null;
    }

    private static Person find(Host h, Req r, int id) {
        Person p = person(of(h), id);
        return p != null && p.owner == r.account.id ? p : null;
    }

    /** A new person called by the form's name; null when it is blank. */
    private static Person named(Host h, Req r) {
        String name = r.p("name").trim();
        return name.isEmpty() ? null : of(h).person(r.account.id, name);
    }

    private static Face face(Host h, Req r) {
        for (Face f : of(h).faces) if (f.id == r.i("fid") && f.owner == r.account.id) return f;
        return null;
    }

    /** "[x1,y1,x2,y2]" as fractions inside 0..1 with x1 < x2 and y1 < y2, else null. */
    private static double[] box(String s) {
        String[] parts = s.replaceAll("[\\[\\]\\s]", "").split(",");
        if (parts.length != 4) return null;
        double[] b = new double[4];
        try {
            for (int i = 0; i < 4; i++) b[i] = Double.parseDouble(parts[i]);
        } catch (NumberFormatException e) {
            return null;
        }
        return b[0] >= 0 && b[1] >= 0 && b[2] <= 1 && b[3] <= 1 && b[0] < b[2] && b[1] < b[3] ? b : null;
    }
}
