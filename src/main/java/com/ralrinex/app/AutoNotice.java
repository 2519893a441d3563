/*
 * Tracks one background auto-upload round in static flags and opens the notice page over
 * MainActivity when the round ends. A round ends when upload work was seen or the unseen count
 * grew past its baseline. waitUntilIdle arms a round. finishNow, onQueueIdle and onHostReady each
 * decide whether the round has ended, then call maybeShow. maybeShow re-checks the account, the
 * auto-upload setting and that the host is resumed. The showing flag stops a second page; seen or
 * pageClosed clears it.
 */
package com.ralrinex.app;

import android.app.Activity;
import android.content.Context;

/**
 * 后台自动上传完成后的提醒。
 *
 * <p>{@link #waitUntilIdle} 开始等一轮,{@link #finishNow} 在停/切走时收尾,{@link #onQueueIdle}
 * 在队列走空时收尾,{@link #onHostReady} 在宿主页就绪时补一次。收尾时若这一轮有新进的照片,
 * 就在宿主页上弹出提醒页。
 */
public final class AutoNotice {

  /** 正在等这一轮传完。 */
  private static boolean sWaiting;
  /** 开始等待之后,是否见过队列在传。 */
  private static boolean sSawWork;

  /** 这一轮已结束,宿主页回来时还要再试着弹。 */
  private static boolean sRoundDone;
  /** 开始等待时的欠账张数;超出的部分就是这一轮新进的。 */
  private static int sUnseenAtArm;
  /**
   * Set when maybeShow opens the page and reset by seen or pageClosed; while it is set, maybeShow
   * only forwards the newer count.
   */
  private static boolean showing;

  private AutoNotice() {}

  /** 开始(或继续)等这一轮传完:首次进入时记下队列是否在传和当时的欠账张数。 */
  public static void waitUntilIdle(Context c) {
    int unseen = unseenOf(c);
    // Only the first call of a round takes the baseline, so photos arriving during the wait still
    // count as new. For example, a baseline of 3 and a later count of 5 means 2 new.
    if (!sWaiting) {
      sSawWork = UploadQueue.running();
      sUnseenAtArm = unseen;
    } else if (UploadQueue.running()) {
      sSawWork = true;
    }
    sWaiting = true;
    sRoundDone = false;
  }

  /** 还在传就继续等;否则立即结束这一轮并试着弹窗。 */
  public static void finishNow(Activity a) {
    if (UploadQueue.running()) {
      waitUntilIdle(a);
      return;
    }
    sWaiting = false;
    sRoundDone = true;
    maybeShow(a);
  }

  /** 队列状态回调:在传则记一笔;空了且这一轮传过或有新进的,就结束等待并弹窗。 */
  public static void onQueueIdle(Activity a, UploadQueue.State st) {
    if (!sWaiting) return;
    if (st != null && st.working) { sSawWork = true; return; }
    // Idle with no work seen and no growth over the baseline means the round never started, so
    // keep waiting.
    if (!sSawWork && unseenOf(a) <= sUnseenAtArm) return;
    sWaiting = false;
    sRoundDone = true;
    maybeShow(a);
  }

  /** 宿主页就绪时补一次检查。 */
  public static void onHostReady(Activity a) {
    if (sWaiting) {
      if (!UploadQueue.running() && (sSawWork || unseenOf(a) > sUnseenAtArm)) {
        sWaiting = false;
        sRoundDone = true;
        maybeShow(a);
      }
      return;
    }
    if (sRoundDone) maybeShow(a);
  }

  /** 提醒页是否正在显示。 */
  public static boolean showing() { return showing; }

  /** 只在未结束的 MainActivity 上、宿主页处于前台且开了自动上传时弹。 */
  public static void maybeShow(Activity a) {
    if (!(a instanceof MainActivity) || a.isFinishing()) return;
    if (Updater.blockingUi()) {
      AutoLog.note(a, "传完，更新页挡着，先不出");
      return;
    }
    Session.load(a);
    String h = Session.hid(), u = Session.account();
    if (h.isEmpty() || u.isEmpty() || !Prefs.autoUpload(a, h, u)) return;
    int n = Prefs.unseenAuto(a, h, u);
    if (n < 1) {
      // Cleared so this note is logged once per round that had work.
      if (sSawWork) { AutoLog.note(a, "传完，这一轮没有新进的"); sSawWork = false; }
      return;
    }
    if (!((MainActivity) a).hostResumed()) return;
    if (showing) {
      // 已在显示:把最新张数送进已开的提醒页
      AutoUploadNoticeActivity.open(a, n);
      return;
    }
    showing = true;
    AutoLog.note(a, "传完，弹出 " + n + " 张");
    AutoUploadNoticeActivity.open(a, n);
  }

  /** 看过:清掉欠账张数,刷新桌面角标和页内角标。 */
  public static void seen(Context c) {
    if (c == null) return;
    Context a = c.getApplicationContext();
    Session.load(a);
    Prefs.clearUnseenAuto(a, Session.hid(), Session.account());
    LauncherBadge.apply(a);
    showing = false;
    if (c instanceof MainActivity) ((MainActivity) c).paintMeBadge();
  }

  /** 提醒页关了:复位显示标志。 */
  public static void pageClosed() { showing = false; }

  private static int unseenOf(Context c) {
    if (c == null) return 0;
    Session.load(c);
    String h = Session.hid(), u = Session.account();
    if (h.isEmpty() || u.isEmpty()) return 0;
    return Prefs.unseenAuto(c, h, u);
  }
}
