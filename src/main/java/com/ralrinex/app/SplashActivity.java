/*
 * Shows the launch screen, animates it, and then routes to the next screen. The logo and slogan
 * fade in with staggered delays, and their end actions start the logo's breathing and the slogan's
 * shimmer. A delayed runnable calls leave after HOLD_MS. leave picks ModeActivity, MainActivity or
 * a login screen from Prefs and Session, then finishes the activity. mLeft makes leave run at most
 * once and stops the end actions from starting animations after leaving.
 */
package com.ralrinex.app;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 启动页：logo 渐显后呼吸、标语渐显后闪光，停留 5 秒后按模式与登录状态跳转。
 */
public class SplashActivity extends AppCompatActivity {

    private static final int HOLD_MS = 5000;   // 启动页停留 5 秒

    private View mRoot;
    private ImageView mLogo;
    private ShimmerTextView mSlogan;
    private AnimatorSet mBreath;
    /**
     * This becomes true as soon as leave commits to navigating. The animation end actions check
     * it, so a fade that finishes late does not start the breathing or the shimmer.
     */
    private boolean mLeft;

    private final Runnable mGo = new Runnable() {
        @Override public void run() { leave(); }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_splash);
        Ui.edgeToEdge(this, true);

        mRoot   = findViewById(R.id.root);
        mLogo   = findViewById(R.id.logo);
        mSlogan = findViewById(R.id.slogan);

        // 初始隐藏，由下方动画渐显。
        mLogo.setAlpha(0f); mLogo.setScaleX(0.86f); mLogo.setScaleY(0.86f);
        mSlogan.setAlpha(0f); mSlogan.setTranslationY(Ui.dp(this, 12));

        // 启动更新监测。
        Updater.watch(this);

        // 渐显 logo，0.64 秒完成。
        mLogo.animate().alpha(1f).scaleX(1f).scaleY(1f)
            .setStartDelay(80).setDuration(640).setInterpolator(new DecelerateInterpolator())
            .withEndAction(new Runnable() { @Override public void run() {
                if (!mLeft) startBreath();
            }}).start();
        // 渐显标语，晚于 logo 开始。
        mSlogan.animate().alpha(1f).translationY(0f)
            .setStartDelay(420).setDuration(640).setInterpolator(new DecelerateInterpolator())
            .withEndAction(new Runnable() { @Override public void run() {
                if (!mLeft) mSlogan.startShimmer();
            }}).start();

        Session.load(this);
        // 后台异步恢复底座地址，不阻塞渐显动画。
        Session.recoverHostAsync(null);

        mRoot.postDelayed(mGo, HOLD_MS);
    }

    /** 圆标呼吸：缩放往返、无限循环。 */
    private void startBreath() {
        // Both scale animators repeat in REVERSE, so the logo goes 1 → 1.055 → 1. Each leg takes
        // the set's 1800 ms, making one full breath 3.6 s long.
        ObjectAnimator sx = ObjectAnimator.ofFloat(mLogo, View.SCALE_X, 1f, 1.055f);
        ObjectAnimator sy = ObjectAnimator.ofFloat(mLogo, View.SCALE_Y, 1f, 1.055f);
        sx.setRepeatCount(ValueAnimator.INFINITE); sy.setRepeatCount(ValueAnimator.INFINITE);
        sx.setRepeatMode(ValueAnimator.REVERSE);   sy.setRepeatMode(ValueAnimator.REVERSE);
        mBreath = new AnimatorSet();
        mBreath.setDuration(1800);
        mBreath.setInterpolator(new AccelerateDecelerateInterpolator());
        mBreath.playTogether(sx, sy);
        mBreath.start();
    }

    /**
     * This is true when the stored cloud preference agrees with whether the current base address
     * is a cloud base. Example: Prefs.cloud true with a non-cloud base gives false, and leave then
     * routes to CloudLoginActivity.
     */
    private boolean modeMatches() {
        boolean cloudNet = Discovery.isCloudBase(Session.base());
        return Prefs.cloud(this) == cloudNet;
    }

    private void leave() {
        if (mLeft || isFinishing()) return;
        mLeft = true;
        mRoot.removeCallbacks(mGo);
        if (mBreath != null) mBreath.cancel();
        Session.load(this);
        // 未选模式或模式提示版本不符时先进模式选择页。
        Class<?> next;
        // The mode screen takes priority whenever no mode is stored or the stored prompt version
        // differs from 222, whatever the login state.
        if (Prefs.mode(this).isEmpty() || Prefs.modePromptVer(this) != 222) {
            next = ModeActivity.class;
        } else {
            // 已登录且模式与当前底座一致 → 直进主页；否则进对应的登录页。
            if (Session.loggedIn() && modeMatches()) next = MainActivity.class;
            else next = Prefs.cloud(this) ? CloudLoginActivity.class : LoginActivity.class;
        }
        startActivity(new Intent(this, next));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    @Override protected void onDestroy() {
        // This removes the pending mGo in case the activity is destroyed before the 5 s hold ends,
        // so leave cannot run afterwards. The null check covers onCreate exiting before mRoot was
        // assigned.
        if (mRoot != null) mRoot.removeCallbacks(mGo);
        if (mBreath != null) mBreath.cancel();
        super.onDestroy();
    }
}
