/*
 * Sends queued photos to the album host in rounds that never overlap. exec() claims a round under
 * the class lock by bumping sGen and stamping sBeat, then loop() checks the network with LanGate,
 * picks up to SLICE items from UploadDb, probes their MD5s in askExisting() and hands each
 * remaining item to one(). Every step writes into the single shared STATE and calls tick(), which
 * posts a copy to the registered Watch objects on the main thread. A round ends when pick() comes
 * back empty, when stop() or a newer generation makes stopped() true, or on a login, quota,
 * network or time-limit check; only the round whose generation is still current clears sRunning.
 */
package com.ralrinex.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

// 照片上传队列：同一时刻只跑一轮，进度通过 State 和 Watch 推给在看的页面。
public final class UploadQueue {

    // exec 的结果：传完了、中途停了、已有一轮在跑（没轮到）。
    public static final int STOPPED = 0;
    public static final int RAN = 1;
    public static final int BUSY = -1;

    // --- 同时只跑一轮 ----------------------------------------------------------------
    // 记下本轮的代号（sGen）和最后一次进展的时刻（sBeat）。
    // 新轮只在旧轮超过 STALE 没动静时才接管，并换掉代号；旧轮在 stopped() 处自行退出。
    // 要提前停就置 sStop。
    private static volatile boolean sStop;
    /**
     * Incremented for each round that starts, and each round keeps its own copy; once sGen moves
     * past that copy, stopped() returns true, so a taken-over round exits at its next check while
     * the new one carries on.
     */
    private static volatile int sGen;
    // 开跑时置 true，本轮收尾时才置 false。
    private static volatile boolean sRunning;
    // 上一次进展（开跑、每批、每件、每段字节）的时刻。
    private static volatile long sBeat;
    // 毫秒，12 分钟。
    private static final long STALE = 12 * 60 * 1000L;

    /** 有没有一轮在跑。 */
    public static boolean running() {
        return sRunning;
    }

    /** 当前这一轮已经多久没动静了（没在跑时是 0）。 */
    public static long idleMs() {
        // Example: running with the last beat 90 s ago gives 90000; max() keeps a clock that moved
        // backwards from giving a negative value.
        return sRunning ? Math.max(0L, System.currentTimeMillis() - sBeat) : 0L;
    }

    /** 这一轮是不是卡死了：还在跑，却已超过 STALE 没动静。 */
    public static boolean stuck() {
        return sRunning && idleMs() >= STALE;
    }

    // --- 共享状态 -------------------------------------------------------------------

    // 进度面板都看它。n 是各状态件数的汇总。
    public static final class State {
        public UploadDb.Tally n = new UploadDb.Tally();
        public String now = "";     // 正在传的文件名（大件带百分比）
        public String note = "";    // 暂停 / 报错原因
        public boolean working;     // true=有一轮在跑
    }

    /**
     * Single mutable instance written by the worker thread; watchers never get it directly, only
     * the copies that tick() makes.
     */
    private static final State STATE = new State();

    public static State state() { return STATE; }

    // 想看进度的页面登记进来，退出时摘掉。onTick 在主线程被调。
    public interface Watch {
        void onTick(State s);
    }

    private static final CopyOnWriteArrayList<Watch> WATCHERS =
            new CopyOnWriteArrayList<>();

    public static void watch(Watch w) {
        // The contains() check keeps one registration per watcher, so calling watch twice still
        // gives one onTick per update; the copy-on-write list lets tick() iterate while pages add
        // or remove themselves.
        if (w != null && !WATCHERS.contains(w)) WATCHERS.add(w);
    }

    public static void unwatch(Watch w) {
        if (w != null) WATCHERS.remove(w);
    }

    // --- 发送 -----------------------------------------------------------------------

    private static final int PROBE = 100;  // 一次探重最多带几个 MD5
    private static final int SLICE = 20;   // pick() 单次取件数

    private UploadQueue() {}

