package albumhost;

/** Hub acts: frames, WeChat push, USB, web admin. */
final class HubActs {
    static void register(Host h) {
    }
}
