/*
 * Checks a remote JSON manifest for a newer build of the app, keeps any newer version in memory
 * and in shared preferences, and opens a confirmation page through UpdateActivity when a host
 * activity is attached. watch forces one check and then schedules repeating ones on the
 * main-thread handler; check applies the cooldowns and runs go on a background thread. go tries
 * the main site and then the alternates from altSites through pullLatest and fetchJson, and for a
 * newer version stores an Offer in pending and posts offerReady. apply runs only after the user
 * confirms: fetchApk downloads and verifies the package off the main thread, then a posted
 * runnable opens the installer. The static flags, pending and skippedVer are shared by all these
 * paths, and markOk and markFail write the timestamps that the cooldown in check reads.
 */
package com.ralrinex.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

/**
 * 查看器升级。
 *
 * 清单在官网的 userfiles/apk/latest.json（拉不到再试 ?latest=1），主地址拉不到时
 * 换备用地址再试。
 *
 * 查版本：watch 启动时强制查一次，之后每半天查一次。冷却分两段：上次成功距今不到
 * OK_GAP_MS 不联网；上次失败距今不到 FAIL_GAP_MS 也不联网。下包不受冷却限制。
 *
 * 查到新版只记下来，交给 UpdateActivity 显示说明，用户点了「现在更新」才下包、
 * 核 MD5、开系统安装器。
 */
public final class Updater {
    /**
     * Offer uses this text when the manifest's notes are null or blank, so the confirmation page
     * never shows empty notes.
     */
    public static final String NOTES_FALLBACK = "修了一些问题，建议更新。";

    private static final String TAG = "ralrinex-update";
    /**
     * One preferences file holds the cooldown timestamps and the saved offer; markOk, markFail,
     * saveOffer, offerOf, check and install all read or write it.
     */
    private static final String PREF = "ralrinex_update";
    /**
     * markOk writes this key and markFail writes the next one; check compares both against the
     * current time before going online.
     */
    private static final String K_LAST = "last_check";
    private static final String K_FAIL = "last_fail";
    /** 上次查到的新版，进程重启后 offerOf 从这里读 */
    private static final String K_OFFER_VER = "offer_ver";
    /**
     * saveOffer writes this together with K_OFFER_VER, and writes empty strings for both when the
     * offer is cleared.
     */
    private static final String K_OFFER_NOTES = "offer_notes";

    /** 上次成功拉到清单之后，这么久之内不再联网查 */
    private static final long OK_GAP_MS = 10 * 60 * 1000L;
    /** 上次失败之后，这么久之内不再联网查 */
    private static final long FAIL_GAP_MS = 5 * 60 * 1000L;
    /** 定时查版本的间隔：半天 */
    private static final long INTERVAL_MS = 12 * 60 * 60 * 1000L;

    /**
     * ApplyDone callbacks, offerReady and the repeating scheduled check are all posted here, so
     * they run on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Set before the check thread starts and cleared in its finally block; while it is set, every
     * other check call returns at once, forced or not.
     */
    private static boolean checking;
    /**
     * Lets every watch call force a check while the repeating runnable is posted only once per
     * process.
     */
    private static boolean watching;
    /**
     * Set by present when it opens the page and cleared by later or pageClosed; while set, present
     * opens nothing and blockingUi returns true.
     */
    private static boolean showing;
    /** 正在后台下包，重复点「现在更新」直接回失败 */
    private static boolean downloading;
    /** 查到的、还没装的新版 */
    private static Offer pending;
    /** 用户点了「以后再说」：后台下完包也不再开安装器 */
    private static volatile boolean dropApply;
    /** 点过「以后再说」的版本，本进程内不再弹确认页 */
    private static String skippedVer;

    /**
     * Held weakly so the static state does not keep a finished page alive; hostCtx and offerReady
     * get null once the activity is collected.
     */
    private static WeakReference<Activity> host;

    private Updater() {}

    /** 页面调进来：记下宿主页面，有新版就打开确认页。启动页和确认页本身不算。 */
    public static void attach(Activity activity) {
        // Excluding the splash and update pages stops the confirmation page from being opened from
        // itself or over the splash screen.
        if (activity == null || activity.isFinishing()
                || activity instanceof SplashActivity
                || activity instanceof UpdateActivity) return;
        host = new WeakReference<Activity>(activity);
        // If an earlier check already filled pending, the page opens now instead of waiting for
        // the next offerReady.
        present(activity);
    }

