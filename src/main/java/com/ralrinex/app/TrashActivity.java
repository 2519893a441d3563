/*
 * Trash screen hosting a PhotoWall bound to Feed.trash(). Restore and purge of selected photos,
 * and the empty-all button, all go through send. send runs Session.call in the background via
 * Bg.run and reloads the wall on success. As PhotoWall.Host it hides the header during selection
 * and repaints the keep note and header height after each load. mStarted stops the first onResume
 * from refreshing the wall that onCreate just reloaded.
 */
package com.ralrinex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * 回收站：列出删掉的照片，可以恢复、彻底删除或者一键清空。
 */
public class TrashActivity extends AppCompatActivity implements PhotoWall.Host {

    private PhotoWall mWall;
    private View mHead;
    private TextView mCount;
    private boolean mStarted;

    public static void open(Context ctx) {
        ctx.startActivity(new Intent(ctx, TrashActivity.class));
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Session.load(this);
        setContentView(R.layout.activity_trash);
        Ui.edgeToEdge(this, true);
        Ui.padTop(findViewById(R.id.root));
        mWall = findViewById(R.id.wall);
        mHead = findViewById(R.id.head);
        mCount = findViewById(R.id.count);

        mWall.bind(Feed.trash(), this);
        mWall.setTrash(items -> restore(items), items -> confirmPurge(items));
        // The header height is only known after layout, hence the post; onLoaded repeats it
        // because the note text may change that height.
        mHead.post(() -> mWall.setHeadHeight(mHead.getHeight()));

        findViewById(R.id.back).setOnClickListener(v -> finish());
        findViewById(R.id.empty).setOnClickListener(v -> confirmEmpty());

        // 返回键先交给照片墙处理，它不处理才关闭页面
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // When the wall does not consume back, this callback disables itself and
                // re-dispatches so the next handler finishes the page; left enabled, it would
                // receive the same press again.
                if (mWall.onBack()) return;
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
            }
        });

        paintKeepNote();
        mWall.reload();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only later resumes, such as returning from another screen, refresh from the feed.
        if (mWall != null && mStarted) mWall.refreshFromFeed();
        mStarted = true;
    }

    private void restore(List<PhotoItem> items) {
        send("trashrestore", ids(items), null);
    }

    private void confirmPurge(List<PhotoItem> items) {
        Sheet.of(this)
                .title("彻底删掉这 " + items.size() + " 张？原文件会从相册主机上删掉，删了就找不回来了")
                .danger(getString(R.string.trash_purge), R.drawable.ic_trash,
                        () -> send("trashpurge", ids(items), null))
                .cancel().show();
    }

    private void confirmEmpty() {
        // The count comes from the feed total; zero or less shows a toast and sends no request.
        int n = mWall.feed().total;
        if (n <= 0) {
            Toast.makeText(this, "回收站是空的", Toast.LENGTH_SHORT).show();
            return;
        }
        Sheet.of(this)
                .title("清空回收站？里面这 " + n + " 张的原文件会从相册主机上删掉，删了就找不回来了")
                .danger(getString(R.string.trash_empty), R.drawable.ic_trash,
                        () -> send("trashempty", null, null))
                .cancel().show();
    }

    /**
     * Joins ids with commas, e.g. ids 3, 7 and 9 give "3,7,9"; an empty list gives "".
     */
    private static String ids(List<PhotoItem> items) {
        StringBuilder sb = new StringBuilder();
        for (PhotoItem i : items) {
            if (sb.length() > 0) sb.append(',');
            sb.append(i.id);
        }
        return sb.toString();
    }

    private void send(String act, String pids, Runnable then) {
        // The cast fixes the lambda's type as Callable<Api.Res> for Bg.run.
        Bg.run((Callable<Api.Res>) () -> {
            Map<String, String> p = Api.form();
            // pids is null only for trashempty, so that request carries no ids.
            if (pids != null) p.put("pids", pids);
            return Session.call(act, p);
        }, (Api.Res r) -> {
            // Results arriving after the page starts finishing are dropped.
            if (isFinishing()) return;
            // A null result shows a connection message; otherwise the server message is shown
            // whether or not it succeeded.
            Toast.makeText(this, r == null ? "连不上相册主机" : r.msg, Toast.LENGTH_SHORT).show();
            // Success reloads the wall and then runs then; a reset() failure sends the user to
            // login; any other failure only shows the toast.
            if (r != null && r.ok()) {
                mWall.reload();
                if (then != null) then.run();
            } else if (r != null && r.reset()) Session.kickToLogin(this, r.msg);
        });
    }

    @Override
    public void onSelectMode(boolean on) {
        // The header is hidden while the wall is in selection mode and returns when it ends.
        mHead.setVisibility(on ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onLoaded(String msg) {
        if (isFinishing()) return;
        paintKeepNote();
        mHead.post(() -> mWall.setHeadHeight(mHead.getHeight()));
    }

    /** 提示回收站里的照片保留几天；拿不到天数时按 30 天。 */
    private void paintKeepNote() {
        Feed f = mWall == null ? null : mWall.feed();
        // A missing feed or keepDays of zero or less falls back to 30, e.g. keepDays 0 shows 30
        // days.
        int days = f != null && f.keepDays > 0 ? f.keepDays : 30;
        Ui.setLine(mCount, getString(R.string.trash_keep_note, days));
    }

    @Override
    public String emptyText() {
        return "回收站是空的。\n在照片上长按选中、删掉的照片会先放到这里。";
    }
}
