package com.ralrinex.app;

import android.content.Context;

/**
 * Routes a {@link CardItem} tap to the right activity. Order: Add tile {@code →} Trash
 * {@code →} scope drill {@code →} person leaf {@code →} stream.
 */
public final class Go {

    private Go() {
    }

    public static void card(Context context, CardItem item) {
        if (item == null) return;
        // The Add tile is checked first, so it never falls through to trash, drill or stream
        // routing.
        if (add(context, item)) return;
        if (item.isTrash()) {
            TrashActivity.open(context);
            return;
        }
        if (item.drill != null) {                // page into the next level
            drill(context, item);
            return;
        }
        if ("person".equals(item.scope.get("scope"))) { // the person page is the leaf
            StreamActivity.openPerson(context, item.scope, item);
            return;
        }
        // Any other scope opens its stream.
        StreamActivity.open(context, item.scope, item.pageTitle(), item.face,
                item.covers.length > 0 ? item.covers[0] : 0);
    }

    /** Add tile → inline-create sheet. Returns false when not an Add tile. */
    public static boolean add(Context context, CardItem item) {
        if (item == null || !item.isAdd()) return false;
        createSet(context, item.addKind());
        return true;
    }

    public static void createSet(Context context, String kind) {
        // A null context or an empty kind does nothing.
        if (context == null || kind == null || kind.isEmpty()) return;
        SetEdit.create(context, kind, (set, isNew) -> {
            // Opens only when a set with a positive id comes back, whether new or not. Otherwise
            // the user stays where they are.
            if (set != null && set.id > 0) StreamActivity.openSet(context, set);
        });
    }

    /**
     * A section's "more" link → that section's full page. Places open the map
     * ({@link MapActivity}); every other section opens {@link CardsActivity}.
     */
    public static void more(Context context, Cards.Section section) {
        if ("places".equals(section.more)) {
            MapActivity.open(context);
            return;
        }
        // The section's more value doubles as the page kind. Empty l1 and l2 and year 0 open its
        // top level.
        CardsActivity.open(context, section.more, section.title,
                section.style, "", "", 0);
    }

    /** Cards drill-down: places page as a mosaic, everything else as cards. */
    private static void drill(Context context, CardItem item) {
        CardItem.Drill drill = item.drill;
        // Any other drill kind pages as cards.
        String style = "places".equals(drill.kind)
                ? "mosaic" : "card";
        CardsActivity.open(context, drill.kind, item.label(), style,
                drill.l1, drill.l2, drill.year);
    }
}
