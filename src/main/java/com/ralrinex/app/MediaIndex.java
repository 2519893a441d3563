/*
 * Connects the phone's media library to the upload ledger. `scan` checks the read permissions and
 * walks the image and video tables of each external volume. It records every row through
 * `UploadDb.note` inside one transaction and tallies the counts in a `Scan`. Later, `open` copies
 * a ledger item's content URI into a temp file under the cache folder. The caller deletes that
 * file when `temp` is true, and `clearTemp` sweeps any copies left over. `needed` and `canRead`
 * share one permission list, so a missing permission makes `scan` return an all-zero `Scan`
 * without querying.
 */
package com.ralrinex.app;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Set;

/**
 * 手机相册这一侧：读权限、把 MediaStore 里的照片视频记进上传台账、上传时拷出一份可读的文件。
 */
public final class MediaIndex {
    /** 上传用的临时拷贝放在 cacheDir 下这个目录 */
    private static final String DIR = "upload_tmp";

    private MediaIndex() {}

    /** 一次清点：张数、个数、总字节。 */
    public static final class Scan {
        /**
         * Per-kind row counts from one scan; `bytes` adds up the item sizes, with negative sizes
         * counted as zero.
         */
        public int photos, videos;
        public long bytes;
    }

    /** 能直接读的文件；temp=true 时用完由调用方删掉。 */
    public static final class Local {
        public final File file;
        public final String name;
        public final boolean temp;

        Local(File file, String name, boolean temp) {
            this.file = file;
            this.name = name;
            this.temp = temp;
        }
    }

    /** 这个系统版本上要申请的媒体读权限 */
    public static String[] needed() {
        // From API 33, reading media needs separate image and video permissions; below that,
        // `READ_EXTERNAL_STORAGE` alone covers both kinds.
        if (Build.VERSION.SDK_INT >= 33) {
            return new String[] { Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO };
        }
        return new String[] { Manifest.permission.READ_EXTERNAL_STORAGE };
    }

