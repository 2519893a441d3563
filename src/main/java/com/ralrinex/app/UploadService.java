/*
 * Keeps uploads going in a foreground service: onStartCommand() shows the ongoing notification,
 * then starts one worker thread that calls UploadQueue.exec() until the queue empties, stops or
 * the import gives up, while the registered Watch turns each State copy into an updated
 * notification. Import mode is asked for through ACTION_IMPORT and kept alive by the per-host
 * importBg preference, which pauseImport() clears before stopping the queue. mImportAsk counts
 * import requests so that both the worker loop and afterWork() can spot one that arrived mid-run
 * and start another pass. When the worker finishes, afterWork() on the main thread either restarts
 * it or stops the service.
 */
package com.ralrinex.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

// 前台服务：在后台跑上传队列 / 导入任务，常驻通知里显示进度。
public class UploadService extends Service {

    private static final String CH = "upload";
    private static final int NOTE_ID = 4101;
    /**
     * The end-of-import notice has its own id, so it stays after the ongoing NOTE_ID notification
     * goes away with the service.
     */
    private static final int DONE_ID = 4102;
    private static final int RETRY = 3;          // 导入没跑完时最多连续试几次
    private static final long WAIT_MS = 1500L;   // 导入撞上别的一轮时，等多久再试

    public static boolean startVisible(Context ctx) {
        Session.load(ctx);
        // Returns false without starting anything when autoNet() refuses; startForegroundService
        // can throw, for example when the platform refuses a start from the background, and that
        // also yields false.
        if (!LanGate.autoNet(ctx)) return false;
        try {
            ctx.startForegroundService(new Intent(ctx, UploadService.class));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // --- 后台导入 --------------------------------------------------------------------
    public static boolean startImport(Context ctx) {
        Session.load(ctx);
        String hid = Session.hid();
        String account = Session.account();
        if (hid.isEmpty() || account.isEmpty()) return false;
        // Written before the start request, so the worker's importWanted() already sees the import
        // as wanted when it runs.
        Prefs.setImportBg(ctx, hid, account, true);
        Prefs.setImportState(ctx, hid, account, "running");
        try {
            ctx.startForegroundService(new Intent(ctx, UploadService.class)
                    .setAction(ACTION_IMPORT));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void pauseImport(Context ctx) {
        Session.load(ctx);
        if (!Session.hid().isEmpty() && !Session.account().isEmpty())
            Prefs.setImportBg(ctx, Session.hid(), Session.account(), false);
        // Stops whatever round is running, whether or not this service began it; the worker then
        // sees importWanted() false and does not retry.
        UploadQueue.stop();
    }

    public static boolean canResumeImport(Context ctx) {
        Session.load(ctx);
        String hid = Session.hid();
        String account = Session.account();
        if (hid.isEmpty() || account.isEmpty() || !Prefs.importBg(ctx, hid, account)
                || UploadQueue.running()) return false;
        // With no work of path 0 left, the import flag is cleared as a side effect and nothing is
        // resumable.
        if (!UploadQueue.hasWork(ctx, 0)) {
            Prefs.setImportBg(ctx, hid, account, false);
            return false;
        }
        // Resumable only with no trial block and with the first LanGate check passing.
        return Session.trialBlock() == null && LanGate.check(ctx, true, false).ok;
    }

    private static final String ACTION_IMPORT = "com.ralrinex.app.upload.IMPORT";
    private static final String ACTION_PAUSE = "com.ralrinex.app.upload.PAUSE";

    private volatile boolean mMine;      // 本服务真开跑过一轮队列
    private volatile boolean mEnded;     // 服务已结束，不再续跑
    private volatile boolean mImport;    // 当前是否导入任务
    /**
     * Incremented on each ACTION_IMPORT start; the worker and afterWork() compare it with the
     * value they last read to notice requests made in the meantime.
     */
    private volatile int mImportAsk;     // 导入请求计数

    /**
     * Read and written only from onStartCommand(), startWorker() and afterWork(), all on the main
     * thread.
     */
    private boolean mWorking;            // 主线程：worker 是否在跑
    private final UploadQueue.Watch mWatch = new UploadQueue.Watch() {
        @Override public void onTick(UploadQueue.State s) { update(s); }
    };

    @Override public int onStartCommand(Intent i, int flags, int startId) {
        String act = i == null ? null : i.getAction();
        // 暂停：停队列；没在跑就直接退出。
        if (ACTION_PAUSE.equals(act)) {
            pauseImport(this);
            // If a worker is running, it finishes its round and its afterWork() stops the service.
            if (!mWorking) stopSelf();
            return START_NOT_STICKY;
        }
        if (ACTION_IMPORT.equals(act)) {
            // mImport is never reset, so once an import was asked for, this service keeps the
            // import title and pause action in its notification.
            mImport = true;
            mImportAsk++;
        }
        // 先亮出前台通知，再去读会话。
        String why = mImport ? "正在准备导入…" : "正在整理要传的照片…";
        // startForeground must follow startForegroundService promptly; from Q on the data-sync
        // type is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTE_ID, note(why, 0, 0), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTE_ID, note(why, 0, 0));
        }
        Session.load(this);
        // A second start while working only refreshes the notification; the running worker picks
        // up a new import through mImportAsk.
        if (mWorking) return START_NOT_STICKY;
        startWorker();
        return START_NOT_STICKY;
    }

    private void startWorker() {
        mWorking = true;
        // Snapshot of the request count; work() refreshes it on each pass and hands its last value
        // to afterWork().
        final int ask = mImportAsk;
        new Thread(new Runnable() {
            @Override public void run() { work(ask); }
        }, "upload").start();
    }

    // 主线程：期间又来了导入请求就再起一轮，否则退出。
    private void afterWork(int ask) {
        // A restart needs a request newer than the worker's last read and the import still wanted;
        // otherwise mWorking is cleared and the service stops.
        if (!mEnded && mImportAsk != ask && importWanted()) {
            startWorker();
            return;
        }
        mWorking = false;
        stopSelf();
    }

    private void work(int ask) {
        // Registered for the whole run, so ticks from any round, including one started elsewhere,
        // update this notification until the unwatch in finally.
        UploadQueue.watch(mWatch);
        // exec 确认开跑时调：记下这一轮是本服务开的。
        Runnable mark = new Runnable() {
            // Runs only when exec actually claims a round, so onDestroy stops the queue just for
            // rounds this service began.
            @Override public void run() { mMine = true; }
        };
        boolean doImp = false;
        int done = -1;            // 导入开始时的 fresh 件数基线
        int lastRc = UploadQueue.STOPPED;
        try {
            // With auto upload on, new gallery items are queued before the first exec.
            if (Prefs.autoUpload(this, Session.hid(), Session.account()))
                UploadQueue.enqueueNew(this);
            int retries = 0;
            while (!mEnded) {
                ask = mImportAsk;
                doImp = mImport && importWanted();
                // The fresh-count baseline and the temp cleanup happen once, on the first import
                // pass.
                if (doImp && done < 0) {
                    done = UploadDb.get(this).counts(Session.hid(), Session.account()).fresh;
                    MediaIndex.clearTemp(this);
                }
                // 导入时不限件的类别；平时只取类别 1。
                int rc = UploadQueue.exec(this, mark, 0,
                        doImp ? -1 : 1);
                // 已有一轮在跑：导入就等一会再试，平时直接放手。
                if (rc == UploadQueue.BUSY) {
                    // An import waits WAIT_MS and tries again without counting a retry, until the
                    // other round ends or the service is ended.
                    if (!doImp) break;
                    SystemClock.sleep(WAIT_MS);
                    continue;
                }
                // BUSY results never reach lastRc, so endImport sees the outcome of the last round
                // that actually ran.
                lastRc = rc;
                // 跑的时候来了导入请求：接着按导入再跑一轮。
                if (!doImp && mImport && importWanted()) {
                    continue;
                }
                // 导入没跑完：稍等再试，最多 RETRY 次。
                if (doImp && rc == UploadQueue.STOPPED && importWanted() && !mEnded
                        && Session.trialBlock() == null && ++retries < RETRY) {
                    // Example with RETRY 3: the first and second STOPPED results make retries 1
                    // and 2, sleep 3 s and retry; the third makes it 3 and breaks.
                    SystemClock.sleep(3000L);
                    continue;
                }
                break;
            }
        } finally {
            UploadQueue.unwatch(mWatch);
            LauncherBadge.apply(this);
            // Only a run that went through import mode posts an import result.
            if (doImp) endImport(lastRc, done);
            // The latest ask read by the loop goes to afterWork() on the main thread, where
            // mWorking is kept.
            final int a = ask;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() { afterWork(a); }
            });
        }
    }

    private boolean importWanted() {
        return Prefs.importBg(this, Session.hid(), Session.account());
    }

    // 导入收尾：跑完了发完成通知；没跑完且仍想导入就发暂停通知。done 是导入开始时的 fresh 基线。
    private void endImport(int lastRc, int done) {
        String hid = Session.hid(), acc = Session.account();
        if (hid.isEmpty() || acc.isEmpty()) return;
        if (lastRc == UploadQueue.RAN) {
            Prefs.setImportState(this, hid, acc, "done");
            Prefs.setImportBg(this, hid, acc, false);
            UploadDb.Tally nt = UploadDb.get(this).counts(hid, acc);
            // Example: fresh 40 at the start and 65 now gives 25; the clamps keep a shrinking
            // count or an unset baseline from going negative.
            int newadded = Math.max(0, nt.fresh - Math.max(0, done));
            String title = getString(R.string.import_note_done_title);
            String body = nt.skipped > 0
                    ? getString(R.string.import_note_done_skip, newadded, nt.skipped)
                    : getString(R.string.import_note_done, newadded);
            postEnd(title, body);
            return;
        }
        if (!importWanted()) return;   // 用户已暂停，不再弹通知
        String why = UploadQueue.state().note;
        if (why != null) {
            // Trailing full stops and exclamation marks, ASCII or full-width, are trimmed before
            // the note goes into the paused message.
            why = why.trim().replaceAll("[。．.！!]+$", "");
        }
        String note = why != null && !why.isEmpty()
                ? getString(R.string.import_note_paused_why, why)
                : getString(R.string.import_note_paused);
        postEnd(getString(R.string.import_note_paused_title), note);
    }

    private void postEnd(String title, String body) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        ensureChannel();
        Notification n = new NotificationCompat.Builder(this, CH)
                .setSmallIcon(R.drawable.ic_upload)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(openImport())
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
        nm.notify(DONE_ID, n);
    }

