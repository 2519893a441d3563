package com.ralrinex.app;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * people on a photo: painting the chips and strip, naming faces, tagging and
 * untagging persons. every screen that shows people routes through here so
 * the write and the repaint stay in step.
 *
 * a write's result is stashed by photo id and pushed to the current Watch
 * listener, so a surface can pick it up and repaint.
 */
public final class PhotoPeople {

    /** the single listener told when a people write lands. */
    public interface Watch {
        void onPeople();
    }

    /** result of a tag/untag call: ok plus the people json on success. */
    public interface TagDone {
        void run(boolean ok, JSONObject people);
    }

    /** picks a face's target — a person id, or a brand-new name. one of the
     * two is set, the other zero/empty. */
    public interface Pick {
        void run(int pid, String name);
    }

    /** the views of a people chip. */
    public static final class PersonChipView {
        View btn;
        ImageView face;
        TextView count;
        TextView name;
    }

    // person id -> {name, relation} recorded locally, applied over the chips
    // by applyNamed.
    private static final Map<Integer, String[]> sNamed = new LinkedHashMap<>();

    /**
     * one listener at a time; watch replaces whatever was attached, so only the latest surface
     * hears writes.
     */
    private static Watch sWatch;

    // the latest people json from a write, with the photo id it belongs to.
    // never cleared; the pid match decides whether it applies.
    private static int sPendingPid;
    private static JSONObject sPending;

    // tint of the add chip's plus icon
    private static final int ADD_ICON = 0xCCFFFFFF;

    private PhotoPeople() {}

    /** attach the listener told when a people write lands. */
    public static void watch(Watch who) {
        sWatch = who;
    }

    /** detach — only if it's still this exact listener. */
    public static void unwatch(Watch who) {
        // compared by identity so a surface detaching late cannot drop a newer listener that
        // another surface attached in between.
        if (sWatch == who) sWatch = null;
    }

    private static void firePeople() {
        // the field is read once so the null check and the call see the same listener.
        Watch w = sWatch;
        if (w != null) w.onPeople();
    }

    /** hold a write's result for its photo and notify the listener. */
    public static void stash(int pid, JSONObject people) {
        // only the last write is held; a write for another photo replaces a pending one before any
        // surface took it.
        sPendingPid = pid;
        sPending = people;
        firePeople();
    }

    /** apply a stashed result for this photo plus any local name overrides.
     * true if either changed the item. */
    public static boolean take(PhotoItem item) {
        boolean viaWatch = false;
        // the stash stays after this, so every take for the same photo applies it again.
        if (item != null && sPending != null && item.id == sPendingPid) {
            item.applyPeople(sPending);
            viaWatch = true;
        }
        // applyNamed is evaluated first so it always runs and local names land on top of the
        // stashed people; swapping the operands would let the || skip it.
        return applyNamed(item) || viaWatch;
    }

    /** record a person's name and relation; ids of 0 or less are ignored. */
    public static void named(int pid, String name, String relation) {
        if (pid <= 0) return;
        // null becomes "", and a later call for the same id replaces the earlier pair.
        sNamed.put(pid, new String[]{name == null ? "" : name, relation == null ? "" : relation});
    }

