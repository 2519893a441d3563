/*
 * Sizes Glide's on-disk image cache from the free space in the app's cache directory when the
 * application starts.
 */
package com.ralrinex.app;

import android.app.Application;
import android.os.StatFs;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;

public class AlbumApp extends Application {

    /// 盘够宽裕就给大的
    private static final long IMAGE_CACHE_BIG = 1024L * 1024 * 1024;
    private static final long IMAGE_CACHE_SMALL = 300L * 1024 * 1024;
    /**
     * Five times the big cache: 1 GiB is used only when at least 5 GiB are free, otherwise 300
     * MiB.
     */
    private static final long ROOM_ENOUGH = 5L * IMAGE_CACHE_BIG;

    @Override public void onCreate() {
        super.onCreate();

        /* 按剩余空间决定图片磁盘缓存的大小 */
        long want = freeBytes() >= ROOM_ENOUGH ? IMAGE_CACHE_BIG : IMAGE_CACHE_SMALL;
        Glide.init(this, new GlideBuilder().setDiskCache(new InternalCacheDiskCacheFactory(this, want)));
    }

    private long freeBytes() {
        try {
            return new StatFs(getCacheDir().getAbsolutePath()).getAvailableBytes();
        } catch (RuntimeException ignored) {
            // Unknown free space counts as zero, which selects the small cache.
            return 0;
        }
    }
}
