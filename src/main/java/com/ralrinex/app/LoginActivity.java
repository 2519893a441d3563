/*
 * Runs the local-host sign-in screen. On create it searches the LAN for album hosts and offers
 * three ways forward: pick one of several found hosts, type an address by hand, or switch to cloud
 * mode. findHost and checkTyped do their network work inside Bg.run and handle the result in a
 * Bg.Done callback, where use records the chosen host. mBase, mHid, mFound, mFinding and mBusy are
 * shared state that paintHostChrome and paintForm read to decide what is shown and enabled, so
 * changes to them are followed by a repaint. Login and recovery both refuse to start while mBase
 * is empty.
 */
package com.ralrinex.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 登录。
 *
 * 打开就自己去找局域网里的相册主机，找到就用；找不到可以手工输入主机地址，或者「改用云端主机」。
 */
public class LoginActivity extends AppCompatActivity {
    /**
     * Alpha given to controls that are disabled, so they look faded rather than hidden.
     */
    private static final float DIM = 0.4f;

    /**
     * Intent extra key; a non-empty value is shown as an alert as soon as the screen opens.
     */
    public static final String EXTRA_MSG = "msg";

    private EditText mAccount;
    private EditText mPassword;
    private View mPasswordBox;
    private ImageView mPasswordEye;
    private EditText mHost;
    private Button mLogin;
    private View mForgot;
    private TextView mStatus;
    private ProgressBar mSpin;
    private View mDot;
    private TextView mMissHint;
    private TextView mHostListTitle;
    private LinearLayout mHostList;
    private View mHostBox;

    /**
     * Empty means no host has been chosen; the login and forgot handlers check this before acting.
     * mHid is the chosen host's id and may stay empty.
     */
    private String mBase = "";
    private String mHid = "";
    /**
     * Hosts from the last search plus any reached by a typed address, with cloud bases removed;
     * paintHosts lists them.
     */
    private final List<Api.Host> mFound = new ArrayList<Api.Host>();
    /**
     * True while a search runs; findHost returns early when it is set, so tapping retry mid-search
     * does not start a second search.
     */
    private boolean mFinding = false;
    /**
     * True while a login request is pending; paintForm keeps the login button disabled during that
     * time.
     */
    private boolean mBusy = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        LauncherBadge.apply(this);
        InboxJob.sync(this);
        Updater.watch(this);

        mAccount = findViewById(R.id.account);
        mPassword = findViewById(R.id.password);
        mPasswordBox = findViewById(R.id.password_box);
        mPasswordEye = findViewById(R.id.password_eye);
        Ui.bindPasswordEye(mPassword, mPasswordEye);
        mHost = findViewById(R.id.host);
        mLogin = findViewById(R.id.login);
        mForgot = findViewById(R.id.forgot);
        mStatus = findViewById(R.id.status);
        mSpin = findViewById(R.id.host_spin);
        mDot = findViewById(R.id.host_dot);
        mMissHint = findViewById(R.id.host_miss);
        mHostListTitle = findViewById(R.id.host_list_title);
        mHostList = findViewById(R.id.host_list);
        mHostBox = findViewById(R.id.host_box);

        ((TextView) findViewById(R.id.switch_mode)).setText(R.string.login_switch_cloud);
        Ui.bindHostBuy((TextView) findViewById(R.id.host_buy));

        // 再次打开自动带上上次的账号
        Session.load(this);
        mAccount.setText(Session.account());
        if (!Session.account().isEmpty()) {
            mPassword.requestFocus();
        }

        String msg = getIntent().getStringExtra(EXTRA_MSG);
        if (!TextUtils.isEmpty(msg)) {
            fail(msg);
        }

        mLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin();
            }
        });
        mForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // RecoverActivity receives the base as its "base" extra, so it cannot be opened
                // without a chosen host.
                if (mBase.isEmpty()) {
                    fail(mFinding ? "还在找主机，稍等一下" : "还没连上相册主机");
                    return;
                }
                Intent intent = new Intent(LoginActivity.this, RecoverActivity.class);
                intent.putExtra("base", mBase);
                startActivity(intent);
            }
        });
        findViewById(R.id.switch_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is saved before switching, and finish drops this screen so Back does
                // not return to local login.
                Prefs.setMode(LoginActivity.this, "cloud");
                startActivity(new Intent(LoginActivity.this, CloudLoginActivity.class));
                finish();
            }
        });
        findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 手填框亮着且填了地址就试这个地址，否则重新找一遍
                String typed = mHost.getText().toString();
                // paintHostChrome shows the manual box only when no host was found, so a typed
                // address is tried only in that state.
                if (mHostBox.getVisibility() == View.VISIBLE && !typed.trim().isEmpty()) {
                    checkTyped(typed);
                } else {
                    findHost();
                }
            }
        });

        // A search starts on every creation of the screen.
        findHost();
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
        // 拿到焦点时看一眼剪贴板里有没有邀请
        if (hasFocus) {
            InviteJoin.checkClipboard(this);
        }
    }

    /** 在局域网里找相册主机，顺带再试一下上次用过的本地地址。 */
    private void findHost() {
        if (mFinding) {
            return;
        }
        mFinding = true;
        // Clearing the chosen host here makes paintForm disable login and recovery until the
        // search settles.
        mBase = "";
        mHid = "";
        mFound.clear();
        mHostList.setVisibility(View.GONE);
        mHostListTitle.setVisibility(View.GONE);
        say(getString(R.string.login_host_finding));
        paintHostChrome();

        // The first address to re-check is the last base used, or the last local base when the
        // last one was cloud.
        String first = Prefs.base(this);
        if (Discovery.isCloudBase(first)) {
            // 上次走的是云端，就改试上次的本地地址
            first = Prefs.localBase(this);
        }
        // 上次不是云端才按钉住的主机来挑
        final String pinned = !Discovery.isCloudBase(Prefs.base(this)) ? Prefs.pinnedHid(this) : "";
        final String seen = first;
        Bg.run(new Callable<List<Api.Host>>() {
            @Override
            public List<Api.Host> call() {
                List<Api.Host> all = Discovery.findAll(LoginActivity.this,
                        new Discovery.Progress() {
                            @Override
                            public void onStep(final String text) {
                                // Progress callbacks arrive on the background thread, so each one
                                // is posted to the main thread before it touches mStatus.
                                Bg.onMain(new Runnable() {
                                    @Override
                                    public void run() {
                                        say(text);
                                    }
                                });
                            }
                        });
                // A null scan result is treated as an empty list.
                if (all == null) {
                    all = new ArrayList<Api.Host>();
                }
                dropCloud(all);
                // The last address is pinged directly only when it is local and the scan missed
                // it. For example, with a scan that found A and B and a last base of C, C is
                // pinged with a 2000 ms timeout, then migrateBase(C) if that fails. A host that
                // answers with an id not already listed is put first, so it becomes the default
                // pick.
                if (!seen.isEmpty() && !Discovery.isCloudBase(seen) && !containsBase(all, seen)) {
                    // 扫描没扫到上次的地址，就直接去问一下；不通再试迁移后的地址
                    Api.Host seenHost = Api.ping(seen, 2000);
                    if (seenHost == null) {
                        seenHost = Api.ping(Discovery.migrateBase(seen), 2000);
                    }
                    if (seenHost != null && !containsHid(all, seenHost.hid)) {
                        all.add(0, seenHost);
                    }
                }
                return all;
            }
        }, new Bg.Done<List<Api.Host>>() {
            @Override
            public void run(List<Api.Host> all) {
                // Cleared first so the paintHostChrome calls below and in use see the search as
                // finished.
                mFinding = false;

                mFound.clear();
                if (all != null) {
                    // Filtered again because a host added from the ping above is not filtered by
                    // the first dropCloud call.
                    dropCloud(all);
                    mFound.addAll(all);
                }
                if (mFound.isEmpty()) {
                    paintHostChrome();
                    fail("在 " + Discovery.subnetLabel(LoginActivity.this) + " 这一段里没找到相册。\n"
                            + "· 手机和主机是不是在同一个 Wi-Fi 上？（访客网络不行）\n"
                            + "· 主机的网页在电脑上打得开吗？打不开就是主机那边没跑起来。\n"
                            + "· 打得开但这里找不到，多半是主机的防火墙拦着。\n"
                            + "也可以在下面手工输主机地址。");
                    return;
                }
                // 有钉住的就用钉住的，没有用列表第一台
                Api.Host pick = mFound.get(0);
                if (!pinned.isEmpty()) {
                    for (int j = 0; j < mFound.size(); j++) {
                        if (pinned.equals(mFound.get(j).hid)) {
                            pick = mFound.get(j);
                            break;
                        }
                    }
                }
                use(pick);
            }
        });
    }

    /** 拿定一台：记下、预填账号、刷界面。 */
    private void use(Api.Host host) {
        // Anonymous hosts are not pinned, and the account field keeps whatever is already typed.
        mBase = host.base;
        mHid = host.hid;
        if (!host.anonymous()) {
            Session.pinHost(this, host);
            mAccount.setText(Prefs.accountOf(this, host.hid));
        }
        // After the pin, so the base is stored under this host's hid, not the last one's.
        Session.setBase(this, mBase);
        paintHosts();
        paintHostChrome();
    }

    /** 找到不止一台时列出来，标出当前落在哪台。 */
    private void paintHosts() {
        // Rows are rebuilt on each call, so a repaint after use moves the "current" mark.
        mHostList.removeAllViews();
        if (mFound.isEmpty() || mBase.isEmpty()) {
            mHostList.setVisibility(View.GONE);
            mHostListTitle.setVisibility(View.GONE);
            return;
        }
        // A single host needs no chooser, so the list stays hidden.
        if (mFound.size() == 1) {
            mHostListTitle.setVisibility(View.GONE);
            mHostList.setVisibility(View.GONE);
            return;
        }
        mHostListTitle.setVisibility(View.VISIBLE);
        mHostList.setVisibility(View.VISIBLE);
        mHostListTitle.setText(getString(R.string.login_host_many, mFound.size()));

        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = 0; i < mFound.size(); i++) {
            final Api.Host host = mFound.get(i);
            View row = inflater.inflate(R.layout.item_hub, mHostList, false);
            // A row counts as current when its base matches or its id matches a non-empty mHid, so
            // the same machine seen at another address is still marked.
            boolean current = host.base.equals(mBase) || (!mHid.isEmpty() && mHid.equals(host.hid));
            ((TextView) row.findViewById(R.id.label)).setText(HostPickActivity.shortHost(host.base));
            TextView statTag = row.findViewById(R.id.status);
            if (current) {
                statTag.setVisibility(View.VISIBLE);
                statTag.setText("当前连接");
                statTag.setTextColor(ContextCompat.getColor(this, R.color.brand));
            }
            ((TextView) row.findViewById(R.id.note)).setText(hostNote(host, current));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the row that is already in use does nothing.
                    if (host.base.equals(mBase)) {
                        return;
                    }
                    use(host);
                }
            });
            mHostList.addView(row);
        }
    }

    /**
     * Builds the hint under a row in a fixed order: current host, then anonymous host, then a
     * remembered account, then a host never used.
     */
    private String hostNote(Api.Host host, boolean current) {
        if (current) {
            return "登录会进这一台";
        }
        if (host.anonymous()) {
            return "这台的相册程序版本比较旧。点这里换成这一台。";
        }
        String who = Prefs.accountOf(this, host.hid);
        if (!who.isEmpty()) {
            return "以前用账号 " + who + " 登录过。点这里换成这一台。";
        }
        return "还没在这台上登录过。点这里换成这一台。";
    }

    /** 云端地址不混进本地列表。 */
    private static void dropCloud(List<Api.Host> hosts) {
        // Walking backwards keeps removal from skipping the element that shifts into the removed
        // index.
        for (int i = hosts.size() - 1; i >= 0; i--) {
            if (Discovery.isCloudBase(hosts.get(i).base)) {
                hosts.remove(i);
            }
        }
    }

    /**
     * Exact string match on base, so differently written forms of one address count as different.
     */
    private static boolean containsBase(List<Api.Host> hosts, String base) {
        for (int i = 0; i < hosts.size(); i++) {
            if (base.equals(hosts.get(i).base)) {
                return true;
            }
        }
        return false;
    }

    /** 按机器认，不按地址。 */
    private static boolean containsHid(List<Api.Host> hosts, String hid) {
        // A missing or empty id never matches, so hosts without an id are never treated as
        // duplicates by machine.
        if (hid == null || hid.isEmpty()) {
            return false;
        }
        for (int i = 0; i < hosts.size(); i++) {
            if (hid.equals(hosts.get(i).hid)) {
                return true;
            }
        }
        return false;
    }

    private void checkTyped(String raw) {
        // An empty result means the input could not be parsed into an address.
        final String base = Discovery.normalizeInput(this, raw);
        if (base.isEmpty()) {
            fail("这个地址看不懂。写成 192.168.1.9 ，网站不在 80 端口就写成 192.168.1.9:8080。");
            return;
        }
        // Both the normalized and the raw text are checked, so a cloud address is caught in either
        // form.
        if (Discovery.isCloudBase(base) || Discovery.isCloudBase(raw)) {
            fail("这是云端地址。点下面的「改用云端主机」。");
            return;
        }
        say("正在试 " + base + " …");
        Bg.run(new Callable<Api.Host>() {
            @Override
            public Api.Host call() {
                // A manual check waits 10000 ms, longer than the 2000 ms pings made during a
                // search.
                return Api.ping(base, 10000);
            }
        }, new Bg.Done<Api.Host>() {
            @Override
            public void run(Api.Host host) {
                if (host != null) {
                    // 按机器和地址去重
                    if (!containsHid(mFound, host.hid) && !containsBase(mFound, host.base)) {
                        // Appended at the end, so the scan order of earlier hosts is kept; use
                        // then repaints the list.
                        mFound.add(host);
                    }
                    use(host);
                } else {
                    paintHostChrome();
                    fail("这个地址上没有相册。\n"
                            + "· IP 对吗？在主机上开个命令行敲 ipconfig 看一眼\n"
                            + "· 网站不在 80 端口的话要写成 192.168.1.9:8080");
                }
            }
        });
    }

    private void doLogin() {
        // The account is trimmed but the password is sent exactly as typed.
        final String account = mAccount.getText().toString().trim();
        final String password = mPassword.getText().toString();
        if (account.isEmpty() || password.isEmpty()) {
            fail("账号和密码都要填");
            return;
        }
        if (mBase.isEmpty()) {
            fail(mFinding ? "还在找主机，稍等一下" : "还没连上相册主机");
            return;
        }

        // Setting busy and repainting disables the login button, so a second tap cannot send a
        // second request.
        mBusy = true;
        paintForm();
        Bg.run(new Callable<Api.Res>() {
            @Override
            public Api.Res call() {
                return Session.login(LoginActivity.this, mBase, account, password);
            }
        }, new Bg.Done<Api.Res>() {
            @Override
            public void run(Api.Res res) {
                mBusy = false;
                paintForm();
                // A null result gets a generic message; a failed result shows the server's
                // message.
                if (res == null) {
                    fail("登录时出错了，再试一次。");
                } else if (!res.ok()) {
                    fail(res.msg);
                } else {
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    // Finishing means Back from the main screen does not return here.
                    finish();
                }
            }
        });
    }

    private void say(String text) {
        mStatus.setText(text);
    }

    /** 按在找主机、找到了、没找到三种情况刷主机那一栏。 */
    private void paintHostChrome() {
        // Three states: searching shows only the spinner; a chosen host shows the dot and hides
        // the manual box; otherwise the miss hint and manual box appear.
        if (mFinding) {
            mSpin.setVisibility(View.VISIBLE);
            mDot.setVisibility(View.GONE);
            mMissHint.setVisibility(View.GONE);
            mHostBox.setVisibility(View.GONE);
        } else if (!mBase.isEmpty()) {
            mSpin.setVisibility(View.GONE);
            mDot.setVisibility(View.VISIBLE);
            mMissHint.setVisibility(View.GONE);
            // 找到主机就藏掉手填框
            mHostBox.setVisibility(View.GONE);
            say(getString(R.string.login_host_now, HostPickActivity.shortHost(mBase)));
        } else {
            mSpin.setVisibility(View.GONE);
            mDot.setVisibility(View.GONE);
            mMissHint.setVisibility(View.VISIBLE);
            mHostBox.setVisibility(View.VISIBLE);
            say(getString(R.string.login_host_missing));
        }
        // Every host-bar repaint also refreshes the form, since enablement depends on the same
        // fields.
        paintForm();
    }

    /** 没主机也没在找就不让填；没主机或正在登录时登录按钮不可用。 */
    private void paintForm() {
        // enabled lets the user type during a search; ready also needs no login in flight. For
        // example, while searching, enabled is true and ready is false.
        boolean host = !mBase.isEmpty();
        boolean enabled = host || mFinding; // 找主机的这阵子也可以先填
        boolean ready = host && !mBusy;

        // 原先不可用、这次变成可用时要挪一下焦点
        boolean wasEnabled = mAccount.isEnabled();

        float on = enabled ? 1f : DIM;
        float go = ready ? 1f : DIM;
        mAccount.setEnabled(enabled);
        mPassword.setEnabled(enabled);
        mPasswordEye.setEnabled(enabled);
        mAccount.setAlpha(on);
        mPasswordBox.setAlpha(on);
        mLogin.setEnabled(ready);
        mLogin.setAlpha(go);
        mForgot.setEnabled(ready);
        mForgot.setAlpha(go);

        // When the fields first become usable, focus goes to the password if an account is already
        // filled, otherwise to the account.
        if (!wasEnabled && enabled) {
            if (mAccount.getText().length() > 0) {
                mPassword.requestFocus();
            } else {
                mAccount.requestFocus();
            }
        }
    }

    /**
     * Every error and hint on this screen goes through Ui.alert.
     */
    private void fail(String message) {
        Ui.alert(this, message);
    }
}