    // 让正在跑的那一轮尽快收尾。下一轮开跑时自会清零。
    public static void stop() {
        sStop = true;
    }

    /**
     * 把待传项发完，返回这一轮是不是真跑完了。
     * 已有一轮在跑（且没卡死）→ 本次 false。
     */
    public static boolean run(Context ctx) {
        return exec(ctx) == RAN;
    }

    public static int exec(Context ctx) {
        return exec(ctx, null);
    }

    /** 同 exec，但在确认本轮要跑之后、起传之前（锁外）调 onEmit。 */
    public static int exec(Context ctx, Runnable onEmit) {
        return exec(ctx, onEmit, 0L);
    }

    /** 同 exec(ctx,onEmit)，但加发送时长上限：maxMillis>0 时超时即让出，剩下的留给下一轮。 */
    public static int exec(Context ctx, Runnable onEmit, long maxMillis) {
        return exec(ctx, onEmit, maxMillis, -1);
    }

    /**
     * 同 exec(ctx,onEmit,maxMillis)，但允许指定本轮只取哪一类件：
     *  - want ≥ 0 → 只取这一类；当前可达性只允许另一类时本轮不跑；
     *  - want 为 -1 → 随可达性自动分拣。
     */
    public static int exec(Context ctx, Runnable onEmit, long maxMillis, int want) {
        final int gen;
        synchronized (UploadQueue.class) {
            if (sRunning) {
                // A running round whose last beat is newer than STALE wins and the caller gets
                // BUSY; after 12 minutes of silence the caller takes over instead.
                if (idleMs() < STALE) return BUSY;           // 真有一轮在走，别凑
                sStop = true;                                // 旧轮卡死：接管
            }
            sRunning = true;
            // sStop is cleared again for the new round, so the old round is halted by the sGen
            // change below rather than by this flag.
            sStop = false;
            gen = sGen + 1;
            sGen = gen;
            sBeat = System.currentTimeMillis();              // 马上记一次，免得一开头就被判卡死
        }
        // onEmit runs only after the claim succeeds and outside the lock, so it cannot hold up
        // other callers' BUSY check; a caller that got BUSY never runs it.
        if (onEmit != null) {
            onEmit.run();
        }
        final State st = STATE;
        try {
            final Context c = ctx.getApplicationContext();
            // loop() returning true means the queue emptied (RAN); every other exit, including a
            // login or network refusal, is STOPPED.
            return loop(c, gen, maxMillis, want) ? RAN : STOPPED;
        } finally {
            synchronized (UploadQueue.class) {
                // 只有代号还是自己才收尾：被接管后状态归新轮管。
                if (sGen == gen) {
                    sRunning = false;
                    st.working = false;
                }
            }
            // Runs even for a taken-over round, so watchers always get a final update, read from
            // the shared STATE that the new round may already be writing.
            tick();
        }
    }

    // 被 stop() 喊停，或已被新轮接管。
    private static boolean stopped(int gen) {
        return sStop || sGen != gen;
    }

    // 有进展时调，证明这一轮还活着（防被误判卡死）。
    private static void beat() {
        sBeat = System.currentTimeMillis();
    }