    /** patch item's people from sNamed where a chip's name or relation differs.
     * returns true if anything actually changed. */
    static boolean applyNamed(PhotoItem item) {
        // nothing to override: the item is left untouched and no change is reported.
        if (item == null || sNamed.isEmpty() || item.persons == null || item.persons.length == 0) return false;
        // the whole persons list is rebuilt because applyPeople takes json; chips without an
        // override are copied with their own values.
        JSONArray persons = new JSONArray();
        try {
            boolean changed = false;
            for (PhotoItem.PersonChip c : item.persons) {
                String nm = c.name == null ? "" : c.name;
                String rel = c.relation == null ? "" : c.relation;
                boolean unnamed = c.unnamed;
                String[] known = sNamed.get(c.id);
                if (known != null) {
                    String kname = known[0] == null ? "" : known[0];
                    String krel = known[1] == null ? "" : known[1];
                    // compared after null becomes "", so a null name and an empty override count
                    // as equal and cause no change.
                    if (!kname.equals(nm) || !krel.equals(rel)) {
                        // blank name and relation make the chip unnamed, except for "me"
                        unnamed = !c.isMe && kname.isEmpty() && krel.isEmpty();
                        nm = kname;
                        rel = krel;
                        changed = true;
                    }
                }
                JSONObject p = new JSONObject();
                p.put("id", c.id);
                p.put("name", nm);
                p.put("relation", rel);
                p.put("face", c.face);
                p.put("is_me", c.isMe ? 1 : 0);
                p.put("unnamed", unnamed ? 1 : 0);
                p.put("tag", c.tag ? 1 : 0);
                persons.put(p);
            }
            // no chip differed, so applyPeople is never called and the item keeps its current
            // json.
            if (!changed) return false;
            JSONObject src = new JSONObject();
            src.put("persons", persons);
            // each loose face goes back with only its face id and unnamed = 1; other face fields
            // are not carried.
            JSONArray faces = new JSONArray();
            if (item.faces != null) {
                for (PhotoItem.PersonChip f : item.faces) {
                    JSONObject fo = new JSONObject();
                    fo.put("id", f.face);
                    fo.put("unnamed", 1);
                    faces.put(fo);
                }
            }
            src.put("faces", faces);
            item.applyPeople(src);
            return true;
        } catch (org.json.JSONException e) {
            // the exception can only come before applyPeople, so the item is unchanged when false
            // comes back here.
            return false;
        }
    }

    /** find the chip's views under root; null if the button or face is missing. */
    public static PersonChipView bind(View root) {
        if (root == null) return null;
        PersonChipView v = new PersonChipView();
        v.btn = root.findViewById(R.id.person_btn);
        v.face = root.findViewById(R.id.person_face);
        v.count = root.findViewById(R.id.person_count);
        v.name = root.findViewById(R.id.person_name);
        // count and name are optional in the layout; paint checks each before use.
        if (v.btn == null || v.face == null) return null;
        return v;
    }

    /** paint the chip with every person of the photo. */
    public static void paint(PersonChipView chip, PhotoItem p) {
        paint(chip, p, false);
    }

    /** paint home's chip: only named or related people. */
    public static void paintHome(PersonChipView chip, PhotoItem p) {
        paint(chip, p, true);
    }

    private static void paint(PersonChipView chip, PhotoItem p, boolean lean) {
        if (chip == null || chip.btn == null) return;
        if (p == null) {
            chip.btn.setVisibility(View.GONE);
            return;
        }
        // names are applied before reelPeople so local overrides show and the lean filter sees the
        // updated unnamed flags.
        applyNamed(p);
        PhotoItem.PersonChip[] ppl = p.reelPeople();
        if (lean) ppl = namedOrRelatedOf(ppl);
        // with nothing to show, including a lean filter that left no one, the whole chip is
        // hidden.
        if (ppl.length == 0) {
            chip.btn.setVisibility(View.GONE);
            return;
        }
        chip.btn.setVisibility(View.VISIBLE);
        showFace(chip.face, ppl[0]);
        if (chip.count != null) {
            if (ppl.length > 1) {
                // e.g. 3 people show "3" and 12 show "9+"; one person shows no count.
                chip.count.setText(ppl.length > 9 ? "9+" : String.valueOf(ppl.length));
                chip.count.setVisibility(View.VISIBLE);
            } else {
                chip.count.setVisibility(View.GONE);
            }
        }
        if (chip.name != null) {
            // a name only when there's exactly one person; the count covers more
            String nm = ppl.length == 1 ? ppl[0].caption() : "";
            if (nm.isEmpty()) chip.name.setVisibility(View.GONE);
            else {
                chip.name.setText(nm);
                chip.name.setVisibility(View.VISIBLE);
            }
        }
    }

