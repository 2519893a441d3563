package albumhost;

/** Search acts. */
final class SearchActs {
    static void register(Host h) {
    }
}
