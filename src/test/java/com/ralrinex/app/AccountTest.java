/*
 * Robolectric tests drive the app's account, phone, cloud-login, invite, recovery and update
 * screens against a local album host that Stand.host() starts before each test and down stops
 * after. Helpers log in extra phones and make invites through Api.call, and they wait for dialogs
 * by their text through ShadowDialog. Cloud tests route HTTPS through a local CONNECT proxy that
 * presents a certificate made for CLOUD. Update tests point http.proxyHost at an UpdateSite. Both
 * change process-wide settings, so down must undo them before the next test.
 */
package com.ralrinex.app;

import static com.ralrinex.app.MeTest.press;
import static com.ralrinex.app.MeTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import albumhost.Account;
import albumhost.AccountActs;
import albumhost.Host;
import albumhost.UpdateSite;
import device.AndroidKeyStoreStandIn;

/** Family accounts, phones, cloud login, invites, recovery by the phone key, app update. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AccountTest {
    /**
     * CLOUD is the full host name a cloud login must end at; CODE is the connection code that
     * Cloud registers with the host and that otherPhone sends with its login.
     */
    static final String CLOUD = "home1.album-cloud.example", CODE = "8842";
    private Host host;
    /**
     * Only the tests that need cloud or site set them; down checks each for null before tearing it
     * down.
     */
    private Cloud cloud;
    private UpdateSite site;

    @Before public void up() { host = Stand.host(); }

    /**
     * The update site is cleared first, then the HTTPS proxy and default socket factory are
     * restored, and the host stops last, so no global proxy property outlives its test.
     */
    @After public void down() throws Exception {
        if (site != null) quitSite();
        if (cloud != null) cloud.close();
        host.stop();
    }

    /**
     * Fails with a cast error if id is not a TextView in d.
     */
    static void set(Dialog d, int id, String s) { ((TextView) d.findViewById(id)).setText(s); }

    /**
     * Gives "" when the clipboard is empty, else the first item's text; String.valueOf turns a
     * null text into "null".
     */
    static String clip() {
        ClipData c = ((ClipboardManager) Stand.ctx().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip();
        return c == null ? "" : String.valueOf(c.getItemAt(0).getText());
    }

    /** The latest dialog once its view id reads t. */
    static Dialog awaitDialog(int id, String t) {
        // Polls until the newest dialog has a TextView under id reading exactly t; t doubles as
        // the wait label, and the newest dialog is fetched again once it matches.
        Stand.await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            View v = d == null ? null : d.findViewById(id);
            return v instanceof TextView && ((TextView) v).getText().toString().equals(t);
        }, t);
        return ShadowDialog.getLatestDialog();
    }

    /** Another phone of the main account logs in; its token. */
    String otherPhone(String deviceid) {
        // Logs in as the main account with CODE and the given deviceid; model "Pixel 8" is the
        // label that phonesRenameKickRemoveAndLogOut later finds. The empty token means the call
        // carries no session, and a failed login fails the test with the host's message.
        Api.Res r = Api.call(host.base(), "login", Api.form("account", Stand.ACCOUNT, "password", Stand.PASSWORD,
                "code", CODE, "deviceid", deviceid, "model", "Pixel 8"), "", 5000);
        assertTrue(r.msg, r.ok());
        return r.str("token");
    }

    /** The main account's other phone makes an invite for a. */
    Api.Res invite(Account a) {
        // A second phone, "dad", logs in, and its token authorises invitemake for a's id; callers
        // read "invite" or "text" from the whole reply.
        return Api.call(host.base(), "invitemake", Api.form("id", String.valueOf(a.id)), otherPhone("dad"), 5000);
    }

    /**
     * Starting from one row (the main account), the form adds "kid" and the share dialog opens
     * titled with its name. Copy first puts the invite on the clipboard; switch_way then shows the
     * password, and copy puts that on instead.
     */
    @Test public void addASubAccountAndShareItByInviteOrPassword() {
        MainActivity m = MeTest.me(host);
        Stand.await(() -> MeTest.shown(m, R.id.box_accounts), "accounts row");
        Stand.click(m, R.id.row_accounts);
        AccountsActivity a = Stand.follow(AccountsActivity.class);
        Stand.await(() -> ((LinearLayout) a.findViewById(R.id.list)).getChildCount() == 1, "the main account");
        Stand.click(a, R.id.action);
        Dialog form = ShadowDialog.getLatestDialog();
        set(form, R.id.account, "kid");
        set(form, R.id.name, "小宝");
        set(form, R.id.password, "kid12345");
        form.findViewById(R.id.ok).performClick();
        // The share dialog appears only after the host answers, so it is awaited by title rather
        // than taken as the latest dialog.
        Dialog share = awaitDialog(R.id.title, a.getString(R.string.share_title, "小宝"));
        assertEquals(2, ((LinearLayout) a.findViewById(R.id.list)).getChildCount());
        Stand.await(() -> share.findViewById(R.id.switch_way).isShown(), "invite way offered");
        share.findViewById(R.id.copy).performClick();
        Stand.await(() -> clip().contains("邀请码："), "invite copied");
        share.findViewById(R.id.switch_way).performClick();
        assertEquals("kid12345", ((TextView) share.findViewById(R.id.v_password)).getText().toString());
        share.findViewById(R.id.copy).performClick();
        assertTrue(clip().contains("密码：kid12345"));
    }

    /**
     * kid holds one photo, so its delete is refused with a toast naming that count, while the
     * empty guest is deleted. kid's share dialog then sets a new password that must pass
     * AccountShare.weak, and the host records it.
     */
    @Test public void deleteRefusedWhileItHoldsPhotosAndANewPasswordShared() {
        Account kid = host.addAccount("kid", "kid12345", "小宝");
        host.addPhoto(kid, "a.jpg", Stand.jpeg(8, 8, 0xff0000), 0);
        host.addAccount("guest", "guest123", "");
        Stand.login(host);
        AccountsActivity a = Robolectric.buildActivity(AccountsActivity.class).setup().get();
        // Row labels are name, two spaces, a dot, two spaces, then account; guest has an empty
        // name, so its label is just "guest".
        del(a, "小宝  ·  kid");
        Stand.await(() -> Stand.toast().equals("「kid」还有 1 张照片，删不掉"), "refused while it holds photos");
        del(a, "guest");
        Stand.await(() -> host.account("guest") == null, "an empty one deleted");
        press(row(a, "小宝  ·  kid"));
        tap(a.getString(R.string.accounts_share));
        Dialog share = awaitDialog(R.id.title, a.getString(R.string.share_title, "小宝"));
        Stand.await(() -> share.findViewById(R.id.switch_way).isShown(), "loaded");
        share.findViewById(R.id.switch_way).performClick();
        share.findViewById(R.id.set_password).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        // The ask dialog opens with a password already filled in; the test keeps it rather than
        // typing one.
        String pwd = ((TextView) ask.findViewById(R.id.ask_input)).getText().toString();
        assertFalse(AccountShare.weak(pwd));
        ask.findViewById(R.id.ask_ok).performClick();
        Stand.await(() -> pwd.equals(host.account("kid").password), "password set by accountedit");
        assertEquals(pwd, ((TextView) share.findViewById(R.id.v_password)).getText().toString());
    }

    /**
     * Long-presses the row, picks delete from its menu, then picks the same label again in the
     * confirm step.
     */
    static void del(Activity a, String label) {
        press(row(a, label));
        tap("删除");
        tap("删除");
    }

    /** The list row whose label reads label, once loaded. */
    static View row(Activity a, String label) {
        // Waits until the row exists, then searches again to return it.
        Stand.await(() -> MeTest.find(a.findViewById(R.id.list), label) != null, label);
        return MeTest.find(a.findViewById(R.id.list), label);
    }

    /**
     * host.devices holds this phone at index 0 because it logged in first, and the "pixel" login
     * at index 1. Kicking empties that device's token, and removing it drops the count to one.
     * Renaming this phone also changes Session.deviceName, and logging out leads to LoginActivity.
     */
    @Test public void phonesRenameKickRemoveAndLogOut() {
        Stand.login(host);
        otherPhone("pixel");
        PhonesActivity p = Robolectric.buildActivity(PhonesActivity.class).setup().get();
        press(row(p, "Pixel 8"));
        tap("踢下线");
        Stand.await(() -> host.devices.get(1).token.isEmpty(), "kicked");
        press(row(p, "Pixel 8"));
        tap("从列表里删掉");
        Stand.await(() -> Stand.text(p, R.id.sub).equals("1 台"), "removed");
        // This phone's row carries a marker after its name, joined with the same separator as
        // account rows.
        press(row(p, host.devices.get(0).name + "  ·  这台"));
        tap("改名字");
        Dialog ask = ShadowDialog.getLatestDialog();
        set(ask, R.id.ask_input, "爸爸的");
        ask.findViewById(R.id.ask_ok).performClick();
        Stand.await(() -> Session.deviceName().equals("爸爸的"), "renamed here too");
        press(row(p, "爸爸的  ·  这台"));
        tap("退出登录");
        assertNotNull(Stand.follow(LoginActivity.class));
        assertFalse(Session.loggedIn());
    }

    /** Cloud login: a wrong connection code is refused; then in; the cloud notice asks once. */
    @Test public void cloudLogin() throws Exception {
        // The proxy, trust and host registration must exist before the login screen makes its
        // first request.
        cloud = new Cloud(host);
        host.threshold = 0;                 // no upload limits sent: the notice rests on the cloud base
        Prefs.setMode(Stand.ctx(), Prefs.MODE_CLOUD);
        // Records version code 222 as the mode prompt's version, the same code quitSite publishes
        // as this app's own.
        Prefs.setModePromptVer(Stand.ctx(), 222);
        CloudLoginActivity c = Robolectric.buildActivity(CloudLoginActivity.class).setup().get();
        Stand.type(c, R.id.account, Stand.ACCOUNT);
        Stand.type(c, R.id.password, Stand.PASSWORD);
        // The host field takes only the short label; the first attempt sends the wrong code 1111.
        Stand.type(c, R.id.host, "home1");
        Stand.type(c, R.id.code, "1111");
        Stand.click(c, R.id.login);
        Stand.await(() -> StartTest.alert().equals("连接安全码不对"), "wrong code refused");
        Stand.type(c, R.id.code, CODE);
        Stand.click(c, R.id.login);
        MainActivity m = Stand.follow(MainActivity.class);
        // The short label "home1" was expanded to the full CLOUD name over https.
        assertEquals("https://" + CLOUD + "/", Session.base());
        Stand.click(m, R.id.tab_me);
        Stand.await(() -> MeTest.shown(m, R.id.row_auto), "me tab");
        // Tapping row_auto raises the cloud notice; confirming it stores cloudNoticeOk for this
        // host's id.
        Stand.click(m, R.id.row_auto);
        tap(m.getString(R.string.cloud_notice_ok));
        assertTrue(Prefs.cloudNoticeOk(m, Session.hid()));
    }

    /** The host's full name, typed key by key as the invite gives it, still ends as its label and logs in there. */
    @Test public void cloudHostFullNameTypedKeyByKey() throws Exception {
        cloud = new Cloud(host);
        Prefs.setMode(Stand.ctx(), Prefs.MODE_CLOUD);
        Prefs.setModePromptVer(Stand.ctx(), 222);
        CloudLoginActivity c = Robolectric.buildActivity(CloudLoginActivity.class).setup().get();
        Stand.type(c, R.id.account, Stand.ACCOUNT);
        Stand.type(c, R.id.password, Stand.PASSWORD);
        // Appends CLOUD one character at a time, as a keyboard would; the field still ends reading
        // just "home1".
        for (char k : CLOUD.toCharArray()) ((EditText) c.findViewById(R.id.host)).append(String.valueOf(k));
        assertEquals("home1", Stand.text(c, R.id.host));
        Stand.type(c, R.id.code, CODE);
        Stand.click(c, R.id.login);
        assertNotNull(Stand.follow(MainActivity.class));
        assertEquals("https://" + CLOUD + "/", Session.base());
    }

    /** Joining by invite from the cloud login's button, then a weak password refused and asked again, then a good one. */
    @Test public void inviteFromTheCloudLoginThenAPassword() throws Exception {
        cloud = new Cloud(host);
        // kid is created with an empty password, and the code comes from the invite reply's
        // "invite" field.
        String code = invite(host.addAccount("kid", "", "小宝")).str("invite");
        Prefs.setMode(Stand.ctx(), Prefs.MODE_CLOUD);
        CloudLoginActivity c = Robolectric.buildActivity(CloudLoginActivity.class).setup().get();
        Stand.type(c, R.id.host, "home1");
        // invite_join opens an ask dialog for the invite code; the host label typed above picks
        // the cloud.
        Stand.click(c, R.id.invite_join);
        Dialog ask = ShadowDialog.getLatestDialog();
        set(ask, R.id.ask_input, code);
        ask.findViewById(R.id.ask_ok).performClick();
        assertNotNull(Stand.follow(MainActivity.class));      // started as just joined: it offers a password
        assertEquals("kid", Session.account());
        tap(Stand.ctx().getString(R.string.invite_pwd_set));
        Dialog weak = ShadowDialog.getLatestDialog();
        set(weak, R.id.ask_input, "kidpass");
        weak.findViewById(R.id.ask_ok).performClick();
        assertEquals(Stand.ctx().getString(R.string.share_pwd_weak), Stand.toast());
        Stand.await(() -> ShadowDialog.getLatestDialog() != weak, "asked again");
        ask = ShadowDialog.getLatestDialog();
        set(ask, R.id.ask_input, "kidPass99");
        ask.findViewById(R.id.ask_ok).performClick();
        Stand.await(() -> "kidPass99".equals(host.account("kid").password), "password set");
    }

    @Test public void inviteFromTheClipboard() {
        // The invite's full share text, not just the code, is put on the clipboard.
        String text = invite(host.addAccount("kid", "", "小宝")).str("text");
        ((ClipboardManager) Stand.ctx().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("", text));
        Prefs.setMode(Stand.ctx(), Prefs.MODE_LOCAL);
        Prefs.setModePromptVer(Stand.ctx(), 222);
        Prefs.setBase(Stand.ctx(), host.base());        // the host this phone found before
        // The login screen gets window focus, after which the test expects an offer of the invite
        // it found and confirms it.
        Robolectric.buildActivity(LoginActivity.class).setup().windowFocusChanged(true);
        tap(Stand.ctx().getString(R.string.invite_found_ok));
        assertNotNull(Stand.follow(MainActivity.class));
        assertEquals("kid", Session.account());
    }

    @Test public void forgottenPasswordIsResetWithThePhoneKey() {
        // The key store replacement is removed in finally, so later tests never inherit it.
        AndroidKeyStoreStandIn.install();
        try {
            // The device is reported secure before login, and the phone key must be bound once
            // MainActivity starts.
            shadowOf(Stand.ctx().getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
            Stand.login(host);
            Robolectric.buildActivity(MainActivity.class).setup();
            Stand.await(() -> BleKey.status().info.optInt("on") == 1, "phone key bound at start");
            Session.logout(Stand.ctx(), null);
            LoginActivity l = Robolectric.buildActivity(LoginActivity.class).setup().get();
            // The login screen must both enable login and find this host as its base before forgot
            // is pressed.
            Stand.await(() -> l.findViewById(R.id.login).isEnabled() && host.base().equals(Session.base()), "host found");
            Stand.click(l, R.id.forgot);
            RecoverActivity r = Stand.follow(RecoverActivity.class);
            Stand.type(r, R.id.new_pwd, "Recover99");
            Stand.type(r, R.id.new_pwd2, "Recover99");
            Stand.click(r, R.id.ok);
            // The new password reaches the host only after the biometric prompt succeeds.
            Stand.await(() -> ShadowBiometricPrompt.getCurrentPrompt() != null, "the prompt");
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            Stand.await(() -> "Recover99".equals(host.account(Stand.ACCOUNT).password), "new password");
        } finally {
            AndroidKeyStoreStandIn.remove();
        }
    }

    /** The offer, later; from its inbox letter, update now: downloaded, checked, handed to the installer. */
    @Test public void updateOfferedLaterThenInstalled() {
        // Version 1.223 (code 223) is offered on start, so MainActivity opens UpdateActivity by
        // itself; later closes it.
        site("1.223", 223);
        Stand.login(host);
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        UpdateActivity u = Stand.follow(UpdateActivity.class);
        assertEquals(u.getString(R.string.update_title, "1.223"), Stand.text(u, R.id.title));
        assertEquals(NOTES, Stand.text(u, R.id.notes));
        Stand.click(u, R.id.later);
        assertTrue(u.isFinishing());
        // what the phone's package parser reads from the downloaded apk: this app, newer, same signer
        ShadowPackageManager pm = shadowOf(m.getPackageManager());
        // The app's own package gets a signature, and the archive info for the expected download
        // path claims the same package and signer at code 223.
        PackageInfo mine = pm.getInternalMutablePackageInfo(m.getPackageName());
        mine.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        PackageInfo apk = new PackageInfo();
        apk.packageName = m.getPackageName();
        apk.setLongVersionCode(223);
        apk.signatures = mine.signatures;
        // For 1.223 the path is cacheDir/apk/update-1.223- followed by the first eight characters
        // of the site's md5 and ".apk".
        pm.setPackageArchiveInfo(new File(m.getCacheDir(), "apk/update-1.223-" + site.md5.substring(0, 8) + ".apk").getPath(), apk);
        pm.setCanRequestPackageInstalls(true);
        InboxActivity.open(m);
        InboxActivity in = Stand.follow(InboxActivity.class);
        RecyclerView list = in.findViewById(R.id.list);
        // The inbox holds two letters, and adapter position 1 is the update letter.
        Stand.await(() -> list.getAdapter().getItemCount() == 2, "the update letter");
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        UpdateActivity again = Stand.follow(UpdateActivity.class);
        Stand.click(again, R.id.go);
        // Success is an intent whose MIME type is the Android package archive type.
        Stand.await(() -> {
            Intent i = Stand.started();
            return i != null && "application/vnd.android.package-archive".equals(i.getType());
        }, "the installer");
    }

    @Test public void anUpdateFailingItsMd5IsRefused() {
        // The apk bytes are swapped after publish, so the published md5 no longer matches the
        // download.
        site("1.224", 224);
        site.apk = "a build broken on its way".getBytes();
        Stand.login(host);
        Robolectric.buildActivity(MainActivity.class).setup();
        UpdateActivity u = Stand.follow(UpdateActivity.class);
        Stand.click(u, R.id.go);
        Stand.await(() -> u.findViewById(R.id.fail).isShown(), "refused");
        assertEquals(u.getString(R.string.update_download_fail), Stand.text(u, R.id.fail));
        // The apk directory must exist and hold nothing after the refused download.
        assertEquals(0, new File(u.getCacheDir(), "apk").list().length);
        Stand.click(u, R.id.later);
    }

    /** Notes longer than one 4096-byte read of the site's reply; that read ends inside a character. */
    private static final String NOTES = "更新说明: " + "上传不再卡住。".repeat(300);

    /** The update site with a version up, reached as the http proxy (the Updater's http fallback). */
    private void site(String ver, int code) {
        // The apk body is "build " plus the version; both http proxy properties point at the
        // site's port.
        site = UpdateSite.start();
        site.publish(ver, code, NOTES, ("build " + ver).getBytes());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(site.port()));
    }

    /** The site lists this version again, so no offer is left for later tests; then it goes. */
    private void quitSite() {
        // Publishing version code 222 leaves nothing newer, and Updater.watch is repeated until
        // peekOffer clears; only then are the proxy properties cleared and the site stopped.
        site.publish("1.222", 222, "", new byte[0]);
        Stand.await(() -> {
            Updater.watch(Stand.ctx());
            return Updater.peekOffer() == null;
        }, "no offer left");
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        site.stop();
    }

    /**
     * The cloud name reaches the stand-in: https.proxyHost points at a proxy here that answers
     * CONNECT, speaks TLS with a certificate made for the name and passes the plain HTTP on to the
     * stand-in; while the test runs, HTTPS trusts that certificate alone. The host asks the code.
     */
    static final class Cloud implements AutoCloseable {
        /**
         * Listens on a free port on loopback only, with a backlog of 50.
         */
        private final ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        /**
         * Kept so close can put back the default HTTPS socket factory.
         */
        private final SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();

        Cloud(Host h) throws Exception {
            // Registers CLOUD and CODE with the host, so the host checks the code.
            AccountActs.cloud(h, CLOUD, CODE);
            // The temp file is deleted so keytool writes a new store at that path rather than
            // reading an empty file.
            File f = File.createTempFile("cloud", ".p12");
            f.delete();
            // Runs the current JDK's keytool to make an RSA key whose certificate names CLOUD as
            // both CN and DNS SAN, valid for two days; a nonzero exit fails the test.
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", f.getPath(), "-storetype", "PKCS12", "-storepass", "secret", "-alias", "c",
                    "-keyalg", "RSA", "-dname", "CN=" + CLOUD, "-ext", "SAN=dns:" + CLOUD, "-validity", "2").start();
            assertEquals(0, p.waitFor());
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(f)) {
                ks.load(in, "secret".toCharArray());
            }
            KeyManagerFactory km = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            km.init(ks, "secret".toCharArray());
            X509Certificate mine = (X509Certificate) ks.getCertificate("c");
            // Accepts a server chain only if its first certificate equals this one; the same
            // context serves the app and the proxy, so each side trusts only this certificate.
            TrustManager trust = new X509TrustManager() {
                @Override public void checkClientTrusted(X509Certificate[] chain, String type) {}
                @Override public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
                    if (!chain[0].equals(mine)) throw new CertificateException("not the stand-in's certificate");
                }
                @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[] {mine}; }
            };
            SSLContext ssl = SSLContext.getInstance("TLS");     // the sandbox's own provider
            ssl.init(km.getKeyManagers(), new TrustManager[] {trust}, null);
            // Process-wide: every HttpsURLConnection made afterwards uses this context until close
            // restores before.
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
            System.setProperty("https.proxyHost", "127.0.0.1");
            System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
            // Accepts connections until the server socket closes; accept then throws, and daemon
            // swallows it. Each connection gets its own thread.
            daemon(() -> {
                while (!proxy.isClosed()) {
                    Socket s = proxy.accept();
                    daemon(() -> tunnel(s, ssl, h.port()));
                }
            });
        }

        /**
         * Counts consecutive CR or LF bytes and resets on any other byte, so "\r\n\r\n" ends the
         * CONNECT head at four. If the stream ends first, it returns without replying.
         */
        private static void tunnel(Socket s, SSLContext ssl, int port) throws IOException {
            InputStream in = s.getInputStream();
            for (int n = 0; n < 4; ) {              // the CONNECT head, up to its empty line
                int c = in.read();
                if (c < 0) return;
                n = c == '\r' || c == '\n' ? n + 1 : 0;
            }
            s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
            // TLS is layered on the accepted socket in server mode; autoClose true means closing
            // tls also closes s.
            SSLSocket tls = (SSLSocket) ssl.getSocketFactory().createSocket(s, "127.0.0.1", s.getPort(), true);
            tls.setUseClientMode(false);
            Socket to = new Socket("127.0.0.1", port);
            // One daemon thread copies host to client while this thread copies client to host;
            // each closes the opposite socket when its input ends.
            daemon(() -> pipe(to.getInputStream(), tls.getOutputStream(), tls));
            pipe(tls.getInputStream(), to.getOutputStream(), to);
        }

        /**
         * Closing end makes the other direction's read end, so both pipes finish once either side
         * hangs up.
         */
        private static void pipe(InputStream in, OutputStream out, Socket end) throws IOException {
            try {
                in.transferTo(out);
            } finally {
                end.close();
            }
        }

        /**
         * A Runnable that may throw checked exceptions, as socket code does.
         */
        interface Io { void run() throws Exception; }

        /**
         * Daemon threads do not keep the JVM alive after the tests, and any exception just ends
         * the thread.
         */
        private static void daemon(Io r) {
            Thread t = new Thread(() -> {
                try {
                    r.run();
                } catch (Exception ignored) {
                    // the other side went away
                }
            });
            t.setDaemon(true);
            t.start();
        }

        /**
         * Closing the server socket ends the accept loop; tunnels already open run until their
         * sockets close.
         */
        @Override public void close() throws IOException {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            HttpsURLConnection.setDefaultSSLSocketFactory(before);
            proxy.close();
        }
    }
}