    // 一批批取件发送，直到取不到件（true）或被停下（false）。
    private static boolean loop(Context ctx, int gen, long maxMillis, int want) {
        Session.load(ctx);
        String hid = Session.hid();
        String account = Session.account();
        // An empty host id or account ends the round before any database or network work, and
        // exec() then reports STOPPED.
        if (hid.isEmpty() || account.isEmpty() || !Session.loggedIn()) {
            STATE.note = "还没登录相册主机";
            return false;
        }
        // 本地条件不满足时，再上网问一次服务器。
        if (!(Session.upReady() && !Session.trialOn() && !Session.hasSpace()) && !askServer()) {
            STATE.note = "连不上相册主机";
            return false;
        }
        // A trial block found before any sending stops the round with the block text as the note.
        String block = Session.trialBlock();
        if (block != null) {
            STATE.note = block;
            STATE.working = false;
            tick();
            return false;
        }
        UploadDb db = UploadDb.get(ctx);
        final State st = STATE;
        st.working = true;
        st.note = "";
        count(db, hid, account);
        tick();
        // startAt is taken here, so the maxMillis limit counts from the first batch rather than
        // from exec().
        final long startAt = System.currentTimeMillis();
        while (!stopped(gen)) {
            // The first check must pass or the round ends with its reason; the second one only
            // counts when the first passed, because secondOk also requires firstOk.
            LanGate.Say first = LanGate.check(ctx, true, false);
            if (!first.ok && !LanGate.canSend(ctx)) {
                st.note = first.why; st.working = false; tick(); return false;
            }
            boolean firstOk = first.ok;
            LanGate.Say second = LanGate.check(ctx, false, true);
            boolean secondOk = second.ok && firstOk;
            if (!firstOk && !secondOk) {
                st.note = first.why; st.working = false; tick(); return false;
            }
            // 本轮取哪一类件：只有一边可行就取那一类，都可行则不限（-1）。
            int kind;
            if (firstOk && !secondOk) {
                kind = 0;
            } else if (!firstOk && secondOk) {
                kind = 1;
            } else {
                kind = -1;
            }
            // Example: want 1 while only the first check passes gives kind 0, so the round stops
            // with second.why; when both pass, kind is -1 and want replaces it.
            if (want >= 0) {
                if (kind >= 0 && kind != want) {
                    st.note = want == 1 ? second.why : first.why;
                    st.working = false;
                    tick();
                    return false;
                }
                kind = want;
            }
            // At most SLICE (20) items per pass; the while loop keeps picking until a pass comes
            // back empty, the only path that returns true.
            List<UploadDb.Item> batch = db.pick(hid, account, SLICE, kind);
            if (batch.isEmpty()) {
                st.working = false; st.note = ""; tick(); return true;    // 传完了
            }
            // askExisting may mark items done and set their status to 1 so the loop below skips
            // them; beat() follows because hashing can take long.
            askExisting(ctx, db, batch);
            beat();
            for (UploadDb.Item it : batch) {
                // Breaking here lets the while condition see stopped() and fall through to the
                // final false return.
                if (stopped(gen)) break;
                String blocked = Session.trialBlock();
                if (blocked != null) {
                    st.note = blocked;
                    st.working = false;
                    // sStop is raised only while this round is still current, so a stale round
                    // cannot halt the round that replaced it.
                    if (sGen == gen) sStop = true;
                    tick();
                    return false;
                }
                // 时长上限到了：剩下的留给下一轮。
                if (maxMillis > 0 && System.currentTimeMillis() - startAt > maxMillis) {
                    // Example: maxMillis 60000 with 61 s since startAt means the next item is not
                    // started; an item already sending is not cut short by this check.
                    st.note = "这一轮时间到了，下次接着传";
                    st.working = false;
                    tick();
                    return false;
                }
                if (it.status == 1 || it.status == 2) continue; // 探重已标完 / 已跳过
                one(ctx, db, it, gen);
                // Counts are re-read from the table after each item so the tally in STATE reflects
                // the result that one() just wrote.
                count(db, hid, account);
                beat();
                tick();
            }
        }
        STATE.working = false;
        tick();
        return false;
    }

