/*
 * Shows the drive attached to the host, lets this phone claim or disclaim it, and lets the owner
 * control the import. onCreate paints a cached Usb.last that would not close the page, then
 * refresh asks the host for usb_status in the background, and paint picks the title, note and
 * buttons from the parsed status. A self-reposting Runnable polls every two seconds between
 * onResume and onPause. Taps go through act, which allows one request at a time through mBusy,
 * caches and repaints the reply, or returns to the main tab after a "not me" answer. A reset reply
 * in either path sends the user to login.
 */
package com.ralrinex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * 主机上插着的 U 盘或移动硬盘：先问是不是自己插的，认领后显示导入进度，能控制的人可以暂停、继续、弹出。
 *
 * <p>页面开着的时候每隔一会儿向主机问一次状态。</p>
 */
public class UsbActivity extends AppCompatActivity {

    private static final long POLL_MS = 2000L;
    /**
     * Static and shared by every instance, bound to the main looper, so mPoll always runs on the
     * UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private TextView mTitle, mLabel, mCount, mNote, mNow, mPause, mEject, mSecondary;
    private ProgressBar mBar;
    private View mFoot, mOwnerRow;
    private Button mPrimary;

    /**
     * Whatever paint last received, possibly null; onPrimary, onPauseOrResume and the label click
     * all read it.
     */
    private Usb.Status mStatus;
    /**
     * True while an act request is in flight; act drops new actions until the reply callback
     * clears it.
     */
    private boolean mBusy;
    /** 点下「不是我」之后要回推荐页 */
    private boolean mLeaveAfter;

