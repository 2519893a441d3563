/*
 * Holds the app's one login session as static state: host address, pinned host id, token, account
 * and device name, plus upload limits and trial or space quota taken from the server block.
 * Business requests go through call and upload. These add device fields, wait while a host scan
 * runs, and retry once on the recovered address after a network failure; call also re-checks a
 * reset reply against the pinned hid. Host recovery is serialized by HOST_LOCK and the sScanning
 * flag: recoverHost blocks, recoverHostAsync scans on a background thread, and both end in
 * doRecover and endScan. Login, invite join, pinHost, logout and kickToLogin replace or drop
 * credentials and reset the Feed, Glide and VideoCache caches. load must run first, because while
 * the stored context is null the device fields are skipped and recovery refuses to run.
 */
package com.ralrinex.app;

import android.content.Context;
import android.os.Build;

import com.bumptech.glide.Glide;

import java.util.Map;

import org.json.JSONObject;

/**
 * 当前登录的会话态，一处持有，全 App 共用。
 * sBase 是"主机地址"（这台相册实时的地址），由发现流程维护；sToken 是登录凭证。
 */
public final class Session {
    /**
     * Application context set by load. While it is null, call and upload omit deviceid and
     * phonekey, recoverHost returns false, cloudMode is false, and spaceFullText falls back to its
     * built-in text.
     */
    private static Context sApp;
    /**
     * These start as empty strings rather than null, because loggedIn, the URL builders and
     * recovery test them with isEmpty.
     */
    private static String sHid = "", sBase = "", sToken = "", sAccount = "", sName = "";
    // 主机恢复(扫描)的锁：扫描中别带 sToken 发请求，防串机发凭据
    private static final Object HOST_LOCK = new Object();
    /**
     * Read and written only under HOST_LOCK. It is true while one thread owns a recovery; other
     * threads wait on the lock until endScan clears it and notifies them.
     */
    private static boolean sScanning;
    // 上一个经复检确认"真是本机"的时刻(elapsedRealtime)，20s 内免再扫
    private static long sLastOkAt;
    // 主动退出后置位，在途请求失败时不再踢回登录页
    private static volatile boolean sLeft;
    // 是否带了 me
    private static boolean sHasMe;
    // 上传参数（server 块带回）
    private static int sUpThreshold, sUpChunk;
    /**
     * Upload limits from the server's upload block; 0 means the host did not configure them.
     */
    private static long sUpMax;
    // 视频大小上限：单独字段，没下发时才回退 sUpMax
    private static long sUpMaxVideo;
    /**
     * Set by readServer, which resets them to 0 when the upload block lacks the key. Also set by
     * noteVideoCap, which keeps the old value when the key is absent.
     */
    private static int sVideoCap, sVideoCapSys;
    // 传图隐私票据门
    private static boolean sPrivGate;
    // 试用/空间状态：有 space 字段按空间算，没有才走 trial
    private static final long SPACE_RESERVE = 512L * 1024L * 1024L;
    /**
     * Only meaningful after sHasSpace becomes true; readServer sets it and clear() does not reset
     * it.
     */
    private static boolean sTrialOn, sHasSpace, sSpaceMain, sSpaceFull;
    private static int sTrialLimit, sTrialUsed;
    private static String sSpaceMode = "local", sSpaceMsg = "";
    private static long sSpaceTotal, sSpacePhotos, sSpaceUsed, sSpaceFree;

    private Session() {}

    /** 开机从 Prefs 读回登录态。 */
    public static void load(Context ctx) {
        // Keeps the application context rather than the caller, so the static field does not hold
        // on to an Activity.
        sApp = ctx.getApplicationContext();
        sHid = Prefs.pinnedHid(ctx);
        sBase = Prefs.base(ctx);
        sToken = Prefs.token(ctx);
        sAccount = Prefs.account(ctx);
        sName = Prefs.name(ctx);
    }

    public static Context app() { return sApp; }
    public static String hid() { return sHid; }
    public static int upThreshold() { return sUpThreshold; }
    // 传图隐私票据门：服务端下发 privgate=1 时为 true
    public static boolean privGate() { return sPrivGate; }
    /**
     * All three values must be positive. For example, a server block with no upload section leaves
     * the threshold at 0, so this returns false.
     */
    public static boolean upReady() {
        return sUpThreshold > 0 && sUpChunk > 0 && sUpMax > 0;
    }

