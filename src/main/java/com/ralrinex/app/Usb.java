/*
 * Polls the server's usb_status call every four seconds on the main looper while an activity is
 * attached, parses each successful answer into an immutable Status, stores it in the shared static
 * last and hands it to the one registered watcher. Each poll also decides whether to open the USB
 * page, using the prompted uuid, round and conflict fields so a drive and round bring the page up
 * only once. Tree, Folder and File parse one paged level of a drive's directory listing. duration
 * and bytes build the display text that Status uses, and fetch is a one-off request that also
 * handles a session reset.
 */
package com.ralrinex.app;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/** In-app side of USB import: asks the server whether a drive is plugged in and what it is doing.
 *
 * Polled while a host activity is attached (attach/detach); the latest status is kept in {@link #last} and passed to the current watcher.
 */
public final class Usb {

    private Usb() {}

    /**
     * Gets every Status passed to remember, including a null one when the server sent no info
     * object.
     */
    public interface Watcher { void onUsb(Status u); }

    /**
     * Ticks are posted here, so the host checks in the tick and the scheduling all run on the UI
     * thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final long POLL_MS = 4000;

    /**
     * Latest parsed status from poll or fetch; null until the first successful answer, and watch
     * replays it to a new watcher.
     */
    public static Status last;

    /**
     * Only one watcher at a time; watch replaces any earlier one.
     */
    private static Watcher sWatcher;
    private static Activity sHost;
    private static Runnable sTick;

    // Drive already prompted for, keyed by uuid and round, so polling does not prompt again for the same one.
    private static String sPromptedUuid = "";
    /**
     * An empty uuid with -1 means nothing has been prompted yet; takePrompt never records an empty
     * uuid, so the reset value cannot match a real drive.
     */
    private static int sPromptedRound = -1;
    /**
     * Marks that the recorded uuid and round were prompted as a conflict, so a conflict that
     * appears later on an already prompted drive still prompts once.
     */
    private static boolean sPromptedConflict;

    /**
     * Replays the cached status at once, so a new screen does not wait up to POLL_MS for its first
     * update.
     */
    public static void watch(Watcher w) {
        sWatcher = w;
        if (last != null && w != null) w.onUsb(last);
    }

    /**
     * Clears only when the same watcher is passed, so an older screen leaving after a newer one
     * registered does not unhook the newer one.
     */
    public static void unwatch(Watcher w) { if (sWatcher == w) sWatcher = null; }

    private static void remember(Status u) {
        last = u;
        if (sWatcher != null) sWatcher.onUsb(u);
    }

    /* ------------------------------ model ------------------------------ */

    public static final class Status {
        public final boolean present;
        public final String uuid;
        public final String label;
        public final String status;          // scanning running paused done failed interrupted
        public final boolean conflict;
        public final boolean canDeclare;
        public final int myDeclare;          // -1 unanswered  0 rejected  1 yes
        public final boolean owner;
        public final boolean canControl;
        public final Person claimed;
        public final Person me;
        public final int photos, videos, total, done, skipped, failed;
        public final long bytesDone, bytesTotal;
        public final String folder;
        public final int etaSec;
        public final String error;
        public final int waitLeft;
        public final int othersActive;
        public final boolean busyOther;
        public final String busyLabel;
        public final int round;

        /**
         * Missing keys fall back to defaults: counts become 0, myDeclare becomes -1 (unanswered),
         * and label gets a fixed generic name.
         */
        Status(JSONObject u) {
            this.present = flag(u, "present");
            this.uuid = u.optString("uuid", "");
            this.label = u.optString("label", "移动硬盘");
            this.status = u.optString("status", "");
            this.conflict = flag(u, "conflict");
            this.canDeclare = flag(u, "can_declare");
            this.myDeclare = u.optInt("my_declare", -1);
            this.owner = flag(u, "is_owner");
            this.canControl = flag(u, "can_control");
            this.claimed = person(u.optJSONObject("claimed_by"));
            this.me = person(u.optJSONObject("me"));
            this.photos = u.optInt("photos", 0);
            this.videos = u.optInt("videos", 0);
            this.total = u.optInt("total", 0);
            this.done = u.optInt("done", 0);
            this.skipped = u.optInt("skipped", 0);
            this.failed = u.optInt("failed", 0);
            this.bytesDone = u.optLong("bytes_done", 0);
            this.bytesTotal = u.optLong("bytes_total", 0);
            this.folder = u.optString("folder", "");
            this.etaSec = u.optInt("eta_sec", 0);
            this.error = u.optString("error", "");
            this.waitLeft = u.optInt("wait_left", 0);
            this.othersActive = u.optInt("others_active", 0);
            this.busyOther = flag(u, "busy_other");
            this.busyLabel = u.optString("busy_label", "");
            this.round = u.optInt("round", 0);
        }