    // 发一张，结果写进表里。
    private static void one(Context ctx, UploadDb db, UploadDb.Item it, final int gen) {
        final State st = STATE;
        // Set before the file is opened, so watchers show the name even when the item ends up
        // skipped.
        st.now = it.name == null ? "" : it.name;
        tick();
        MediaIndex.Local loc = MediaIndex.open(ctx, it);
        // A missing or non-regular file is a terminal skip; nothing is sent and there is no temp
        // copy to delete.
        if (loc == null || !loc.file.isFile()) {
            db.skip(it, "手机上找不到这个文件了");
            return;
        }
        try {
            // 按类型卡大小上限，超了就直接跳过，省得白发。
            long vmax = Session.upMaxFor(it.video);
            // Example: a file longer than vmax from upMaxFor() is skipped; videos get a message
            // with both sizes in readable form, other files only the limit.
            if (loc.file.length() > vmax) {
                db.skip(it, it.video
                        ? ctx.getString(R.string.video_cap_skip,
                                UploadClient.human(loc.file.length()), UploadClient.human(vmax))
                        : "太大了，主机最多收 " + UploadClient.human(vmax));
                return;
            }
            UploadClient.Out out = UploadClient.send(ctx, it, loc.file, loc.name, new Api.Sink() {
                @Override
                public boolean onProgress(long sent, long total) {
                    st.now = pretty(it.name, sent, total);
                    beat();
                    tick();
                    return !stopped(gen);   // 喊停 / 被接管就返回 false
                }
            });
            if (out.ok) {
                // The MD5 reported by the host is stored when present, otherwise the one computed
                // locally; already means the host held the file before this send.
                db.done(it, out.photoId, out.md5.isEmpty() ? it.md5 : out.md5, out.already);
                noteAutoFresh(ctx, it, out.already);
                if (!out.already) {
                    // Only newly stored bytes are added to the stored total, and the quota is
                    // re-checked right after, so a trial that just filled up stops the round after
                    // this item.
                    Session.noteStored(loc.file.length());
                    String quota = Session.trialBlock();
                    if (quota != null && sGen == gen) {
                        st.note = quota;
                        st.working = false;
                        sStop = true;
                    }
                }
            } else if (Session.trialFullMsg(out.msg)) {
                // A failure message recognised as trial-full marks the session, so later
                // trialBlock() checks in loop() also stop, and the block text becomes the note.
                Session.markTrialFull();
                st.note = Session.trialBlock();
                if (sGen == gen) sStop = true;
            } else if (out.giveUp) {
                db.skip(it, out.msg);    // 本件的错：终态
            } else {
                db.fail(it, out.msg, out.uploadId, out.nextPart);   // 记下续传点
                // 已喊停或网已不让发：本轮停下。
                if ("已停止".equals(out.msg)
                        || (it.batch == 1 ? !LanGate.autoNet(ctx) : !LanGate.canSend(ctx))) {
                    if (sGen == gen) sStop = true;
                }
            }
        } finally {
            // Runs on every exit after the open, including skips and exceptions, so a temporary
            // copy is removed after each attempt.
            if (loc.temp) loc.file.delete();
        }
    }

    // 先按 MD5 问主机哪些已经有了，有的直接标完成。缺 MD5 的当场补算并存表；大件不算。
    private static void askExisting(Context ctx, UploadDb db, List<UploadDb.Item> batch) {
        List<UploadDb.Item> hit = new ArrayList<>();
        List<String> md5s = new ArrayList<>();
        for (UploadDb.Item it : batch) {
            // Heavy items are neither hashed nor probed and go to one() unchanged.
            if (MediaIndex.heavy(it)) continue;
            // Once PROBE hashes are collected the scan stops, and the rest of the batch is sent
            // without probing.
            if (md5s.size() >= PROBE) break;
            if (it.md5 == null || it.md5.isEmpty()) {
                MediaIndex.Local loc = MediaIndex.open(ctx, it);
                if (loc == null) continue;
                it.md5 = UploadClient.md5Of(loc.file);
                beat();
                if (loc.temp) loc.file.delete();
                // A hash that comes back empty drops the item from the probe without storing
                // anything.
                if (it.md5.isEmpty()) continue;
                db.setMd5(it, it.md5);                   // 下回同一文件不再算一遍
            }
            hit.add(it);
            md5s.add(it.md5);
        }
        if (md5s.isEmpty()) return;
        // probe maps each MD5 the host already holds to its photo id; an empty map leaves every
        // item for one().
        Map<String, Integer> have = UploadClient.probe(md5s);
        if (have.isEmpty()) return;
        for (UploadDb.Item it : hit) {
            Integer id = have.get(it.md5);
            // status 1 is set on the in-memory item so loop() skips it without re-reading the
            // table.
            if (id != null) { db.done(it, id, it.md5, true); it.status = 1; }
        }
    }

