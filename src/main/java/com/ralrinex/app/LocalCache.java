/*
 * Reports the app's local cache size as the recursive size of the image disk cache folder plus
 * VideoCache.bytes. human formats the total in GB with one decimal, or in whole MB or KB.
 */
package com.ralrinex.app;

import android.content.Context;

import java.io.File;
import java.util.Locale;

/**
 * 本机缓存体积——图片磁盘缓存和视频缓存一起算。
 */
public final class LocalCache {

    private static final long KB = 1024L;
    private static final long MB = KB * 1024L;
    private static final long GB = MB * 1024L;

    private LocalCache() {}

    public static long bytes(Context ctx) {
        Context app = ctx.getApplicationContext();
        long sum = sizeOf(new File(app.getCacheDir(), "image_manager_disk_cache"));
        try {
            // A RuntimeException from the video cache is ignored, so the total falls back to the
            // image part alone.
            sum += VideoCache.bytes(app);
        } catch (RuntimeException ignored) {}
        return sum;
    }

    public static String human(Context ctx, long bytes) {
        if (bytes >= GB) {
            return ctx.getString(R.string.me_cache_gb,
                    String.format(Locale.CHINA, "%.1f", bytes / (double) GB));
        }
        if (bytes >= MB) {
            // MB and KB use integer division, so 1.9 MB shows as 1, and a negative size shows as 0
            // KB.
            return ctx.getString(R.string.me_cache_mb, bytes / MB);
        }
        return ctx.getString(R.string.me_cache_kb, Math.max(0, bytes) / KB);
    }

    private static long sizeOf(File f) {
        if (f == null || !f.exists()) return 0;
        if (f.isFile()) return f.length();
        long sum = 0;
        File[] kids = f.listFiles();
        // An unreadable directory, where listFiles returns null, counts as zero.
        if (kids == null) return 0;
        for (File k : kids) sum += sizeOf(k);
        return sum;
    }
}