    /** 用户点了「以后再说」：记下这个版本，中止还没开出去的安装器 */
    public static void later() {
        // apply sets this back to false when it starts, so it only stops an installer for a
        // download that was already running when the user declined.
        dropApply = true;
        Offer o = pending;
        if (o != null) {
            // go and present both compare against skippedVer, so this version stays hidden for the
            // rest of the process, while a higher version in the manifest is still offered.
            skippedVer = o.ver;
            note(null, "later 跳过 " + skippedVer);
        }
        showing = false;
        Context c = hostCtx();
        if (c != null) {
            // Restarts the OK_GAP_MS cooldown, so non-forced checks stay offline for ten minutes
            // (600 000 ms) after declining.
            markOk(c);
        }
        // Once the page is out of the way, the main screen gets its chance to show the auto-upload
        // prompt.
        retryAutoNotice();
    }

    /** 确认页开着，或者有没被跳过的新版时为 true */
    public static boolean blockingUi() {
        // Example: pending version "1.230" with skippedVer null gives true; after later() sets
        // skippedVer to "1.230" it gives false unless the page is still showing.
        if (showing) return true;
        Offer o = pending;
        if (o == null) return false;
        // 点过「以后再说」的版本不再拦
        return skippedVer == null || !o.ver.equals(skippedVer);
    }

    /** 确认页关了 */
    public static void pageClosed() {
        showing = false;
        retryAutoNotice();
    }

    /** 确认页让开之后，让主界面接着处理自动上传的提示 */
    private static void retryAutoNotice() {
        // Only a live MainActivity gets the callback; any other host page, or a collected
        // reference, does nothing.
        Context c = hostCtx();
        if (c instanceof MainActivity) {
            MainActivity a = (MainActivity) c;
            if (!a.isFinishing()) {
                AutoNotice.onHostReady(a);
            }
        }
    }

    private static Context hostCtx() {
        // Reading the field once into a local keeps the null check and the get() on the same
        // reference.
        WeakReference<Activity> h = host;
        if (h == null) return null;
        return h.get();
    }

