package albumhost;

/** People and faces acts. */
final class PeopleActs {
    static void register(Host h) {
    }
}
