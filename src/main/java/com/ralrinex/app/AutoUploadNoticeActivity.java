/*
 * Shows how many new photos an auto-upload round added. SINGLE_TOP reuses the top instance, so a
 * later open from AutoNotice.maybeShow only refreshes the count through onNewIntent. The scrim,
 * the ok button, back and the go button all call AutoNotice.seen, and onDestroy resets the showing
 * flag whichever way the page closes.
 */
package com.ralrinex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

/**
 * 后台自动上传完成时在主程序里弹出的提醒页:告诉用户有几张新照片进了相册。
 */
public class AutoUploadNoticeActivity extends AppCompatActivity {
  private static final String EXTRA_N = "n";

  /** 打开提醒页;张数由调用方给出。 */
  public static void open(Context ctx, int unseen) {
    Intent it = new Intent(ctx, AutoUploadNoticeActivity.class);
    it.putExtra(EXTRA_N, unseen);
    it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    ctx.startActivity(it);
  }

  @Override protected void onCreate(Bundle b) {
    super.onCreate(b);
    setContentView(R.layout.activity_auto_notice);

    bind(getIntent());
    findViewById(R.id.scrim).setOnClickListener(v -> ok());
    findViewById(R.id.go).setOnClickListener(v -> {
      AutoNotice.seen(this);
      // 回到主页的时间线
      Intent it = new Intent(this, MainActivity.class);
      it.putExtra("tab", 0);
      it.putExtra("home", "timeline");
      // CLEAR_TOP with SINGLE_TOP returns to an existing MainActivity in the task and drops what
      // sits above it, instead of stacking a new one.
      it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startActivity(it);
      finish();
    });
    findViewById(R.id.ok).setOnClickListener(v -> ok());
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override public void handleOnBackPressed() { ok(); }
    });
  }

  @Override protected void onNewIntent(Intent it) {
    // 已在栈顶时再次打开:刷新张数
    super.onNewIntent(it);
    setIntent(it);
    bind(it);
  }

  private void bind(Intent it) {
    int n = it != null ? it.getIntExtra(EXTRA_N, 0) : 0;
    // A missing extra or a zero count still reads as one photo.
    if (n < 1) n = 1; // 至少显示 1 张
    String t = n == 1 ? "有 1 张新照片进了相册" : "有 " + n + " 张新照片进了相册";
    ((TextView) findViewById(R.id.title)).setText(t);
  }

  /** 看过:清掉这一轮的欠账并关闭。 */
  private void ok() {
    AutoNotice.seen(this);
    finish();
  }

  @Override protected void onDestroy() {
    AutoNotice.pageClosed(); // 不论从哪个出口关掉,都复位显示标志
    super.onDestroy();
  }
}
