/*
 * Lets the user agree to cloud use, counts the phone's photos and videos, queues them and hands
 * the upload to UploadService, then mirrors the queue's progress on screen. onCreate picks one of
 * three panels: progress if UploadQueue is already running, the consent panel if CloudNotice.need
 * says so, otherwise the pre-import notice while counting starts. Between onStart and onStop,
 * mWatch is registered with UploadQueue, so every tick goes through paint. The single Go button
 * changes meaning with state: ask for gallery permission, start, move to the background, resume or
 * close. Slow work runs through Bg.run, and each callback checks Hub.dead before touching views.
 */
package com.ralrinex.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import java.util.List;
import java.util.concurrent.Callable;

/** 导入页：上传交给 {@link UploadService}，本页只显示进度。 */
public class ImportActivity extends AppCompatActivity {

    /**
     * Request code for gallery read permission; on a grant, onRequestPermissionsResult shows the
     * notice panel again and recounts.
     */
    private static final int REQ_PERM = 71;

    /** 请求通知权限 */
    private static final int REQ_NOTE = 72;

    private TextView mTitle;
    private View mNoticeBox;
    private View mWorkBox;
    private View mConsentBox;
    private View mConsentBtns;
    private TextView mCount;
    private TextView mBig;
    private TextView mNow;
    private TextView mState;
    private TextView mFootNote;
    private ProgressBar mBar;
    private Button mGo;
    /**
     * Disabled after a tap; only start() enables it again, and paint only toggles its visibility.
     */
    private View mPause;
    /** 上一次刷新时是否还在上传 */
    private boolean mWasBusy;
    /**
     * Set by paint once nothing is working, waiting or failed and the queue is not empty; onGo
     * then just closes the page.
     */
    private boolean mDone;
    /** 通知权限只问一次 */
    private boolean mAskedNote;

    /**
     * Registered in onStart and removed in onStop, so ticks repaint only while the page is
     * visible.
     */
    private final UploadQueue.Watch mWatch = new UploadQueue.Watch() {
        @Override public void onTick(UploadQueue.State s) { paint(s); }
    };

    public static void open(Context from) {
        from.startActivity(new Intent(from, ImportActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded before any view work because hid, account and base are read by the calls below.
        Session.load(this);
        setContentView(R.layout.activity_import);

        mTitle = findViewById(R.id.title);
        mTitle.setText(R.string.import_title);
        View.OnClickListener back = new View.OnClickListener() {
            @Override public void onClick(View v) { leave(); }
        };
        findViewById(R.id.back).setOnClickListener(back);
        findViewById(R.id.scrim).setOnClickListener(back);
        // Back press goes through leave so the "still running in background" toast is shown the
        // same way as for the back button and scrim.
        getOnBackPressedDispatcher().addCallback(this,
                new OnBackPressedCallback(true) {
                    @Override public void handleOnBackPressed() { leave(); }
                });
        mPause = findViewById(R.id.pause);
        mPause.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                UploadService.pauseImport(ImportActivity.this);
                mPause.setEnabled(false);
            }
        });

