/*
 * Wires the account-side acts into the Host. login and invitejoin use act, so they need no token,
 * while the rest use authed; blekey_bind also uses act and checks for a signed-in device itself
 * once past challenge and recover. State that the Host does not hold itself lives in one Keys
 * object taken from h.part: invite codes, phones that joined by invite, BLE public keys, open
 * challenges, accounts with family auto-share, inbox letters and the cloud name and code. login
 * (after its password and cloud-code checks) and invitejoin both finish in signIn. signIn reuses
 * the Device whose deviceid matches, or appends one numbered one past the highest id, then gives
 * it a new Host.hex token. Account management goes through mainOnly, so a sub-account gets a
 * refusal before the act runs. BLE password recovery must follow a challenge call: recover removes
 * that challenge and checks an ECDSA signature over it against the stored key before it replaces
 * the password, so each challenge can be used at most once.
 */
package albumhost;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Me tab, accounts, devices, inbox and to-do acts. */
public final class AccountActs {
    static void register(Host h) {
        h.act("login", r -> login(h, r));
        h.authed("invitemake", r -> invitemake(h, r));
        h.act("invitejoin", r -> invitejoin(h, r));
        // after joining by invite: set a first password without the old one, once
        h.authed("passwordset", r -> {
            Keys k = keys(h);
            if (!k.invited.contains(r.device.id)) return Reply.fail("这台手机不是用邀请码加入的，改密码请用「修改密码」");
            String p = r.p("password");
            if (weak(p)) return Reply.fail("密码太简单：至少 8 位，字母和数字都要有");
            r.account.password = p;
            k.invited.remove(r.device.id);
            return Reply.ok("密码设好了，以后换手机也能用账号密码登录", null);
        });
        h.act("blekey_bind", r -> blekey(h, r));
        h.authed("me", r -> {
            Json server = h.server(r.account);
            server.put("inbox_unread", unread(h, r.account));
            return Reply.ok("", Json.of("account", r.account.account, "name", r.account.name,
                    "main", r.account.main ? 1 : 0,
                    "device", Json.of("name", r.device.name, "autoup", r.device.autoup,
                            "autosince", r.device.autosince, "import", r.device.importState),
                    "server", server));
        });
        h.authed("logout", r -> {
            r.device.token = "";
            return Reply.ok("已经退出了", null);
        });
        h.authed("devicesync", r -> {
            r.device.autoup = r.i("autoup");
            r.device.autosince = r.l("autosince");
            r.device.importState = r.p("import");
            return Reply.ok("", null);
        });
        h.authed("applog", r -> {
            h.log.add(r.p("text"));
            return Reply.ok("", null);
        });
        // the keys the me tab and the to-do list read; photos, albums, people come from their areas
        h.stats.add((r, j) -> {
            int subs = 0;
            for (Account a : h.accounts) if (!a.main) subs++;
            j.put("is_main", r.account.main ? 1 : 0).put("sub_count", subs)
                    .put("family_auto", keys(h).famAuto.contains(r.account.id) ? 1 : 0)
                    .put("inbox_unread", unread(h, r.account));
        });
        h.authed("familyautoset", r -> {
            boolean on = r.i("on") == 1;
            if (on) keys(h).famAuto.add(r.account.id);
            else keys(h).famAuto.remove(r.account.id);
            return Reply.ok(on ? "以后新传的照片自动分享给家人" : "不再自动分享", Json.of("on", on ? 1 : 0));
        });
        h.authed("passwd", r -> {
            if (!r.account.password.equals(r.p("oldpwd"))) return Reply.fail("现在的密码不对");
            if (weak(r.p("newpwd"))) return Reply.fail("密码太简单：至少 8 位，字母和数字都要有");
            r.account.password = r.p("newpwd");
            return Reply.ok("密码改好了", null);
        });
        accounts(h);
        phones(h);
        inbox(h);
    }

