/*
 * Uploads one media file to the album host and turns the host's reply into an Out that the caller
 * records in UploadDb. send rejects empty or oversized files, then sends the file whole when its
 * size is at most Session.upThreshold() and in host-sized parts otherwise. probe asks the host
 * which md5s it already holds. The chunked path must call chunkinit before any chunkpart and
 * finish with chunkdone. After each accepted part it writes the session id and next part index to
 * UploadDb, so an interrupted run can resume instead of starting over.
 */
package com.ralrinex.app;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 端侧上传器：无状态，主机地址和 token 从 Session 取。
 * ≤阈值整传，否则分片（可续传）。
 */
public final class UploadClient {
    /**
     * Attempts per part; the waits before the second and third tries are 500<<1 = 1000 and 500<<2
     * = 2000.
     */
    private static final int PART_RETRY = 3;

    private UploadClient() {}

    /** 一次预判：传 md5 清单，拿回主机已有的 md5→照片 id（空表=全没有）。 */
    public static Map<String, Integer> probe(List<String> md5s) {
        // An empty map comes back for null or empty input, a failed call, or a reply without
        // "exists", so callers read all of these as "host has none".
        Map<String, Integer> got = new HashMap<>();
        if (md5s == null || md5s.isEmpty()) return got;
        // All md5s travel in one comma-joined form field, e.g. ["a1","b2"] becomes "a1,b2".
        StringBuilder sb = new StringBuilder();
        for (String md5 : md5s) {
            if (sb.length() > 0) sb.append(',');
            sb.append(md5);
        }
        Api.Res res = Session.call("uploadprobe", Api.form("md5", sb.toString()));
        if (res == null || !res.ok()) return got;
        JSONObject known = res.info.optJSONObject("exists");
        if (known == null) return got;
        Iterator<String> it = known.keys();
        while (it.hasNext()) {
            String md5 = it.next();
            // An entry whose value is missing or not an int maps to photo id 0.
            got.put(md5, known.optInt(md5, 0));
        }
        return got;
    }

    /** 传一个文件。≤阈值整传，否则分片。返回结果给台账写。 */
    public static Out send(Context ctx, UploadDb.Item it, File file, String name, Api.Sink sink) {
        long size = file.length();
        // File.length() is also 0 for a file that does not exist, so a missing file is dropped
        // here rather than retried.
        if (size <= 0) return Out.drop("文件是空的");
        // The limit depends on whether the item is a video, and the message shows that limit
        // through human().
        if (size > Session.upMaxFor(it.video)) return Out.drop("比主机能收的最大文件还大（" + human(Session.upMaxFor(it.video)) + "）");
        // taken is in milliseconds and the host gets seconds, e.g. 5000 becomes "5".
        Map<String, String> meta = Api.form(
                "taken_time", String.valueOf(it.taken / 1000),
                "source_path", it.name == null ? "" : it.name);
        meta.put("appver", "1.222");
        // A file exactly at the threshold takes the whole-file path.
        return size <= Session.upThreshold() ? full(file, name, meta, sink) : chunked(ctx, it, file, name, meta, sink);
    }

    private static Out full(File file, String name, Map<String, String> meta, Api.Sink sink) {
        Api.Res res = Api.upload(Session.base(), "uploadfull", meta, Session.token(), file, name, 60000, sink);
        return judge(res);
    }

    private static Out chunked(Context ctx, UploadDb.Item it, File file, String name, Map<String, String> meta, Api.Sink sink) {
        long size = file.length();
        // upload_id is sent only when the ledger already holds one, which asks the host to resume
        // that session.
        Map<String, String> init = Api.form("filename", name, "size", String.valueOf(size));
        if (it.uploadId != null && !it.uploadId.isEmpty()) init.put("upload_id", it.uploadId);
        Api.Res r = Session.call("chunkinit", init, 10000);
        if (r == null || !r.ok()) {
            String m = r == null ? "连不上相册主机" : r.msg;
            // A null reply means no connection and is retried later; a host message naming a
            // permanent error drops the file.
            return permanent(m) ? Out.drop(m) : Out.later(m);
        }
        String uid = r.str("upload_id");
        int total = r.info.optInt("total", 0);
        int csize = r.info.optInt("chunksize", 0);
        if (uid.isEmpty() || total <= 0 || csize <= 0) return Out.later("主机没给出分片信息");
        // Part indexes the host already holds. Entries that are not ints become -1, which no loop
        // index matches.
        Set<Integer> have = intSet(r.info.optJSONArray("uploaded"));
        // If the host issued a new session, the ledger row and the in-memory item are both
        // updated, so the setUpload calls below write to the same session.
        if (!uid.equals(it.uploadId)) {            // 主机没认续传→本地从0写
            UploadDb.get(ctx).setUpload(it, uid, 0);
            it.uploadId = uid;
        }
        for (int k = 0; k < total; k++) {
            if (have.contains(k)) continue;        // 续传：主机已收的分片跳过，不重发
            // Computed as long because k*csize can overflow int, e.g. 3000 * 1048576 = 3145728000.
            long off = (long) k * csize;
            // Only the last part is short: size 2500000 with csize 1000000 gives part 2 at offset
            // 2000000 with length 500000.
            long len = Math.min(csize, size - off);
            Api.Res pr = null;
            for (int a = 0; a < PART_RETRY; a++) {
                if (a > 0) sleep(500L << a);
                pr = Api.upload(Session.base(), "chunkpart", Api.form("upload_id", uid, "index", String.valueOf(k)),
                        Session.token(), file, off, len, name, 60000, new Api.Sink() {
                            @Override public boolean onProgress(long done, long total) {
                                // Per-part progress is shifted by the part's offset, so the outer
                                // sink sees a position within the whole file.
                                return sink == null || sink.onProgress(off + done, size);
                            }
                        });
                if (pr != null && pr.ok()) break;
                // A stop reply ends the upload at once without more retries, recording k as the
                // next part.
                if (pr != null && "已停止".equals(pr.msg)) return stopped(uid, k);
            }
            if (pr == null || !pr.ok())            // 该分片重试仍败→停（下次从 k 续）
                return failAt(uid, k, pr == null ? "连不上相册主机" : pr.msg);
            // The ledger's part becomes k+1 only after the host accepts part k.
            UploadDb.get(ctx).setUpload(it, uid, k + 1);
        }
        Map<String, String> done = Api.form("upload_id", uid);
        // The metadata goes with chunkdone, not with the parts, and this call gets the longest
        // timeout in the class.
        done.putAll(meta);
        Api.Res dr = Session.call("chunkdone", done, 600000);
        // Only messages saying the session is missing or expired take this branch; any other
        // chunkdone result goes through judge.
        if (dr != null && !dr.ok() && sessionGone(dr.msg)) {
            // 续传会话没了，但文件可能其实已经传到了：算一次 md5 问主机，有就当已收账，
            // 不白传整文件。都没有才让下轮从 0 重头来
            String md5 = md5Of(file);
            if (!md5.isEmpty()) {
                Integer pid = probe(Collections.singletonList(md5)).get(md5);
                if (pid != null) return Out.good(pid, md5, "上次其实已经传好了", false);
            }
            Out lost = Out.later("上传会话过期了，下次重新传");
            lost.uploadId = "";
            return lost;
        }
        return judge(dr);
    }

