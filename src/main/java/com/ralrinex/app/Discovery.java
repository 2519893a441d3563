/*
 * Finds an album host on the phone's local network and returns its base URL ending in a slash,
 * plus string helpers that turn typed or stored addresses into such bases. find first retries the
 * saved base and its migrated form, then takes the active network's first non-loopback IPv4
 * address, refuses prefixes shorter than 24, and hands each configured path in turn to scan, which
 * probes .1 to .254 on a 20-thread pool and stops at the first hit. findAll sweeps the same range
 * with Api.ping and keeps every reply. Both sweeps block the caller and report progress about once
 * a second.
 */
package com.ralrinex.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 找局域网里的相册主机，得到一个「代址」（base，以 / 结尾）。
 *
 * 先试上次成功过的代址；不行就拿本机的 IPv4 地址和网段，在同一段 /24 里
 * 按 album_paths 的顺序逐个地址去问，找着第一个 Api.isAlbum 认的就停。
 *
 * 扫网段是耗时活，要在后台线程里调。
 */
public final class Discovery {

    /** 进度回调：用来显示扫描进度。 */
    public interface Progress { void onStep(String text); }

    /**
     * Every member is static, and the private constructor keeps the class from being instantiated.
     */
    private Discovery() {}

    /** 同时查几台。 */
    private static final int THREADS = 20;

    /**
     * 最远扫到 /24 的网段。再大就得扫几万个地址（/16 要 65536 台），扫不过来。
     */
    private static final int MIN_PREFIX = 24;

    /** 结果： base 有地址 = 找着了；否则 reason 写着为什么。 */
    public static final class Result {
        /**
         * On failure, find stores an empty string here rather than null, and found() accepts
         * either; reason is empty on success.
         */
        public final String base;
        public final String reason;
        Result(String base, String reason) {
            this.base = base;
            this.reason = reason;
        }
        public boolean found() { return base != null && !base.isEmpty(); }
    }

    /**
     * 列出这段网络里所有回应 Api.ping 的相册主机，只用 album_paths 的第一条路径。
     *
     * 可能得几秒。必须在后台线程调。
     */
    public static List<Api.Host> findAll(Context ctx, Progress progress) {
        // The list is returned empty rather than null when there is no usable address or the
        // prefix is shorter than 24.
        List<Api.Host> found = new ArrayList<Api.Host>();
        LinkAddress self = selfAddress(ctx);
        if (self == null) return found;
        String ip = self.getAddress().getHostAddress();
        if (ip == null || self.getPrefixLength() < MIN_PREFIX) return found;
        String prefix = ip.substring(0, ip.lastIndexOf('.') + 1);
        int port = ctx.getResources().getInteger(R.integer.album_port);
        String path = ctx.getResources().getStringArray(R.array.album_paths)[0];
        // The index equals the last octet, so slot 0 stays unused, and each task writes only its
        // own slot.
        final Api.Host[] hits = new Api.Host[255];
        final AtomicInteger done = new AtomicInteger(0);
        ExecutorService pool = Executors.newFixedThreadPool(THREADS);
        // The range 1 to 254 skips the .0 and .255 addresses of the /24.
        for (int i = 1; i <= 254; i++) {
            final String base = buildBase(prefix + i, port, path);
            final int slot = i;
            pool.execute(new Runnable() {
                @Override public void run() {
                    hits[slot] = Api.ping(base, 800);
                    done.incrementAndGet();
                }
            });
        }
        // shutdown lets the queued probes run but accepts no more, so awaitTermination can tell
        // when all 254 have finished.
        pool.shutdown();
        try {
            while (!pool.awaitTermination(1, TimeUnit.SECONDS)) {
                step(progress, "正在找家里的相册主机…（" + done.get() + "/254）");
            }
        } catch (InterruptedException ie) {
            // Cancels the queued probes, and any slots already filled are still collected below.
            pool.shutdownNow();
        }
        // Results come out in ascending order of last octet, not in the order the replies arrived.
        for (int i = 1; i <= 254; i++) if (hits[i] != null) found.add(hits[i]);
        return found;
    }