    /** Family accounts: only the main account manages them; every change answers the new list. */
    private static void accounts(Host h) {
        mainOnly(h, "accounts", r -> Reply.ok("", Json.of("list", list(h), "space", space(h))));
        mainOnly(h, "accountadd", r -> {
            String acc = r.p("account").trim();
            if (acc.isEmpty() || r.p("password").isEmpty()) return Reply.fail("账号和密码都要填");
            if (h.account(acc) != null) return Reply.fail("已经有叫「" + acc + "」的账号了");
            Account a = new Account();
            for (Account x : h.accounts) a.id = Math.max(a.id, x.id);
            a.id++;
            a.account = acc;
            a.name = r.p("name").trim();
            a.password = r.p("password");
            h.accounts.add(a);
            return Reply.ok("「" + acc + "」加好了", Json.of("list", list(h)));
        });
        mainOnly(h, "accountedit", r -> {
            Account a = h.account(r.i("id")), same = h.account(r.p("account").trim());
            if (a == null) return Reply.fail("没有这个账号");
            if (r.p("account").trim().isEmpty()) return Reply.fail("账号不能是空的");
            if (same != null && same != a) return Reply.fail("已经有叫「" + same.account + "」的账号了");
            a.account = r.p("account").trim();
            a.name = r.p("name").trim();
            if (!r.p("password").isEmpty()) a.password = r.p("password");
            return Reply.ok("改好了", Json.of("list", list(h)));
        });
        mainOnly(h, "accountdel", r -> {
            Account a = h.account(r.i("id"));
            if (a == null || a.main) return Reply.fail(a == null ? "没有这个账号" : "主账号不能删");
            int n = photos(h, a);
            if (n > 0) return Reply.fail("「" + a.account + "」还有 " + n + " 张照片，删不掉");
            h.accounts.remove(a);
            h.devices.removeIf(d -> d.account == a.id);
            return Reply.ok("「" + a.account + "」删掉了", Json.of("list", list(h)));
        });
        mainOnly(h, "accountshare", r -> {
            Account a = h.account(r.i("id"));
            if (a == null) return Reply.fail("没有这个账号");
            String code = keys(h).cloudCode;
            return Reply.ok("", Json.of("account", a.account, "name", a.name, "invite", a.main ? 0 : 1,
                    "cloud", code.isEmpty() ? 0 : 1, "code", code));
        });
    }

    private static void mainOnly(Host h, String name, Host.Act fn) {
        h.authed(name, r -> r.account.main ? fn.run(r) : Reply.fail("只有主账号能管家庭账号"));
    }

    private static List<Json> list(Host h) {
        List<Json> out = new ArrayList<>();
        for (Account a : h.accounts) {
            out.add(Json.of("id", a.id, "account", a.account, "name", a.name, "main", a.main ? 1 : 0,
                    "photos", photos(h, a)));
        }
        return out;
    }

    private static Json space(Host h) {
        long used = 0;
        for (Photo p : h.photos) used += p.size;
        return Json.of("total", h.disk, "used", used, "full", used >= h.disk ? 1 : 0,
                "warn", used * 10 >= h.disk * 9 ? 1 : 0, "mode", mode(h));
    }

    /** The space mode of the server block: "cloud" for a host made a cloud host. */
    static String mode(Host h) {
        return keys(h).cloudCode.isEmpty() ? "local" : "cloud";
    }

    private static int photos(Host h, Account a) {
        int n = 0;
        for (Photo p : h.photos) if (p.owner == a.id) n++;
        return n;
    }

    /** Phones: the main account sees every phone on the host, a sub-account its own. */
    private static void phones(Host h) {
        h.authed("phones", r -> {
            List<Json> list = new ArrayList<>();
            for (Device d : h.devices) {
                if (!sees(r, d)) continue;
                Account a = h.account(d.account);
                list.add(Json.of("id", d.id, "name", d.name, "mine", d == r.device ? 1 : 0, "model", d.model,
                        "statustext", (d.token.isEmpty() ? "已退出登录" : "登录着") + " · " + (a == null ? "" : a.account)));
            }
            return Reply.ok("", Json.of("list", list));
        });
        h.authed("phonerename", r -> {
            Device d = device(h, r);
            if (d == null || r.p("name").trim().isEmpty()) return Reply.fail(d == null ? "没有这台手机" : "名字不能是空的");
            d.name = r.p("name").trim();
            return Reply.ok("改好了", Json.of("mine", d == r.device ? 1 : 0));
        });
        h.authed("phonekick", r -> {
            Device d = device(h, r);
            if (d == null) return Reply.fail("没有这台手机");
            d.token = "";
            return Reply.ok(d == r.device ? "已经退出了" : "踢下线了", Json.of("self", d == r.device ? 1 : 0));
        });
        h.authed("phonedel", r -> {
            Device d = device(h, r);
            if (d == null) return Reply.fail("没有这台手机");
            h.devices.remove(d);
            return Reply.ok("从列表里删掉了", Json.of("self", d == r.device ? 1 : 0));
        });
    }

    private static boolean sees(Req r, Device d) {
        return r.account.main || d.account == r.account.id;
    }

    private static Device device(Host h, Req r) {
        for (Device d : h.devices) if (d.id == r.i("id") && sees(r, d)) return d;
        return null;
    }

    /** A letter in one account's inbox; time in seconds. */
    private static final class Letter {
        int id, account, time, photo, sid;
        String kind = "", title = "", text = "";
        boolean unread = true;
    }