        // Accepts booleans, numbers (non-zero is true) and the strings "1" / "true".
        private static boolean flag(JSONObject u, String k) {
            // A missing or JSON-null key is false. For example 2 is true, 0.5 is false because
            // intValue truncates to 0, "TRUE" is true, and "yes" is false.
            if (u == null || !u.has(k) || u.isNull(k)) return false;
            Object o = u.opt(k);
            if (o instanceof Boolean) return (Boolean) o;
            if (o instanceof Number) return ((Number) o).intValue() != 0;
            String s = String.valueOf(o);
            return "1".equals(s) || "true".equalsIgnoreCase(s);
        }

        private static Person person(JSONObject o) {
            if (o == null) return null;
            int id = o.optInt("id", 0);
            // An id of zero or less yields null, so claimed == null is the "nobody has claimed it"
            // case throughout.
            if (id <= 0) return null;
            return new Person(id, o.optString("name", ""));
        }

        public boolean running() { return "running".equals(status); }
        public boolean paused() { return "paused".equals(status); }
        public boolean done() { return "done".equals(status); }
        public boolean failed() { return "failed".equals(status); }
        public boolean interrupted() { return "interrupted".equals(status); }
        public boolean scanning() { return "scanning".equals(status); }

        public boolean waitingYes() {
            // The user answered yes, the server still reports time left in the waiting window,
            // nothing is running and nobody has been recorded as the claimant.
            return myDeclare == 1 && waitLeft > 0 && !running() && claimed == null;
        }

        /** True when the page should be brought up: a conflict, or a drive this user can still declare and has not answered for. */
        public boolean wantPrompt() {
            if (!present) return false;
            if (conflict) return true;
            return canDeclare && myDeclare < 0;
        }

        public String sizeText() { return bytes(bytesTotal); }

        /** "About N photos, M videos, total size"; while scanning with nothing counted yet, a scanning note. */
        public String countsText() {
            // With all three counts at zero the size is not shown either. Otherwise, e.g. photos
            // 120, videos 0 and 3 GB gives "约 120 张照片，一共 3 GB".
            if (photos <= 0 && videos <= 0 && total <= 0) {
                return scanning() ? "正在数盘里有多少照片…" : "";
            }
            StringBuilder s = new StringBuilder("约 ");
            if (photos > 0) s.append(photos).append(" 张照片");
            if (videos > 0) {
                if (photos > 0) s.append("、");
                s.append(videos).append(" 个视频");
            }
            if (bytesTotal > 0) s.append("，一共 ").append(bytes(bytesTotal));
            return s.toString();
        }

        public String meName() { return me != null && !me.name.isEmpty() ? me.name : "我"; }

        public String claimedName() {
            return claimed != null && !claimed.name.isEmpty() ? claimed.name : "家里人";
        }

        /** Percentage capped at 100. */
        public int percent() {
            // A done drive reads 100 even when counts lag. Example: done 30, skipped 10, failed 0,
            // total 80 gives handled 40 and 40*100/80 = 50; the long product avoids int overflow
            // on large counts.
            if (done()) return 100;
            if (total <= 0) return 0;
            int handled = handled();
            if (handled < 0) handled = 0;
            if (handled > total) handled = total;
            return (int) (handled * 100L / total);
        }

        /** Items imported, skipped or failed so far; may exceed total. */
        public int handled() { return done + skipped + failed; }

        public String countLine() {
            // This local total is clamped to at least 1 only for the displayed count, while left
            // below uses the real field.
            int total = Math.max(this.total, 1);
            StringBuilder s = new StringBuilder("已完成 ").append(percent()).append("%");
            String eta = etaText();
            if (!eta.isEmpty()) s.append("，").append(eta);
            int left = this.total - handled();
            if (left < 0) left = 0;
            // The short form is used only when nothing was skipped or failed and nothing is left.
            // Example: total 100, done 60, skipped 5 gives left 35 and the line "…，共 100 个：新导入
            // 60，相册里已有 5，还剩 35".
            if (skipped <= 0 && failed <= 0 && left <= 0) {
                s.append("，已导入 ").append(done).append(" 个");
            } else {
                s.append("，共 ").append(total).append(" 个：新导入 ").append(done);
                if (skipped > 0) s.append("，相册里已有 ").append(skipped);
                if (failed > 0) s.append("，没导进去 ").append(failed);
                if (left > 0) s.append("，还剩 ").append(left);
            }
            return s.toString();
        }

        /** Remaining time, only while running and with a positive estimate. */
        public String etaText() {
            if (!running() || etaSec <= 0) return "";
            return "剩余" + duration(etaSec);
        }
    }

    public static final class Person {
        public final int id;
        public final String name;
        /**
         * A null name becomes empty, so meName and claimedName can call isEmpty without a null
         * check.
         */
        Person(int id, String name) { this.id = id; this.name = name == null ? "" : name; }
    }

