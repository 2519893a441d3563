/*
 * Keeps one EC signing key per install in Android Keystore, sends its public key to the server to
 * bind this device, and signs server challenges after the user unlocks. Binding goes ensureBound,
 * then askUnlock, then bindInBg, where publicKeyB64 creates the key through ensureKey on first
 * use. Signing goes through askUnlock, then ensureKey and signNow. Keystore failures come back as
 * NEED_REKEY so the caller can run recreateKey. Every method works on the single ALIAS entry.
 */
package com.ralrinex.app;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.widget.Toast;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Locale;
import java.util.concurrent.Callable;

/**
 * 蓝牙找回密码 · 客户端密钥（Android Keystore）。
 * 私钥不出设备；绑定与签名前用系统生物识别或锁屏解锁。
 */
public final class BleKey {

    private static final String KS = "AndroidKeyStore";
    /**
     * The one Keystore entry used for binding, signing and recreation, so recreating the key
     * changes the public key that bindInBg sends.
     */
    private static final String ALIAS = "ralrinex_ble_ec";
    /** 签名时 Keystore 坏/密钥失效返回此值，提示调用方重建密钥。 */
    public static final String NEED_REKEY = "NEED_REKEY";

    private BleKey() {}

    /**
     * Result callback for unlock, bind and sign; fail carries either a user-facing message or
     * NEED_REKEY.
     */
    public interface Done<T> { void ok(T r); void fail(String msg); }

    /**
     * 绑定/重绑蓝牙找回密码。
     */
    public static void ensureBound(FragmentActivity act) {
        // With a null callback the other overload skips the unlock prompt and binds directly in
        // the background.
        ensureBound(act, null);
    }

    public static void ensureBound(FragmentActivity act, Done<Api.Res> done) {
        // The login check runs before the cloud check, and each reports through done only when one
        // was given.
        if (act == null || !Session.loggedIn()) { if (done != null) done.fail("还没有登录"); return; }
        if (Prefs.cloud(act)) {
            if (done != null) done.fail("云端没有找回密码");
            return;
        }
        // No caller is waiting, so the bind runs silently without asking for an unlock.
        if (done == null) { bindInBg(act, null); return; }
        // Without a lock screen there is nothing to unlock, so the bind starts at once.
        if (!isDeviceSecure(act)) { bindInBg(act, done); return; }
        // A cancel or auth error goes to done with its text. askUnlock may also report success
        // without showing a prompt.
        askUnlock(act, "开启蓝牙找回密码", "用指纹、面容或锁屏密码确认是你本人", new Done<Boolean>() {
            @Override public void ok(Boolean r) { bindInBg(act, done); }
            @Override public void fail(String msg) { done.fail(msg); }
        });
    }

    private static void bindInBg(final FragmentActivity act, final Done<Api.Res> done) {
        // The callable runs off the main thread; the second argument receives its Api.Res
        // afterwards.
        Bg.run(new Callable<Api.Res>() {
            @Override public Api.Res call() {
                try {
                    // On first use this generates the key, so key generation also happens in the
                    // background.
                    String pub = publicKeyB64();
                    return Session.callPath("api/blekey_bind.php",
                            Api.form("device", Prefs.deviceId(act), "pubkey", pub,
                                    "model", Build.MANUFACTURER + " " + Build.MODEL,
                                    "name", Build.MODEL), true);
                } catch (Exception e) {
                    // Any failure, from key generation or the request, becomes a failed Res with
                    // readable text instead of an exception.
                    return new Api.Res(-1, humanizeBind(act, e), null);
                }
            }
        }, new Bg.Done<Api.Res>() {
            @Override public void run(final Api.Res r) {
                // A finishing activity gets neither the sheet nor the done callback.
                if (act.isFinishing()) return;
                if (r != null && r.ok()) {
                    // A missing info object counts as created = 0, so no notice is shown.
                    int created = r.info != null ? r.info.optInt("created", 0) : 0;
                    String lk = Session.hid(), ac = Session.account();
                    // The notice is shown once per (hid, account) pair. The flag is written before
                    // the sheet appears, so later binds skip it.
                    if (created == 1 && !Prefs.bleTold(act, lk, ac)) {
                        Prefs.setBleTold(act, lk, ac);
                        Sheet.of(act).title("蓝牙找回密码")
                                .label("本机已成为该账号的蓝牙钥匙，忘记密码时可靠近机器自助重置。")
                                .item("知道了", R.drawable.ic_check, null)
                                .show();
                    }
                    if (done != null) done.ok(r);
                } else if (done != null) done.fail(r == null ? "连不上相册主机" : r.msg);
            }
        });
    }

