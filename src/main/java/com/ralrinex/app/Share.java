/*
 * Downloads the original files of chosen PhotoItems into a cache subdirectory and hands them to
 * one fixed target app through FileProvider uris. many caps the batch at MAX. On a background
 * thread it clears stale files and then fetches each item, keeping a uri only when the download
 * succeeds. The got list is filled in that background step and read in the Done callback to pick
 * the MIME type. send builds a SEND or SEND_MULTIPLE intent, grants read access on every uri and
 * starts it.
 */
package com.ralrinex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 把相册里的原图、原视频交给微信。
 *
 * <p>先下载到分享专用目录，套一个 {@link FileProvider} 的 uri，再拉起微信分享。
 *
 * <p>一次最多 9 张，见 {@link #MAX}。
 */
public final class Share {
    /** 一次最多分几张，超出的截掉。 */
    private static final int MAX = 9;
    /** 分享文件的存放目录。 */
    private static final String DIR = "share";
    /** 单个文件下载上限，200MB。 */
    private static final long MAX_BYTES = 200L << 20;

    private Share() {}

    /** 分享一张。 */
    public static void one(Context ctx, PhotoItem p) {
        // A single share goes through the same batch path as a one-item list.
        if (p == null) return;
        many(ctx, Collections.singletonList(p));
    }

    /**
     * 分享一批。后台逐张下载，成功的才收。超过 {@link #MAX} 张会截掉并提示。
     */
    public static void many(final Context ctx, final List<PhotoItem> picked) {
        // Works on a copy, so trimming never changes the caller's list. For example, 12 picks give
        // trimmed=true, and subList(9, 12).clear() keeps the first 9.
        if (picked == null || picked.isEmpty()) return;
        final List<PhotoItem> pick = new ArrayList<>(picked);
        final boolean trimmed = pick.size() > MAX;
        if (trimmed) pick.subList(MAX, pick.size()).clear();
        Toast.makeText(ctx, trimmed ? "一次最多分享 9 张，正在准备…" : "正在准备…", Toast.LENGTH_SHORT).show();
        // got holds only the items whose fetch returned a uri, in the same order as the uris list.
        final List<PhotoItem> got = new ArrayList<>();

        Bg.run(new Callable<List<Uri>>() {
            @Override public List<Uri> call() {
                // 清掉旧的分享文件，免得攒一堆。
                clearOld(ctx);
                List<Uri> uris = new ArrayList<>();
                for (PhotoItem p : pick) {
                    // A failed item is skipped without its own message, and the rest are still
                    // shared.
                    Uri u = fetch(ctx, p);
                    if (u != null) {
                        uris.add(u);
                        got.add(p);
                    }
                }
                return uris;
            }
        }, new Bg.Done<List<Uri>>() {
            @Override public void run(List<Uri> uris) {
                // The error toast shows only when every fetch failed; a partial batch is shared as
                // is.
                if (uris == null || uris.isEmpty()) {
                    Toast.makeText(ctx, "没能取到这些文件，分享不了", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The type is judged only over the items whose download succeeded.
                send(ctx, uris, allVideo(got));
            }
        });
    }

    /**
     * 下载一张到分享目录，返回 provider uri；出错或太大返回 null。
     */
    private static Uri fetch(Context ctx, PhotoItem p) {
        // Videos are downloaded from the "play" url and images from "view". An empty url from
        // Session counts as a failure.
        boolean video = p.isVideo();
        String url = Session.photoUrl(p.id, video ? "play" : "view");
        if (url.isEmpty()) return null;
        File dir = new File(ctx.getCacheDir(), DIR);
        if (!dir.exists() && !dir.mkdirs()) return null;
        File out = new File(dir, fileName(p, video));
        HttpURLConnection conn = null;
        InputStream in = null;
        OutputStream os = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10_000);
            conn.setReadTimeout(60_000);
            // Only an exact 200 status is accepted; any other code gives null before the file is
            // opened.
            if (conn.getResponseCode() != 200) return null;
            // getContentLength returns -1 when the length is unknown, so this early check only
            // catches declared sizes, and the loop below covers the rest.
            if (conn.getContentLength() > MAX_BYTES) return null;
            in = conn.getInputStream();
            os = new FileOutputStream(out);
            byte[] buf = new byte[64 * 1024];
            int n;
            long total = 0;
            while ((n = in.read(buf)) > 0) {
                total += n;
                // The running total is checked before each write, so no more than MAX_BYTES ever
                // reach the file. Going over throws into the catch block, which deletes the
                // partial file.
                if (total > MAX_BYTES) throw new IOException("太大了");
                os.write(buf, 0, n);
            }
            os.flush();
            // The authority is the package name plus ".share". getUriForFile throws if no provider
            // is configured for that authority and path, and the catch block turns that into null.
            return FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".share", out);
        } catch (Throwable t) {
            // Any error, including an oversize file or a provider failure, removes the partly
            // written file so it is not left behind.
            out.delete();
            return null;
        } finally {
            // Both streams and the connection are released on every path, including the early
            // returns.
            close(in);
            close(os);
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * 分享文件名：优先用 name，没有就用 filename；清理后为空则用编号。
     * 末尾都带上编号；视频带 .mp4，图片 .jpg。
     */
    private static String fileName(PhotoItem p, boolean video) {
        // name is used when present, otherwise filename. For example, a filename of "IMG 01.HEIC"
        // with id 42 becomes "IMG 01", then "IMG_01", and finally "IMG_01_42.jpg". The extension
        // always follows the video flag, not the source file.
        String base = p.name.isEmpty() ? p.filename : p.name;
        int dot = base.lastIndexOf('.');
        // dot > 0 leaves a name that starts with a dot, such as ".hidden", whole instead of
        // emptying it.
        if (dot > 0) base = base.substring(0, dot);
        // 文件名里不能有路径分隔符等非法字符。
        base = base.replaceAll("[\\\\/:*?\"<>|\\s]+", "_");
        // The base is empty only when the source name was empty. With id 7 this gives
        // "photo_7_7.jpg".
        if (base.isEmpty()) base = "photo_" + p.id;
        return base + "_" + p.id + (video ? ".mp4" : ".jpg");
    }

    /** 拉起微信分享：一个文件走 SEND，多个走 SEND_MULTIPLE。 */
    private static void send(Context ctx, List<Uri> uris, boolean video) {
        String mime = video ? "video/mp4" : "image/jpeg";
        Intent i;
        if (uris.size() == 1) {
            i = new Intent(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            // 多个文件时类型退成通配。
            i = new Intent(Intent.ACTION_SEND_MULTIPLE);
            i.putExtra(Intent.EXTRA_STREAM, new ArrayList<>(uris));
            mime = "*/*";
        }
        i.setType(mime);
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.setPackage("com.tencent.mm");
        // A non-Activity context has no task to start into, so it needs NEW_TASK.
        if (!(ctx instanceof Activity)) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // 授权给微信读这些 uri，不然它拿到 uri 也打不开。
        for (Uri u : uris) {
            ctx.grantUriPermission("com.tencent.mm", u, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        try {
            // If the target package is not installed, startActivity throws, and the install prompt
            // toast is shown instead.
            ctx.startActivity(i);
        } catch (Exception e) {
            Toast.makeText(ctx, "请先安装微信", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An empty list returns true, but many only calls this when at least one download succeeded.
     */
    private static boolean allVideo(List<PhotoItem> ps) {
        for (PhotoItem p : ps) if (!p.isVideo()) return false;
        return true;
    }

    /**
     * Deletes files older than 10 minutes (600,000 ms) by lastModified, so files from a recent
     * share are kept. listFiles returns null when the directory does not exist yet.
     */
    private static void clearOld(Context ctx) {
        File dir = new File(ctx.getCacheDir(), DIR);
        File[] fs = dir.listFiles();
        if (fs == null) return;
        long now = System.currentTimeMillis();
        for (File f : fs) {
            if (now - f.lastModified() > 10 * 60_000L) f.delete();
        }
    }

    private static void close(Closeable c) {
        // Close errors are ignored so that cleanup in fetch's finally block never throws.
        if (c != null) try { c.close(); } catch (Exception ignored) {}
    }
}