    /**
     * 把顶层 "videocap"/"videocap_sys"/"videomaxsize" 写回缓存；没有的字段保留原值。
     */
    public static void noteVideoCap(JSONObject info) {
        if (info == null) return;
        // The current value is passed as the default, so a missing key keeps what was cached.
        sVideoCap = info.optInt("videocap", sVideoCap);
        sVideoCapSys = info.optInt("videocap_sys", sVideoCapSys);
        // 服务端把视频上限单独下发了就用它
        long vmax = info.optLong("videomaxsize", 0);
        // A value of 0 or below leaves the cached video limit as it is, whereas readServer resets
        // it to 0 when the key is missing.
        if (vmax > 0) sUpMaxVideo = vmax;
    }
    public static int upChunk() { return sUpChunk; }
    public static long upMax() { return sUpMax; }
    // 视频专用上限，没下发才回退 upMax()
    public static long upMaxVideo() { return sUpMaxVideo > 0 ? sUpMaxVideo : sUpMax; }
    public static long upMaxFor(boolean video) { return video ? upMaxVideo() : upMax(); }
    public static int videoCap() { return sVideoCap; }
    public static int videoCapSys() { return sVideoCapSys; }

    /** 从 "server" 块读主机上传参数；未配置则为 0（upReady 据此为 false）。 */
    public static void readServer(Context ctx, JSONObject server) {
        // A null block leaves every cached value unchanged.
        if (server == null) return;
        // 防串机绑账号：hid 未绑时自动绑上
        String hid = server.optString("hid", "");
        // Binds only when no hid is held yet, so an already-bound hid is never replaced here by a
        // different one.
        if (!hid.isEmpty() && sHid.isEmpty()) {
            Prefs.migrate(ctx, hid);       // 把登录数据迁到本机 hid 下
            sHid = hid;
        }
        JSONObject up = server.optJSONObject("upload");
        // When the block is present, every upload field is rewritten and missing keys become 0;
        // when it is absent, the old values stay.
        if (up != null) {
            sUpThreshold = up.optInt("threshold", 0);
            sUpChunk = up.optInt("chunksize", 0);
            sUpMax = up.optLong("maxsize", 0);
            // 0 表示没下发，调用时回退 sUpMax
            sUpMaxVideo = up.optLong("videomaxsize", 0);
            sVideoCap = up.optInt("videocap", 0);
            sVideoCapSys = up.optInt("videocap_sys", 0);
        }
        noteCodefp(ctx, server.optString("codefp", ""));

        // 传图票据门
        sPrivGate = server.optInt("privgate", 0) == 1;
        JSONObject trial = server.optJSONObject("trial");
        if (trial != null) {
            sTrialOn = trial.optInt("on", 0) == 1;
            sTrialLimit = trial.optInt("limit", 0);
            sTrialUsed = trial.optInt("used", 0);
        }

        JSONObject space = server.optJSONObject("space");      // 空间数据
        // A space block whose total is 0 or missing is ignored, and the previous space state is
        // kept.
        if (space != null && space.optLong("total", 0) > 0) {
            sHasSpace = true;
            sSpaceMode = space.optString("mode", "local");
            sSpaceTotal = space.optLong("total", 0);
            sSpacePhotos = space.optLong("photos", 0);
            sSpaceUsed = space.optLong("used", 0);
            sSpaceFree = space.optLong("free", 0);
            sSpaceFull = space.optInt("full", 0) == 1;
            sSpaceMain = space.optInt("main", 0) == 1;
            sSpaceMsg = space.optString("full_msg", "");
        }
    }

    public static boolean hasSpace() { return sHasSpace; }

    public static boolean trialOn() { return sTrialOn; }
    public static int trialLimit() { return sTrialLimit; }
    public static int trialUsed() { return sTrialUsed; }
    // 空间制：返回非空串=传前拦截原因
    public static String trialBlock() {
        // Returns null when uploading is allowed. Space data, when present, overrides the trial
        // count entirely. Example in local mode: 400 MB free is below the 512 MB reserve, so this
        // is blocked. Modes other than local and cloud are blocked only by the full flag.
        if (sHasSpace) {
            if (sSpaceFull) return spaceFullText();
            if ("local".equals(sSpaceMode) && sSpaceFree < SPACE_RESERVE) return spaceFullText();
            if ("cloud".equals(sSpaceMode) && sSpaceTotal > 0 && sSpacePhotos >= sSpaceTotal)
                return spaceFullText();               // 用字节算容量
            return null;
        }
        // Example: with the trial on, limit 2000 and used 2000, this returns the count message.
        if (sTrialOn && sTrialLimit > 0 && sTrialUsed >= sTrialLimit) {
            return "已经有 " + sTrialLimit + " 张了，不能再传";
        }
        return null;
    }