    public static void open(Context context) {
        context.startActivity(new Intent(context, UsbActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the session before refresh makes its first Session.call.
        Session.load(this);

        setContentView(R.layout.activity_usb);
        Ui.edgeToEdge(this, true);
        Ui.padTop(findViewById(R.id.root));
        Ui.padBottom(findViewById(R.id.foot));
        ((TextView) findViewById(R.id.title)).setText("主机上的硬盘");
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { finish(); }
        });

        mTitle = findViewById(R.id.title_line);
        mLabel = findViewById(R.id.label_line);
        mCount = findViewById(R.id.count_line);
        mNote = findViewById(R.id.note_line);
        mNow = findViewById(R.id.now_line);
        mBar = findViewById(R.id.bar);
        mFoot = findViewById(R.id.foot);
        mPrimary = findViewById(R.id.primary);
        mSecondary = findViewById(R.id.secondary);
        mOwnerRow = findViewById(R.id.owner_row);
        mPause = findViewById(R.id.pause);
        mEject = findViewById(R.id.eject);

        mPrimary.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { onPrimary(); }
        });
        mSecondary.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { onSecondary(); }
        });
        mPause.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { onPauseOrResume(); }
        });
        // 点盘名：看看盘里的文件
        mLabel.setOnClickListener(v -> UsbBrowseActivity.open(this, "", mStatus == null ? "" : mStatus.label));
        mEject.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Toast.makeText(UsbActivity.this, "正在弹出…", Toast.LENGTH_SHORT).show();
                act("usb_eject", Api.form());
            }
        });

        // 有上一次拿到、又不会让这页关掉的状态就先画出来
        Usb.Status cached = Usb.last;
        // A cached status that closes would make paint finish the page before the fresh reply
        // could arrive, so it is skipped. refresh(true) toasts failures because the user opened
        // the page on purpose.
        if (cached != null && !closes(cached)) paint(cached);
        refresh(true);
    }

    // 再次打开这页时重新拉一次状态
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        refresh(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removing first keeps repeated resumes from stacking two poll chains; the first poll
        // fires 2000 ms after resume.
        MAIN.removeCallbacks(mPoll);
        MAIN.postDelayed(mPoll, POLL_MS);
    }

    @Override
    protected void onPause() {
        // Polling stops whenever the page leaves the foreground.
        MAIN.removeCallbacks(mPoll);
        super.onPause();
    }

    private final Runnable mPoll = new Runnable() {
        @Override public void run() {
            // Returning without reposting ends the chain once the page is closing.
            if (isFinishing()) return;
            refresh(false);
            // Reposts right after starting the request, so polls are 2 s apart whether or not the
            // previous reply has come back.
            MAIN.postDelayed(this, POLL_MS);
        }
    };

    /**
     * @param toastFail 手动点进来时 true，连不上要让人知道；自动轮询时 false，躲着不吵人
     */
    private void refresh(final boolean toastFail) {
        final UsbActivity ctx = this;
        Bg.run(new Callable<Api.Res>() {
            @Override public Api.Res call() { return Session.call("usb_status", Api.form()); }
        }, new Bg.Done<Api.Res>() {
            @Override public void run(Api.Res res) {
                if (isFinishing()) return;
                // The reset check comes before the ok check, so a reset reply goes to login rather
                // than to a toast.
                if (res != null && res.reset()) {
                    Session.kickToLogin(ctx, res.msg);
                    return;
                }
                if (res == null || !res.ok()) {
                    if (toastFail) {
                        Toast.makeText(ctx, res == null ? "连不上相册主机" : res.msg, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                // Caching in Usb.last lets the next onCreate paint at once. If parse yields null,
                // paint just stores null and returns.
                Usb.Status st = Usb.last = Usb.parse(res.info);
                paint(st);
            }
        });
    }

    // ── 画面 ─────────────────────────────────────────────

    /** 没盘了、盘归别人了、或者导完了又不是自己的——这三种都不该再占着手机 */
    private static boolean closes(Usb.Status st) {
        // Example: present, claimed set and owner false gives true, so paint finishes the page.
        // When present is false the page closes whatever owner says.
        return !st.present || (st.claimed != null && !st.owner) || (st.done() && !st.owner);
    }

    private void paint(Usb.Status st) {
        // Stored before the null check, so a null status clears mStatus and onPrimary then only
        // refreshes.
        mStatus = st;
        if (st == null) return;
        if (closes(st)) {
            finish();
            return;
        }

        // 先画上面那堆，不管底下是啥状态
        mLabel.setText("「" + st.label + "」");
        mCount.setText(st.countsText());
        mCount.setVisibility(st.countsText().isEmpty() ? View.GONE : View.VISIBLE);

        // 在导入、暂停、中断、失败，或者导完且有数的时候，亮出进度条和当前那一行
        boolean working = st.running() || st.paused() || st.interrupted()
                || (st.done() && st.total > 0) || st.failed();
        // Done counts here only when total > 0, so a finished import with zero photos hides the
        // bar and the current line.
        mBar.setVisibility(working ? View.VISIBLE : View.GONE);
        mNow.setVisibility(working ? View.VISIBLE : View.GONE);
        if (working) {
            mBar.setProgress(st.percent());
            mNow.setText(st.countLine());
        }
        // Every footer control is hidden first, so each branch below only turns on what it needs
        // and no button is left over from an earlier paint.
        mFoot.setVisibility(View.GONE);
        mOwnerRow.setVisibility(View.GONE);
        mPrimary.setVisibility(View.GONE);
        mSecondary.setVisibility(View.GONE);

        if (!st.present) {
            mTitle.setText("现在没有插着的硬盘");
            mLabel.setVisibility(View.GONE);
            mNote.setText(st.error.isEmpty()
                    ? "插上 U 盘或移动硬盘之后，打开这一页就能看见。"
                    : st.error);
            return;
        }
        mLabel.setVisibility(View.VISIBLE);

        // 别的盘正导着：这块先等着
        if (st.busyOther && !st.running() && !st.owner) {
            // Branch order matters: this check comes before the conflict and declare prompts, so
            // another drive's import hides them all from a phone that is not the owner.
            mTitle.setText("等当前这块盘导完");
            mNote.setText(st.busyLabel.isEmpty()
                    ? "一次只导一块盘。等现在这块导完再插下一块。"
                    : "正在导「" + st.busyLabel + "」。等它导完再插下一块。");
            return;
        }

        // 两个人都点了是自己插的：让两边重新选
        if (st.conflict) {
            // Both buttons show. onPrimary still sends yes=1 here even when canDeclare is false,
            // because conflict is exempt from its refresh rule.
            mTitle.setText("有两个人都确认是自己插的");
            mNote.setText("请真正插盘的人再点一次「是我插的」，另一个人点「不是我」。谁先点不算数。");
            showDeclare();
            return;
        }
        // Only "not me" is offered while the host waits on a yes answer.
        if (st.waitingYes()) {
            mTitle.setText("已经记下是你插的");
            mNote.setText("家里还有别人也开着 App，先等几秒，给另一部手机留下点「不是我」的时间。");
            mFoot.setVisibility(View.VISIBLE);
            mSecondary.setVisibility(View.VISIBLE);
            mSecondary.setText("不是我");
            return;
        }
        // 还在数照片：能认领又还没答过的，照样给认领按钮
        if (st.scanning()) {
            mTitle.setText("正在数盘里的照片");
            mNote.setText("「" + st.label + "」文件多的时候要等一会儿。数完才会开始拷，现在还没导入。");
            // While scanning, the claim buttons appear only for a phone that may claim and has not
            // answered (myDeclare below 0).
            if (st.canDeclare && st.myDeclare < 0) showDeclare();
            return;
        }

        // 这盘刚刚答过「是我插的」——接着导，别再问一遍
        if (st.myDeclare == 1 && st.claimed == null && !st.running()) {
            // myDeclare 1 with no claim and nothing running means this phone already said yes, so
            // only "not me" is offered.
            mTitle.setText("已经记下是你插的");
            mNote.setText("主机正在数盘里的照片，数完就拷进你的相册。可以锁屏。");
            mSecondary.setVisibility(View.VISIBLE);
            mSecondary.setText("不是我");
            mFoot.setVisibility(View.VISIBLE);
            return;
        }
        // 自己还没答过「是不是我插的」——先问这一句，答了才开始导
        if (st.canDeclare && st.myDeclare < 0) {
            mTitle.setText("这是你本人插上、要导入照片的硬盘吗？");
            mNote.setText("是 → 导入到【" + st.meName() + "】的相册\n"
                    + "不会改盘上的文件。已经在你相册里的同一张不会再导一遍。");
            showDeclare();
            return;
        }
        // 点过「不是我」的，还能改口
        if (st.myDeclare == 0 && st.claimed == null && !st.running()) {
            mTitle.setText("你点了「不是我」");
            mNote.setText("盘继续等真正插它的人。改口的话再点下面。");
            showDeclare();
            return;
        }

        // Unlike working above, done counts here even with zero total, so every finished import
        // reaches paintWork.
        boolean working2 = st.running() || st.paused() || st.interrupted() || st.failed() || st.done();
        if (working2) {
            paintWork(st);
            return;
        }
        // 这台手机不能认领：只给刷新按钮
        if (!st.canDeclare) {
            // The primary button only refreshes: with canDeclare false and no conflict, waitingYes
            // or earlier "not me" answer, onPrimary refreshes instead of declaring.
            mTitle.setText("主机上有一块「" + st.label + "」");
            mNote.setText("最近没用这台手机的话，确认大按钮不会出现，避免口袋里的手机误点。打开这一页就算在用。");
            mFoot.setVisibility(View.VISIBLE);
            mPrimary.setVisibility(View.VISIBLE);
            mPrimary.setText("刷新");
            return;
        }
        // Fallback: the phone may claim and has answered, but no import has started yet.
        mTitle.setText("「" + st.label + "」挂着");
        mNote.setText(st.error.isEmpty()
                ? "还没人确认是自己插的。不点就不会拷。"
                : st.error);
    }

    /**
     * The primary button leads to usb_declare yes=1 through onPrimary, and the secondary leads to
     * yes=0 through onSecondary.
     */
    private void showDeclare() {
        mFoot.setVisibility(View.VISIBLE);
        mPrimary.setVisibility(View.VISIBLE);
        mSecondary.setVisibility(View.VISIBLE);
        mPrimary.setText("是我插的，导入到我的相册");
        mSecondary.setText("不是我");
    }

    private void paintWork(Usb.Status st) {
        if (st.done()) {
            mTitle.setText("导完了，可以拔出了");
            mNote.setText("照片已经进你的相册，智能分类还在后台慢慢做。盘上的原文件没有改。");
        } else if (st.failed()) {
            mTitle.setText("有几张没导进去");
            mNote.setText(st.error.isEmpty() ? "已经进相册的还在。点下面可以再试一次。" : st.error);
        } else if (st.paused()) {
            mTitle.setText("导入暂停了");
            mNote.setText(st.error.isEmpty()
                    ? (st.done == 0 ? "还没拷进去照片。点「继续」接着导，盘先别拔。" : "点「继续」接着导。已经进相册的那些还在。")
                    : st.error);
        } else if (st.interrupted()) {
            mTitle.setText("硬盘被拔掉了");
            mNote.setText("插回去会再问一次是不是你插的，确认后接着导。");
        } else {
            // 正在导入，说清楚导到谁的相册
            mTitle.setText("正在导入到【" + st.meName() + "】的相册");
            mNote.setText("请勿拔出。导入的是这块盘里的照片。你可以把手机锁屏。");
        }

        // 只有能控制导入的人才看到暂停/继续和弹出
        if (!st.canControl) return;

        // Reached only when canControl is true, so other phones see the status text without
        // controls.
        mFoot.setVisibility(View.VISIBLE);
        mOwnerRow.setVisibility(View.VISIBLE);
        mEject.setText("弹出");
        if (st.done()) {
            // On done the pause button reads "完成", and onPauseOrResume then just finishes the
            // page.
            mPause.setText("完成");
            mPrimary.setVisibility(View.GONE);
        } else if (st.failed()) {
            // Failed is not running, so this button sends usb_start, which serves as the retry.
            mPause.setText("重试失败项");
        } else if (st.paused() || st.interrupted()) {
            mPause.setText("继续");
        } else {
            mPause.setText("暂停");
        }
    }

    // ── 操作 ─────────────────────────────────────────────

    private void onPrimary() {
        Usb.Status st = mStatus;
        if (st == null) {
            refresh(true);
            return;
        }
        // Refreshes only when this phone cannot claim and no conflict, earlier "not me" or pending
        // yes applies; in those cases yes=1 is still sent so the user can change their answer.
        if (!st.canDeclare && !st.conflict && st.myDeclare != 0 && !st.waitingYes()) {
            refresh(true);
            return;
        }
        // 认领：是我插的
        act("usb_declare", Api.form("yes", "1"));
    }

    private void onSecondary() {
        // Checked before mLeaveAfter is set, so a dropped tap cannot make the reply of a request
        // already in flight leave the page.
        if (mBusy) return;
        // 盘不是我的：答完回推荐页
        mLeaveAfter = true;
        act("usb_declare", Api.form("yes", "0"));
    }

    private void goRecommend() {
        Intent i = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task instead of stacking
        // a new one, and the extra asks for tab 0.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("tab", 0);
        startActivity(i);
        finish();
    }

    private void onPauseOrResume() {
        Usb.Status st = mStatus;
        if (st == null) return;
        if (st.done()) {
            finish();
            return;
        }
        // Only running maps to usb_pause; paused, interrupted and failed all send usb_start.
        if (st.running()) act("usb_pause", Api.form());
        else act("usb_start", Api.form());
    }

    private void act(final String name, final Map<String, String> form) {
        if (mBusy) return;
        mBusy = true;
        final UsbActivity ctx = this;
        Bg.run(new Callable<Api.Res>() {
            @Override public Api.Res call() { return Session.call(name, form); }
        }, new Bg.Done<Api.Res>() {
            @Override public void run(Api.Res res) {
                // Both flags are cleared before the isFinishing check, so they reset even when the
                // page is closing.
                mBusy = false;
                boolean leave = mLeaveAfter;
                mLeaveAfter = false;
                if (isFinishing()) return;
                if (res != null && res.reset()) {
                    Session.kickToLogin(ctx, res.msg);
                    return;
                }
                if (res == null || !res.ok()) {
                    Toast.makeText(ctx, res == null ? "连不上相册主机" : res.msg, Toast.LENGTH_LONG).show();
                    // 主机回了错：重新拉一次状态
                    if (res != null && !res.ok()) refresh(false);
                    return;
                }
                if (leave) {
                    // The leave path caches a valid status without painting, because the page is
                    // about to close.
                    Usb.Status st = Usb.parse(res.info);
                    if (st != null) Usb.last = st;
                    goRecommend();
                    return;
                }
                Usb.Status st = Usb.parse(res.info);
                // 收件箱要重新拉
                Dirty.inbox();
                if (st != null) {
                    Usb.last = st;
                    // If the reply cannot be parsed, a quiet refresh fetches the status instead.
                    paint(st);
                } else refresh(false);
            }
        });
    }
}
