package albumhost;

/** Me tab, accounts, devices, inbox and to-do acts. */
final class AccountActs {
    static void register(Host h) {
        h.act("login", r -> login(h, r));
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
        return Reply.ok("登录成功", Json.of("token", d.token,
                "device", Json.of("name", d.name, "account", a.account), "server", h.server(a)));
    }
}