    /**
     * 开始找。上次的代址先试；试不中才去扫。
     *
     * @param savedBase 上次成功的代址；null/空表示从没成功过
     * @param progress  进度回调；null 就不管
     */
    public static Result find(Context ctx, String savedBase, Progress progress) {
        // The saved base costs one probe, so a host that stays on the same address skips the scan.
        if (savedBase != null && !savedBase.isEmpty()) {
            step(progress, "正在连上次那台主机…");
            if (Api.isAlbum(savedBase, 2000)) return new Result(savedBase, "");
            // A base ending in /album/ is probed again with those six characters removed.
            String migrated = migrateBase(savedBase); // 去掉老的 album/ 或 zhima_photo_php/ 再试
            // The equality check avoids probing the same URL twice when migration changed nothing.
            if (!migrated.equals(savedBase) && Api.isAlbum(migrated, 2000)) {
                return new Result(migrated, "");
            }
        }

        // Null covers both having no active network and having one with no non-loopback IPv4
        // address; both get the Wi-Fi message.
        LinkAddress self = selfAddress(ctx);
        if (self == null) {
            return new Result("",
                    "手机还没连上 Wi-Fi。\n"
                    + "这个 App 只在家里的局域网内工作，用移动数据连不上相册主机。");
        }
        int prefix = self.getPrefixLength();
        String ip = self.getAddress().getHostAddress();
        if (ip == null) {
            return new Result("", "取不到手机自己的 IP。换个 Wi-Fi 再试，或者在下面手工输主机地址。");
        }
        if (prefix < MIN_PREFIX) {
            return new Result("",
                    "这个网络的网段太大了（/" + prefix + "，六万多个地址），扫不过来。\n"
                    + "在下面手工输主机的 IP。");
        }

        String netPrefix = ip.substring(0, ip.lastIndexOf('.') + 1);
        int port = ctx.getResources().getInteger(R.integer.album_port);
        String[] paths = ctx.getResources().getStringArray(R.array.album_paths);
        // Each path gets its own full sweep of the /24, in array order, and the first base found
        // wins.
        for (int p = 0; p < paths.length; p++) {
            String path = paths[p];
            // 第一条没找到才提示换路径；第一条本身就是首选，不必啰嗦。
            String found = scan(netPrefix, port, path, progress,
                    p == 0 ? null : path);
            if (found != null) return new Result(found, "");
            // scan restores the interrupt flag when it is interrupted, so this check stops trying
            // further paths after a cancelled sweep.
            if (Thread.currentThread().isInterrupted()) break;
        }
        return new Result("",
                "在 " + netPrefix + "x 这一段里没找到相册。\n"
                + "· 手机和主机是不是在同一个 Wi-Fi 上？（访客网络不行）\n"
                + "· 主机的网页在电脑上打得开吗？打不开就是主机那边没跑起来。\n"
                + "· 打得开但这里找不到，多半是主机的防火墙拦着。\n"
                + "也可以在下面手工输主机地址。");
    }

    /**
     * 扫一整段 /24，返回第一个能验证是相册的代址；没有就 null。
     * 找到第一台就不再等剩下的。
     */
    private static String scan(String netPrefix, int port, String path, Progress progress,
                               String retryHint) {
        final AtomicReference<String> hit = new AtomicReference<String>(null);
        final AtomicInteger done = new AtomicInteger(0);
        ExecutorService pool = Executors.newFixedThreadPool(THREADS);
        List<String> candidates = new ArrayList<String>();
        for (int i = 1; i <= 254; i++) candidates.add(buildBase(netPrefix + i, port, path));
        for (final String base : candidates) {
            pool.execute(new Runnable() {
                @Override public void run() {
                    // 已经找到就不再问了。
                    if (hit.get() != null) { done.incrementAndGet(); return; }
                    // compareAndSet keeps only the first success, which under concurrency is the
                    // first probe to finish, not necessarily the lowest address.
                    if (Api.isAlbum(base, 800)) hit.compareAndSet(null, base);
                    // Tasks are counted on both the skip path and the probe path, so the progress
                    // counter can reach 254.
                    done.incrementAndGet();
                }
            });
        }
        pool.shutdown();
        try {
            while (!pool.awaitTermination(1, TimeUnit.SECONDS)) {
                // shutdownNow drops the queued tasks and interrupts the running ones, so the hit
                // is returned without waiting for their timeouts.
                if (hit.get() != null) { pool.shutdownNow(); break; } // 找到就不等剩下的超时了
                step(progress, "正在扫 " + netPrefix + "x 这一段…（"
                        + done.get() + "/254）"
                        + (retryHint == null ? "" : "\n第一条路径没找到，正在试 " + retryHint));
            }
        } catch (InterruptedException ie) {
            pool.shutdownNow();
            // Catching the exception clears the interrupt status, so it is set again here for find
            // to see.
            Thread.currentThread().interrupt();
        }
        return hit.get();
    }

    /**
     * 造一个代址（带 / 结尾）：
     * 端口是 80 就不带端口号，否则带。路径前后缺 / 就补上。
     */
    public static String buildBase(String host, int port, String path) {
        if (!path.startsWith("/")) path = "/" + path;
        if (!path.endsWith("/")) path = path + "/";
        String portPart = port == 80 ? "" : ":" + port;
        return "http://" + host + portPart + path;
    }

    /**
     * 手机当前活动网络的第一个非回环 IPv4 地址和网段长度；没有就 null。
     */
    private static LinkAddress selfAddress(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return null;
        Network net = cm.getActiveNetwork();
        if (net == null) return null;
        LinkProperties lp = cm.getLinkProperties(net);
        if (lp == null) return null;
        // Addresses are checked in list order and IPv6 ones are skipped, so a link that has only
        // IPv6 counts as having no address.
        for (LinkAddress la : lp.getLinkAddresses()) {
            InetAddress a = la.getAddress();
            if (a instanceof Inet4Address && !a.isLoopbackAddress()) return la;
        }
        return null;
    }