    public static Api.Res status() {
        // Synchronous, unlike ensureBound. It takes the device id from the app context, so no
        // activity is needed.
        return Session.callPath("api/blekey_bind.php",
                Api.form("act", "status", "device", Prefs.deviceId(Session.app())), true);
    }

    public static Api.Res unbind() {
        // Only tells the server to drop this device; the local Keystore key is left in place.
        return Session.callPath("api/blekey_bind.php",
                Api.form("act", "unbind", "device", Prefs.deviceId(Session.app())), true);
    }

    /** 公钥 Base64（X.509）。 */
    public static String publicKeyB64() throws Exception {
        // Keystore private keys cannot be read out, so the public key is taken from the
        // certificate stored with the entry.
        ensureKey();
        KeyStore ks = KeyStore.getInstance(KS);
        ks.load(null);
        Certificate c = ks.getCertificate(ALIAS);
        if (c == null) throw new IllegalStateException("没有公钥");
        // getEncoded gives X.509 SubjectPublicKeyInfo bytes. NO_WRAP keeps the Base64 on one line
        // for the form field.
        return Base64.encodeToString(c.getPublicKey().getEncoded(), Base64.NO_WRAP);
    }

    /** 解锁后对挑战串签名。Keystore 坏时失败回调的 msg 为 NEED_REKEY（见 isNeedRekey）。 */
    public static void sign(FragmentActivity act, final String challenge, final Done<String> cb) {
        // Unlocking first matters because auth-bound keys are generated with a 60-second validity
        // window, which the signing that follows falls inside.
        askUnlock(act, "确认是你本人", "用指纹、面容或锁屏密码解锁蓝牙钥匙", new Done<Boolean>() {
            @Override public void ok(Boolean r) {
                try {
                    ensureKey();                 // 密钥不存在时当场补回
                    cb.ok(signNow(challenge));
                } catch (Exception e) {
                    // Keystore-looking errors become NEED_REKEY. recreateKey then makes a new
                    // pair, whose public key has to be bound again.
                    cb.fail(isKeystoreBroken(e) ? NEED_REKEY : humanize(e));
                }
            }
            @Override public void fail(String msg) { cb.fail(msg); }
        });
    }

    /** 删掉旧密钥再生成一把。 */
    public static void recreateKey() throws Exception {
        KeyStore ks = KeyStore.getInstance(KS); ks.load(null);
        // Deleting first makes ensureKey skip its early return and run the full strategy table.
        if (ks.containsAlias(ALIAS)) ks.deleteEntry(ALIAS);
        ensureKey();
    }

    public static boolean isNeedRekey(String msg) { return NEED_REKEY.equals(msg); }

    /* =========================== 内部 =========================== */