    // 字节人读格式
    public static String bytes(long b) {
        // Negative input is clamped to 0. Values of 1 GiB or more use one decimal, with a trailing
        // ".0" removed: 2 GiB gives "2 GB" and 1.5 GiB gives "1.5 GB". Values from 1 MiB up are
        // rounded to whole MB, so 1023.6 MiB gives "1024 MB". Anything under 1 MiB shows "0 MB".
        // The fixed locale keeps the decimal point as a dot for the suffix check.
        if (b < 0) b = 0;
        if (b >= 1024L * 1024 * 1024) {
            String one = String.format(java.util.Locale.CHINA, "%.1f", b / 1024.0 / 1024 / 1024);
            if (one.endsWith(".0")) one = one.substring(0, one.length() - 2);  // 有整数直接去点零
            return one + " GB";
        }
        if (b >= 1024L * 1024) return String.format(java.util.Locale.CHINA, "%.0f MB", b / 1024.0 / 1024);
        return "0 MB";
    }

    // 首页小字：剩余空间
    public static String spaceHint(Context ctx) {
        // Returns an empty string when there is no space data or no context.
        if (!sHasSpace || ctx == null) return "";
        if ("cloud".equals(sSpaceMode)) {
            // Clamped at 0. For example, a 10 GiB total with 12 GiB of photos shows 0 free.
            long free = Math.max(0, sSpaceTotal - sSpacePhotos);
            return ctx.getString(R.string.space_cloud_hint,
                    bytes(sSpaceTotal), bytes(sSpacePhotos), bytes(free));
        }
        return ctx.getString(R.string.space_local_hint, bytes(sSpaceFree));
    }

    // 空间满提示。服务端 full_msg 非空就原样显示，否则按 main 本地兜底一条
    private static String spaceFullText() {
        // A message sent by the server wins; next comes the resource string; the literal text is
        // used only before load has set the context.
        if (sSpaceMsg != null && !sSpaceMsg.isEmpty()) return sSpaceMsg;
        if (sApp == null) return sSpaceMain
                ? "空间已经用完了。删掉一些照片才能继续导入。"
                : "空间已经用完了，请联系主账号。";              // 没有 Context 时的兜底
        return sApp.getString(sSpaceMain ? R.string.space_full_main : R.string.space_full_other);
    }

    // 上传成功后按字节维护余量；没有空间数据时按张数计试用
    public static void noteStored(long bytes) {
        // Zero or negative bytes skip this branch and fall through to the trial counter instead.
        if (sHasSpace && bytes > 0) {
            sSpacePhotos += bytes;
            sSpaceUsed += bytes;
            // Clamped at 0 so free space never goes negative.
            sSpaceFree = Math.max(0, sSpaceFree - bytes);
            // Re-runs the block check after the update and latches the full flag. Example in local
            // mode: 600 MB free minus a 100 MB upload leaves 500 MB, which is under the reserve,
            // so the flag is set.
            if (trialBlock() != null) sSpaceFull = true;     // 刚好用满
        } else if (sTrialOn && sTrialLimit > 0 && sTrialUsed < sTrialLimit) {
            sTrialUsed++;
        }
    }

    // 服务端在传图接口说"空间满"时调用，封住后续
    public static void markTrialFull() {
        if (sHasSpace) {
            sSpaceFull = true;
            // Caches the current full text, so later calls to spaceFullText return it unchanged.
            if (sSpaceMsg == null || sSpaceMsg.isEmpty()) sSpaceMsg = spaceFullText();
            return;
        }
        // Without space data the trial is forced on and filled up, using 2000 when no limit is
        // known, so trialBlock then returns the count message.
        if (sTrialLimit <= 0) sTrialLimit = 2000;
        sTrialOn = true; sTrialUsed = sTrialLimit;
    }
    // 传回的 msg 是否提示"空间满"
    public static boolean trialFullMsg(String msg) {
        // Matches either of the two server phrases; null is never a match.
        return msg != null && (msg.contains("已经满了") || msg.contains("空间已经用完了"));
    }
    // 云空间模式
    public static boolean cloudMode() {
        return sApp != null && Prefs.cloud(sApp);
    }