    /** One folder row of the directory tree. */
    public static final class Folder {
        public final String name;
        public final String token;
        public final int photos, videos;
        Folder(JSONObject o) {
            this.name = o.optString("name", "");
            this.token = o.optString("token", "");
            this.photos = o.optInt("photos", 0);
            this.videos = o.optInt("videos", 0);
        }

        public String countText() {
            // Empty when the folder has no media; a folder with only photos shows just the photo
            // count.
            if (photos <= 0 && videos <= 0) return "";
            if (videos <= 0) return photos + " 张";
            if (photos <= 0) return videos + " 个视频";
            return photos + " 张 · 视频 " + videos;
        }
    }

    /** One file row of the directory tree. */
    public static final class File {
        public final String name;
        public final String token;
        public final long size;
        public final String kind;
        File(JSONObject o) {
            this.name = o.optString("name", "");
            this.token = o.optString("token", "");
            this.size = o.optLong("size", 0);
            // Kind defaults to image, so only the exact value "video" counts as video.
            this.kind = o.optString("kind", "image");
        }
        public boolean video() { return "video".equals(kind); }
    }

    /** One level of a drive's directory tree, paged by offset. */
    public static final class Tree {
        public final String dir;
        public final String label;
        public final int offset, count;
        public final boolean more;
        public final List<Folder> folders = new java.util.ArrayList<>();
        public final List<File> files = new java.util.ArrayList<>();
        Tree(JSONObject o) {
            this.dir = o.optString("dir", "");
            this.label = o.optString("label", "");
            this.offset = o.optInt("offset", 0);
            // more is true only for the integer 1. count is taken from the server as is, not from
            // the sizes of the parsed lists.
            this.more = o.optInt("more", 0) == 1;
            this.count = o.optInt("count", 0);
            JSONArray fd = o.optJSONArray("folders");
            // Entries that are not JSON objects are skipped, so the lists can be shorter than the
            // arrays sent.
            if (fd != null) for (int i = 0; i < fd.length(); i++) {
                JSONObject d = fd.optJSONObject(i);
                if (d != null) folders.add(new Folder(d));
            }
            JSONArray fl = o.optJSONArray("files");
            if (fl != null) for (int i = 0; i < fl.length(); i++) {
                JSONObject f = fl.optJSONObject(i);
                if (f != null) files.add(new File(f));
            }
        }
    }

    /** Rough duration text in minutes or hours; under a minute gets its own wording. */
    public static String duration(int sec) {
        if (sec < 60) return "不到 1 分钟";
        // Rounds to the nearest minute: 89 s gives (89+30)/60 = 1 and 90 s gives 2. 3599 s rounds
        // to 60 minutes and falls through to "约 1 小时".
        int min = (sec + 30) / 60;
        if (min < 60) return "约 " + min + " 分钟";
        int h = min / 60;
        int m = min % 60;
        return m == 0 ? "约 " + h + " 小时" : "约 " + h + " 小时 " + m + " 分";
    }

    /** Size in powers of 1024, rounded to whole units; empty for zero or less. */
    public static String bytes(long b) {
        if (b <= 0) return "";
        // %.0f rounds to a whole unit, so about 1.66 GB (1,700 MB) is shown as "2 GB".
        if (b >= 1024L * 1024 * 1024) return String.format(Locale.CHINA, "%.0f GB", b / (1024.0 * 1024 * 1024));
        if (b >= 1024L * 1024) return String.format(Locale.CHINA, "%.0f MB", b / (1024.0 * 1024));
        return String.format(Locale.CHINA, "%.0f KB", b / 1024.0);
    }

    public static Status parse(JSONObject data) {
        return data == null ? null : new Status(data);
    }

    public static Tree parseTree(JSONObject data) {
        return data == null ? null : new Tree(data);
    }

    /* ------------------------------ polling ------------------------------ */

    public static void attach(Activity host) {
        // The Runnable is made once and reused so removeCallbacks can find it. Because it reads
        // sHost on each tick, a later attach redirects polling to the new host.
        sHost = host;
        if (sTick == null) sTick = new Runnable() {
            @Override public void run() {
                Activity h = sHost;
                // The tick stops rescheduling itself once there is no host or the host is
                // finishing, which ends the chain.
                if (h == null || h.isFinishing()) return;
                poll(h);
                MAIN.postDelayed(this, POLL_MS);
            }
        };
        // Removing before posting keeps a second attach from starting a second chain of ticks.
        MAIN.removeCallbacks(sTick);
        MAIN.post(sTick);
    }

    public static void detach(Activity host) {
        // Only the attached host can stop polling, so an old activity finishing after a new one
        // attached leaves polling running.
        if (sHost == host) { MAIN.removeCallbacks(sTick); sHost = null; }
    }

