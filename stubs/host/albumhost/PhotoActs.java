package albumhost;

/** Home reel and viewer acts; media GETs thumb/view/play serve the stored bytes (thumb is not scaled). */
final class PhotoActs {
    static void register(Host h) {
        for (String act : new String[] {"thumb", "view", "play"}) {
            h.authed(act, r -> {
                Photo p = h.photo(r.i("pid"));
                if (p == null || (p.owner != r.account.id && !p.family)) return Reply.fail("没有这张照片");
                return Reply.bytes(p.mime, p.bytes);
            });
        }
    }
}
