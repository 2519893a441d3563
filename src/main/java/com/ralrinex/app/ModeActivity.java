/*
 * Lets the user choose the local or cloud backend, stores the choice, and opens the main page when
 * the current login already matches, otherwise the matching login page. The activity then
 * finishes, so Back does not return to it.
 */
package com.ralrinex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 选后台：本地或云端。选完进下一页并关掉自己。
 */
public class ModeActivity extends AppCompatActivity {

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        setContentView(R.layout.activity_mode);
        Ui.bindHostBuy((TextView) findViewById(R.id.host_buy));
        Session.load(this);
        findViewById(R.id.mode_local).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { pick("local"); }
        });
        findViewById(R.id.mode_cloud).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { pick("cloud"); }
        });
    }

    // 拿到窗口焦点后才读剪贴板里的邀请链接。
    @Override public void onWindowFocusChanged(boolean has) {
        super.onWindowFocusChanged(has);
        if (has) InviteJoin.checkClipboard(this);
    }

    private void pick(String m) {
        Prefs.setMode(this, m);
        Prefs.setModePromptVer(this, 222);  // 记下已选过后台
        // 已登录且当前 base 与所选后台一致：直接进主页；否则按后台类型进对应登录页。
        boolean cloud = "cloud".equals(m);
        // Example: logged in against a non-cloud base but "cloud" picked gives aligned false, so
        // CloudLoginActivity opens.
        boolean aligned = Session.loggedIn()
                && Discovery.isCloudBase(Session.base()) == cloud;
        Class<?> t = aligned ? MainActivity.class
                : (cloud ? CloudLoginActivity.class : LoginActivity.class);
        Intent i = new Intent(this, t);
        startActivity(i);
        // Removes this screen from the back stack after the next page starts.
        finish();
    }
}
