/*
 * Keeps one disk cache with least-recently-used eviction for the app, and gives the player a data
 * source factory that reads through it. Cache keys drop the token parameter from the URL, so the
 * same video under different tokens shares cached bytes. prefetch writes the first 2 MB of a URL
 * on one background thread. sWriter and sWriting track at most one prefetch and are changed only
 * under the class lock. clear stops that prefetch before removing every resource.
 */
package com.ralrinex.app;

import android.content.Context;
import android.net.Uri;

import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.CacheKeyFactory;
import androidx.media3.datasource.cache.CacheWriter;
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 播放器用的视频临时缓存：{@link SimpleCache} 加 LRU 淘汰和 SQLite 索引。
 */
public final class VideoCache {

    /** 硬上限 500M。 */
    private static final long MAX_BYTES = 500L * 1024 * 1024;

    /** 预拉只拉头 2MB。 */
    private static final long PREFETCH_BYTES = 2L * 1024 * 1024;

    private static final String DIR = "video_cache";

    private static SimpleCache sCache;

    /** 预拉专用的后台线程。 */
    private static final ExecutorService sPool = Executors.newSingleThreadExecutor();

    /** 正在预拉的地址。 */
    private static String sWriting = "";
    /**
     * Set and cleared together with sWriting, so an empty sWriting means no prefetch is tracked.
     */
    private static CacheWriter sWriter;

    private VideoCache() {}

    /** 全 App 唯一一份，SimpleCache 同一目录只能开一份。 */
    private static synchronized SimpleCache cache(Context c) {
        if (sCache == null) {
            // The application context keeps the long-lived cache from holding on to whichever
            // Activity asked first.
            Context app = c.getApplicationContext();
            sCache = new SimpleCache(
                    new File(app.getCacheDir(), DIR),
                    new LeastRecentlyUsedCacheEvictor(MAX_BYTES),
                    new StandaloneDatabaseProvider(app));
        }
        return sCache;
    }

    /**
     * 供播放器用的数据源工厂，缓存键用 {@link #KEY} 去掉 token。
     */
    public static CacheDataSource.Factory factory(Context c) {
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setConnectTimeoutMs(10_000)
                .setReadTimeoutMs(20_000)
                .setAllowCrossProtocolRedirects(true)
                .setUserAgent("ZhimaAlbum/1.222");
        // A new HTTP factory is built on each call, but every factory shares the single cache;
        // FLAG_IGNORE_CACHE_ON_ERROR lets a failed cache read go on from the network.
        return new CacheDataSource.Factory()
                .setCache(cache(c))
                .setCacheKeyFactory(KEY)
                .setUpstreamDataSourceFactory(http)
                .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
    }

    /**
     * 剥掉 token 只用在缓存键上，不动发给服务端的那串。
     */
    static String keyOf(String url) {
        if (url == null) return "";
        // Example: a?x=1&token=abc&y=2 becomes a?x=1&y=2, and a?token=abc becomes a? and then a
        // once the trailing ? or & is stripped.
        return url.replaceAll("([?&])token=[^&]*&?", "$1").replaceAll("[?&]$", "");
    }

    private static final CacheKeyFactory KEY = new CacheKeyFactory() {
        @Override public String buildCacheKey(DataSpec dataSpec) {
            return keyOf(dataSpec.uri.toString());
        }
    };

    /**
     * 预拉：把地址的头 2MB 提前拉进缓存。
     *
     * <p>同一地址正在拉时不重拉（{@link #sWriting}），新拉一条就取消旧的那条。
     */
    public static synchronized void prefetch(Context c, String url) {
        if (url == null || url.isEmpty() || url.equals(sWriting)) return;
        if (sWriter != null) {
            sWriter.cancel();
            sWriter = null;
        }
        CacheDataSource src = factory(c.getApplicationContext()).createDataSource();
        DataSpec spec = new DataSpec.Builder()
                .setUri(Uri.parse(url)).setLength(PREFETCH_BYTES).build();
        // The length cap writes only the first PREFETCH_BYTES. The same key factory is used, so
        // the bytes land under the token-free key the player later asks for.
        CacheWriter w = sWriter = new CacheWriter(src, spec, null, null);
        sWriting = url;
        sPool.execute(new Runnable() {
            @Override public void run() {
                try {
                    // The pool has one thread, so a queued prefetch waits for the one before it.
                    // Whatever a cancelled or failed write throws is discarded.
                    w.cache();
                } catch (Exception ignored) {
                    // 预拉失败就算了
                } finally {
                    // 拉完或失败都放下 sWriter，除非已被新的一条替换
                    synchronized (VideoCache.class) {
                        // The check against w stops a finished older task from clearing the state
                        // of a newer prefetch that replaced it.
                        if (sWriter == w) { sWriter = null; sWriting = ""; }
                    }
                }
            }
        });
    }

    /** 已缓存字节数。 */
    public static long bytes(Context c) {
        return cache(c).getCacheSpace();
    }

    /** 清空，先停掉正在进行的预拉。 */
    public static void clear(Context c) {
        synchronized (VideoCache.class) {
            if (sWriter != null) { sWriter.cancel(); sWriter = null; sWriting = ""; }
        }
        SimpleCache cache = cache(c);
        for (String key : cache.getKeys()) {
            // Each key is removed on its own, so one failure does not stop the rest.
            try { cache.removeResource(key); } catch (RuntimeException ignored) {}
        }
    }
}
