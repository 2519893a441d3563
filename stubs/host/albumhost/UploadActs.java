package albumhost;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Upload acts: probe by md5, whole-file upload, chunked upload (resumable by upload_id), the video cap.
 * A JPEG's EXIF GPS latitude and longitude become the photo's lat/lng, as the real host reads the
 * position a phone writes; with no gazetteer here such a photo gets no place name (the map names
 * its pin as the app does for an empty name). A photo without it gets its place from photoedit alone.
 */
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
        double[] at = gps(data);
        if (at != null) {
            p.lat = at[0];
            p.lng = at[1];
        }
        return Reply.ok("传好了", Json.of("id", p.id, "md5", p.md5));
    }

    /** {lat, lng} from a JPEG's APP1 Exif: IFD0's GPS pointer, then GPS tags 1-4; null without them. */
    private static double[] gps(byte[] d) {
        try {
            for (int i = 2; (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8 && (d[i + 1] & 0xff) != 0xda; ) {
                int len = (d[i + 2] & 0xff) << 8 | d[i + 3] & 0xff;
                if ((d[i + 1] & 0xff) == 0xe1 && new String(d, i + 4, 4, StandardCharsets.ISO_8859_1).equals("Exif")) {
                    ByteBuffer t = ByteBuffer.wrap(d, i + 10, len - 8).slice();     // offsets count from the TIFF header
                    t.order(t.get(0) == 'I' ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
                    int g = t.getInt(value(t, t.getInt(4), 0x8825));
                    return new double[] {deg(t, g, 1, 'S'), deg(t, g, 3, 'W')};
                }
                i += 2 + len;
            }
        } catch (RuntimeException e) {
            // no GPS in its Exif: a missing tag's -1 reads out of bounds
        }
        return null;
    }

    /** Where the value (or its offset) of tag sits in the IFD at off, or -1. */
    private static int value(ByteBuffer t, int off, int tag) {
        for (int k = 0; k < (t.getShort(off) & 0xffff); k++) {
            if ((t.getShort(off + 2 + 12 * k) & 0xffff) == tag) return off + 2 + 12 * k + 8;
        }
        return -1;
    }

    /** GPS tag ref+1's degrees, minutes and seconds (three rationals); negative when tag ref reads neg. */
    private static double deg(ByteBuffer t, int gps, int ref, char neg) {
        int at = t.getInt(value(t, gps, ref + 1));
        double v = 0;
        for (int k = 0; k < 3; k++) {
            v += (t.getInt(at + 8 * k) & 0xffffffffL) / (double) (t.getInt(at + 8 * k + 4) & 0xffffffffL) / Math.pow(60, k);
        }
        return t.get(value(t, gps, ref)) == neg ? -v : v;
    }

    private static Photo held(Host h, Account a, String md5) {
        for (Photo p : h.photos) if (p.owner == a.id && p.md5.equalsIgnoreCase(md5)) return p;
        return null;
    }
}