    /** the chips that aren't unnamed. */
    private static PhotoItem.PersonChip[] namedOrRelatedOf(PhotoItem.PersonChip[] all) {
        // never null; an empty result makes the caller hide the chip.
        if (all == null || all.length == 0) return new PhotoItem.PersonChip[0];
        int named = 0;
        for (PhotoItem.PersonChip c : all) if (!c.unnamed) named++;
        if (named == 0) return new PhotoItem.PersonChip[0];
        // all named: the same array comes back; otherwise a copy that keeps the original order.
        if (named == all.length) return all;
        PhotoItem.PersonChip[] out = new PhotoItem.PersonChip[named];
        int i = 0;
        for (PhotoItem.PersonChip c : all) if (!c.unnamed) out[i++] = c;
        return out;
    }

    /** fill the people strip: one chip per person, plus an add chip when the
     * photo allows adding people. */
    public static void paintStrip(View block, ViewGroup strip, PhotoItem p) {
        paintStrip(block, strip, null, p);
    }

    /** strip plus its label; video photos get their own label text. */
    public static void paintStrip(View block, ViewGroup strip, TextView label, PhotoItem p) {
        if (block == null || strip == null) return;
        final Context ctx = strip.getContext();
        if (p == null) {
            // clearing before hiding cancels image loads still bound to the old chips.
            clearStrip(strip);
            block.setVisibility(View.GONE);
            return;
        }
        applyNamed(p);
        PhotoItem.PersonChip[] ppl = p.reelPeople();
        final boolean canAdd = p.canAddPeople();
        // the block shows when there are people or an add chip to offer.
        if (ppl.length == 0 && !canAdd) {
            clearStrip(strip);
            block.setVisibility(View.GONE);
            return;
        }
        block.setVisibility(View.VISIBLE);
        if (label != null) label.setText(p.isVideo() ? R.string.comment_people_title_video : R.string.comment_people_title);
        // the strip is rebuilt from scratch on every paint, so painting twice never duplicates
        // chips.
        clearStrip(strip);
        android.view.LayoutInflater inf = android.view.LayoutInflater.from(ctx);
        for (PhotoItem.PersonChip pc : ppl) {
            // inflated without attaching so the layout params come from strip, then added below in
            // person order.
            View s = inf.inflate(R.layout.item_people_chip, strip, false);
            ImageView av = s.findViewById(R.id.face);
            TextView ln = s.findViewById(R.id.name);
            Ui.circle(av);
            showFace(av, pc);
            // an unnamed chip asks "who" in the brand color
            String nm = pc.caption();
            if (nm.isEmpty()) {
                ln.setText(R.string.photo_face_who);
                ln.setTextColor(ContextCompat.getColor(ctx, R.color.brand));
            } else ln.setText(nm);
            s.setContentDescription(pc.label());
            s.setOnClickListener(new View.OnClickListener() {
                // every person chip opens the faces screen for the whole photo, not that one
                // person.
                @Override public void onClick(View v) { PhotoFacesActivity.open(ctx, p); }
            });
            strip.addView(s);
        }
        if (canAdd) {
            // the add chip reuses the person chip layout, restyled as a dashed box with a tinted
            // plus.
            View add = inf.inflate(R.layout.item_people_chip, strip, false);
            ImageView av = add.findViewById(R.id.face);
            TextView ln = add.findViewById(R.id.name);
            int pad = Ui.dp(ctx, 11.0F);
            av.setBackgroundResource(R.drawable.people_add_dashed);
            av.setPadding(pad, pad, pad, pad);
            av.setScaleType(ImageView.ScaleType.FIT_CENTER);
            av.setImageResource(R.drawable.ic_add);
            av.setColorFilter(ADD_ICON);
            ln.setText(R.string.people_chip_add);
            add.setContentDescription(ctx.getString(R.string.reel_people_add));
            add.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { startAdd(ctx, p); }
            });
            strip.addView(add);
        }
    }

    /** a people chip's tap: the faces screen, or adding people when there
     * are none yet. */
    public static void open(Context ctx, PhotoItem p) {
        if (ctx == null || p == null) return;
        PhotoItem.PersonChip[] ppl = p.reelPeople();
        // no people: open adding when the photo allows it, otherwise the tap does nothing.
        if (ppl.length == 0) {
            if (p.canAddPeople()) startAdd(ctx, p);
            return;
        }
        PhotoFacesActivity.open(ctx, p);
    }

    /** act on one person: a known person opens their stream; a loose face on
     * the owner's photo asks who it is; otherwise just a toast. */
    static void openOne(Context ctx, PhotoItem p, PhotoItem.PersonChip pc) {
        if (pc == null) return;
        // an id above 0 is a known person; 0 or less is a face with no person yet.
        if (pc.id > 0) {
            java.util.Map<String, String> f = new java.util.LinkedHashMap<>();
            f.put("scope", "person");
            f.put("sid", String.valueOf(pc.id));
            f.put("title", pc.label());
            StreamActivity.openPerson(ctx, f, pc.label(), pc.id, pc.name, pc.relation, pc.isMe, pc.face);
            return;
        }
        // asking who a face is only happens on the user's own photo and with a real face id.
        if (p != null && p.mine && pc.face > 0)
            whoIs(ctx, pc.face, new Pick() {
                @Override public void run(int pid, String name) { claimFace(ctx, p, pc.face, pid, name); }
            });
        else
            Toast.makeText(ctx, R.string.photo_face_look_only, Toast.LENGTH_SHORT).show();
    }

    /** open the add-people sheet if the photo allows it. */
    static void startAdd(Context ctx, PhotoItem p) {
        if (p == null || !p.canAddPeople()) return;
        AddPeopleSheet.open(ctx, p);
    }

    /** assign one loose face by id. */
    static void claimLoose(Context ctx, PhotoItem p, int fid) {
        whoIs(ctx, fid, new Pick() {
            @Override public void run(int pid, String name) { claimFace(ctx, p, fid, pid, name); }
        });
    }

    /** open the face box screen if the photo allows boxing a face. */
    static void openBox(Context ctx, PhotoItem p) {
        if (p != null && p.canBoxFace()) FaceBoxActivity.open(ctx, p.id, p.isVideo());
    }

    /** tag a person on the photo. */
    static void tag(final Context ctx, final PhotoItem p, final int personId, final TagDone done) {
        tagCall(ctx, p, "persontag", personId, done);
    }

    /** remove a person's tag from the photo. */
    static void untag(final Context ctx, final PhotoItem p, final int personId, final TagDone done) {
        tagCall(ctx, p, "personuntag", personId, done);
    }

    private static void tagCall(final Context ctx, final PhotoItem p, final String act,
                                final int personId, final TagDone done) {
        // a missing photo or an id of 0 or less returns without calling done.
        if (p == null || personId <= 0) return;
        Bg.run(new Callable<Api.Res>() {
            @Override
            public Api.Res call() {
                return Session.call(act,
                        Api.form("pid", String.valueOf(p.id), "person", String.valueOf(personId)));
            }
        }, new Bg.Done<Api.Res>() {
            @Override
            public void run(Api.Res r) {
                // on failure done gets (false, null), after the toast and the possible return to
                // login.
                if (r == null || !r.ok()) {
                    Toast.makeText(ctx, r == null ? "连不上相册主机" : r.msg, Toast.LENGTH_SHORT).show();
                    if (r != null && r.reset()) Session.kickToLogin(ctx, r.msg);
                    if (done != null) done.run(false, null);
                    return;
                }
                // wrapped so applyPeople and the listener always get both arrays, even when the
                // reply lacks one.
                JSONObject people = peopleJson(r.info);
                p.applyPeople(people);
                // local names go on after the server's people, or the server values would
                // overwrite them on screen.
                applyNamed(p);
                // the stash holds the server's people; take applies the local names again when a
                // surface picks it up.
                stash(p.id, people);
                if (done != null) done.run(true, people);
            }
        });
    }

    /** choose an existing person or type a new name, then hand it to done. */
    static void whoIs(final Context ctx, final int fid, final Pick done) {
        Sheet.of(ctx).title(ctx.getString(R.string.photo_face_who))
            .item(ctx.getString(R.string.photo_face_pick_existing), R.drawable.ic_tab_me,
                new Runnable() {
                    @Override public void run() {
                        PersonPick.open(ctx, 0, ctx.getString(R.string.photo_face_who),
                            new PersonPick.Done() {
                                @Override public void run(CardItem who) {
                                    // an existing person comes back as its id with an empty name,
                                    // per the Pick contract.
                                    done.run(who.sid, "");
                                }
                            });
                    }
                })
            .item(ctx.getString(R.string.photo_face_new_name), R.drawable.ic_add,
                new Runnable() {
                    @Override public void run() {
                        Sheet.ask(ctx, ctx.getString(R.string.photo_face_new_name),
                            ctx.getString(R.string.photo_face_name_hint), "", new Sheet.Ask() {
                                @Override public void run(String raw) {
                                    // a blank or whitespace-only name only toasts; done is not
                                    // called and no request goes out.
                                    String name = raw == null ? "" : raw.trim();
                                    if (name.isEmpty()) {
                                        Toast.makeText(ctx, R.string.photo_face_need_name,
                                            Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    done.run(0, name);
                                }
                            });
                    }
                })
            .cancel().show();
    }

    /** save a drawn face box on the photo under a person or a new name. */
    static void addBox(Context ctx, PhotoItem p, int pid, String boxJson, int personId, String name) {
        // no video time; the 0 passes the clamp unchanged.
        addBox(ctx, p, pid, boxJson, 0, personId, name);
    }

    static void addBox(final Context ctx, final PhotoItem p, final int pid,
                       final String boxJson, final long tMs, final int personId, final String name) {
        Bg.run(new Callable<Api.Res>() {
            @Override public Api.Res call() {
                return Session.call("faceadd", Api.form(
                        "pid", String.valueOf(pid), "box", boxJson,
                        "t", String.valueOf(Math.max(0L, tMs)),
                        "person", String.valueOf(personId), "name", name == null ? "" : name));
            }
        }, new Bg.Done<Api.Res>() {
            @Override public void run(Api.Res r) {
                if (r == null || !r.ok()) {
                    Toast.makeText(ctx, r == null ? "连不上相册主机" : r.msg, Toast.LENGTH_SHORT).show();
                    if (r != null && r.reset()) Session.kickToLogin(ctx, r.msg);
                    return;
                }
                // the reply's info is stashed as given, unlike the tag path, which wraps it with
                // peopleJson first.
                stash(pid, r.info);
                if (p != null) p.applyPeople(r.info);
                Toast.makeText(ctx, r.msg, Toast.LENGTH_SHORT).show();
                // only the box screen closes itself after a save; other callers stay open.
                if (ctx instanceof Activity && ctx instanceof FaceBoxActivity)
                    ((Activity) ctx).finish();
            }
        });
    }

    private static void claimFace(final Context ctx, final PhotoItem p, final int fid,
                                  final int personId, final String name) {
        Bg.run(new Callable<Api.Res>() {
            @Override public Api.Res call() {
                // an existing person by id, else a new person by name
                return personId > 0
                        ? Session.call("faceassign", Api.form("fid", String.valueOf(fid), "pid", String.valueOf(personId)))
                        : Session.call("faceassign", Api.form("fid", String.valueOf(fid), "pid", "0", "name", name == null ? "" : name));
            }
        }, new Bg.Done<Api.Res>() {
            @Override public void run(Api.Res r) {
                if (r == null || !r.ok()) {
                    Toast.makeText(ctx, r == null ? "连不上相册主机" : r.msg, Toast.LENGTH_SHORT).show();
                    if (r != null && r.reset()) Session.kickToLogin(ctx, r.msg);
                    return;
                }
                // the assign reply is not applied; people come from a fresh detail load instead.
                refreshPeople(ctx, p);
                Toast.makeText(ctx, r.msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** reload one photo's detail so its people repaint. */
    static void refreshPeople(final Context ctx, final PhotoItem p) {
        if (p == null) return;
        Bg.run(new Callable<Api.Res>() {
            @Override public Api.Res call() {
                return Session.call("detail", Api.form("pid", String.valueOf(p.id)), 30000);
            }
        }, new Bg.Done<Api.Res>() {
            @Override public void run(Api.Res r) {
                // failures here are silent; the assign already reported its own outcome.
                if (r == null || !r.ok() || r.info == null) return;
                p.applyPeople(r.info);
                applyNamed(p);
                stash(p.id, peopleJson(r.info));
                // only the faces screen is reloaded directly; other surfaces repaint through the
                // stash listener.
                if (ctx instanceof PhotoFacesActivity) ((PhotoFacesActivity) ctx).reload();
            }
        });
    }

    /**
     * always returns an object with both persons and faces arrays; a null info or a missing array
     * gives empty ones. the arrays are put as they are, so the result shares them with info.
     */
    static JSONObject peopleJson(JSONObject info) {
        JSONObject src = new JSONObject();
        if (info == null) return src;
        JSONArray persons = info.optJSONArray("persons");
        JSONArray faces = info.optJSONArray("faces");
        try {
            src.put("persons", persons == null ? new JSONArray() : persons);
            src.put("faces", faces == null ? new JSONArray() : faces);
        } catch (org.json.JSONException ignored) {}
        return src;
    }

    /** the photo's people captions joined with " · "; a relation that differs
     * from the name follows in parentheses. */
    public static String names(PhotoItem p) {
        if (p == null) return "";
        StringBuilder sb = new StringBuilder();
        for (PhotoItem.PersonChip pc : p.reelPeople()) {
            String nm = pc.caption();
            // empty captions are skipped so no stray separators appear.
            if (nm.isEmpty()) continue;
            if (sb.length() > 0) sb.append(" · ");
            sb.append(nm);
            // the relation follows only when a name is set and differs from it, in full-width
            // parentheses.
            if (pc.relation != null && !pc.relation.isEmpty()
                    && pc.name != null && !pc.name.isEmpty()
                    && !pc.relation.equals(pc.name)) {
                sb.append("（").append(pc.relation).append("）");
            }
        }
        return sb.toString();
    }

    private static void clearStrip(ViewGroup strip) {
        // pending Glide loads on the old face views are cancelled before the views go, so a late
        // image can't land on a removed view.
        for (int i = 0; i < strip.getChildCount(); i++) {
            View root = strip.getChildAt(i);
            View face = root.findViewById(R.id.face);
            if (face instanceof ImageView) Glide.with(face.getContext()).clear((ImageView)face);
        }
        strip.removeAllViews();
    }

    private static void showFace(ImageView view, PhotoItem.PersonChip pc) {
        if (view == null) return;
        view.setVisibility(View.VISIBLE);
        // visibility and offset are reset on every call, whatever state the view was left in.
        view.setTranslationX(0f);
        if (pc == null || pc.face <= 0) {
            // the pending load is cleared before the placeholder is set, so a late image can't
            // replace it.
            Glide.with(view.getContext()).clear(view);
            view.setImageResource(R.drawable.ic_tab_me);
            return;
        }
        Glide.with(view.getContext())
                .load(Session.faceUrl(pc.face))
                .circleCrop()
                .into(view);
    }
}