    private static void poll(Activity host) {
        // When logged out no request is made, but the tick still reschedules and retries four
        // seconds later.
        if (!Session.loggedIn()) return;
        Bg.run(
            new Callable<Api.Res>() { public Api.Res call() { return Session.call("usb_status", Api.form()); } },
            new Bg.Done<Api.Res>() {
                public void run(Api.Res r) {
                    // A failed or missing response leaves last and the prompt memory unchanged.
                    if (host.isFinishing() || r == null || !r.ok()) return;
                    Status u = parse(r.info);
                    remember(u);
                    if (u == null) return;
                    if (!u.present) {
                        // Forgetting the prompt when the drive is gone makes re-plugging the same
                        // drive prompt again.
                        sPromptedUuid = "";
                        sPromptedRound = -1;
                        sPromptedConflict = false;
                        return;
                    }
                    // Open the page only once per drive and round.
                    if (u.wantPrompt() && takePrompt(u)) UsbActivity.open(host);
                }
            });
    }

    /** Whether the drive concerns this user: not claimed by someone else, and not finished unless this user owns it. */
    public static boolean showOnMe(Status u) {
        if (u == null || !u.present) return false;
        // A drive claimed by someone else is hidden unless this user is the owner; a finished one
        // is shown only to its owner.
        if (u.claimed != null && !u.owner) return false;
        return !u.done() || u.owner;
    }

    /** True for a (uuid, round) not prompted for yet, and marks it as prompted; a conflict is tracked separately so it is prompted once too. */
    public static boolean takePrompt(Status u) {
        // An absent drive or an empty uuid clears the memory and never prompts.
        if (u == null || !u.present || u.uuid.isEmpty()) {
            sPromptedUuid = ""; sPromptedRound = -1; sPromptedConflict = false;
            return false;
        }
        if (u.conflict) {
            // Example: drive A in round 3 was prompted normally; a conflict then appears on A/3,
            // the flag is false, so it prompts once and later conflict polls return false.
            if (sPromptedConflict && u.uuid.equals(sPromptedUuid) && u.round == sPromptedRound) return false;
            sPromptedUuid = u.uuid; sPromptedRound = u.round; sPromptedConflict = true;
            return true;
        }
        // Once the conflict clears, the same uuid and round are still recorded, so no second
        // normal prompt follows.
        sPromptedConflict = false;
        if (u.uuid.equals(sPromptedUuid) && u.round == sPromptedRound) return false;
        sPromptedUuid = u.uuid; sPromptedRound = u.round;
        return true;
    }

    /** One-line status note for this user; may be empty. */
    public static String meNote(Status u) {
        // The checks run in priority order: conflict first, then another drive busy importing,
        // then scanning, declaring and progress, with the label as the fallback.
        if (u == null || !u.present) return "没有插着";
        if (u.conflict) return "两个人都说是自己插的";
        if (u.busyOther && !u.running() && !u.owner) {
            return u.busyLabel.isEmpty() ? "等另一块盘导完" : "正在导「" + u.busyLabel + "」";
        }
        if (u.scanning()) return "正在数「" + u.label + "」";
        if (u.canDeclare && u.myDeclare < 0) return "发现「" + u.label + "」，点这里确认";
        if (u.waitingYes()) return "等家里其他人确认";
        if (u.myDeclare == 1 && u.claimed == null && !u.running()) return "已经记下是你插的";
        if (u.running() || u.paused() || u.interrupted()) {
            // Only the owner sees progress, as the count line with its commas turned into " · "
            // separators.
            return u.owner ? u.countLine().replace("，", " · ") : "";
        }
        if (u.failed() && u.owner) return "有几张没导进去";
        if (u.done()) return u.owner ? "可以拔出了" : "";
        return u.myDeclare == 0 ? "你点了不是我" : "「" + u.label + "」挂着";
    }

    /** Fetches the status once, remembers it and hands it to done (null on failure). */
    public static void fetch(final Context ctx, final Bg.Done<Status> done) {
        Bg.run(
            new Callable<Api.Res>() { public Api.Res call() { return Session.call("usb_status", Api.form()); } },
            new Bg.Done<Api.Res>() {
                public void run(Api.Res r) {
                    // Unlike poll, this skips the callback entirely when Hub.dead reports the
                    // context gone, and a reset answer sends the user to login instead of calling
                    // done.
                    if (Hub.dead(ctx)) return;
                    if (r != null && r.reset()) { Session.kickToLogin(ctx, r.msg); return; }
                    if (r != null && r.ok()) remember(parse(r.info));
                    // On success last now holds the freshly parsed status; on failure done gets
                    // null while last keeps the older value.
                    if (done != null) done.run(r != null && r.ok() ? last : null);
                }
            });
    }
}