    private static void askUnlock(FragmentActivity act, String title, String sub, final Done<Boolean> cb) {
        // 设备未设锁屏时无从解锁，直接放行
        if (act == null || !isDeviceSecure(act)) { cb.ok(true); return; }
        // Any exception while building or showing the prompt lets the flow continue instead of
        // blocking bind or recovery.
        try {
            BiometricPrompt.PromptInfo.Builder pb = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(title).setSubtitle(sub);
            // API 30+ uses the authenticator mask from promptAuthenticators; older versions can
            // only switch device credentials on.
            if (Build.VERSION.SDK_INT >= 30) pb.setAllowedAuthenticators(promptAuthenticators(act));
            else pb.setDeviceCredentialAllowed(true);
            new BiometricPrompt(act, ContextCompat.getMainExecutor(act), new BiometricPrompt.AuthenticationCallback() {
                @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) { cb.ok(true); }
                @Override public void onAuthenticationError(int code, CharSequence errStr) {
                    // Missing or broken unlock hardware counts as success rather than an error.
                    if (isOemUnlockGap(code, errStr)) { cb.ok(true); return; }
                    cb.fail(authError(code, errStr));
                }
                // A single mismatch leaves the prompt open, and neither callback fires until
                // success or error.
                @Override public void onAuthenticationFailed() { /* 单次不匹配继续尝试 */ }
            }).authenticate(pb.build());
        } catch (Exception e) { cb.ok(true); /* 没拉起系统锁屏：不在外面挡绑定/找回 */ }
    }

    private static String signNow(String challenge) throws Exception {
        KeyStore ks = KeyStore.getInstance(KS); ks.load(null);
        // Relies on ensureKey having created the entry. SHA256withECDSA matches the DIGEST_SHA256
        // set at generation.
        PrivateKey pk = (PrivateKey) ks.getKey(ALIAS, null);
        Signature s = Signature.getInstance("SHA256withECDSA");
        s.initSign(pk);
        // The challenge is signed as its UTF-8 bytes, so the verifier must use the same encoding.
        s.update(challenge.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
    }

    /** 判断异常是否来自系统 Keystore 坏/密钥失效/未认证。 */
    private static boolean isKeystoreBroken(Throwable e) {
        if (e == null) return false;
        // Matches on the class name plus the message, and String.valueOf turns a null message into
        // "null". Example: android.security.keystore.UserNotAuthenticatedException lowercases to
        // text containing "keystore" and matches.
        String t = e.getClass().getName() + " " + String.valueOf(e.getMessage());
        t = t.toLowerCase(Locale.US);
        return t.contains("keystore") || t.contains("-65535")
                || t.contains("user not authenticated") || t.contains("user authentication")
                || t.contains("invalid key");
    }

    private static String humanize(Throwable e) {
        if (isKeystoreBroken(e)) {
            return "手机钥匙解不开。请再点重试；仍不行就先用记得的密码登录一次，或在主机执行 php _tools/reset_pwd.php";
        }
        String m = e == null ? "" : e.getMessage();
        // A null or empty message gets a generic prompt to log in with the password.
        if (m == null || m.isEmpty()) return "本机钥匙不可用，请先用记得的密码登录一次";
        // Messages that still show platform internals get the same friendly text; any other
        // message is shown as is.
        if (m.contains("android.") || m.contains("KeyStore") || m.contains("-65535")) {
            return "手机钥匙解不开。请再点重试；仍不行就先用记得的密码登录一次，或在主机执行 php _tools/reset_pwd.php";
        }
        return m;
    }

    /** 开启绑定失败时给用户看的提示。 */
    private static String humanizeBind(Context ctx, Throwable e) {
        // Same test as humanize, with wording for the bind flow. Otherwise the raw message, or a
        // generic fallback when it is empty.
        if (isKeystoreBroken(e)) {
            return "这台手机暂时做不了蓝牙钥匙。请再点一次开启；仍不行就继续用密码登录，忘记密码时在主机执行 php _tools/reset_pwd.php";
        }
        String m = e == null ? "" : e.getMessage();
        if (m != null && !m.isEmpty()) return m;
        return "钥匙生成失败";
    }

    private static int authenticators() {
        if (Build.VERSION.SDK_INT >= 30) {
            // 强生物识别或锁屏密码均可
            return BiometricManager.Authenticators.BIOMETRIC_STRONG
                    | BiometricManager.Authenticators.DEVICE_CREDENTIAL;
        }
        return BiometricManager.Authenticators.BIOMETRIC_STRONG;
    }

    /** 弹窗用：只给 BiometricPrompt 当前能拉起系统解锁的类型。 */
    private static int promptAuthenticators(Context ctx) {
        if (Build.VERSION.SDK_INT < 30) return authenticators();
        int all = authenticators();
        // Tries the combined set first, then credential alone, then strong biometric alone.
        if (okAuth(canAuth(ctx, all))) return all;
        // 退而只用锁屏密码，再退而只用强生物识别
        if (okAuth(canAuth(ctx, BiometricManager.Authenticators.DEVICE_CREDENTIAL))) {
            return BiometricManager.Authenticators.DEVICE_CREDENTIAL;
        }
        if (okAuth(canAuth(ctx, BiometricManager.Authenticators.BIOMETRIC_STRONG))) {
            return BiometricManager.Authenticators.BIOMETRIC_STRONG;
        }
        // When nothing reports usable, the combined set is returned, and the prompt's own error
        // then goes through isOemUnlockGap or authError.
        return all;
    }

    private static boolean okAuth(int st) {
        // -1 is canAuth's marker for a thrown exception, so a failed query counts as usable rather
        // than blocking.
        return st == BiometricManager.BIOMETRIC_SUCCESS || st == -1;
    }

    private static int canAuth(Context ctx, int azs) {
        try { return BiometricManager.from(ctx).canAuthenticate(azs); }
        catch (Exception ignored) { return -1; }
    }

    /** 设备已设锁屏，才值得弹生物识别；否则立刻放行。 */
    private static boolean isDeviceSecure(Context ctx) {
        // A null context or a failed query counts as insecure, which skips the unlock and leads
        // ensureKey to a plain key.
        if (ctx == null) return false;
        try {
            KeyguardManager km = (KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE);
            return km != null && km.isDeviceSecure();
        } catch (Exception e) { return false; }
    }

    /** OEM/驱动缺陷或无可用解锁硬件 → 放行。 */
    private static boolean isOemUnlockGap(int code, CharSequence err) {
        // These error codes, or text saying no fingerprint is enrolled, are let through as
        // success.
        if (code == 11 || code == 14 || code == BiometricPrompt.ERROR_HW_NOT_PRESENT
                || code == BiometricPrompt.ERROR_HW_UNAVAILABLE) return true;
        String s = err == null ? "" : err.toString();
        return s.contains("未注册任何指纹")
                || s.toLowerCase(Locale.US).contains("no fingerprint");
    }

    /** 生物识别错误码 → 中文提示。 */
    private static String authError(int code, CharSequence err) {
        // Lockout and cancel codes get fixed text. Any other code uses the system's message, and
        // an empty one reads as cancelled.
        switch (code) {
            case BiometricPrompt.ERROR_LOCKOUT:
            case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                return "尝试次数太多，请稍后再试";
            case BiometricPrompt.ERROR_CANCELED:
            case BiometricPrompt.ERROR_USER_CANCELED:
            case BiometricPrompt.ERROR_NEGATIVE_BUTTON:
                return "已取消";
            default:
                break;
        }
        String z = err == null ? "" : err.toString().trim();
        if (z.isEmpty()) return "已取消";
        return z;
    }

    /**
     * 生成 EC 密钥：按策略表逐个尝试，失败就删掉残留别名换下一种。
     */
    private static synchronized void ensureKey() throws Exception {
        // synchronized, so concurrent bind and sign calls cannot both generate under ALIAS. An
        // existing key is kept, whatever strategy built it.
        KeyStore ks = KeyStore.getInstance(KS);
        ks.load(null);
        if (ks.containsAlias(ALIAS)) return;

        // 策略：[StrongBox(0/1), 认证方式 GEN_*, 新录生物识别后失效(0/1)]
        int[][] tries;
        // Auth-bound keys need a secure lock screen, so without one only the plain strategy is
        // tried.
        if (!isDeviceSecure(Session.app())) {
            tries = new int[][]{{0, GEN_PLAIN, 0}};  // 无锁屏：仍上 Keystore，免生物弹窗
        } else {
            // Auth-bound variants come first. GEN_UNLOCKED and then GEN_PLAIN come last because
            // they need no per-use authentication.
            tries = new int[][]{
                {0, GEN_AUTH_BOTH, 0}, {0, GEN_AUTH_CRED, 0}, {0, GEN_AUTH_DURATION, 0},
                {0, GEN_AUTH_BIO, 0},
                {0, GEN_AUTH_BOTH, 1}, {1, GEN_AUTH_BOTH, 0},
                {0, GEN_UNLOCKED, 0}, {0, GEN_PLAIN, 0},
            };
        }
        Exception last = null;
        for (int[] t : tries) {
            try {
                // Rows are [strongBox, mode, invalidate], while generateOnce takes (strongBox,
                // invalidate, mode), hence t[2] before t[1].
                generateOnce(t[0] == 1, t[2] == 1, t[1]);
                return;
            } catch (Exception e) {
                last = e;
                // Removes any half-made entry so the next strategy starts clean.
                deleteAliasQuiet();
            }
        }
        // The error from the last strategy tried is the one reported. The fallback throw below is
        // reached only if the table is empty.
        if (last != null) throw last;
        throw new IllegalStateException("钥匙生成失败");
    }

    private static void deleteAliasQuiet() {
        try {
            KeyStore ks = KeyStore.getInstance(KS); ks.load(null);
            if (ks.containsAlias(ALIAS)) ks.deleteEntry(ALIAS);
        } catch (Exception ignored) {}
    }

    /**
     * Mode codes used in the middle column of the tries table.
     */
    private static final int GEN_AUTH_BOTH = 0;
    private static final int GEN_AUTH_CRED = 1;
    private static final int GEN_AUTH_BIO  = 2;
    private static final int GEN_AUTH_DURATION = 3;
    private static final int GEN_UNLOCKED  = 4;   // 签名不必每次指纹
    private static final int GEN_PLAIN     = 5;   // 无需用户认证

    private static void generateOnce(boolean strongBox, boolean biometricRequired, int uauth) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KS);
        KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(ALIAS,
                KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setInvalidatedByBiometricEnrollment(biometricRequired);
        // GEN_UNLOCKED and GEN_PLAIN keys can sign without any user authentication.
        boolean needAuth = uauth != GEN_UNLOCKED && uauth != GEN_PLAIN;
        b.setUserAuthenticationRequired(needAuth);
        if (needAuth) {
            // GEN_AUTH_DURATION, and every auth mode below API 30, falls back to the legacy
            // 60-second validity duration.
            if (uauth != GEN_AUTH_DURATION && Build.VERSION.SDK_INT >= 30) {
                int az;
                switch (uauth) {
                    case GEN_AUTH_CRED: az = KeyProperties.AUTH_DEVICE_CREDENTIAL; break;
                    case GEN_AUTH_BOTH: az = KeyProperties.AUTH_BIOMETRIC_STRONG | KeyProperties.AUTH_DEVICE_CREDENTIAL; break;
                    // Covers GEN_AUTH_BIO.
                    default: az = KeyProperties.AUTH_BIOMETRIC_STRONG;
                }
                b.setUserAuthenticationParameters(60, az);
            } else {
                b.setUserAuthenticationValidityDurationSeconds(60);
            }
        } else if (uauth == GEN_UNLOCKED && Build.VERSION.SDK_INT >= 28) {
            // Below API 28, GEN_UNLOCKED yields the same key as GEN_PLAIN.
            b.setUnlockedDeviceRequired(true);
        }
        // Below API 28 the StrongBox row builds an ordinary key.
        if (Build.VERSION.SDK_INT >= 28 && strongBox) b.setIsStrongBoxBacked(true);
        g.initialize(b.build());
        // Generation stores the pair under ALIAS; a throw here moves ensureKey on to the next
        // strategy.
        g.generateKeyPair();
    }

    static void toast(Context ctx, String s) {
        Toast.makeText(ctx, s, Toast.LENGTH_SHORT).show();
    }

    public static String unlockBlocked(android.content.Context ctx) {
        return null;
    }
}
