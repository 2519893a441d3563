/*
 * Decides whether a photo upload may start now and returns a Say holding a go/no-go flag and a
 * user-facing reason. The three-argument check first applies one of three network rules (automatic
 * mode, cloud mode, or direct mode). It then requires a login and a chosen host id. When asked, it
 * also pings the host at Session.base(), retrying once after Session.recoverHost(). The online and
 * wifi helpers read the active network's capabilities from ConnectivityManager.
 */
package com.ralrinex.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class LanGate {

    /**
     * Result pair: ok true means go ahead, and why holds the text to show the user, which is empty
     * on success.
     */
    public static final class Say {
        public final boolean ok;
        public final String why;
        Say(boolean ok, String why) { this.ok = ok; this.why = why; }
    }

    /**
     * Shared success result; its fields are final, so one instance serves every passing caller.
     */
    private static final Say OK = new Say(true, "");

    private LanGate() {}

    /**
     * Uses the manual-upload network rules, the same as passing auto as false.
     */
    public static Say check(Context ctx, boolean contactHost) {
        return check(ctx, contactHost, false);
    }

    /**
     * auto=true 用"自动模式"的网络规则——不是按钮上传那一套。
     */
    public static Say check(Context ctx, boolean contactHost, boolean auto) {
        // Checks run network, then login, then host id, then ping, and the first failing one
        // supplies the message.
        if (auto) {
            if (!autoNet(ctx)) {
                return new Say(false, autoWhy(ctx));
            }
        } else if (Session.cloudMode()) {
            if (!online(ctx)) return new Say(false, ctx.getString(R.string.space_need_net));
        } else {
            if (!wifi(ctx)) return new Say(false, "要连上家里的 Wi-Fi 才能传照片。手机流量下一个字节都不会传。");
        }
        if (!Session.loggedIn()) return new Say(false, "还没登录相册主机。");
        String hid = Session.hid();
        if (hid.isEmpty()) return new Say(false, "还没选定要往哪台主机传。");
        // Without contactHost there is no network round trip, so a logged-in session with a host
        // id passes.
        if (!contactHost) return OK;
        // Passes only if a host answers within the 2000 timeout and reports the same hid, so a
        // different host at that address does not count.
        Api.Host h = Api.ping(Session.base(), 2000);
        if (h != null && hid.equals(h.hid)) return OK;
        // When recovery succeeds the base address may have changed, so the host is pinged once
        // more before giving up.
        if (Session.recoverHost()) {
            h = Api.ping(Session.base(), 2000);
            if (h != null && hid.equals(h.hid)) return OK;
        }
        if (Session.cloudMode()) return new Say(false, "没连上这台云端主机。");
        return new Say(false, "这个 Wi-Fi 里没找到相册主机。等回到家里会自己接着传。");
    }

    /** 按当前通道能不能往外发——云模式只看有网，直连才看 Wi-Fi */
    public static boolean canSend(Context ctx) {
        // Ignores the automatic-cellular preference; cloud mode needs any usable network and
        // direct mode needs unmetered Wi-Fi.
        return Session.cloudMode() ? online(ctx) : wifi(ctx);
    }

    /**
     * Direct mode needs unmetered Wi-Fi. Cloud mode accepts that Wi-Fi, or any usable network when
     * automatic cellular upload is enabled for this host and account.
     */
    public static boolean autoNet(Context ctx) {
        if (!Session.cloudMode()) return wifi(ctx);
        if (wifi(ctx)) return true;
        return Prefs.autoCellular(ctx, Session.hid(), Session.account()) && online(ctx);
    }

    public static String autoWhy(Context ctx) {
        // Mirrors autoNet: when cellular is allowed, a failure means there is no network at all,
        // so the message asks for a connection rather than Wi-Fi.
        if (Session.cloudMode() && Prefs.autoCellular(ctx, Session.hid(), Session.account())) {
            return ctx.getString(R.string.space_need_net);
        }
        return Session.cloudMode()
                ? ctx.getString(R.string.auto_need_wifi)
                : "要连上家里的 Wi-Fi 才能传照片。手机流量下一个字节都不会传。";
    }

    /** 有能用的网络就行：Wi-Fi、蜂窝或有线 */
    public static boolean online(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        Network n = cm.getActiveNetwork();
        if (n == null) return false;
        NetworkCapabilities c = cm.getNetworkCapabilities(n);
        // Needs the INTERNET capability and a Wi-Fi, cellular or Ethernet transport, so a network
        // with some other transport returns false.
        return c != null && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && (c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                || c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                || c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET));
    }

    /** 走 Wi-Fi 且不按流量计费 */
    public static boolean wifi(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        Network n = cm.getActiveNetwork();
        if (n == null) return false;
        NetworkCapabilities c = cm.getNetworkCapabilities(n);
        // Wi-Fi marked as metered returns false, as does having no active network.
        return c != null && c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                && c.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    }
}
