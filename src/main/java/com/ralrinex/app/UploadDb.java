/*
 * Keeps a local SQLite ledger of media items, one row per (hid, account, volume, media_id), with
 * upload status, resume session, host photo id and md5. note adds scanned items or queues changed
 * ones. pick and hasWork find pending and failed rows. done, skip, fail, setUpload and setMd5
 * write results back by the same four-column key. counts and problems report on an account, and
 * the reopen, retry and wipe methods bulk-reset its rows. get returns one shared instance built on
 * the application context.
 */
package com.ralrinex.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 端侧上传台账，本地 SQLite。
 * 主键 (hid, account, volume, media_id) 多账号隔离；状态 0待传/1已收账/2跳过/3失败。
 */
public final class UploadDb extends SQLiteOpenHelper {
    public static final int ST_TODO = 0, ST_DONE = 1, ST_SKIP = 2, ST_FAIL = 3;
    /** reason 取 "dup"=主机早有同样的：也算收讫，只在计数细分里单列一格。 */
    private static final String DUP = "dup";

    /**
     * Mirrors one row. String fields read from the database are "" instead of null when the column
     * is NULL.
     */
    public static final class Item {
        public String hid, account, volume, uri, name, mime, md5, uploadId, reason;
        public long mediaId, size, taken, modified;
        public boolean video;
        public int status, photoId, part, tries, batch;
    }

    /** 一个帐号的清点：settled = fresh + already。 */
    public static final class Tally {
        public int fresh, already, skipped, failed, waiting;

        public int total() { return fresh + already + skipped + failed + waiting; }

        public int settled() { return fresh + already; }
    }

    private static final int VERSION = 1;
    private static final String FILE = "ralrinex_upload.db", TABLE = "ledger";
    /**
     * The shared instance is created once inside the synchronized get, using the application
     * context.
     */
    private static UploadDb sInst;

    public static synchronized UploadDb get(Context ctx) {
        if (sInst == null) sInst = new UploadDb(ctx.getApplicationContext());
        return sInst;
    }

