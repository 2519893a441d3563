package albumhost;

/** Collections, albums, streams and batch acts. */
final class AlbumActs {
    static void register(Host h) {
    }
}