    /** 用户点了「现在更新」：后台下包、核对，再开安装器。不受冷却限制。 */
    public static void apply(Context ctx, ApplyDone done) {
        // Only go sets pending, always with the site that served the manifest; an offer rebuilt by
        // offerOf is never stored here, so after a restart apply fails until a check runs.
        Offer o = pending;
        if (o == null || o.site.isEmpty()) {
            if (done != null) done.fail("没有待更新的版本");
            return;
        }
        // downloading is cleared only inside the runnables posted to MAIN, so a second tap before
        // the first download ends fails at once with a reason.
        if (downloading) {
            if (done != null) done.fail("正在处理");
            return;
        }
        Context app = ctx.getApplicationContext();
        // Cleared at the start so a "later" from an earlier offer does not cancel this run.
        dropApply = false;
        downloading = true;
        note(app, "apply 开始下 " + o.ver);
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    StringBuilder err = new StringBuilder();
                    // fetchApk fills err only for the same-version case; every other null result
                    // gets the generic download-failure string below.
                    final File ready = fetchApk(app, o, err);
                    if (ready == null) {
                        // Starts the FAIL_GAP_MS cooldown, so non-forced checks stay offline for
                        // five minutes.
                        markFail(app);
                        MAIN.post(new Runnable() {
                            @Override public void run() {
                                downloading = false;
                                if (done != null) done.fail(err.length() > 0
                                        ? err.toString()
                                        : app.getString(R.string.update_download_fail));
                            }
                        });
                        return;
                    }
                    MAIN.post(new Runnable() {
                        @Override public void run() {
                            downloading = false;
                            // 下包途中用户点了「以后再说」就不开安装器，包留在缓存里
                            if (dropApply) {
                                note(app, "apply 人已经以后再说，不开安装器");
                                if (done != null) done.ok(false);
                                return;
                            }
                            // install returns false when it sends the user to the unknown-sources
                            // settings; the offer then stays pending and unskipped, so the user
                            // can tap again after granting.
                            boolean opened = install(ctx, ready);
                            if (opened) {
                                // Marking the opened version as skipped keeps go and present from
                                // reopening the page if the user leaves the installer without
                                // installing.
                                skippedVer = o.ver;
                                markOk(app);
                            }
                            if (done != null) done.ok(opened);
                        }
                    });
                } catch (Exception e) {
                    // Any unexpected error still posts a reset of downloading; without it every
                    // later apply would fail with the "in progress" reason.
                    Log.w(TAG, "apply failed", e);
                    note(app, "apply 异常 " + e);
                    markFail(app);
                    MAIN.post(new Runnable() {
                        @Override public void run() {
                            downloading = false;
                            if (done != null) done.fail(
                                    app.getString(R.string.update_download_fail));
                        }
                    });
                }
            }
        }, "album-update-dl").start();
    }

    /**
     * apply calls exactly one of these, always from a runnable posted to the main thread.
     */
    public interface ApplyDone {
        /** true = 安装器已经拉起；false = 没开安装器 */
        void ok(boolean opened);
        void fail(String reason);
    }

    // ---------------------------------------------------------------------
    // 待更新的版本
    // ---------------------------------------------------------------------

    /** 查到的新版：版本号、说明、MD5、拉到清单的站、包文件名 */
    public static final class Offer {
        public final String ver;
        public final String notes;
        public final String md5;
        /** 拉到清单的那个站，下包也走它 */
        public final String site;
        /** 清单里写的 apk 文件名，不是 .apk 时为空 */
        public final String file;

        /**
         * Nulls become empty strings, so callers can use equals and isEmpty directly; blank notes
         * become NOTES_FALLBACK and file is passed through apkName.
         */
        Offer(String ver, String notes, String md5, String site, String file) {
            this.ver = ver == null ? "" : ver;
            this.notes = notes == null || notes.trim().isEmpty()
                    ? NOTES_FALLBACK : notes.trim();
            this.md5 = md5 == null ? "" : md5;
            this.site = site == null ? "" : site;
            this.file = apkName(file);
        }
    }

    /** 只取文件名部分，而且必须以 .apk 结尾，否则为空 */
    private static String apkName(String name) {
        if (name == null || name.isEmpty()) return "";
        // Only the last path segment is kept, e.g. "../x/app-release.APK" becomes
        // "app-release.APK", so apkUrl can only address a file directly under userfiles/apk/.
        name = new File(name).getName();
        // The suffix check ignores case but the name keeps its case; "latest.zip" gives "", which
        // makes apkUrl fall back to the ?dl=1 form.
        return name.toLowerCase().endsWith(".apk") ? name : "";
    }

    /** 把新版存盘，进程重启后也读得到 */
    private static void saveOffer(Context ctx, Offer o) {
        // A null offer writes empty strings; offerOf then returns null because isNewer is false
        // for an empty version.
        ctx.getApplicationContext().getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit()
                .putString(K_OFFER_VER, o == null ? "" : o.ver)
                .putString(K_OFFER_NOTES, o == null ? "" : o.notes)
                .apply();
        // 桌面角标跟着刷新
        LauncherBadge.apply(ctx);
    }

    /**
     * Reads memory only; unlike offerOf it returns null after a process restart until go runs
     * again.
     */
    public static Offer peekOffer() {
        return pending;
    }

    /** 内存里有就用内存里的，没有就读上次存盘的版本 */
    public static Offer offerOf(Context ctx) {
        if (pending != null) return pending;
        SharedPreferences sp = ctx.getApplicationContext()
                .getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String ver = sp.getString(K_OFFER_VER, "");
        // The saved version must still beat 1.222, so a record left from an update that is now
        // installed is ignored even before a check clears it.
        if (!isNewer(ver, "1.222")) return null;
        // 只有版本号和说明，MD5、站点、文件名都空着
        return new Offer(ver, sp.getString(K_OFFER_NOTES, ""),
                "", "", "");
    }

    // ---------------------------------------------------------------------
    // 定时查版本
    // ---------------------------------------------------------------------

    /** 立刻强制查一次，之后每半天查一次 */
    public static void watch(Context ctx) {
        // Every call forces a check, held back only by the checking flag; only the first call
        // posts the repeating runnable.
        final Context app = ctx.getApplicationContext();
        note(app, "watch 被调用 本机=1.222"
                + " 官网=" + siteOf(app));
        check(app, true);
        if (watching) return;
        watching = true;
        MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                check(app, false);
                // The runnable posts itself again, so non-forced checks keep coming every twelve
                // hours for the life of the process, each still subject to both cooldowns.
                MAIN.postDelayed(this, INTERVAL_MS);
            }
        }, INTERVAL_MS);
    }

    // ---------------------------------------------------------------------
    // 查清单
    // ---------------------------------------------------------------------

    /**
     * 上次成功过 OK_GAP_MS 内、上次失败过 FAIL_GAP_MS 内都不联网。
     */
    public static void check(Context ctx) {
        // Public entry point; it never forces, so both cooldowns apply.
        check(ctx, false);
    }

    private static void check(Context ctx, boolean force) {
        final Context app = ctx.getApplicationContext();
        // A forced check is dropped too while a previous round is running; it is not queued for
        // later.
        if (checking) { note(app, "check 跳过：上一轮还在跑 force=" + force); return; }
        if (!force) {
            long now = System.currentTimeMillis();
            SharedPreferences sp = app.getSharedPreferences(PREF, Context.MODE_PRIVATE);
            // Missing keys read as 0, so on a first run now minus 0 exceeds both gaps and the
            // check goes ahead.
            long lastOk = sp.getLong(K_LAST, 0L);
            long lastFail = sp.getLong(K_FAIL, 0L);
            // Example: a success 450 s ago is under the 600 s gap, so the check is skipped without
            // touching the network.
            if (now - lastOk < OK_GAP_MS) {
                note(app, "check 跳过：距上次成功 " + (now - lastOk) / 1000
                        + " 秒，不到 " + OK_GAP_MS / 1000 + " 秒");
                return;
            }
            // Both gaps must have passed: a failure 200 s ago blocks the check even if the last
            // success was hours ago. markOk removes K_FAIL, so after a success only the success
            // gap counts.
            if (now - lastFail < FAIL_GAP_MS) {
                note(app, "check 跳过：距上次失败 " + (now - lastFail) / 1000
                        + " 秒，不到 " + FAIL_GAP_MS / 1000 + " 秒");
                return;
            }
        }

        note(app, "check 开始查官网 force=" + force);
        checking = true;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // Errors thrown from go are recorded with markFail, and the finally block
                    // clears checking either way so the next check can run.
                    go(app);
                } catch (Exception e) {
                    Log.w(TAG, "check failed", e);
                    note(app, "check 异常 " + e);
                    markFail(app);
                } finally {
                    checking = false;
                }
            }
        }, "album-update").start();
    }

    private static void go(Context ctx) throws Exception {
        String site = siteOf(ctx);
        // An empty site is recorded as a success, so no retry happens every five minutes.
        if (site.isEmpty()) {
            note(ctx, "go 官网地址是空的，不查");
            markOk(ctx);
            return;
        }

        note(ctx, "go 先拉 " + site);
        JSONObject j = pullLatest(ctx, site);
        if (j == null) {
            // 主地址拉不到就按顺序试备用地址
            String[] alts = altSites(site);
            note(ctx, "go 主地址没拉到清单，再试 " + alts.length + " 条备用");
            for (String alt : alts) {
                if (alt.isEmpty()) continue;
                note(ctx, "go 备用 " + alt);
                j = pullLatest(ctx, alt);
                // The alternate that answered replaces site, so Offer.site, and therefore the
                // package download, uses the same host as the manifest.
                if (j != null) { site = alt; break; }
            }
        }
        if (j == null) {
            note(ctx, "go 所有地址都没拉到清单");
            markFail(ctx);
            return;
        }

        String ver = j.optString("ver", "");
        String md5 = j.optString("md5", "").toLowerCase();
        String notes = j.optString("notes", "");
        String file = j.optString("file", "");
        int code = j.optInt("code", 0);
        // A positive "code" wins over "ver": code 230 is newer than 222 whatever ver says. Without
        // a code, ver is compared by segments, e.g. "1.3" against "1.222" compares 3 with 222 and
        // is not newer.
        boolean newer = code > 0
                ? code > 222
                : isNewer(ver, "1.222");
        note(ctx, "go 清单 ver=" + ver
                + " code=" + code + " 本机=1.222/222"
                + " 更新=" + newer);
        if (!newer) {
            // 已经是最新版：之前存的记录一并作废，角标也跟着灭
            pending = null;
            saveOffer(ctx, null);
            markOk(ctx);
            return;
        }
        // 这个版本本进程里已经点过「以后再说」，不再弹确认页
        if (ver.equals(skippedVer)) {
            note(ctx, "go 这个版本本进程已经以后再说 " + ver);
            markOk(ctx);
            return;
        }
        // 只记下来，不下包，等确认页
        saveOffer(ctx, pending = new Offer(ver, notes, md5, site, file));
        note(ctx, "go 有新版本，等确认页");
        MAIN.post(new Runnable() {
            @Override public void run() { offerReady(); }
        });
    }

    /** 新版记好了，有宿主页面就打开确认页 */
    private static void offerReady() {
        // With no live host, present returns at once; attach shows the offer when the next page
        // arrives.
        Activity a = host == null ? null : host.get();
        present(a);
    }

    /** 有新版就打开确认页：已经开着的时候不动，点过「以后再说」的版本不再打开 */
    private static void present(Activity a) {
        // With no usable activity, a page already showing, no offer or a declined version, nothing
        // is opened.
        if (a == null || a.isFinishing() || showing) return;
        Offer o = pending;
        if (o == null || o.ver.equals(skippedVer)) return;
        // Set before opening, so another attach or offerReady in the meantime cannot start a
        // second page.
        showing = true;
        note(a, "present 打开确认页 " + o.ver);
        UpdateActivity.open(a, o.ver, o.notes);
    }

    /** 先拉 userfiles/apk/latest.json，不行再拉 ?latest=1，带 ver 的才算数 */
    private static JSONObject pullLatest(Context ctx, String site) {
        // site already ends with "/", so these become e.g. site + "userfiles/apk/latest.json" and
        // site + "?latest=1"; a reply without a non-empty "ver", or one that throws, falls through
        // to the next path.
        String[] paths = {"userfiles/apk/latest.json", "?latest=1"};
        for (String path : paths) {
            String url = site + path;
            try {
                JSONObject j = fetchJson(ctx, url);
                if (j != null && !j.optString("ver", "").isEmpty()) {
                    note(ctx, "清单命中 " + url + " ver=" + j.optString("ver"));
                    return j;
                }
            } catch (Exception e) {
                note(ctx, "拉 " + url + " 失败 " + e);
                Log.w(TAG, "latest " + path, e);
            }
        }
        return null;
    }

    private static JSONObject fetchJson(Context ctx, String url) throws Exception {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            // Eight seconds each for connecting and for every read.
            conn = open(url, 8000, 8000);
            int status = conn.getResponseCode();
            // Only status 200 is accepted; any other status returns null so pullLatest tries the
            // next path.
            if (status != 200) {
                note(ctx, "拉 " + url + " HTTP " + status);
                return null;
            }
            in = conn.getInputStream();
            InputStreamReader r = new InputStreamReader(in, "UTF-8");
            char[] buf = new char[4096];
            StringBuilder sb = new StringBuilder();
            int n;
            // Reading stops once 8192 chars are collected, but the check comes after the read, so
            // the body can grow to 8191 + 4096 chars; a cut-off body fails in JSONObject and
            // pullLatest catches that.
            while ((n = r.read(buf)) > 0 && sb.length() < 8192) {
                sb.append(buf, 0, n);
            }
            String body = sb.toString().trim();
            // A 200 reply that isn't a JSON object returns null instead of throwing from the
            // parser; at most its first 40 chars are logged.
            if (body.isEmpty() || body.charAt(0) != '{') {
                note(ctx, "拉 " + url + " 200 但不是 JSON 开头="
                        + (body.isEmpty() ? "(空)" : body.substring(0,
                            Math.min(40, body.length()))));
                return null;
            }
            return new JSONObject(body);
        } finally {
            closeQuietly(in);
            if (conn != null) conn.disconnect();
        }
    }

    // ---------------------------------------------------------------------
    // 下包（只在用户点了「现在更新」才会走到）：缓存里有能用的就用，不行就下
    // ---------------------------------------------------------------------

    private static File fetchApk(Context ctx, Offer o, StringBuilder err) {
        // Packages live in cacheDir/apk, the folder install hands to FileProvider.
        File dir = new File(ctx.getCacheDir(), "apk");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            note(ctx, "fetchApk 建缓存目录失败");
            return null;
        }
        // 固定名的旧缓存包，看见就删
        File stale = new File(dir, "update.apk");
        // A package under the old fixed name is deleted on every run, since the current naming
        // comes from apkCacheFile.
        if (stale.isFile()) stale.delete();
        File target = apkCacheFile(dir, o);

        // 缓存里已有同一个包：MD5 对得上、签名和本机一致、而且比本机新才直接用，否则删掉重下
        if (target.isFile()) {
            // A cached file is reused only if the manifest gave an MD5; without one, any cached
            // file is deleted and downloaded again.
            if (!o.md5.isEmpty() && o.md5.equals(md5(target))
                    && sameSigner(ctx, target)
                    && apkIsNewer(ctx, target)) {
                note(ctx, "fetchApk 缓存里已有这个包 " + target.getName());
                return target;
            }
            target.delete();
        }

        String url = apkUrl(o);
        note(ctx, "fetchApk 开始下包 " + url);
        if (!download(ctx, url, target)) {
            note(ctx, "fetchApk 下包失败");
            return null;
        }
        // With no MD5 in the manifest this check is skipped and only the signer and version-code
        // checks below apply.
        if (!o.md5.isEmpty() && !o.md5.equals(md5(target))) {
            note(ctx, "fetchApk 下完 md5 对不上");
            target.delete();
            return null;
        }
        note(ctx, "fetchApk 下包完成");
        // 包名或签名和本机对不上的包不装
        if (!sameSigner(ctx, target)) {
            note(ctx, "fetchApk 下到的包名或签名和本机不一致");
            target.delete();
            return null;
        }
        // 不比本机新的包不装
        if (!apkIsNewer(ctx, target)) {
            note(ctx, "fetchApk 下到的不比本机新");
            target.delete();
            // This is the only failure that fills err, so apply shows the same-version text
            // instead of the generic failure.
            if (err != null) err.append(ctx.getString(R.string.update_same_ver));
            return null;
        }
        return target;
    }

    /** 缓存文件名带上版本号和 MD5 前 8 位，不同的包不共用一个名字 */
    private static File apkCacheFile(File dir, Offer o) {
        // Example: version "1.230 beta" with MD5 "abcdef12..." gives
        // "update-1.230_beta-abcdef12.apk"; an empty version gives the tag "apk".
        String tag = o.ver.replaceAll("[^0-9A-Za-z._-]", "_");
        if (tag.isEmpty()) tag = "apk";
        String name = o.md5.length() >= 8
                ? "update-" + tag + "-" + o.md5.substring(0, 8) + ".apk"
                : "update-" + tag + ".apk";
        return new File(dir, name);
    }

    /** 清单里写了包名，就下 userfiles/apk/ 下的那个文件；否则走 ?dl=1 */
    private static String apkUrl(Offer o) {
        // file was already reduced by apkName to a bare *.apk name or "".
        if (!o.file.isEmpty()) {
            return o.site + "userfiles/apk/" + o.file;
        }
        // Example: version "1.230" gives site + "?dl=1&v=1.230"; other versions are URI-encoded
        // before being added.
        return o.site + "?dl=1&v=" + Uri.encode(o.ver);
    }

    /**
     * Returns the site with exactly one trailing slash, which every caller relies on when it
     * appends a path.
     */
    private static String siteOf(Context ctx) {
        String s = "https://www.photo-site.example/";
        if (s.isEmpty()) return "";
        return s.endsWith("/") ? s : s + "/";
    }

    /**
     * 主地址拉不到清单时接着试的地址，顺序就是试的顺序。
     *
     * <ul>
     *   <li>HTTPS → 同主机 HTTP</li>
     *   <li>HTTP → 同主机 HTTPS 8777，再 HTTPS 443</li>
     * </ul>
     */
    static String[] altSites(String site) {
        if (site == null || site.isEmpty()) return new String[0];
        if (site.startsWith("https://")) {
            String tw = httpTwin(site);
            return tw.isEmpty() ? new String[0] : new String[]{tw};
        }
        if (site.startsWith("http://")) {
            String https = twin(site, "https", 8777);
            String https443 = twin(site, "https", 443);
            if (https.isEmpty()) {
                return https443.isEmpty() ? new String[0] : new String[]{https443};
            }
            return https443.isEmpty() || https443.equals(https)
                    ? new String[]{https} : new String[]{https, https443};
        }
        return new String[0];
    }

    /** 同一个主机的另一种写法：换掉协议和端口，路径保留 */
    static String twin(String site, String scheme, int port) {
        String rest = site.startsWith("https://") ? site.substring(8)
                : site.startsWith("http://") ? site.substring(7) : "";
        if (rest.isEmpty()) return "";
        int slash = rest.indexOf('/');
        String host = slash < 0 ? rest : rest.substring(0, slash);
        String path = slash < 0 ? "/" : rest.substring(slash);
        int colon = host.lastIndexOf(':');
        if (colon > 0) host = host.substring(0, colon);
        if (host.isEmpty()) return "";
        if (!path.endsWith("/")) path += "/";
        // Ports 80 and 443 are left out whatever the scheme, so the URL uses the scheme's default
        // port.
        if (port == 80 || port == 443) {
            return scheme + "://" + host + path;
        }
        return scheme + "://" + host + ":" + port + path;
    }

    /**
     * Port 80 drops any explicit port, so the result uses plain HTTP's default.
     */
    static String httpTwin(String https) {
        return twin(https, "http", 80);
    }

    /** 下到 out：先写 .part，写完再改名，成功才返回 true */
    private static boolean download(Context ctx, String url, File out) {
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream w = null;
        // 没写完的半个文件不能留成正式包名
        File part = new File(out.getAbsolutePath() + ".part");
        try {
            // Fifteen seconds to connect and two minutes per read, since a package is much larger
            // than the manifest.
            conn = open(url, 15000, 120000);
            int status = conn.getResponseCode();
            if (status != 200) {
                note(ctx, "下包 " + url + " HTTP " + status);
                return false;
            }
            in = conn.getInputStream();
            w = new FileOutputStream(part);
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                w.write(buf, 0, n);
            }
            w.flush();
            // The stream is closed before the rename so all bytes are on disk, and w is set to
            // null so the finally block does not close it again.
            w.close();
            w = null;
            // An existing package under the target name is removed first; if that fails, the
            // download counts as failed.
            if (out.isFile() && !out.delete()) return false;
            return part.renameTo(out);
        } catch (Exception e) {
            note(ctx, "下包异常 " + e);
            return false;
        } finally {
            try { if (w != null) w.close(); } catch (Exception ignored) {}
            closeQuietly(in);
            if (conn != null) conn.disconnect();
            // Deletes a leftover .part whenever no finished package exists, so the next attempt
            // starts fresh.
            if (part.isFile() && !out.isFile()) part.delete();
        }
    }

    /**
     * Caching is turned off on the client and asked off from servers, so a newly published
     * manifest or package is fetched rather than a stored copy.
     */
    private static HttpURLConnection open(String url, int connectMs, int readMs)
            throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(connectMs);
        conn.setReadTimeout(readMs);
        conn.setRequestMethod("GET");
        conn.setInstanceFollowRedirects(true);
        conn.setUseCaches(false);
        conn.setRequestProperty("Cache-Control", "no-cache");
        conn.setRequestProperty("Pragma", "no-cache");
        conn.setRequestProperty("Connection", "close");
        conn.setRequestProperty("User-Agent", "ZhimaAlbum/1.222");
        return conn;
    }

    private static void closeQuietly(InputStream in) {
        if (in == null) return;
        try { in.close(); } catch (Exception ignored) {}
    }

    /**
     * Returns 32 lowercase hex digits, matching the manifest value that go lowercases; any error
     * returns "", which never equals a non-empty expected MD5, so it counts as a mismatch.
     */
    private static String md5(File file) {
        FileInputStream in = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            StringBuilder sb = new StringBuilder(32);
            // %02x on a byte gives two digits even for negative values, e.g. -1 gives "ff".
            for (byte b : md.digest()) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return "";
        } finally {
            closeQuietly(in);
        }
    }

    // ---------------------------------------------------------------------
    // 记性、日志
    // ---------------------------------------------------------------------

    /** 日志文件优先放外部目录，拿不到就放内部目录 */
    private static File logFile(Context ctx) {
        // The app-specific external directory can be null when storage isn't available, hence the
        // internal fallback.
        File dir = ctx.getExternalFilesDir(null);
        if (dir == null) dir = ctx.getFilesDir();
        return new File(dir, "update.log");
    }

    /**
     * Writes only to logcat under TAG; ctx isn't read here, which lets later pass null.
     */
    private static synchronized void note(Context ctx, String msg) {
        Log.i(TAG, msg);
    }

    /** 更新日志 + 自动上传记录，一起复制到剪贴板 */
    public static String copyLog(Context ctx) {
        // The combined text is returned even when there is no clipboard service or setting the
        // clip throws.
        String auto = AutoLog.read(ctx);
        String s = readLog(ctx) + "\n--- 自动上传 ---\n"
                + (auto.isEmpty() ? "(还没有记录。开着自动上传、拍一张之后才会有)\n" : auto);
        try {
            ClipboardManager cb = (ClipboardManager)
                    ctx.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cb != null) cb.setPrimaryClip(
                    ClipData.newPlainText("update", s));
        } catch (Exception ignored) {}
        return s;
    }

    public static String readLog(Context ctx) {
        File f = logFile(ctx.getApplicationContext());
        StringBuilder sb = new StringBuilder();
        // Starts with the local version and the site, so a copied report names both even when the
        // log file is absent.
        sb.append("本机 1.222 官网 ")
                .append(siteOf(ctx)).append('\n');
        if (!f.isFile()) {
            sb.append("(还没有写过更新日志，打开 App 之后才会有)");
            return sb.toString();
        }
        // 最多读 24KB
        FileInputStream in = null;
        try {
            in = new FileInputStream(f);
            // At most 24 KB from the start of the file; a single read may return fewer bytes, and
            // only those are appended.
            byte[] buf = new byte[(int) Math.min(f.length(), 24 * 1024)];
            int n = in.read(buf);
            if (n > 0) sb.append(new String(buf, 0, n, "UTF-8"));
        } catch (Exception e) {
            sb.append("读日志失败 ").append(e.getMessage());
        } finally {
            closeQuietly(in);
        }
        return sb.toString();
    }

    /**
     * Removing K_FAIL means that after a success only OK_GAP_MS governs the next non-forced check.
     */
    private static void markOk(Context ctx) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .putLong(K_LAST, System.currentTimeMillis())
                .remove(K_FAIL)
                .apply();
    }

    /**
     * K_LAST is left as is, so both gaps can apply at once.
     */
    private static void markFail(Context ctx) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .putLong(K_FAIL, System.currentTimeMillis())
                .apply();
    }

    // ---------------------------------------------------------------------
    // 开安装器（下完、核完 MD5 之后才弹）
    // ---------------------------------------------------------------------

    /**
     * 包已经在 cacheDir/apk/。还没允许安装未知来源就跳设置页让用户授权，
     * 返回 false；允许了就开系统安装器，返回 true。 */
    private static boolean install(Context ctx, File apk) {
        PackageManager pm = ctx.getPackageManager();
        if (!pm.canRequestPackageInstalls()) {
            note(ctx, "install 还没允许未知来源");
            // 清掉冷却记录，授权回来之后下次查版本不被拦
            ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                    .remove(K_LAST).remove(K_FAIL).apply();
            Intent allow = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            // The "package:" URI opens the settings screen for this app.
            allow.setData(Uri.parse("package:" + ctx.getPackageName()));
            allow.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(allow);
            return false;
        }

        note(ctx, "install 打开系统安装器 " + apk.length() + " 字节 " + apk.getName());
        // A content URI is needed because the installer cannot read this app's private cache
        // directory by file path.
        Uri uri = FileProvider.getUriForFile(
                ctx, ctx.getPackageName() + ".share", apk);
        Intent inst = new Intent(Intent.ACTION_VIEW);
        inst.setDataAndType(uri, "application/vnd.android.package-archive");
        inst.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Carrying the URI in ClipData as well lets FLAG_GRANT_READ_URI_PERMISSION apply to it.
        inst.setClipData(ClipData.newRawUri("", uri));
        grantInstallUri(ctx, inst, uri);
        ctx.startActivity(inst);
        return true;
    }

    /** 给能处理安装的应用和几个常见的系统安装器逐个授予 FileProvider URI 的读权限 */
    private static void grantInstallUri(Context ctx, Intent inst, Uri uri) {
        PackageManager pm = ctx.getPackageManager();
        List<ResolveInfo> pkgs = pm.queryIntentActivities(inst,
                PackageManager.MATCH_DEFAULT_ONLY);
        for (int i = 0; i < pkgs.size(); i++) {
            ResolveInfo ri = pkgs.get(i);
            if (ri.activityInfo == null) continue;
            grantQuiet(ctx, ri.activityInfo.packageName, uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        String[] known = {
                "com.android.packageinstaller",
                "com.google.android.packageinstaller",
                "com.oplus.packageinstaller",
                "com.coloros.filemanager",
                "com.miui.packageinstaller",
        };
        for (int i = 0; i < known.length; i++) {
            grantQuiet(ctx, known[i], uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    /**
     * Failures, such as a listed package missing on this device, are ignored so one bad grant does
     * not stop the others.
     */
    private static void grantQuiet(Context ctx, String pkg, Uri uri, int flags) {
        try {
            ctx.grantUriPermission(pkg, uri, flags);
        } catch (Exception ignored) {
        }
    }

    /** 读不出包信息就当新（交给系统安装器自己判断），别把本机擅自拦成不更新 */
    private static boolean apkIsNewer(Context ctx, File apk) {
        // Example: package code 230 against installed 222 is newer; equal codes are not. If the
        // archive can't be parsed, true lets the system installer decide.
        PackageManager pm = ctx.getPackageManager();
        PackageInfo ai = pm.getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        if (ai == null) { note(ctx, "apkIsNewer 读不了包信息"); return true; }
        try {
            PackageInfo cur = pm.getPackageInfo(ctx.getPackageName(), 0);
            long a = versionCodeOf(ai);
            long b = versionCodeOf(cur);
            note(ctx, "apkIsNewer 包=" + a + " 本机=" + b);
            return a > b;
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
    }

    /** 包名和本机相同、签名证书和本机完全一致才返回 true；读不出来按不一致算 */
    @SuppressWarnings("deprecation")
    private static boolean sameSigner(Context ctx, File apk) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo ai = pm.getPackageArchiveInfo(apk.getAbsolutePath(),
                    PackageManager.GET_SIGNATURES);
            PackageInfo cur = pm.getPackageInfo(ctx.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // The package name must match first; a package for another app is rejected before
            // signatures are compared.
            if (ai == null || !ctx.getPackageName().equals(ai.packageName)) return false;
            if (ai.signatures == null || ai.signatures.length == 0
                    || cur.signatures == null || cur.signatures.length == 0) return false;
            // Compared as sets, so order and repeats don't matter, but every certificate must
            // match; an extra or different certificate on either side gives false.
            return new HashSet<Signature>(Arrays.asList(ai.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(cur.signatures)));
        } catch (Exception e) {
            return false;
        }
    }

    private static long versionCodeOf(PackageInfo pi) {
        // From API 28 the long code is used, which also holds the major version; older devices
        // only have the int versionCode.
        if (Build.VERSION.SDK_INT >= 28) return pi.getLongVersionCode();
        return pi.versionCode;
    }

    // ---------------------------------------------------------------------
    // 版本比较：按点分段比数字，1.85 < 1.203 < 2.0 < 3.0
    // ---------------------------------------------------------------------

    static boolean isNewer(String latest, String current) {
        // Segments are compared as numbers, missing ones count as 0: "1.85" against "1.203" is 85
        // < 203, not newer; "1.222.1" against "1.222" is 1 > 0, newer; equal versions return
        // false.
        if (latest == null || latest.isEmpty()) return false;
        String[] l = latest.split("\\.");
        String[] c = current.split("\\.");
        int n = Math.max(l.length, c.length);
        for (int i = 0; i < n; i++) {
            int a = num(l, i);
            int b = num(c, i);
            if (a != b) return a > b;
        }
        return false;
    }

    private static int num(String[] p, int i) {
        if (i >= p.length) return 0;
        // A segment that isn't a whole number counts as 0, e.g. "230-beta" reads as 0.
        try { return Integer.parseInt(p[i].trim()); } catch (NumberFormatException e) { return 0; }
    }
}
