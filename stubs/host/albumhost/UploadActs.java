package albumhost;

/** Upload acts: probe by md5 and whole-file upload (chunks come with their own issue). */
final class UploadActs {
    static void register(Host h) {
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
            String name = r.fileName.isEmpty() ? r.p("source_path") : r.fileName;
            String mime = Host.mime(name);
            if (mime.isEmpty()) return Reply.fail("不支持这种格式的文件");
            long max = mime.startsWith("video/") ? (long) h.videoCap << 20 : h.maxSize;
            if (r.file.length > max) return Reply.fail("文件太大了，超过了主机的上限");
            long used = 0;
            for (Photo p : h.photos) used += p.size;
            if (used + r.file.length > h.disk) return Reply.fail("空间已经用完了");
            Photo old = held(h, r.account, Host.md5(r.file));
            if (old != null) return Reply.of(2, "已有", Json.of("id", old.id, "md5", old.md5));
            Photo p = h.addPhoto(r.account, name, r.file, r.l("taken_time") * 1000);
            return Reply.ok("传好了", Json.of("id", p.id, "md5", p.md5));
        });
    }

    private static Photo held(Host h, Account a, String md5) {
        for (Photo p : h.photos) if (p.owner == a.id && p.md5.equalsIgnoreCase(md5)) return p;
        return null;
    }
}