    private void update(UploadQueue.State s) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm == null) return;
        int total = s.n.total();
        // Settled plus skipped items count as progress against the tally total.
        int pct = s.n.settled() + s.n.skipped;
        // A pause or error note outranks the current file name, which outranks the generic text.
        String line = s.note.isEmpty()
                ? (s.now.isEmpty() ? "正在传照片…" : "正在传 " + s.now)
                : s.note;
        nm.notify(NOTE_ID, note(line, pct, total));
    }

    private PendingIntent openImport() {
        return PendingIntent.getActivity(this, 0,
                new Intent(this, ImportActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Notification note(String text, int pct, int total) {
        ensureChannel();
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CH)
                .setSmallIcon(R.drawable.ic_upload)
                .setContentTitle(mImport ? getString(R.string.import_note_title) : "相册")
                .setContentText(text)
                .setContentIntent(openImport())
                .setOngoing(true)
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_DEFERRED);
        if (mImport) {
            // Only import notifications carry the pause action, which comes back through
            // onStartCommand as ACTION_PAUSE.
            PendingIntent pause = PendingIntent.getService(this, 1,
                    new Intent(this, UploadService.class).setAction(ACTION_PAUSE),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            b.addAction(0, getString(R.string.import_pause), pause);
        }
        // 有总数就给进度条，并附上 n/total。
        if (total > 0) {
            b.setProgress(total, pct, false);
            b.setSubText(pct + "/" + total);
        }
        return b.build();
    }

    private void ensureChannel() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is created once; later calls return early when it already exists.
        if (nm == null || nm.getNotificationChannel(CH) != null) return;
        NotificationChannel ch = new NotificationChannel(CH, "照片上传",
                NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("把手机里的照片传到相册主机时显示进度。不会响铃。");
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }

    // 前台服务时限到了：停队列并退出。
    @Override public void onTimeout(int startId, int fgsType) {
        // Called when the platform's foreground time limit runs out; mEnded keeps the worker from
        // looping again, and the queue is stopped even if another caller began the round.
        mEnded = true;
        UploadQueue.stop();
        stopSelf();
    }

    @Override public void onDestroy() {
        mEnded = true;
        // Only a round this service began is stopped, so leaving does not cancel one started
        // elsewhere.
        if (mMine) UploadQueue.stop();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
