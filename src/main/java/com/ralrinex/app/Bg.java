/*
 * Runs work on a shared four-thread pool and posts each result back to the main looper.
 */
package com.ralrinex.app;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 共用的后台线程池:在池里干活,结果回到主线程。
 */
public final class Bg {
  private Bg() {}

  private static final ExecutorService POOL = Executors.newFixedThreadPool(4);
  private static final Handler MAIN = new Handler(Looper.getMainLooper());

  public interface Done<T> { void run(T val); }

  /**
   * 在线程池里执行 work,把结果交给主线程上的 done;work 出异常时结果为 null。
   *
   * <p>done 可以为 null。
   */
  public static <T> void run(final Callable<T> work, final Done<T> done) {
    POOL.execute(new Runnable() {
      @Override public void run() {
        T val = null;
        // An Exception is swallowed and reported as null, so done cannot tell a failure from a
        // null result; Errors are not caught here.
        try { val = work.call(); } catch (Exception ignored) { }
        final T res = val;
        MAIN.post(new Runnable() {
          @Override public void run() { if (done != null) done.run(res); }
        });
      }
    });
  }

  /** 把 r 投递到主线程执行。 */
  public static void onMain(Runnable r) { MAIN.post(r); }
}
