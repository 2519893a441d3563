package albumhost;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/** Upload acts: probe by md5, whole-file upload, chunked upload (resumable by upload_id), the video cap. */
final class UploadActs {
    /** A chunked upload on its way: what it will be and the chunks held so far. */
    static final class Chunks {
        int owner, csize;
        long size;
        final Map<Integer, byte[]> parts = new TreeMap<>();

        int total() { return (int) ((size + csize - 1) / csize); }
    }

    static final class Open extends HashMap<String, Chunks> {}

    static void register(Host h) {
        Open open = h.part(Open.class, Open::new);
        // md5: one or a comma list; exists = {md5: id} of those this account holds
        h.authed("uploadprobe", r -> {
            Json exists = new Json();
            String[] all = r.p("md5").split(",");
            Photo p = null;
            for (String md5 : all) {
                p = held(h, r.account, md5.trim());
                if (p != null) exists.put(p.md5, p.id);
            }
            if (all.length == 1 && p != null) return Reply.of(2, "已有", Json.of("id", p.id, "exists", exists));
            return Reply.ok("可以传", Json.of("exists", exists));
        });
        // multipart file + taken_time (s), source_path, appver
        h.authed("uploadfull", r -> {
            if (r.file == null || r.file.length == 0) return Reply.fail("文件是空的");
            return store(h, r, r.fileName.isEmpty() ? r.p("source_path") : r.fileName, r.file);
        });
        // filename, size (bytes), upload_id to resume: the same session while the host still has it
        h.authed("chunkinit", r -> {
            String name = r.p("filename");
            Reply no = refuse(h, name, r.l("size"));
            if (no != null) return no;
            String id = r.p("upload_id");
            Chunks c = open.get(id);
            if (c == null || c.owner != r.account.id || c.size != r.l("size")) {
                c = new Chunks();
                c.owner = r.account.id;
                c.size = r.l("size");
                c.csize = h.chunkSize;
                id = Host.hex(8);
                open.put(id, c);
            }
            return Reply.ok("", Json.of("upload_id", id, "total", c.total(), "chunksize", c.csize,
                    "uploaded", new ArrayList<>(c.parts.keySet())));
        });
        // multipart upload_id, index (0-based) + the chunk's bytes
        h.authed("chunkpart", r -> {
            Chunks c = open.get(r.p("upload_id"));
            if (c == null || c.owner != r.account.id) return Reply.fail("上传会话不存在");
            int k = r.i("index");
            long want = Math.min(c.csize, c.size - (long) k * c.csize);
            if (k < 0 || k >= c.total() || r.file == null || r.file.length != want) return Reply.fail("分片不对");
            c.parts.put(k, r.file);
            return Reply.ok("", Json.of("index", k, "uploaded", c.parts.size()));
        });
        // upload_id + taken_time, source_path: the chunks put together and stored like uploadfull
        h.authed("chunkdone", r -> {
            String id = r.p("upload_id");
            Chunks c = open.get(id);
            if (c == null || c.owner != r.account.id) return Reply.fail("上传会话不存在，请重新传");
            if (c.parts.size() < c.total()) return Reply.fail("还差 " + (c.total() - c.parts.size()) + " 个分片");
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            for (byte[] b : c.parts.values()) all.write(b);
            open.remove(id);
            return store(h, r, r.p("source_path"), all.toByteArray());
        });
        // mb: the account's video cap, at most the host's own
        h.authed("videocapset", r -> {
            int mb = r.i("mb");
            if (mb <= 0 || mb > h.videoCapSys) return Reply.fail("主机不收这么大的视频");
            h.videoCap = mb;
            return Reply.ok("改好了", Json.of("videomaxsize", (long) mb << 20, "videocap", mb, "videocap_sys", h.videoCapSys));
        });
    }

    /** Why a file of this name and size can't come in, or null. */
    private static Reply refuse(Host h, String name, long size) {
        String mime = Host.mime(name);
        if (mime.isEmpty()) return Reply.fail("不支持这种格式的文件");
        long max = mime.startsWith("video/") ? (long) h.videoCap << 20 : h.maxSize;
        if (size > max) return Reply.fail("文件太大了，超过了主机的上限");
        long used = 0;
        for (Photo p : h.photos) used += p.size;
        if (used + size > h.disk) return Reply.fail("空间已经用完了");
        return null;
    }

    /** Stores a file that arrived: code 1 new, 2 when this account already holds the same bytes. */
    private static Reply store(Host h, Req r, String name, byte[] data) {
        Reply no = refuse(h, name, data.length);
        if (no != null) return no;
        Photo old = held(h, r.account, Host.md5(data));
        if (old != null) return Reply.of(2, "已有", Json.of("id", old.id, "md5", old.md5));
        Photo p = h.addPhoto(r.account, name, data, r.l("taken_time") * 1000);
        return Reply.ok("传好了", Json.of("id", p.id, "md5", p.md5));
    }

    private static Photo held(Host h, Account a, String md5) {
        for (Photo p : h.photos) if (p.owner == a.id && p.md5.equalsIgnoreCase(md5)) return p;
        return null;
    }
}
