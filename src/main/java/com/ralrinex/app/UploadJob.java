/*
 * Keeps no background upload jobs: sync cancels three fixed job ids, kickSoon only calls sync, and
 * a job that still wakes up logs itself, cancels all three jobs and finishes without uploading.
 */
package com.ralrinex.app;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;

/**
 * 后台自动传的 JobService。后台自动传已关掉：醒来的 job 只把所有任务撤掉。
 */
public class UploadJob extends JobService {
    private static final int JOB_PERIOD = 0x1005;
    private static final int JOB_MEDIA = 0x1006;
    private static final int JOB_SOON = 0x1007;

    /** 总闸：所有后台自动传 job 全撤。 */
    public static void sync(Context ctx) {
        JobScheduler js = scheduler(ctx);
        // Without a JobScheduler there is nothing to cancel.
        if (js == null) return;
        js.cancel(JOB_PERIOD); js.cancel(JOB_MEDIA); js.cancel(JOB_SOON);
    }

    public static void kickSoon(Context ctx) { sync(ctx); }

    private static JobScheduler scheduler(Context ctx) {
        return (JobScheduler) ctx.getApplicationContext().getSystemService(JOB_SCHEDULER_SERVICE);
    }

    @Override public boolean onStartJob(JobParameters p) {
        AutoLog.note(this, "任务 " + p.getJobId() + " 醒了（后台自动传已经关掉）");
        // 残留 job 醒来即全撤，不做任何传输
        sync(this);
        // Passing false asks the system not to reschedule this job.
        jobFinished(p, false);
        // Returning false tells the system that no work continues after this method returns.
        return false;
    }

    /**
     * Returning false asks the system not to reschedule a job it stopped.
     */
    @Override public boolean onStopJob(JobParameters p) { return false; }
}