    /**
     * Puts a letter into an account's inbox, as the host does when something happens for it (a
     * family member joined, a comment on a photo, ...). kind: comment, share, usb_ask, usb_done,
     * invite, daily.
     */
    public static void letter(Host h, int account, String kind, String title, String text, int photo, int sid) {
        synchronized (h) {
            Keys k = keys(h);
            Letter l = new Letter();
            l.id = ++k.lastLetter;
            l.account = account;
            l.kind = kind;
            l.title = title;
            l.text = text;
            l.time = (int) (System.currentTimeMillis() / 1000);
            l.photo = photo;
            l.sid = sid;
            k.letters.add(l);
        }
    }

    /** Makes this a cloud host: its name for invites and the connection code login asks for. */
    public static void cloud(Host h, String name, String code) {
        synchronized (h) {
            keys(h).cloudName = name;
            keys(h).cloudCode = code;
        }
    }

    /** Inbox: newest first, 50 a page before the id given; ids "" marks or deletes them all. */
    private static void inbox(Host h) {
        h.authed("inbox", r -> {
            List<Json> list = new ArrayList<>();
            List<Letter> all = keys(h).letters;
            for (int i = all.size() - 1; i >= 0 && list.size() < 50; i--) {
                Letter l = all.get(i);
                if (l.account != r.account.id || r.i("before") > 0 && l.id >= r.i("before")) continue;
                list.add(Json.of("id", l.id, "kind", l.kind, "title", l.title, "text", l.text, "time", l.time,
                        "unread", l.unread ? 1 : 0, "photo", l.photo, "sid", l.sid));
            }
            return Reply.ok("", Json.of("list", list, "unread", unread(h, r.account)));
        });
        h.authed("inboxunread", r -> Reply.ok("", Json.of("unread", unread(h, r.account))));
        h.authed("inboxread", r -> {
            for (Letter l : picked(h, r)) l.unread = false;
            return Reply.ok("", Json.of("unread", unread(h, r.account)));
        });
        h.authed("inboxdel", r -> {
            keys(h).letters.removeAll(picked(h, r));
            return Reply.ok("删掉了", Json.of("unread", unread(h, r.account)));
        });
    }

    private static List<Letter> picked(Host h, Req r) {
        Set<String> ids = new HashSet<>(java.util.Arrays.asList(r.p("ids").split(",")));
        List<Letter> out = new ArrayList<>();
        for (Letter l : keys(h).letters) {
            if (l.account == r.account.id && (r.p("ids").isEmpty() || ids.contains(String.valueOf(l.id)))) out.add(l);
        }
        return out;
    }

    private static int unread(Host h, Account a) {
        int n = 0;
        for (Letter l : keys(h).letters) if (l.account == a.id && l.unread) n++;
        return n;
    }

    /** Checks the password, registers the phone by deviceid and gives it a new token. */
    private static Reply login(Host h, Req r) {
        Account a = h.account(r.p("account"));
        if (a == null || !a.password.equals(r.p("password"))) return Reply.fail("账号或密码不对");
        String code = keys(h).cloudCode;
        if (!code.isEmpty() && !code.equals(r.p("code"))) return Reply.fail("连接安全码不对");
        return signIn(h, r, a, "登录成功");
    }

    /** Registers the phone by deviceid for account a and gives it a new token. */
    private static Reply signIn(Host h, Req r, Account a, String msg) {
        Device d = null;
        for (Device x : h.devices) if (x.deviceid.equals(r.p("deviceid"))) d = x;
        if (d == null) {
            d = new Device();
            for (Device x : h.devices) d.id = Math.max(d.id, x.id);
            d.id++;
            d.deviceid = r.p("deviceid");
            h.devices.add(d);
        }
        d.phonekey = r.p("phonekey");
        d.model = r.p("model");
        if (d.name.isEmpty()) d.name = d.model.isEmpty() ? "手机" : d.model;
        d.account = a.id;
        d.token = Host.hex(16);
        return Reply.ok(msg, Json.of("token", d.token,
                "device", Json.of("name", d.name, "account", a.account), "server", h.server(a)));
    }

    /** Invite codes, phones joined by invite, BLE keys and open challenges. */
    private static final class Keys {
        final Map<String, Integer> invites = new HashMap<>();      // code -> account id
        final Set<Integer> invited = new HashSet<>();              // device ids that may passwordset
        final Map<String, Key> ble = new HashMap<>();              // deviceid -> key
        final Map<String, String> challenges = new HashMap<>();    // deviceid -> challenge
        final Set<Integer> famAuto = new HashSet<>();              // accounts sharing new photos
        final List<Letter> letters = new ArrayList<>();
        int lastLetter;
        String cloudName = "", cloudCode = "";                     // "" = a host at home
    }

