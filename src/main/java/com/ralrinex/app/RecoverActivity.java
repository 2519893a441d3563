/*
 * Resets a forgotten password with two unauthenticated requests to the host's bind endpoint.
 * `start` checks the two password fields and `BleKey.unlockBlocked`, then asks for a challenge
 * (act=challenge). `BleKey.sign` signs the challenge, and only its success callback calls `send`,
 * which posts act=recover with the signature and the new password. Every failure path goes through
 * `fail`, which unlocks the inputs and relabels the button for a retry. On success a toast
 * confirms the change and the activity closes.
 */
package com.ralrinex.app;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 忘记密码：主机出一道挑战，这台手机的蓝牙钥匙签名，连同新密码交回主机。
 * 主机一侧和绑定钥匙同一个地址 api/blekey_bind.php，act=challenge / act=recover，不带 token。
 */
public class RecoverActivity extends AppCompatActivity {

    private static final String PATH = "api/blekey_bind.php";

    private String mBase = "";
    private EditText mPwd;
    private EditText mPwd2;
    private Button mOk;
    private TextView mStatus;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_recover);
        Ui.edgeToEdge(this, true);
        Ui.padTop(findViewById(R.id.root));
        String b = getIntent().getStringExtra("base");
        // The host address comes only from the "base" intent extra; a missing extra becomes "" and
        // is passed on as it is.
        mBase = b == null ? "" : b;
        mPwd = findViewById(R.id.new_pwd);
        mPwd2 = findViewById(R.id.new_pwd2);
        mOk = findViewById(R.id.ok);
        mStatus = findViewById(R.id.status);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        mOk.setOnClickListener(v -> start());
    }

    private void start() {
        final String pwd = mPwd.getText().toString();
        // An empty password and a mismatched confirmation each get their own message, and no
        // request is sent.
        if (pwd.isEmpty() || !pwd.equals(mPwd2.getText().toString())) {
            say(pwd.isEmpty() ? "新密码要填，还要再确认一遍" : "两次新密码不一样");
            return;
        }
        // A non-null return is the message that explains why the key cannot be used right now;
        // null means go ahead.
        String blocked = BleKey.unlockBlocked(this);
        if (blocked != null) {
            say(blocked);
            return;
        }
        busy(true);
        say("正在向主机要验证题…");
        // The same device id is sent under both "device" and "deviceid", here and in `send`.
        final String device = Prefs.deviceId(this);
        Bg.run(() -> Api.callPath(mBase, PATH, Api.form("act", "challenge",
                "device", device, "deviceid", device), "", 10000), r -> {
            // Results that arrive after the page started closing are dropped, so no closing views
            // are touched.
            if (isFinishing()) return;
            // A missing challenge in an ok response is treated like a failed request, so `sign`
            // never receives an empty string.
            String challenge = r == null ? "" : r.info.optString("challenge", "");
            if (r == null || !r.ok() || challenge.isEmpty()) {
                fail(r == null || r.msg.isEmpty() ? "连不上相册主机" : r.msg);
                return;
            }
            BleKey.sign(this, challenge, new BleKey.Done<String>() {
                @Override public void ok(String sign) { send(device, sign, pwd); }
                @Override public void fail(String msg) {
                    // Only failures that `BleKey.isNeedRekey` recognises trigger a key rebuild;
                    // any other message is shown as it is.
                    if (!BleKey.isNeedRekey(msg)) {
                        RecoverActivity.this.fail(msg);
                        return;
                    }
                    // 钥匙坏了：换一把新的，提示再试
                    Bg.run(() -> {
                        BleKey.recreateKey();
                        // A null result in the callback below is read as the rebuild having
                        // failed. Either way the user must press retry, because `fail` re-enables
                        // the button.
                        return true;
                    }, ok -> RecoverActivity.this.fail(ok == null ? "手机钥匙解不开，也重建不了。请用记得的密码登录，或在主机执行 php _tools/reset_pwd.php"
                            : "手机钥匙已经重建。请再试一次；仍不行就先用记得的密码登录一次，或在主机执行 php _tools/reset_pwd.php"));
                }
            });
        });
    }

    private void send(String device, String sign, String pwd) {
        say("正在设新密码…");
        Bg.run(() -> Api.callPath(mBase, PATH, Api.form("act", "recover",
                "device", device, "deviceid", device, "sign", sign, "password", pwd), "", 10000), r -> {
            // Same guard as in `start`: ignore the reply once the page is finishing.
            if (isFinishing()) return;
            if (r == null || !r.ok()) {
                // With no response at all, a fixed unreachable-host message is shown; otherwise
                // the host's own message is shown.
                fail(r == null ? "连不上相册主机" : r.msg);
                return;
            }
            Toast.makeText(this, r.msg.isEmpty() ? "密码改好了，用新密码登录吧" : r.msg,
                    Toast.LENGTH_LONG).show();
            finish();
        });
    }

    private void fail(String msg) {
        say(msg);
        busy(false);
        mOk.setText(R.string.recover_retry);
    }

    private void busy(boolean on) {
        mOk.setEnabled(!on);
        mPwd.setEnabled(!on);
        mPwd2.setEnabled(!on);
    }

    private void say(String msg) {
        mStatus.setText(msg);
    }
}
