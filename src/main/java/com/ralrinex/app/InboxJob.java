/*
 * Keeps a periodic job that refreshes the unread count for the launcher badge. It runs every 30
 * minutes on any network, but only while logged in. sync schedules or cancels it. onStartJob
 * fetches the count through Bg, hands it to Inbox.takeCount, then calls sync again and finishes.
 */
package com.ralrinex.app;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import java.util.concurrent.Callable;

/**
 * 后台定时问一次未读信数，刷新桌面角标。登录着才排，没登录就撤。
 */
public class InboxJob extends JobService {
    /** UploadJob 用了 0x1005-0x1007 */
    private static final int JOB_ID = 0x1008;
    private static final long PERIOD = 30 * 60 * 1000L;

    /** 登录着就排上（已排着不动），没登录就撤掉。 */
    public static void sync(Context ctx) {
        Context app = ctx.getApplicationContext();
        JobScheduler js = (JobScheduler) app.getSystemService(JOB_SCHEDULER_SERVICE);
        if (js == null) return;
        Session.load(app);
        if (!Session.loggedIn()) { js.cancel(JOB_ID); return; }
        // An already pending job is left alone so its period is not restarted on every call.
        if (js.getPendingJob(JOB_ID) != null) return;
        js.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(app, InboxJob.class))
                .setPeriodic(PERIOD)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build());
    }

    @Override public boolean onStartJob(final JobParameters p) {
        final Context app = getApplicationContext();
        Bg.run(new Callable<Api.Res>() {
            @Override public Api.Res call() { return Inbox.unreadQuiet(app); }
        }, new Bg.Done<Api.Res>() {
            @Override public void run(Api.Res r) {
                // A failed or missing result leaves the stored count unchanged.
                if (r != null && r.ok()) Inbox.takeCount(app, r.info);
                // 已经退出登录的话顺手撤掉
                sync(app);
                // false means this run needs no retry; the periodic schedule goes on.
                jobFinished(p, false);
            }
        });
        // true tells the system the work goes on asynchronously until jobFinished.
        return true;
    }

    /**
     * true asks the system to reschedule a run it stopped early.
     */
    @Override public boolean onStopJob(JobParameters p) { return true; }
}