    private UploadDb(Context ctx) { super(ctx, FILE, null, VERSION); }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " ("
            + "hid TEXT NOT NULL,account TEXT NOT NULL,volume TEXT NOT NULL,media_id INTEGER NOT NULL,"
            + "uri TEXT,name TEXT,mime TEXT,size INTEGER,taken INTEGER,modified INTEGER,video INTEGER,"
            + "md5 TEXT,status INTEGER NOT NULL DEFAULT 0,photo_id INTEGER DEFAULT 0,"
            + "upload_id TEXT,part INTEGER DEFAULT 0,reason TEXT,tries INTEGER DEFAULT 0,"
            + "batch INTEGER DEFAULT 0,addtime INTEGER,"
            + "PRIMARY KEY (hid, account, volume, media_id))");
        // Covers the hid, account and status filter used by pick, hasWork, counts and problems.
        db.execSQL("CREATE INDEX idx_pick ON " + TABLE + " (hid, account, status)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        // 升级直接丢掉台账重建
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /** 清点看见一个媒体：版本没变就原样不动；新的或改了（size/modified 变=同一 media_id 出了新版本）就按待传重记。 */
    public void note(Item it) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put("hid", it.hid); v.put("account", it.account); v.put("volume", it.volume);
        v.put("media_id", it.mediaId); v.put("uri", it.uri); v.put("name", it.name);
        v.put("mime", it.mime); v.put("size", it.size); v.put("taken", it.taken);
        v.put("modified", it.modified); v.put("video", it.video ? 1 : 0);
        v.put("status", ST_TODO); v.put("batch", it.batch);
        v.put("addtime", System.currentTimeMillis() / 1000);
        // insertWithOnConflict returns -1 when CONFLICT_IGNORE skips the insert, so a non-negative
        // result means a new row.
        if (db.insertWithOnConflict(TABLE, null, v, SQLiteDatabase.CONFLICT_IGNORE) >= 0) return; // 新记录
        // 主键已在：内容变了的新版本排队重传
        db.execSQL("UPDATE " + TABLE + " SET size=?, modified=?, taken=?, name=?, status=0, "
                + "md5=NULL, upload_id=NULL, part=0, reason=NULL, tries=0 "
                + "WHERE hid=? AND account=? AND volume=? AND media_id=? AND (size<>? OR modified<>?)",
            new Object[] { it.size, it.modified, it.taken, it.name,
                it.hid, it.account, it.volume, it.mediaId, it.size, it.modified });
    }

    /** 挑若干待传的：待传的排前面，失败的在后，再按拍摄时间新的先。 */
    public List<Item> pick(String hid, String account, int n) { return pick(hid, account, n, -1); }

    public List<Item> pick(String hid, String account, int n, int batch) {
        // A negative batch means all batches; otherwise only rows with that batch number.
        String by = batch < 0 ? "" : " AND batch=" + batch;
        List<Item> out = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery(
            "SELECT * FROM " + TABLE + " WHERE hid=? AND account=? AND status IN (" + ST_TODO + "," + ST_FAIL + ")" + by
            + " ORDER BY status ASC, taken DESC LIMIT " + n, new String[] { hid, account });
        try { while (c.moveToNext()) out.add(read(c)); } finally { c.close(); }
        return out;
    }

    /**
     * Clears the resume session and marks a duplicate with reason "dup", so counts can report it
     * as already instead of fresh.
     */
    public void done(Item it, int photoId, String md5, boolean dup) {
        ContentValues v = new ContentValues();
        v.put("status", ST_DONE); v.put("photo_id", photoId); v.put("md5", md5);
        v.putNull("upload_id"); v.put("part", 0); v.put("reason", dup ? DUP : null);
        update(it, v);
    }

    /** 策略跳过，记下原因。 */
    public void skip(Item it, String reason) {
        ContentValues v = new ContentValues();
        v.put("status", ST_SKIP); v.put("reason", reason);
        v.putNull("upload_id");      // 续传会话作废，下回从头传
        update(it, v);
    }

    public void fail(Item it, String reason, String uploadId, int part) {
        ContentValues v = new ContentValues();
        // tries is the in-memory count plus one, so the Item should come from a recent read. With
        // a null uploadId the stored session and part are left as they were.
        v.put("status", ST_FAIL); v.put("reason", reason); v.put("tries", it.tries + 1);
        if (uploadId != null) { v.put("upload_id", uploadId); v.put("part", part); }
        update(it, v);
    }

    public void setMd5(Item it, String md5) {
        ContentValues v = new ContentValues(); v.put("md5", md5); update(it, v);
    }

    /**
     * UploadClient.chunked calls this when a new session starts and after each accepted part.
     */
    public void setUpload(Item it, String uploadId, int part) {
        ContentValues v = new ContentValues(); v.put("upload_id", uploadId); v.put("part", part); update(it, v);
    }

    /** 被跳过且不超过 maxSize 的视频回待传。返回回待传条数。 */
    public int reopenVideos(String hid, String account, long maxSize) {
        ContentValues v = new ContentValues();
        v.put("status", ST_TODO); v.putNull("reason"); v.put("tries", 0);
        // maxSize is inclusive. Returns the number of rows changed.
        return getWritableDatabase().update(TABLE, v,
            "hid=? AND account=? AND status=" + ST_SKIP + " AND video=1 AND size<=?",
            new String[] { hid, account, String.valueOf(maxSize) });
    }

    /** "马上重传一次"：失败的回待传、重置重试次数。 */
    public void retryFailed(String hid, String account) {
        // upload_id and part are left alone, so a retried chunked upload can resume its session.
        getWritableDatabase().execSQL("UPDATE " + TABLE + " SET status=" + ST_TODO + ", tries=0, reason=NULL "
            + "WHERE hid=? AND account=? AND status=" + ST_FAIL, new Object[] { hid, account });
    }

    /** 已收账的全部回待传；SKIP/FAIL 不动。hid 或 account 为空时什么都不做。 */
    public void reopenDone(String hid, String account) {
        if (hid == null || hid.isEmpty() || account == null || account.isEmpty()) return;
        // photo_id and the session are cleared but md5 is kept, so these rows are uploaded again.
        getWritableDatabase().execSQL("UPDATE " + TABLE + " SET status=" + ST_TODO + ", photo_id=0, "
            + "upload_id=NULL, part=0, reason=NULL, tries=0 "
            + "WHERE hid=? AND account=? AND status=" + ST_DONE, new Object[] { hid, account });
    }

    /** 按状态统计这帐号的台账；已收账里 reason=dup 的单算 already。 */
    public Tally counts(String hid, String account) {
        Tally t = new Tally();
        Cursor c = getReadableDatabase().rawQuery(
            "SELECT status, COUNT(*), SUM(CASE WHEN reason='" + DUP + "' THEN 1 ELSE 0 END) FROM " + TABLE
            + " WHERE hid=? AND account=? GROUP BY status", new String[] { hid, account });
        try { while (c.moveToNext()) {
            int st = c.getInt(0), n = c.getInt(1);
            if (st == ST_DONE) { t.already = c.getInt(2); t.fresh = n - t.already; }
            else if (st == ST_SKIP) t.skipped = n;
            else if (st == ST_FAIL) t.failed = n;
            else t.waiting = n;
        } } finally { c.close(); }
        return t;
    }

    public boolean hasWork(String hid, String account) { return hasWork(hid, account, -1); }

    public boolean hasWork(String hid, String account, int batch) {
        String by = batch < 0 ? "" : " AND batch=" + batch;
        Cursor c = getReadableDatabase().rawQuery(
            "SELECT 1 FROM " + TABLE + " WHERE hid=? AND account=? AND status IN (0," + ST_FAIL + ")" + by + " LIMIT 1",
            new String[] { hid, account });
        try { return c.moveToNext(); } finally { c.close(); }
    }

    /** 问题清单：失败和跳过的，按拍摄时间新的先。 */
    public List<Item> problems(String hid, String account, int limit) {
        List<Item> out = new ArrayList<>();
        // Failed and skipped rows are mixed together and sorted only by taken time, newest first.
        Cursor c = getReadableDatabase().rawQuery("SELECT * FROM " + TABLE
            + " WHERE hid=? AND account=? AND status IN (" + ST_FAIL + "," + ST_SKIP + ") ORDER BY taken DESC LIMIT " + limit,
            new String[] { hid, account });
        try { while (c.moveToNext()) out.add(read(c)); } finally { c.close(); }
        return out;
    }

    /** 清掉这帐号的本地台账（不动主机相册）。 */
    public void wipe(String hid, String account) {
        getWritableDatabase().delete(TABLE, "hid=? AND account=?", new String[] { hid, account });
    }

    private void update(Item it, ContentValues v) {
        // The same four-column key as the primary key, with mediaId passed as a string argument.
        getWritableDatabase().update(TABLE, v, "hid=? AND account=? AND volume=? AND media_id=?",
            new String[] { it.hid, it.account, it.volume, String.valueOf(it.mediaId) });
    }

    private static Item read(Cursor c) {
        Item it = new Item();
        it.hid = str(c, "hid"); it.account = str(c, "account"); it.volume = str(c, "volume");
        it.mediaId = c.getLong(c.getColumnIndexOrThrow("media_id")); it.uri = str(c, "uri");
        it.name = str(c, "name"); it.mime = str(c, "mime");
        it.size = c.getLong(c.getColumnIndexOrThrow("size")); it.taken = c.getLong(c.getColumnIndexOrThrow("taken"));
        it.modified = c.getLong(c.getColumnIndexOrThrow("modified"));
        it.video = c.getInt(c.getColumnIndexOrThrow("video")) == 1;
        it.md5 = str(c, "md5"); it.status = c.getInt(c.getColumnIndexOrThrow("status"));
        it.photoId = c.getInt(c.getColumnIndexOrThrow("photo_id"));
        it.uploadId = str(c, "upload_id"); it.part = c.getInt(c.getColumnIndexOrThrow("part"));
        it.reason = str(c, "reason"); it.tries = c.getInt(c.getColumnIndexOrThrow("tries"));
        it.batch = c.getInt(c.getColumnIndexOrThrow("batch"));
        return it;
    }

    private static String str(Cursor c, String col) {
        int i = c.getColumnIndex(col);
        // A missing column or a NULL value reads as "".
        return i < 0 || c.isNull(i) ? "" : c.getString(i);
    }
}
