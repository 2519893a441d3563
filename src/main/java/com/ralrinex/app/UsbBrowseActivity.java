/*
 * Shows one folder level of a USB drive as a grid. onCreate reads the folder token and title from
 * the intent, sets up a three-column grid in which folder rows take the full width, and requests
 * the first page. Each page comes from a background "usb_tree" call that sends the current offset
 * and a limit of 80. The result either replaces the adapter content (first page) or appends more
 * files. Scrolling down near the end requests the next page, guarded by the shared mLoading and
 * mMore flags, and tapping a folder opens a new instance of this screen for that folder's token.
 */
package com.ralrinex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.Callable;

/**
 * 硬盘的文件管理器入口。每层一屏：文件夹在上，图片/视频按分页懒加载在下，滚到底自动取下一页。
 * 文件夹用 token 打开。<br>
 * usage: {@link #open(Context, String, String)}.
 */
public class UsbBrowseActivity extends AppCompatActivity implements UsbBrowseAdapter.Host {

    /**
     * Intent extra keys read back in onCreate; open writes both and replaces null with an empty
     * string.
     */
    public static final String EXTRA_DIR = "dir";
    public static final String EXTRA_TITLE = "title";

    /** 每行三列，文件夹独占一行 */
    private static final int SPAN = 3;

    private RecyclerView mList;
    private TextView mHint;
    private UsbBrowseAdapter mAdapter;

    /**
     * Folder token sent as "dir" in every request; an empty value is sent as it is.
     */
    private String mDir = "";
    /**
     * Index of the next file to request, taken from the server's reported offset plus the number
     * of files received.
     */
    private int mOffset;
    /**
     * mLoading blocks overlapping requests. mMore stays false until a page reports more, so
     * scrolling cannot request a page before the first one arrives.
     */
    private boolean mLoading;
    private boolean mMore;

    public static void open(Context c, String dir, String title) {
        Intent i = new Intent(c, UsbBrowseActivity.class);
        i.putExtra(EXTRA_DIR, dir == null ? "" : dir);
        i.putExtra(EXTRA_TITLE, title == null ? "" : title);
        c.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Session.load(this);
        setContentView(R.layout.activity_usb_browse);
        Ui.edgeToEdge(this, true);
        Ui.padTop(findViewById(R.id.root));

        // onCreate checks for null as well, because the activity may be started without going
        // through open.
        mDir = getIntent().getStringExtra(EXTRA_DIR);
        if (mDir == null) mDir = "";
        String title = getIntent().getStringExtra(EXTRA_TITLE);
        ((TextView) findViewById(R.id.title)).setText(
                title == null || title.isEmpty() ? "硬盘里的照片" : title);
        findViewById(R.id.back).setOnClickListener(v -> finish());

        mList = findViewById(R.id.list);
        mHint = findViewById(R.id.hint);
        mAdapter = new UsbBrowseAdapter(this, this);
        GridLayoutManager gl = new GridLayoutManager(this, SPAN);
        // Folders come first in the adapter, so each folder fills a whole row and files share rows
        // three at a time.
        gl.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int pos) {
                return mAdapter.isFolder(pos) ? SPAN : 1;
            }
        });
        mList.setLayoutManager(gl);
        mList.setAdapter(mAdapter);
        mList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // Only downward scrolls count, and nothing happens while a request is running or
                // after the server reported no further pages.
                if (dy <= 0 || mLoading || !mMore) return;
                GridLayoutManager lm = (GridLayoutManager) rv.getLayoutManager();
                if (lm == null) return;
                // Prefetches before the very end: with 80 items loaded, the next page starts once
                // position 74 becomes visible. The count includes folders.
                if (lm.findLastVisibleItemPosition() >= mAdapter.getItemCount() - 6) {
                    load(false);
                }
            }
        });

        // 列表顶部留出返回条的位置，别顶进标题下面
        findViewById(R.id.head).post(new Runnable() {
            @Override
            public void run() {
                // Posted so it runs after layout, when the header has a measured height; the
                // list's top padding becomes that height plus 4dp.
                int h = findViewById(R.id.head).getHeight();
                mList.setPadding(mList.getPaddingLeft(), h + Ui.dp(UsbBrowseActivity.this, 4.0F),
                        mList.getPaddingRight(), mList.getPaddingBottom());
            }
        });

        load(true);
    }

    /**
     * 拉下一页。reset 为真时是第一页——清空重来。
     */
    private void load(final boolean reset) {
        // A reset request is also dropped while any page is loading.
        if (mLoading) return;
        mLoading = true;
        if (reset) {
            mOffset = 0;
            mHint.setText("正在打开…");
            mHint.setVisibility(View.VISIBLE);
        }
        // Captured in a final local so the background callable sends the offset that was current
        // when the request started.
        final int offset = reset ? 0 : mOffset;
        Bg.run(new Callable<Api.Res>() {
            @Override
            public Api.Res call() {
                return Session.call("usb_tree",
                        Api.form("dir", mDir, "offset", String.valueOf(offset), "limit", "80"));
            }
        }, new Bg.Done<Api.Res>() {
            @Override
            public void run(Api.Res r) {
                // Cleared before any early return, so after a failure a later scroll can retry.
                mLoading = false;
                if (isFinishing()) return;
                // A response flagged reset sends the user to the login screen with the server
                // message and skips any list update.
                if (r != null && r.reset()) {
                    Session.kickToLogin(UsbBrowseActivity.this, r.msg);
                    return;
                }
                // A null result means no response came back and shows a fixed connection message;
                // otherwise the server's message is shown both in the hint and in a toast.
                if (r == null || !r.ok()) {
                    mHint.setText(r == null ? "连不上相册主机" : r.msg);
                    mHint.setVisibility(View.VISIBLE);
                    Toast.makeText(UsbBrowseActivity.this,
                            r == null ? "连不上相册主机" : r.msg, Toast.LENGTH_LONG).show();
                    return;
                }
                Usb.Tree t = Usb.parseTree(r.info);
                // If the tree cannot be parsed, mMore and mOffset stay as they were.
                if (t == null) return;
                mMore = t.more;
                // Example: the server reports offset 80 and returns 80 files, so the next request
                // uses offset 160.
                mOffset = t.offset + t.files.size();
                if (reset) {
                    mAdapter.set(t.folders, t.files);
                } else {
                    mAdapter.addFiles(t.files);
                }
                // The hint is shown only when the level has neither folders nor files.
                boolean empty = mAdapter.getItemCount() == 0;
                mHint.setVisibility(empty ? View.VISIBLE : View.GONE);
                if (empty) mHint.setText("这一层没有照片");
            }
        });
    }

    @Override
    public void onFolder(Usb.Folder f) {
        open(this, f.token, f.name);
    }
}
