/*
 * Signs in to a cloud host. It checks four fields, expands and normalizes the host entry into an
 * HTTPS base, then pings the host and calls Session.login in the background through Bg.run. The
 * result callback either opens MainActivity or shows the message. On create it also applies the
 * launcher badge, syncs the inbox and starts update watching; each resume attaches and checks the
 * updater. Regaining window focus checks the clipboard for an invite.
 */
package com.ralrinex.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.Callable;

/**
 * 云端登录:账号、密码、主机编号、连接安全码都要填,主机地址走 HTTPS。
 */
public class CloudLoginActivity extends AppCompatActivity {

    private EditText mAccount;
    private EditText mPassword;
    private EditText mHost;
    private EditText mCode;
    private Button mLogin;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_login);

        LauncherBadge.apply(this);
        InboxJob.sync(this);
        Updater.watch(this);

        mAccount = findViewById(R.id.account);
        mPassword = findViewById(R.id.password);
        Ui.bindPasswordEye(mPassword, (ImageView) findViewById(R.id.password_eye));
        mHost = findViewById(R.id.host);
        mCode = findViewById(R.id.code);
        mLogin = findViewById(R.id.login);

        ((TextView) findViewById(R.id.switch_mode))
                .setText(R.string.login_switch_local);

        Ui.bindHostBuy((TextView) findViewById(R.id.host_buy));
        Discovery.watchCloudLabel(this, mHost);

        // A "msg" extra is shown as soon as the screen opens, so another screen can hand over an
        // error.
        final String msg = getIntent().getStringExtra("msg");
        if (msg != null && !msg.isEmpty()) fail(msg);

        mLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin();
            }
        });
        findViewById(R.id.invite_join).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InviteJoin.ask(CloudLoginActivity.this);
            }
        });
        findViewById(R.id.switch_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching stores "local" mode before opening LoginActivity, and this screen
                // finishes.
                Prefs.setMode(CloudLoginActivity.this, "local");
                startActivity(new Intent(CloudLoginActivity.this, LoginActivity.class));
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Updater.attach(this);
        Updater.check(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The clipboard is rechecked on every focus gain, for example after returning from another
        // app.
        if (hasFocus) InviteJoin.checkClipboard(this);
    }

    private void doLogin() {
        final String account = mAccount.getText().toString().trim();
        // The password is not trimmed, so leading or trailing spaces stay part of it.
        final String password = mPassword.getText().toString();
        final String host = mHost.getText().toString().trim();
        final String code = mCode.getText().toString().trim();
        if (account.isEmpty() || password.isEmpty() || host.isEmpty() || code.isEmpty()) {
            fail("账号、密码、主机编号、连接安全码都要填");
            return;
        }
        final String expanded = Discovery.expandCloudHost(this, host);
        final String base = Discovery.normalizeHttps(this, expanded);
        // An empty base means the host entry could not be turned into an address.
        if (base.isEmpty()) {
            fail("主机编号没看懂");
            return;
        }
        // The button stays disabled until the callback, which re-enables it whatever the outcome,
        // so one tap makes one attempt.
        mLogin.setEnabled(false);
        // The host label is saved before any network call, so it is kept even if login fails.
        Prefs.setCloudHost(this, Discovery.cloudHostLabel(this, expanded));
        Bg.run(
                new Callable<Api.Res>() {
                    @Override
                    public Api.Res call() {
                        final Api.Host ping = Api.ping(base, 10_000);
                        // A failed ping returns code -1 with its own message and skips the login
                        // call.
                        if (ping == null) return new Api.Res(-1, "连不上这台主机", null);
                        return Session.login(CloudLoginActivity.this, base, account, password, code);
                    }
                },
                new Bg.Done<Api.Res>() {
                    @Override
                    public void run(Api.Res res) {
                        mLogin.setEnabled(true);
                        if (res != null && res.ok()) {
                            startActivity(new Intent(CloudLoginActivity.this, MainActivity.class));
                            finish();
                        } else {
                            // A null result falls back to a generic failure text.
                            fail(res == null ? "登录失败" : res.msg);
                        }
                    }
                });
    }

    private void fail(@NonNull String msg) {
        Ui.alert(this, msg);
    }
}