    // 问服务器一次，顺带刷新服务器信息，返回能不能传。
    private static boolean askServer() {
        Api.Res r = Session.call("me", null);
        // A null or failed reply counts as cannot upload; otherwise the server block refreshes the
        // session before upReady() is read again.
        if (r == null || !r.ok()) return false;
        Session.readServer(Session.app(), r.info.optJSONObject("server"));
        return Session.upReady();
    }

    // 自动上传的新件记为未看，并刷新桌面角标。
    private static void noteAutoFresh(Context ctx, UploadDb.Item it, boolean already) {
        if (!already && it != null && it.batch == 1) {
            Prefs.addUnseenAuto(ctx, it.hid, it.account, 1);
            LauncherBadge.apply(ctx);
        }
    }

    private static void count(UploadDb db, String hid, String account) {
        STATE.n = db.counts(hid, account);
    }

    // 进度文案：4MB 以上的大件才显示百分比。
    private static String pretty(String name, long sent, long total) {
        if (name == null) name = "";
        if (total <= 0) return name;
        // Example: a 10 MiB file with 5 MiB sent shows "name  50%"; a 3 MiB file, or a total of 0,
        // shows only the name.
        if (total < 4L * 1024 * 1024) return name;
        return name + "  " + sent * 100 / total + "%";
    }

    // 在主线程通知所有在看的页面。先拷一份快照再发，免得读到之后的变化。
    private static void tick() {
        if (WATCHERS.isEmpty()) return;
        // Each tick builds a new copy, so a watcher holding an earlier one is not affected by
        // later edits to STATE's fields; n is the tally reference STATE held at that moment.
        final State snap = new State();
        snap.n = STATE.n; snap.now = STATE.now; snap.note = STATE.note;
        snap.working = STATE.working;
        Bg.onMain(new Runnable() {
            @Override public void run() {
                for (Watch w : WATCHERS) w.onTick(snap);
            }
        });
    }

    // --- 入队 -----------------------------------------------------------------------

    // 全扫：图库里的全扫一遍塞进队列。
    public static MediaIndex.Scan enqueueAll(Context ctx) {
        return MediaIndex.scan(ctx, Session.hid(), Session.account(), 0, 0);
    }

    // 只扫开启自动上传以来的新图；没开过就返回空结果。
    public static MediaIndex.Scan enqueueNew(Context ctx) {
        long since = Prefs.autoSince(ctx, Session.hid(), Session.account());
        if (since <= 0) return new MediaIndex.Scan();
        return MediaIndex.scan(ctx, Session.hid(), Session.account(), since, 1);
    }

    // --- 页面读 / 写队列走这里 -----------------------------------------------------------

    public static boolean hasWork(Context ctx) { return hasWork(ctx, -1); }

    public static boolean hasWork(Context ctx, int path) {
        String hid = Session.hid(), account = Session.account();
        // Without a host id and account there is no queue to look at, so this returns false
        // without opening the database.
        if (hid.isEmpty() || account.isEmpty()) return false;
        return UploadDb.get(ctx).hasWork(hid, account, path);
    }

    // 把失败的件重新排为待传。
    public static void retryFailed(Context ctx) {
        UploadDb.get(ctx).retryFailed(Session.hid(), Session.account());
    }

    public static List<UploadDb.Item> problems(Context ctx, int want) {
        return UploadDb.get(ctx).problems(Session.hid(), Session.account(), want);
    }

}
