/*
 * Watches the device's image and video collections while auto-upload is enabled for a signed-in
 * session that can read media. Every change notification cancels the pending sweep and reposts it
 * QUIET ms later, so a burst of changes yields one sweep once they stop. The sweep hands queue
 * work to Bg.run and, back in its callback, starts the visible upload service when work remains.
 * start always calls stop first, and the two static observer fields hold the current registration.
 */
package com.ralrinex.app;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;

import java.util.concurrent.Callable;

/**
 * 在「自动上传」开着时盯着手机相册：有新图片/视频时由 ContentObserver 得知，
 * 2 秒内的多次变更通知合成一次，把新片从 MediaStore 扫进上传队列并启动上传。
 *
 * Watch the gallery while auto-upload is on. Changes within 2s are collapsed into a single sweep,
 * which enqueues new items and starts the upload service if there is work.
 */
public final class MediaWatch {
    /**
     * Delivers the observer callbacks and runs the delayed sweep; everything posted carries TOKEN
     * so removeCallbacksAndMessages(TOKEN) clears only this class's pending sweep.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Object TOKEN = new Object();
    private static final long QUIET = 2000L;

    /**
     * Null whenever not registered, which is how stop knows what to unregister.
     */
    private static ContentObserver sImages, sVideos;

    private MediaWatch() { }

    public static void start(Context c) {
        // Only the application context is kept, since it outlives the static observers and the
        // posted sweep.
        final var app = c.getApplicationContext();
        // Clearing first means repeated starts never register twice, and a failed check below
        // leaves watching off.
        stop(app);
        Session.load(app);
        if (Session.hid().isEmpty() || Session.account().isEmpty()) return;
        if (!Prefs.autoUpload(app, Session.hid(), Session.account())) return;
        if (!MediaIndex.canRead(app)) return;
        sImages = observer(app);
        sVideos = observer(app);
        app.getContentResolver().registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, sImages);
        app.getContentResolver().registerContentObserver(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, sVideos);
    }

    public static void stop(Context c) {
        final var app = c.getApplicationContext();
        if (sImages != null) { app.getContentResolver().unregisterContentObserver(sImages); sImages = null; }
        if (sVideos != null) { app.getContentResolver().unregisterContentObserver(sVideos); sVideos = null; }
        MAIN.removeCallbacksAndMessages(TOKEN);
    }

    private static ContentObserver observer(Context app) {
        return new ContentObserver(MAIN) {
            @Override public void onChange(boolean self, Uri uri) {
                // Example: changes at 0, 0.5 and 1.2 s leave a single sweep at 3.2 s.
                MAIN.removeCallbacksAndMessages(TOKEN);
                MAIN.postAtTime(new Runnable() { public void run() { sweep(app); } },
                        TOKEN, SystemClock.uptimeMillis() + QUIET);
            }
        };
    }

    private static void sweep(Context app) {
        Bg.run(new Callable<Boolean>() {
            @Override public Boolean call() {
                UploadQueue.enqueueNew(app);
                return UploadQueue.hasWork(app, 1);
            }
        }, new Bg.Done<Boolean>() {
            @Override public void run(Boolean has) {
                if (Boolean.TRUE.equals(has)) { AutoNotice.waitUntilIdle(app); UploadService.startVisible(app); }
            }
        });
    }
}