    // 服务端"码版本指纹"，变了就清本地缓存
    private static void noteCodefp(Context ctx, String fp) {
        // The first fingerprint seen is stored without a wipe, because old is empty. Any later
        // change stores the new value and then clears the caches.
        if (fp == null || fp.isEmpty() || ctx == null) return;
        String old = Prefs.codefp(ctx);
        Prefs.setCodefp(ctx, fp);
        if (!old.isEmpty() && !old.equals(fp)) wipeCaches(ctx, null);
    }

    // 清缓存：Feed(内存)+Glide(图)+VideoCache(视频流)，清完回调
    public static void wipeCaches(Context ctx, final Runnable after) {
        // Glide's clearMemory must run on the main thread, so calls from other threads repost
        // themselves there.
        if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
            Bg.onMain(() -> wipeCaches(ctx, after));
            return;
        }
        Feed.resetAll();
        final Context app = ctx.getApplicationContext();
        Glide.get(app).clearMemory();
        // Glide's clearDiskCache must run off the main thread. The after callback runs only once
        // the disk and video caches are cleared.
        Bg.run(() -> {
            Glide.get(app).clearDiskCache();
            VideoCache.clear(app);
            return true;
        }, r -> {
            if (after != null) after.run();
        });
    }
    public static String base() { return sBase; }
    public static String token() { return sToken; }
    public static String account() { return sAccount; }
    public static String deviceName() { return sName; }
    public static boolean loggedIn() {
        // Needs both an address and a token; the hid is not checked.
        return !sBase.isEmpty() && !sToken.isEmpty();
    }
    public static boolean hasMe() { return sHasMe; }
    public static void setHasMe(boolean b) { sHasMe = b; }

    /** 设置/更新主机地址，并记住（供下次直连）。 */
    public static void setBase(Context ctx, String base) {
        // Null becomes an empty string, and the value is persisted so the next start can connect
        // directly.
        sBase = base == null ? "" : base;
        Prefs.setBase(ctx, sBase);
    }

    /**
     * Persists the current sBase with the login, so setBase must be called before this, as
     * signedIn does.
     */
    public static void save(Context ctx, String hid, String token,
                            String account, String name) {
        sHid = hid == null ? "" : hid;
        sToken = token;
        sAccount = account;
        sName = name;
        // 重新登录后取消离开标记
        sLeft = false;
        Prefs.saveLogin(ctx, sHid, sBase, token, account, name);
    }

    /** 改名后本地同步。 */
    public static void setDeviceName(Context ctx, String name) {
        sName = name == null ? "" : name;
        Prefs.setName(ctx, sName);
    }

    /** 退出/失效：清凭证，保留主机地址（方便重新登录）。 */
    public static void clear(Context ctx) {
        // The address, hid and account stay in memory, so the same host can be logged into again.
        sToken = "";
        sName = "";
        sHasMe = false;
        Prefs.clearLogin(ctx);
        Feed.resetAll();
    }

    // 业务调用，带 token
    public static Api.Res call(String act, Map<String, String> params) {
        return call(act, params, 10000);
    }
    /**
     * Writes the version and device fields into the caller's map, and that same map is reused for
     * the retry. Waiting for any scan comes before sBase and sToken are read, so the request goes
     * to the address the scan settles on. The call is retried at most once here; guardReset may
     * add one more.
     */
    public static Api.Res call(String act, Map<String, String> params, int timeoutMs) {
        if (params == null) params = Api.form();
        params.put("appver", "1.222");   // 每请求带版本号
        if (sApp != null) {
            params.put("deviceid", Prefs.deviceId(sApp));
            params.put("phonekey", Prefs.phoneKey(sApp));
        }
        waitIfScanning();   // 扫描中别带旧 token 打出去(防串机发凭据)
        Api.Res r = Api.call(sBase, act, params, sToken, timeoutMs);
        if (needRecover(r, timeoutMs) && recoverHost()) {
            r = Api.call(sBase, act, params, sToken, timeoutMs);
        }
        // 复检：只看"真走到那机器且HID不匹配"才显示reset，"没连上"先扫
        return guardReset(r, act, params, timeoutMs);
    }

    /** 按路径调用，withToken 决定是否带 token。 */
    public static Api.Res callPath(String path, Map<String, String> params, boolean withToken) {
        // Sends no version or phonekey, does not wait for scans and does not recover. When
        // withToken is false, an empty token is sent.
        if (params == null) params = Api.form();
        if (sApp != null) params.put("deviceid", Prefs.deviceId(sApp));
        String token = withToken ? sToken : "";
        return Api.callPath(sBase, path, params,
                token, 10000);
    }

    /** multipart 上传。 */
    public static Api.Res upload(String act, Map<String, String> params, java.io.File file,
                                 String fileField) {
        // Same device fields and scan wait as call, with a 60 s timeout. There is one retry after
        // recovery and no reset re-check.
        if (params == null) params = Api.form();
        params.put("appver", "1.222");
        if (sApp != null) {
            params.put("deviceid", Prefs.deviceId(sApp));
            params.put("phonekey", Prefs.phoneKey(sApp));
        }
        waitIfScanning();   // 同call
        // 上传给 60s 超时
        Api.Res r = Api.upload(sBase, act, params, sToken, file, fileField, 60000, null);
        if (needRecover(r, 60000) && recoverHost()) {
            r = Api.upload(sBase, act, params, sToken, file, fileField, 60000, null);
        }
        return r;
    }

    /** 业务回 reset 时复检：地址不是本机就自动扫(防串机自愈) */
    private static Api.Res guardReset(Api.Res r, String act, Map<String, String> params,
                                      int timeoutMs) {
        // Only acts on reset replies once a hid is bound.
        if (r == null || !r.reset() || sHid.isEmpty()) return r;
        // A 2 s ping is used to tell whether the reset really came from the bound host.
        Api.Host h = Api.ping(sBase, 2000);
        if (h != null && sHid.equals(h.hid)) return r;      // 确实是本机的就信reset
        // The retry calls Api.call directly rather than call, so a second reset cannot trigger
        // another recovery loop.
        if (recoverHost()) return Api.call(sBase, act, params, sToken, timeoutMs);  // 换了主机，自动新主机重试
        // Replaces the reset with a -1 failure, so the caller treats it as "host not found"
        // instead of a reset.
        return new Api.Res(-1, "找不到家里的相册主机", null);
    }

    /** 网络失败才值得扫一次。 */
    private static boolean needRecover(Api.Res r, int timeoutMs) {
        // 长超时的调用不自动扫，调用点要扫请显式recoverHost
        if (timeoutMs >= 120_000) return false;
        // Example: an upload with a 60 000 ms timeout is below the 120 000 cap, so a null or -1
        // result starts a recovery.
        if (r == null) return true;         // 没拿到结果
        if (r.reset()) return false;        // reset 交给 guardReset
        return r.code == -1;                // -1=没连上/超时
    }

    /**
     * 异步变体：扫描在子线程不阻塞调用线程。before=调用点进入时的sBase。
     * done.run(true)=恢复成功且 sBase 已切换，调用点重来；false=没恢复或地址没变。
     */
    public static void recoverHostAsync(Bg.Done<Boolean> done) {
        // Without a context or a login there is nothing to recover, and done gets false on the
        // main thread.
        if (sApp == null || !loggedIn()) {
            if (done != null) Bg.onMain(() -> done.run(false));
            return;
        }
        final String before = sBase;
        final boolean own;
        synchronized (HOST_LOCK) {
            // The first caller to find no scan running becomes the owner and claims sScanning
            // under the lock. A later caller does not scan; it waits for the owner's result
            // instead.
            own = !sScanning;
            if (own) {
                long now = android.os.SystemClock.elapsedRealtime();
                // 20s内确认过真是本机，不重扫
                if (sLastOkAt > 0 && now - sLastOkAt < 20_000) {
                    if (done != null) Bg.onMain(() -> done.run(false));
                    return;
                }
                sScanning = true;
            }
        }
        Bg.run(() -> {
            try {
                if (own) return doRecover();
                waitIfScanning();           // 别的线程在扫，等它出结论
                // A waiter reports success only if the address left by the owner still answers as
                // an album within 2 s.
                return !sBase.isEmpty() && Api.isAlbum(sBase, 2000);
            } finally {
                // Only the owner clears the flag, so a waiter never ends another thread's scan.
                if (own) endScan();
            }
        }, r -> {
            // 只有恢复成功且base真切了才true重试
            if (done != null) done.run(Boolean.TRUE.equals(r) && !before.equals(sBase));
        });
    }

    /**
     * 主机恢复(阻塞,后台线程用)：先复检当前地址，不是本机再扫局域网。
     * 返回=sBase是本机
     */
    public static boolean recoverHost() {
        if (sApp == null) return false;
        synchronized (HOST_LOCK) {                // 串行化：避免并发扫描
            // Each wait wakes at least every 20 s to re-check the flag, then loops while a scan is
            // still running. Unlike the async variant, this path has no 20 s skip, but doRecover
            // still pings the current address first.
            while (sScanning) {
                try { HOST_LOCK.wait(20_000); }   // 别无限等,20s封顶
                catch (InterruptedException e) { return false; }   // 不清标志,让持有线程收尾
            }
            // Claimed only after the previous owner has finished, so at most one doRecover runs at
            // a time.
            sScanning = true;
        }
        try {
            return doRecover();
        } finally {
            endScan();
        }
    }

    // 扫描进行中没出结论前,别让并发调用打出去
    private static void waitIfScanning() {
        synchronized (HOST_LOCK) {
            // Waits without claiming the flag. If interrupted, it returns and lets the caller send
            // anyway.
            while (sScanning) {
                try { HOST_LOCK.wait(20_000); }
                catch (InterruptedException e) { return; }
            }
        }
    }

    private static void endScan() {
        synchronized (HOST_LOCK) {
            sScanning = false;
            // notifyAll wakes every waiting caller, both blocked recoverers and plain waiters, so
            // each can re-check the flag.
            HOST_LOCK.notifyAll();
        }
    }

    // 恢复：先复检当前地址，不通再扫局域网
    private static boolean doRecover() {
        if (!sBase.isEmpty()) {
            // The current address is tried first with a 2 s ping; when it still answers with the
            // bound hid, the token stays untouched.
            Api.Host ph = Api.ping(sBase, 2000);
            if (ph != null && accept(ph)) { // sBase=同一HID才认
                sLastOkAt = android.os.SystemClock.elapsedRealtime();
                return true;                // 还是本机，token不动
            }
        }
        // A failed check cancels the recent-ok window, so the next async recovery scans instead of
        // skipping.
        sLastOkAt = 0;
        final String hid = sHid;
        if (!hid.isEmpty()) {
            // 按HID扫当前局域网，找到本机就换sBase
            for (Api.Host h : Discovery.findAll(sApp, null)) {
                if (hid.equals(h.hid)) {
                    synchronized (HOST_LOCK) {
                        // The hid is re-checked under the lock because pinHost may have switched
                        // hosts during the scan. In that case the found address is dropped.
                        if (!hid.equals(sHid)) return false;   // 扫描期间已换了主机
                        setBase(sApp, h.base);
                        sLastOkAt = android.os.SystemClock.elapsedRealtime();
                    }
                    return true;
                }
            }
            return false;                   // 本机当前不在场,token保留
        }
        // Without a bound hid, any host found is taken. The hid gets bound later, through accept
        // or readServer.
        Discovery.Result r = Discovery.find(sApp, "", null);    // 无HID时取扫到的主机
        if (r.found()) {
            synchronized (HOST_LOCK) {
                // If a hid was bound during the scan, the unbound result is no longer used.
                if (!sHid.isEmpty()) return false;     // 扫描期间已锁定了主机
                setBase(sApp, r.base);
                sLastOkAt = android.os.SystemClock.elapsedRealtime();
            }
            return true;
        }
        return false;
    }

    // 扫到的主机是不是我绑的那台（已绑HID必须吻合）
    private static boolean accept(Api.Host h) {
        synchronized (HOST_LOCK) {
        // An unbound session accepts any host and binds its hid, unless the host is anonymous,
        // moving the stored login under that hid.
        if (sHid.isEmpty()) {               // hid空,放行+绑HID
            if (!h.anonymous()) {
                Prefs.migrate(sApp, h.hid); sHid = h.hid;
            }
            return true;
        }
        // Once bound, a host is accepted only when its hid matches exactly.
        return sHid.equals(h.hid);          // 已绑：必须同一HID
        }
    }

    // ===== 登录相关 =====

    /** 用 account+password 登录指定主机。 */
    public static Api.Res login(Context ctx, String base, String account,
                                String aesPassword) {
        return login(ctx, base, account, aesPassword, "");
    }

    /** 带验证码登录。 */
    public static Api.Res login(Context ctx, String base, String account,
                                String aesPassword, String code) {
        // The password is sent as given. The device model and Android version go along with every
        // login.
        Map<String, String> b = Api.form(
                "account", account, "password", aesPassword,
                "code", code == null ? "" : code,
                "deviceid", Prefs.deviceId(ctx), "phonekey", Prefs.phoneKey(ctx),
                "model", Build.MANUFACTURER + " " + Build.MODEL,
                "androidver", Build.VERSION.RELEASE,
                "appver", "1.222");
        // Uses Api.call with an empty token directly, so there is no scan wait, recovery or reset
        // check.
        Api.Res r = Api.call(base, "login", b, "", 10000);
        if (r.ok()) {
            signedIn(ctx, base, r, account);
        }
        return r;
    }

    /** 用邀请码加入一台相册（无 account/password）。 */
    public static Api.Res joinInvite(Context ctx, String base, String invite) {
        Map<String, String> b = Api.form(
                "invite", invite,
                "deviceid", Prefs.deviceId(ctx), "phonekey", Prefs.phoneKey(ctx),
                "model", Build.MANUFACTURER + " " + Build.MODEL,
                "androidver", Build.VERSION.RELEASE,
                "appver", "1.222");
        Api.Res r = Api.call(base, "invitejoin", b, "", 10000);
        if (r.ok()) {   // 设备账号未知，拿返回里的 device.account
            JSONObject dev = r.info.optJSONObject("device");
            // The invite reply carries the account, because none was typed in.
            signedIn(ctx, base, r, dev != null ? dev.optString("account", "") : "");
        }
        return r;
    }

    // 二者(账号密码&邀请码)成功后共用：固定主机+凭据
    private static void signedIn(Context ctx, String base, Api.Res r, String account) {
        // 登录成功立刻清掉旧缓存
        Bg.onMain(Feed::resetAll);
        JSONObject dev = r.info.optJSONObject("device");
        // If the ping fails, an empty hid is saved; readServer below can still bind one from the
        // server block.
        Api.Host ping = Api.ping(base, 2000);   // 只为拿 hid
        // setBase goes first because save persists sBase together with the token.
        setBase(ctx, base);
        save(ctx, ping != null ? ping.hid : "", r.str("token"), account,
                dev != null ? dev.optString("name", "") : "");
        // Applied last, so the upload limits and space state come from this login's reply.
        readServer(ctx, r.info.optJSONObject("server"));   // 登录返回直接带回 server 块
    }

    /** 锁定到一台主机。 */
    public static void pinHost(Context ctx, Api.Host h) {
        pinHost(ctx, h, null);
    }

    /** 锁定主机，就绪后回调。 */
    public static void pinHost(Context ctx, Api.Host h, Runnable afterReady) {
        // A null host changes nothing and still runs the callback.
        if (h == null) {
            if (afterReady != null) afterReady.run();
            return;
        }
        // Worked out before the fields are overwritten, by comparing the old hid and address with
        // the new ones.
        final boolean switched = !h.hid.equals(sHid) || !h.base.equals(sBase);
        // Every field is swapped under the lock, so a recovery in doRecover sees either the old
        // host or the new one, never a mix.
        synchronized (HOST_LOCK) {
        sHid = h.hid;
        sToken = "";
        sName = "";   // 清空内存凭证，防止后续 call 把凭证发给新主机
        sHasMe = false;
        sBase = h.base;
        Prefs.setPinnedHid(ctx, h.hid);
        Prefs.setBase(ctx, h.base);
        sAccount = Prefs.accountOf(ctx, h.hid);
        // Read only after the new pinned hid and base are stored. A host with no account saved here
        // was never logged into: Prefs.token would fall back to the last host's token.
        sToken = sAccount.isEmpty() ? "" : Prefs.token(ctx);
        sName = Prefs.name(ctx);
        }
        // Re-pinning the same host runs the callback at once, without clearing any cache.
        if (!switched) {                // 没真换（重按同一台），不重建列表
            if (afterReady != null) afterReady.run();
            return;
        }
        Feed.resetAll();                // 确实换了，清掉上一家的缓存
        final Context app = ctx.getApplicationContext();
        Glide.get(app).clearMemory();
        // For a real switch, the callback waits until the disk and video caches of the previous
        // host are gone.
        Bg.run(() -> {                  // 磁盘缓存在后台清
            Glide.get(app).clearDiskCache();
            VideoCache.clear(app);
            return true;
        }, r -> {
            if (afterReady != null) afterReady.run();
        });
    }

    /** 退出登录：清本地，立即回调，再后台通知主机 logout。 */
    public static void logout(Context ctx, Bg.Done<Api.Res> after) {
        // The address and token are captured before clear wipes the token, so the server logout
        // can still be sent.
        final String base = sBase, tok = sToken;
        final Context app = ctx.getApplicationContext();
        // Set before clear, so any in-flight request that fails afterwards cannot bounce the user
        // to the login page.
        sLeft = true;                   // 主动离开，在途请求失败别再弹登录
        clear(ctx);                     // 立刻回"未登录"
        // The caller gets a success result at once, without waiting for the server.
        if (after != null) after.run(new Api.Res(1, "已经退出了", null));
        // Nothing is sent to the server when there was no address or token.
        if (base.isEmpty() || tok.isEmpty()) return;
        Bg.run(() -> {
            Map<String, String> b = Api.form("appver", "1.222",
                    "deviceid", Prefs.deviceId(app), "phonekey", Prefs.phoneKey(app));
            return Api.call(base, "logout", b, tok, 10000);
        }, null);      // 尽力而为，结果不管
    }

    // 登录失效：清凭据回登录页
    public static void kickToLogin(Context ctx, String msg) {
        kickToLogin(ctx, msg, false);
    }
    // wipe=true 先清缓存(Feed+Glide+VideoCache)再跳
    public static void kickToLogin(Context ctx, String msg, boolean wipe) {
        // Suppressed after a manual logout, until save resets the flag on the next login.
        if (sLeft) return;                  // 已主动退出，不再踢
        final String fm = (msg == null || msg.isEmpty()) ? "登录已经失效了，请重新登录" : msg;
        final Runnable go = () -> {
            clear(ctx);
            android.content.Intent to = new android.content.Intent(ctx, loginClass(ctx));
            // NEW_TASK allows starting from a non-Activity context, and CLEAR_TASK drops the
            // existing back stack so the user cannot go back into the album.
            to.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            to.putExtra("msg", fm);
            ctx.startActivity(to);
        };
        // With wipe set, the jump waits until the caches are cleared.
        if (wipe) wipeCaches(ctx, go);
        else go.run();
    }

    private static Class<?> loginClass(android.content.Context ctx) {
        // Cloud mode opens the cloud login screen; otherwise the local host login screen is used.
        return Prefs.cloud(ctx) ? CloudLoginActivity.class : LoginActivity.class;
    }

    /** 照片图 URL：act=&pid=&token=&v=。 */
    public static String photoUrl(int pid, String type) {
        // Without an address there is no URL, and an empty string is returned. The URL is built by
        // appending to sBase, which must end in a slash.
        if (sBase.isEmpty()) return "";
        // 带进版本号：同 pid 换版本后换链接
        int v = PhotoVer.of(pid);
        // Only the token is encoded; type is inserted as given.
        return sBase + "api/app_do.php?act=" + type + "&pid=" + pid
                + "&token=" + Api.enc(sToken) + "&v=" + v;
    }
    // 人脸图（act=face&fid），无 v
    public static String faceUrl(int fid) {
        if (sBase.isEmpty()) return "";
        // Has no version part, so the same fid always maps to the same URL.
        return sBase + "api/app_do.php?act=face&fid=" + fid + "&token=" + Api.enc(sToken);
    }

    /** 照片评论的录音流（act=commentplay&id）。id<=0 返回 ""。 */
    public static String commentAudioUrl(int commentId) {
        if (sBase.isEmpty() || commentId <= 0) return "";
        return sBase + "api/app_do.php?act=commentplay&id=" + commentId
                + "&token=" + Api.enc(sToken);
    }

    /** 日历关联文件（act=<act>&id）。id<=0 返回 ""。token 放 query。 */
    public static String dailyUrl(int id, String act) {
        if (sBase.isEmpty() || id <= 0) return "";
        // Like type in photoUrl, act is appended without encoding.
        return sBase + "api/app_do.php?act=" + act + "&id=" + id
                + "&token=" + Api.enc(sToken);
    }

    /** USB 缩略图（act=usb_thumb&path）。path 为空返回 ""。 */
    public static String usbThumbUrl(String path) {
        if (sBase.isEmpty() || path == null || path.isEmpty()) return "";
        // The path is encoded because it can contain characters that are not allowed in a query
        // string.
        return sBase + "api/app_do.php?act=usb_thumb&path=" + Api.enc(path)
                + "&token=" + Api.enc(sToken);
    }
}