    private static Out judge(Api.Res res) {
        // A stop reply maps to later, not drop, so the item stays retryable.
        if (res == null) return Out.later("连不上相册主机");
        if ("已停止".equals(res.msg)) return Out.later("已停止");
        // 主机子码：1=新入库，2=库里早有，直接用现成的
        if (res.code == 1 || res.code == 2)
            return Out.good(res.info.optInt("id", 0), res.info.optString("md5", ""), res.msg, res.code == 2);
        // 格式/大小这类别重试的永久错，换成放弃
        String m = res.msg;
        return permanent(m) ? Out.drop(m) : Out.later(m);
    }

    /**
     * Matches message words meaning format, type, too large or exceeds. A null message counts as
     * not permanent.
     */
    private static boolean permanent(String m) {
        return m != null && (m.contains("格式") || m.contains("类型") || m.contains("太大") || m.contains("超过"));
    }

    /**
     * Matches message words meaning "session does not exist" or "expired".
     */
    private static boolean sessionGone(String m) {
        return m != null && (m.contains("会话不存在") || m.contains("已过期"));
    }

    private static Out stopped(String uid, int nextPart) {
        // Both this and failAt keep the session id and the next part, and differ only in the
        // message they carry.
        Out o = Out.later("已停止"); o.uploadId = uid; o.nextPart = nextPart; return o;
    }

    private static Out failAt(String uid, int nextPart, String msg) {
        Out o = Out.later(msg); o.uploadId = uid; o.nextPart = nextPart; return o;
    }

    /** 一次传输的结局。 */
    public static final class Out {
        public boolean ok;          // 收账了
        public boolean already;     // 收账但早就有（dup）
        public boolean giveUp;      // 这文件别再试
        public String msg = "";
        public int photoId, nextPart;
        public String uploadId = "", md5 = "";

        static Out good(int id, String md5, String msg, boolean dup) {
            Out o = new Out();
            o.ok = true; o.already = dup; o.photoId = id; o.md5 = md5; o.msg = msg; return o;
        }

        static Out drop(String msg) { Out o = new Out(); o.giveUp = true; o.msg = msg; return o; }

        static Out later(String msg) { Out o = new Out(); o.msg = msg; return o; }
    }

    /** 算文件 MD5（流式，不占满内存）。失败返回空串。 */
    public static String md5Of(File file) {
        InputStream in = null;
        try {
            // Bytes are read in 64 KiB blocks, so memory use does not grow with file size.
            MessageDigest md = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) md.update(buf, 0, n);
            StringBuilder sb = new StringBuilder();
            // Each byte becomes two lowercase hex digits, e.g. 0x0f gives "0f", for 32 characters
            // in all.
            for (byte b : md.digest()) sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            return sb.toString();
        } catch (Exception e) {
            return "";
        } finally {
            try { if (in != null) in.close(); } catch (Exception ignored) {}
        }
    }

    private static Set<Integer> intSet(JSONArray arr) {
        Set<Integer> s = new HashSet<>();
        if (arr == null) return s;
        for (int i = 0; i < arr.length(); i++) s.add(arr.optInt(i, -1));
        return s;
    }

    private static void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException ignored) {} }

    /**
     * At least 1 GiB shows one decimal of GB, at least 1 MiB shows whole MB, and anything smaller
     * shows floored KB with a minimum of 1. For example, 500 bytes gives "1 KB" and 3145728 gives
     * "3 MB".
     */
    public static String human(long b) {
        if (b >= 1 << 30) return String.format(Locale.CHINA, "%.1f GB", b / 1024f / 1024f / 1024f);
        if (b >= 1 << 20) return String.format(Locale.CHINA, "%.0f MB", b / 1024f / 1024f);
        return Math.max(1, b / 1024) + " KB";
    }

    /** 把清单按 200 个一包切。 */
    public static List<List<String>> batches(List<String> md5s) {
        // Gives subList views of the input, e.g. 450 md5s become batches of 200, 200 and 50, and
        // an empty list gives no batches.
        List<List<String>> out = new ArrayList<>();
        for (int i = 0; i < md5s.size(); i += 200)
            out.add(md5s.subList(i, Math.min(md5s.size(), i + 200)));
        return out;
    }
}
