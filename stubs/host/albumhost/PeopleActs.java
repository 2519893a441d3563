package albumhost;

/** People and faces acts. */
final class PeopleActs {
    static void register(Host h) {
        // No faces are kept yet: every person has none, so the list is empty and no face can be
        // made a person's face. The people acts will fill both from their faces.
        h.authed("personfaces", r -> Reply.ok("", Json.of("list", new java.util.ArrayList<>(), "has_more", 0)));
        h.authed("personface", r -> Reply.fail("这个人名下没有这张脸"));
    }
}
