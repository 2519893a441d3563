package albumhost;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Me tab, accounts, devices, inbox and to-do acts. */
final class AccountActs {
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
            server.put("inbox_unread", 0);      // no letters yet: the inbox acts count them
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
    }

    /** Checks the password, registers the phone by deviceid and gives it a new token. */
    private static Reply login(Host h, Req r) {
        Account a = h.account(r.p("account"));
        if (a == null || !a.password.equals(r.p("password"))) return Reply.fail("账号或密码不对");
        return signIn(h, r, a, "登录成功");
    }

    /** Registers the phone by deviceid for account a and gives it a new token. */
    private static Reply signIn(Host h, Req r, Account a, String msg) {
        Device d = null;
        for (Device x : h.devices) if (x.deviceid.equals(r.p("deviceid"))) d = x;
        if (d == null) {
            d = new Device();
            d.id = h.devices.size() + 1;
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
        text.append("\n邀请码：").append(code).append("\n连接方式：家里的 Wi-Fi");
        return Reply.ok("邀请码做好了", Json.of("invite", code, "text", text.toString()));
    }

    /** Redeems a code once and signs the phone in as that account. */
    private static Reply invitejoin(Host h, Req r) {
        Integer id = keys(h).invites.remove(r.p("invite").trim().toUpperCase(Locale.ROOT));
        Account a = id == null ? null : h.account(id);
        if (a == null) return Reply.fail("邀请码不对或已过期");
        Reply rep = signIn(h, r, a, "加入成功");
        for (Device d : h.devices) if (d.deviceid.equals(r.p("deviceid"))) keys(h).invited.add(d.id);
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