    /** 全部照片视频都能读才算；「仅选择的照片」不算。 */
    public static boolean canRead(Context c) {
        // On API 33 and above, both media permissions must be granted; a single denial returns
        // false.
        for (String p : needed()) {
            if (ContextCompat.checkSelfPermission(c, p) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /** 扫一遍图库记进台账；since>0 时只要那之后加进来的（since 是毫秒，DATE_ADDED 是秒）。后台线程调。 */
    public static Scan scan(Context ctx, String hid, String account, long since, int batch) {
        Scan s = new Scan();
        // Without permission, nothing is queried and the caller gets zero photos, zero videos and
        // zero bytes.
        if (!canRead(ctx)) return s;
        ContentResolver cr = ctx.getContentResolver();
        UploadDb udb = UploadDb.get(ctx);
        SQLiteDatabase db = udb.getWritableDatabase();
        // 一个事务里记完，几千条也快
        db.beginTransaction();
        // `setTransactionSuccessful` is reached only after every volume finishes, so an exception
        // in `one` rolls back every note written by this scan.
        try {
            for (String vol : volumes(ctx)) {
                one(cr, udb, MediaStore.Images.Media.getContentUri(vol), vol, false, hid, account, since, batch, s);
                one(cr, udb, MediaStore.Video.Media.getContentUri(vol), vol, true, hid, account, since, batch, s);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return s;
    }

    private static Set<String> volumes(Context ctx) {
        // From API 29 this lists every mounted external volume, such as a removable card as well
        // as primary storage; older systems expose one volume named "external".
        if (Build.VERSION.SDK_INT >= 29) return MediaStore.getExternalVolumeNames(ctx);
        return Collections.singleton("external");
    }

    private static void one(ContentResolver cr, UploadDb udb, Uri base, String vol, boolean video,
                            String hid, String account, long since, int batch, Scan s) {
        // The cursor reads below use these positions: 0 id, 1 name, 2 mime, 3 size, 4 datetaken, 5
        // added, 6 modified.
        String[] cols = { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE, "datetaken",
                MediaStore.MediaColumns.DATE_ADDED, MediaStore.MediaColumns.DATE_MODIFIED };
        // `since` is in milliseconds but `DATE_ADDED` is in seconds. For example, since=5500
        // becomes "5", and >= then keeps rows added during second 5, because integer division
        // rounds down.
        String sel = since > 0 ? MediaStore.MediaColumns.DATE_ADDED + ">=?" : null;
        String[] args = since > 0 ? new String[] { String.valueOf(since / 1000) } : null;
        Cursor c = cr.query(base, cols, sel, args, null);
        // A null cursor skips this table; the other table and volumes are still scanned.
        if (c == null) return;
        try {
            while (c.moveToNext()) {
                UploadDb.Item it = new UploadDb.Item();
                it.hid = hid;
                it.account = account;
                it.volume = vol;
                it.mediaId = c.getLong(0);
                // The stored URI is the table URI plus the row id, which is what `open` later
                // parses to read the bytes.
                it.uri = ContentUris.withAppendedId(base, it.mediaId).toString();
                it.name = c.isNull(1) ? "" : c.getString(1);
                it.mime = c.isNull(2) ? "" : c.getString(2);
                it.size = c.getLong(3);
                long taken = c.getLong(4);
                // `datetaken` is in milliseconds; when it is not positive, `DATE_ADDED` seconds
                // times 1000 keeps `taken` in milliseconds.
                it.taken = taken > 0 ? taken : c.getLong(5) * 1000;
                // `modified` is stored in `DATE_MODIFIED`'s own units, without the times-1000
                // conversion used for `taken`.
                it.modified = c.getLong(6);
                it.video = video;
                it.batch = batch;
                udb.note(it);
                if (video) s.videos++; else s.photos++;
                s.bytes += Math.max(0, it.size);
            }
        } finally {
            c.close();
        }
    }

    /** 把台账里这一件拷进缓存目录；读不到返回 null。 */
    public static Local open(Context ctx, UploadDb.Item item) {
        // Items with no URI cannot be read, so no temp file is created for them.
        if (item.uri == null || item.uri.isEmpty()) return null;
        File dir = new File(ctx.getCacheDir(), DIR);
        // If the cache subfolder is missing and cannot be created, the copy is abandoned.
        if (!dir.isDirectory() && !dir.mkdirs()) return null;
        File f = null;
        try {
            // `createTempFile` picks a fresh "up_…tmp" name each time, so two copies never share a
            // file.
            f = File.createTempFile("up_", ".tmp", dir);
            InputStream in = ctx.getContentResolver().openInputStream(Uri.parse(item.uri));
            // A null stream leaves an empty temp file, which is removed before returning null.
            if (in == null) { f.delete(); return null; }
            OutputStream out = new FileOutputStream(f);
            try {
                byte[] buf = new byte[65536];
                // The copy loop stops when `read` returns 0 or -1; a 64 KiB buffer moves the data
                // in chunks.
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            } finally {
                // Both streams are closed even if the copy throws; the catch below then deletes
                // the partial file.
                in.close();
                out.close();
            }
            // An empty display name falls back to the temp file's own name, so `Local.name` is
            // never empty.
            String name = item.name == null || item.name.isEmpty() ? f.getName() : item.name;
            return new Local(f, name, true);
        } catch (Exception e) {
            // Any failure removes the half-written copy, so a null return leaves nothing behind in
            // the cache.
            if (f != null) f.delete();
            return null;
        }
    }

    /** 大件（要分片传的）不先算 MD5。 */
    public static boolean heavy(UploadDb.Item item) {
        // The comparison is strictly greater, so an item exactly at `Session.upThreshold()` is not
        // heavy.
        return item.size > Session.upThreshold();
    }

    /** 删掉上回没删的临时拷贝 */
    public static void clearTemp(Context ctx) {
        // `listFiles` returns null when the folder does not exist yet; that case is a no-op.
        File[] kids = new File(ctx.getCacheDir(), DIR).listFiles();
        if (kids == null) return;
        for (File k : kids) k.delete();
    }
}