    /** 手机所在的网段，给界面显示用（比如 192.168.15.24/24）。连不上 Wi-Fi 返回提示。 */
    public static String subnetLabel(Context ctx) {
        LinkAddress self = selfAddress(ctx);
        if (self == null) return "还没连上 Wi-Fi";
        return self.getAddress().getHostAddress() + "/" + self.getPrefixLength();
    }

    /**
     * 云主机地址的显示形式：先用 expandCloudHost 整理，再去掉 cloud_host_suffix 后缀。
     */
    public static String cloudHostLabel(Context ctx, String saved) {
        String host = expandCloudHost(ctx, saved == null ? "" : saved);
        String suffix = ctx.getString(R.string.cloud_host_suffix);
        if (host.endsWith(suffix)) {
            host = host.substring(0, host.length() - suffix.length());
        }
        return host;
    }

    /**
     * 给输入框挂联动：内容和 cloudHostLabel 的结果不同时就换成后者，
     * 末尾刚打的一个点留着好接着打全名；busy 防止 setText 再触发自己。
     */
    public static void watchCloudLabel(final Context ctx, final android.widget.EditText box) {
        box.addTextChangedListener(new android.text.TextWatcher() {
            private boolean busy;
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void afterTextChanged(android.text.Editable s) {
                if (busy) return;
                String got = s.toString();
                String label = cloudHostLabel(ctx, got);
                // Stops the loop once the text is already in label form, e.g. plain "home", or is
                // that form with one dot just typed, e.g. "home." on the way to the full name.
                if (label.equals(got) || (label + ".").equals(got)) return;
                // While busy is set, the afterTextChanged that setText fires again returns at
                // once, so the rewrite cannot recurse.
                busy = true;
                box.setText(label);
                box.setSelection(label.length());
                busy = false;
            }
        });
    }

    /**
     * 把输入整理成云主机名：去掉协议、路径和结尾的点，没带后缀就补上 cloud_host_suffix。
     */
    public static String expandCloudHost(Context ctx, String saved) {
        String host = saved == null ? "" : saved.trim();
        if (host.startsWith("https://")) host = host.substring(8);
        else if (host.startsWith("http://")) host = host.substring(7);
        int slash = host.indexOf('/');
        if (slash >= 0) host = host.substring(0, slash);
        while (host.endsWith(".")) host = host.substring(0, host.length() - 1);
        String suffix = ctx.getString(R.string.cloud_host_suffix);
        // Empty input stays empty instead of becoming the bare suffix.
        if (!host.isEmpty() && !host.endsWith(suffix)) host = host + suffix;
        return host;
    }

    /**
     * 把用户手工输入的「主机地址」整理成代址 http://host[:port]/path/。
     * 协议去掉后一律用 http；没带路径或带的是老的 album / zhima_photo_php 路径，
     * 就换成 album_paths 的第一条。主机部分为空返回空串。
     */
    public static String normalizeInput(Context ctx, String raw) {
        String host = raw.trim();
        if (host.isEmpty()) return "";
        // The scheme is only stripped, and the result always starts with http whatever was typed.
        if (host.startsWith("http://")) { host = host.substring(7); }
        else if (host.startsWith("https://")) { host = host.substring(8); }
        int slash = host.indexOf('/');
        String basePath = "";
        if (slash >= 0) {
            basePath = host.substring(slash); // 路径部分，如 /album/
            host = host.substring(0, slash);
        }
        // Input that is only a scheme, or that starts with a slash, has no host and gives an empty
        // string.
        if (host.isEmpty()) return "";
        if (basePath.isEmpty() || basePath.equals("/") || basePath.equals("/album")
                || basePath.equals("/album/") || basePath.equals("/zhima_photo_php")
                || basePath.equals("/zhima_photo_php/")) {
            // 空路径和老路径都换成首选路径
            basePath = ctx.getResources().getStringArray(R.array.album_paths)[0];
        }
        if (!basePath.endsWith("/")) basePath = basePath + "/";
        return "http://" + host + basePath;
    }

    /**
     * 代址是不是云端的：https 开头，或者带云域名。
     */
    public static boolean isCloudBase(String base) {
        if (base == null) return false;
        String b = base.trim().toLowerCase();
        return b.startsWith("https://") || b.contains(".album-cloud.example");
    }

    /**
     * 同 normalizeInput，但把 http 换成 https。
     */
    public static String normalizeHttps(Context ctx, String raw) {
        String base = normalizeInput(ctx, raw);
        if (base.startsWith("http://")) base = "https://" + base.substring(7);
        return base;
    }

    /**
     * 把已存的代址迁到项目根：去掉结尾的 album/ 或 zhima_photo_php/，
     * 都不是就原样返回（补上结尾的 /）。null/空返回空串。
     */
    public static String migrateBase(String base) {
        if (base == null || base.isEmpty()) return "";
        // The slash is added first, so a base ending in /album without a slash migrates too.
        if (!base.endsWith("/")) base = base + "/";
        if (base.endsWith("/album/")) return base.substring(0, base.length() - 6);
        if (base.endsWith("/zhima_photo_php/")) return base.substring(0, base.length() - 16);
        return base;
    }

    private static void step(Progress p, String text) {
        if (p != null) p.onStep(text);
    }
}