    private static final class Key {
        int account;
        String pub;
    }

    private static Keys keys(Host h) {
        return h.part(Keys.class, Keys::new);
    }

    /** The main account makes a one-time code for account id; the text has the lines InviteJoin reads. */
    private static Reply invitemake(Host h, Req r) {
        if (!r.account.main) return Reply.fail("只有主账号能发邀请");
        Account a = h.account(r.i("id"));
        if (a == null) return Reply.fail("没有这个账号");
        String code = Host.hex(3).toUpperCase(Locale.ROOT);
        keys(h).invites.put(code, a.id);
        StringBuilder text = new StringBuilder("复制这整段，打开 App 就能加入");
        if (!r.p("link").isEmpty()) text.append("\n下载 App：").append(r.p("link"));
        text.append("\n邀请码：").append(code);
        String cloud = keys(h).cloudName;
        text.append(cloud.isEmpty() ? "\n连接方式：家里的 Wi-Fi" : "\n主机编号：" + cloud + "\n连接方式：云端主机");
        return Reply.ok("邀请码做好了", Json.of("invite", code, "text", text.toString()));
    }

    /** Redeems a code once and signs the phone in as that account. */
    private static Reply invitejoin(Host h, Req r) {
        Integer id = keys(h).invites.remove(r.p("invite").trim().toUpperCase(Locale.ROOT));
        Account a = id == null ? null : h.account(id);
        if (a == null) return Reply.fail("邀请码不对或已过期");
        Reply rep = signIn(h, r, a, "加入成功");
        for (Device d : h.devices) {
            if (!d.deviceid.equals(r.p("deviceid"))) continue;
            keys(h).invited.add(d.id);
            for (Account m : h.accounts) {
                if (m.main) letter(h, m.id, "invite", a.account + " 用邀请码加入了", "手机：" + d.name, 0, 0);
            }
        }
        return rep;
    }

    /**
     * api/blekey_bind.php: bind (no act), status, unbind with the token; challenge and recover
     * without it. The real host also wants the phone near it over Bluetooth; this one does not.
     */
    private static Reply blekey(Host h, Req r) {
        Keys k = keys(h);
        String act = r.p("act"), dev = r.p("device");
        Key key = k.ble.get(dev);
        if (act.equals("challenge")) {
            if (key == null) return Reply.fail("这台手机还不是蓝牙钥匙：先用密码登录一次，再在「我的」里开启");
            String c = Host.hex(16);
            k.challenges.put(dev, c);
            return Reply.ok("", Json.of("challenge", c));
        }
        if (act.equals("recover")) {
            String c = k.challenges.remove(dev);
            Account a = key == null ? null : h.account(key.account);
            if (c == null || a == null) return Reply.fail("验证题过期了，再试一次");
            if (r.p("password").isEmpty()) return Reply.fail("新密码不能是空的");
            if (!verify(key.pub, c, r.p("sign"))) return Reply.fail("钥匙对不上：这台手机的钥匙和主机记的不一样");
            a.password = r.p("password");
            return Reply.ok("密码改好了，用新密码登录吧", null);
        }
        if (r.device == null) return Reply.reset("登录已失效，请重新登录");
        boolean mine = key != null && key.account == r.account.id;
        switch (act) {
            case "status":
                return Reply.ok("", Json.of("on", mine ? 1 : 0));
            case "unbind":
                if (mine) k.ble.remove(dev);
                return Reply.ok("蓝牙找回密码已关闭", null);
            case "":
                if (dev.isEmpty() || !verify(r.p("pubkey"), "", null)) return Reply.fail("公钥看不懂");
                boolean created = !mine || !key.pub.equals(r.p("pubkey"));
                Key n = new Key();
                n.account = r.account.id;
                n.pub = r.p("pubkey");
                k.ble.put(dev, n);
                return Reply.ok("", Json.of("created", created ? 1 : 0));
            default:
                return Reply.fail("主机不认识这个操作：" + act);
        }
    }

    /** SHA256withECDSA over text with a Base64 X.509 EC key; a null sign only checks the key. */
    private static boolean verify(String pub, String text, String sign) {
        try {
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initVerify(KeyFactory.getInstance("EC").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(pub))));
            if (sign == null) return true;
            s.update(text.getBytes(StandardCharsets.UTF_8));
            return s.verify(Base64.getDecoder().decode(sign));
        } catch (Exception e) {
            return false;
        }
    }

    /** Same rule as the app: 8 or more, with an ASCII letter and a digit. */
    private static boolean weak(String p) {
        return p.length() < 8 || !p.matches(".*[A-Za-z].*") || !p.matches(".*[0-9].*");
    }
}