        mCount = findViewById(R.id.count_line);
        mBig = findViewById(R.id.big_line);
        mNow = findViewById(R.id.now_line);
        mState = findViewById(R.id.state_line);
        mFootNote = findViewById(R.id.foot_note);
        mBar = findViewById(R.id.bar);
        mGo = findViewById(R.id.go);
        mNoticeBox = findViewById(R.id.notice_box);
        mWorkBox = findViewById(R.id.work_box);
        mConsentBox = findViewById(R.id.consent_box);
        mConsentBtns = findViewById(R.id.consent_btns);
        // Declining consent behaves like pressing back.
        findViewById(R.id.consent_no).setOnClickListener(back);
        findViewById(R.id.consent_ok).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Agreeing records consent, then moves straight to the notice panel and starts
                // counting.
                CloudNotice.agree(ImportActivity.this);
                showNotice();
                countUp();
            }
        });
        mGo.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onGo(); }
        });

        // A running upload takes priority over consent, so returning mid-upload always shows
        // progress.
        if (UploadQueue.running()) {
            showWork();
        } else if (CloudNotice.need(this)) {
            showConsent();
        } else {
            showNotice();
            countUp();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Ticks sent while stopped were missed, so a running queue is repainted from its current
        // state at once.
        UploadQueue.watch(mWatch);
        if (UploadQueue.running()) {
            showWork();
            paint(UploadQueue.state());
        }
    }

    @Override
    protected void onStop() {
        // Unregistered before super so no paint reaches a stopped activity.
        UploadQueue.unwatch(mWatch);
        super.onStop();
    }

    /** 离开本页；上传中离开时提示仍在后台进行。 */
    private void leave() {
        if (UploadQueue.running()) {
            Toast.makeText(this, R.string.import_bg_on, Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    /** 转到后台：先要通知权限，再视情况要电池优化豁免，然后关闭本页。 */
    private void goBackground() {
        // Asked only on API 33+ and at most once per activity instance; after requesting it
        // returns, and onRequestPermissionsResult calls goBackground again, which then skips this
        // branch because mAskedNote is true.
        if (Build.VERSION.SDK_INT >= 33 && !mAskedNote
                && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            mAskedNote = true;
            requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS},
                    REQ_NOTE);
            return;
        }
        // The battery exemption request is shown once across runs, tracked by the Prefs flag;
        // later calls just show the background toast.
        if (!Perms.batteryFree(this) && !Prefs.batteryAsked(this)) {
            Prefs.setBatteryAsked(this);
            Toast.makeText(this, R.string.import_bg_battery, Toast.LENGTH_LONG).show();
            Perms.askBatteryFree(this);
        } else {
            Toast.makeText(this, R.string.import_bg_on, Toast.LENGTH_SHORT).show();
        }
        finish();
    }

    /** 显示云端使用告知 */
    private void showConsent() {
        mTitle.setText(R.string.cloud_notice_title);
        mConsentBox.setVisibility(View.VISIBLE);
        mConsentBtns.setVisibility(View.VISIBLE);
        mNoticeBox.setVisibility(View.GONE);
        mWorkBox.setVisibility(View.GONE);
        mGo.setVisibility(View.GONE);
        mFootNote.setText("");
    }

    /** 显示导入前的说明 */
    private void showNotice() {
        mTitle.setText(R.string.import_title);
        mConsentBox.setVisibility(View.GONE);
        mConsentBtns.setVisibility(View.GONE);
        mGo.setVisibility(View.VISIBLE);
        mNoticeBox.setVisibility(View.VISIBLE);
        mWorkBox.setVisibility(View.GONE);
        mGo.setText("开始导入");
        // Go stays disabled until countUp either finishes or turns it into the permission button.
        mGo.setEnabled(false);
        mFootNote.setText("");
    }

    /** 主机上照片和视频为零而本机账簿里已有完成的记录时，把这些记录重新打开以便再传。 */
    private static void syncHostLedger() {
        String base = Session.hid();
        String me = Session.account();
        // Without a host id and account there is no ledger to match against.
        if (base.isEmpty() || me.isEmpty()) return;
        Api.Res s = Session.call("me", null);
        if (s != null && s.ok()) Session.readServer(Session.app(), s.info.optJSONObject("server"));
        Api.Res u = Session.call("stats", null);
        int pics = -1;
        if (u != null && u.ok() && u.info != null && u.info.has("photos")) {
            pics = u.info.optInt("photos", 0) + u.info.optInt("videos", 0);
        }
        // Unknown (-1) or a non-zero host count leaves the ledger alone.
        if (pics != 0) return;
        UploadDb db = UploadDb.get(Session.app());
        if (db.counts(base, me).settled() <= 0) return;
        db.reopenDone(base, me);
        Prefs.setImportState(Session.app(), base, me, "");
    }

    /** 统计手机里的照片和视频并入队，放在后台线程做 */
    private void countUp() {
        // Without read permission the button becomes "grant access"; onGo sees the same check and
        // calls Perms.ask.
        if (!MediaIndex.canRead(this)) {
            mCount.setText("还没有读取相册的权限。\n"
                    + "点下面那颗按钮授权，要选「允许全部」——选「仅选择的照片」的话只能看到你当场挑的那几张。");
            mGo.setText("授权读取相册");
            mGo.setEnabled(true);
            return;
        }
        mCount.setText("正在数手机里有多少照片…");
        Bg.run(new Callable<MediaIndex.Scan>() {
            @Override public MediaIndex.Scan call() {
                // Ledger sync runs before enqueueAll so reopened records are counted as pending by
                // the tally read afterwards.
                syncHostLedger();
                return UploadQueue.enqueueAll(ImportActivity.this);
            }
        }, new Bg.Done<MediaIndex.Scan>() {
            @Override public void run(MediaIndex.Scan r) {
                // The activity may have been destroyed while the scan ran.
                if (Hub.dead(ImportActivity.this)) return;
                if (r == null || r.photos + r.videos == 0) {
                    mCount.setText("手机相册里没有照片和视频。");
                    mGo.setEnabled(false);
                    return;
                }
                UploadDb.Tally t = UploadDb.get(ImportActivity.this).counts(Session.hid(), Session.account());
                mCount.setText(countText(r, t));
                mGo.setEnabled(true);
                // Any settled record means an earlier run, so the label offers to continue instead
                // of start.
                mGo.setText(t.settled() > 0 ? "接着导入" : "开始导入");
            }
        });
    }

    /**
     * Builds the summary: destination host, phone totals, settled versus pending, a time estimate,
     * then either the space hint or the trial limit. Pending counts waiting plus failed.
     */
    private String countText(MediaIndex.Scan r, UploadDb.Tally t) {
        StringBuilder sb = new StringBuilder();
        sb.append("将导入到 ").append(HostPickActivity.shortHost(Session.base())).append("。\n");
        sb.append("手机里有 ").append(r.photos).append(" 张照片");
        if (r.videos > 0) sb.append("、").append(r.videos).append(" 个视频");
        sb.append("，一共 ").append(UploadClient.human(r.bytes)).append("。\n");
        int pending = t.waiting + t.failed;
        if (t.settled() > 0) {
            sb.append("其中 ").append(t.settled()).append(" 张已经在相册里了，还要传 ")
              .append(pending).append(" 张。\n");
        } else {
            sb.append("还没开始传。\n");
        }
        // 还没传过时按手机里的总数估时
        if (t.settled() == 0) pending = r.photos + r.videos;
        String est = roughTime(pending, r);
        if (!est.isEmpty()) sb.append("大概要 ").append(est).append("。\n");
        String hint = Session.spaceHint(this);
        // A space hint, when present, replaces the trial-limit line.
        if (!hint.isEmpty()) {
            sb.append(hint);
        } else if (Session.trialOn()) {
            int limit = Session.trialLimit();
            if (limit <= 0) limit = 2000;           // 没拿到限额时按默认值
            sb.append("当前云端账号限制 ").append(limit).append(" 张照片，如果不够请联系服务人员。");
        }
        // Trim drops the trailing newline left by the last appended line.
        return sb.toString().trim();
    }

    /** 粗估耗时：每张 2 秒，有视频时每 20MB 再加 1 秒。 */
    private String roughTime(int n, MediaIndex.Scan r) {
        if (n <= 0) return "";
        // Multiplying by 2L keeps the sum in long.
        long sec = n * 2L;
        if (r.videos > 0 && r.bytes > 0) sec += r.bytes / (20L << 20);
        if (sec < 60) return "不到 1 分钟";
        // Rounds up to whole minutes.
        long min = (sec + 59) / 60;
        if (min < 60) return min + " 分钟";
        long hr = min / 60;
        long m = min % 60;
        return m == 0 ? hr + " 小时" : hr + " 小时 " + m + " 分钟";
    }

    private void onGo() {
        // Checks run in order: permission, background, close, then start.
        if (!MediaIndex.canRead(this)) {
            Perms.ask(this, REQ_PERM);
            return;
        }
        // With progress showing and the queue running, Go means "continue in background".
        if (mWorkBox.getVisibility() == View.VISIBLE && UploadQueue.running()) {
            goBackground();
            return;
        }
        // Done, or trial-blocked on the progress panel: Go reads "完成" and just closes.
        if (mDone || (mWorkBox.getVisibility() == View.VISIBLE && Session.trialBlock() != null)) {
            finish();
            return;
        }
        // 有空间或试用中：先向主机刷新一次限额再开始
        if (Session.hasSpace() || Session.trialOn()) {
            mGo.setEnabled(false);
            Bg.run(new Callable<String>() {
                @Override public String call() {
                    Api.Res s = Session.call("me", null);
                    if (s != null && s.ok()) {
                        Session.readServer(ImportActivity.this, s.info.optJSONObject("server"));
                    }
                    String b = Session.trialBlock();
                    return b == null ? "" : b;
                }
            }, new Bg.Done<String>() {
                @Override public void run(String block) {
                    if (Hub.dead(ImportActivity.this)) return;
                    if (block != null && !block.isEmpty()) {
                        mGo.setEnabled(true);
                        Toast.makeText(ImportActivity.this, block, Toast.LENGTH_LONG).show();
                        return;
                    }
                    showWork();
                    start();
                }
            });
            return;
        }
        showWork();
        start();
    }

    private void start() {
        // If the service refuses to start, repainting from the current queue state resets the
        // button text.
        if (!UploadService.startImport(this)) {
            Toast.makeText(this, R.string.import_start_fail, Toast.LENGTH_SHORT).show();
            paint(UploadQueue.state());
            return;
        }
        mPause.setEnabled(true);
        // The next paint tick re-enables Go with the background label.
        mGo.setEnabled(false);
        mGo.setText(R.string.import_working);
    }

    private void showWork() {
        mTitle.setText(R.string.import_title);
        mConsentBox.setVisibility(View.GONE);
        mConsentBtns.setVisibility(View.GONE);
        mGo.setVisibility(View.VISIBLE);
        mNoticeBox.setVisibility(View.GONE);
        mWorkBox.setVisibility(View.VISIBLE);
        // Painted at once so the panel is not blank until the first tick.
        paint(UploadQueue.state());
    }

    /** 按上传队列的状态刷新进度界面 */
    private void paint(UploadQueue.State s) {
        if (mWorkBox.getVisibility() != View.VISIBLE) return;
        UploadDb.Tally t = s.n;
        int did = t.settled() + t.skipped;
        int all = Math.max(1, t.total());
        // 试用额度用完且没有空间时，按额度显示数量
        boolean capped = Session.trialBlock() != null;
        int fresh = t.fresh, already = t.already;
        // When the trial is blocked and there is no space, counts are pinned to the trial usage,
        // or the limit if usage is unknown. Example: fresh 1500, cap 2000, giving already 500 and
        // did 2000; fresh 2500 is clamped to 2000, giving already 0.
        if (capped && !Session.hasSpace()) {
            int cap = Session.trialUsed();
            if (cap <= 0) cap = Session.trialLimit();
            if (cap > 0) {
                if (fresh > cap) fresh = cap;
                already = cap - fresh;
                did = cap;
            }
        }

        // A queue still running counts as working even if this tick says otherwise.
        boolean working = s.working || UploadQueue.running();

        mBig.setText(did + " / " + t.total());
        // Computed in long so large counts times 100 cannot overflow.
        mBar.setProgress((int) (did * 100L / all));
        mNow.setText(s.working ? s.now : "");

        StringBuilder sb = new StringBuilder();
        sb.append("已上传 ").append(fresh).append(" 张\n");
        sb.append("重复 ").append(already).append(" 张\n");
        if (t.skipped > 0) sb.append("传不了的 ").append(t.skipped).append(" 张\n");
        // Failures are not listed under a trial cap, since they were held back by the cap.
        if (!capped && t.failed > 0) sb.append("出错待重试 ").append(t.failed).append(" 张\n");
        // The state line prefers the queue's note, then the background tip, then the finished
        // text, else "paused".
        if (!s.note.isEmpty()) {
            sb.append('\n').append(s.note);
        } else if (working) {
            sb.append('\n').append(getString(R.string.import_bg_tip));
        } else if (t.waiting == 0 && t.failed == 0) {
            sb.append("\n都办完了。照片已经进了相册的时间线，主机那边还会接着做人物、地点和旅程的分析。");
        } else {
            sb.append('\n').append(getString(R.string.import_paused));
        }
        mState.setText(sb.toString().trim());

        // Requires total > 0 so an empty queue is not treated as finished.
        mDone = !working && t.waiting == 0 && t.failed == 0 && t.total() > 0;

        if (capped) hideProblems();
        // Re-enabled on every tick, undoing the disable done in start().
        mGo.setEnabled(true);
        if (mDone || (capped && !working)) {
            mGo.setText("完成");
            mFootNote.setText("");
            mPause.setVisibility(View.GONE);
        } else if (working) {
            mGo.setText(R.string.import_go_bg);
            mFootNote.setText(R.string.import_bg_keep);
            mPause.setVisibility(View.VISIBLE);
        } else {
            mGo.setText(R.string.import_resume);
            mFootNote.setText("");
            mPause.setVisibility(View.GONE);
        }

        // 一轮上传刚停下时列出传不上去的文件
        if (mWasBusy && !working) listProblems();
        mWasBusy = working;
    }

    private void hideProblems() {
        // The views may be absent, so each is null-checked.
        View box = findViewById(R.id.problems);
        View cap = findViewById(R.id.problem_caption);
        if (box != null) box.setVisibility(View.GONE);
        if (cap != null) cap.setVisibility(View.GONE);
    }

    /** 在后台取出传不上去的文件并列出来 */
    private void listProblems() {
        if (Session.trialBlock() != null) {
            hideProblems();
            return;
        }
        final LinearLayout box = findViewById(R.id.problems);
        final View cap = findViewById(R.id.problem_caption);
        Bg.run(new Callable<List<UploadDb.Item>>() {
            @Override public List<UploadDb.Item> call() {
                return UploadQueue.problems(ImportActivity.this, 50);
            }
        }, new Bg.Done<List<UploadDb.Item>>() {
            @Override public void run(List<UploadDb.Item> list) {
                if (Hub.dead(ImportActivity.this) || list == null || list.isEmpty()) {
                    box.setVisibility(View.GONE);
                    cap.setVisibility(View.GONE);
                    return;
                }
                // Cleared first so repeated runs do not duplicate rows.
                box.removeAllViews();
                box.setVisibility(View.VISIBLE);
                cap.setVisibility(View.VISIBLE);
                LayoutInflater inf = LayoutInflater.from(ImportActivity.this);
                for (UploadDb.Item it : list) {
                    View row = inf.inflate(R.layout.item_hub, box, false);
                    ((TextView) row.findViewById(R.id.label)).setText(it.name);
                    ((TextView) row.findViewById(R.id.note)).setText(
                            it.reason != null && !it.reason.isEmpty() ? it.reason : "没传上去");
                    box.addView(row);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] perms, int[] grants) {
        super.onRequestPermissionsResult(requestCode, perms, grants);
        if (requestCode == REQ_NOTE) {
            // 不论是否授予通知权限，都继续转到后台
            if (!isFinishing()) goBackground();
            return;
        }
        if (requestCode != REQ_PERM) return;
        // On a grant, the notice panel is restored and counting starts; on a refusal Go stays
        // disabled with settings instructions.
        if (MediaIndex.canRead(this)) {
            showNotice();
            countUp();
        } else {
            mCount.setText("没有读取相册的权限，导入做不了。\n"
                    + "可以到系统设置 → 应用 → 相册 → 权限里打开「照片和视频」，记得选「允许全部」。");
            mGo.setEnabled(false);
        }
    }
}
