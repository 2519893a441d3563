package com.ralrinex.app;

import android.util.Log;

import java.util.concurrent.Callable;

/**
 * Host-app diagnostic logging: each entry goes to logcat under tag {@code ralrinex-op}
 * and is also sent to the server's {@code applog} call in the background.
 */
public final class HostLog {

    /** Correlation tag in logcat. */
    private static final String TAG = "ralrinex-op";

    private HostLog() {
    }

    /**
     * Records an event: logcat immediately, then the server in the background.
     *
     * @param message one descriptive line: what happened, to/about which objects
     */
    public static void note(String message) {
        // Null or empty messages are dropped entirely, neither logged nor sent.
        if (message == null || message.isEmpty()) return;
        Log.i(TAG, message);
        // With no Done callback, the server's reply, including a failure, is ignored.
        Bg.run(new Callable<Api.Res>() {
            @Override
            public Api.Res call() {
                return Session.call("applog", Api.form("text", message));
            }
        }, null);
    }

    /**
     * Label for a cell in log lines: its name plus its id.
     *
     * @param item the cell; may be null
     * @return "name(id)", e.g. "漓江胜景(703)" or "未命名(704)"
     */
    public static String who(CardItem item) {
        // A null item gives "?" with no id.
        if (item == null) return "?";
        return who(item.name, item.sid);
    }

    /** As {@link #who(CardItem)} for a bare name and id pair. */
    public static String who(String name, int oid) {
        // A null or empty name becomes "未命名", e.g. who(null, 704) gives "未命名(704)".
        return (name == null || name.isEmpty() ? "未命名" : name) + "(" + oid + ")";
    }
}
