/*
 * Shows a two-column grid of face cards for one person, or for the pending queue when the pending
 * extra is set, loaded page by page from the server. load fetches a page in the background and
 * appends it to FaceAdapter; mNextPage and mLoading are shared between the scroll listener,
 * pull-to-refresh and each reply so that only one request runs at a time. The adapter calls back
 * into onOpen, onYes and onNo. Those route through act, which posts the face id to an endpoint
 * and, on success, removes the card.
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Review the faces of one person, or the pending faces with no owner.
 * Each card shows one face; tapping opens the photo it came from.
 */
public class FacesActivity extends AppCompatActivity implements FaceAdapter.OnFace {

    /**
     * Extra keys written by openPerson and openPending and read back in onCreate, with defaults of
     * 0, empty and false when absent.
     */
    private static final String EXTRA_PID = "pid";
    private static final String EXTRA_NAME = "name";
    private static final String EXTRA_PENDING = "pending";

    private static final int SPAN = 2;
    /**
     * Rows of lookahead, counted in items: with 30 faces loaded, the next page is requested once
     * the last visible position reaches 24.
     */
    private static final int PREFETCH = 6;

    private RecyclerView mList;
    private SwipeRefreshLayout mRefresh;
    private TextView mHint;
    private TextView mTitle;
    private View mHead;
    private FaceAdapter mAdapter;

    private int mPid = 0;
    private String mName = "";
    private boolean mPending = false;

    /**
     * Page to request next; 0 means the server reported no more pages, which makes load return
     * early until a refresh resets it to 1.
     */
    private int mNextPage = 1;
    /**
     * Set while a request is in flight, so scroll events and refreshes cannot start a second page
     * at the same time.
     */
    private boolean mLoading = false;

    /** Someone's faces. */
    public static void openPerson(Context ctx, int pid, String name) {
        Intent it = new Intent(ctx, FacesActivity.class);
        it.putExtra(EXTRA_PID, pid);
        it.putExtra(EXTRA_NAME, name == null ? "" : name);
        ctx.startActivity(it);
    }

    /** The pending queue, same wall, no owner. */
    public static void openPending(Context ctx) {
        Intent it = new Intent(ctx, FacesActivity.class);
        it.putExtra(EXTRA_PENDING, true);
        ctx.startActivity(it);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Session.load(this);
        setContentView(R.layout.activity_faces);
        Ui.edgeToEdge(this, true);
        Ui.padTop(findViewById(R.id.root));

        mList = findViewById(R.id.list);
        mRefresh = findViewById(R.id.refresh);
        mHint = findViewById(R.id.hint);
        mTitle = findViewById(R.id.title);
        mHead = findViewById(R.id.head);

        // Missing extras fall back to 0, an empty name and not pending; the title below picks
        // pending first, then a named person, then an unnamed one.
        mPid = getIntent().getIntExtra(EXTRA_PID, 0);
        mName = str(getIntent().getStringExtra(EXTRA_NAME));
        mPending = getIntent().getBooleanExtra(EXTRA_PENDING, false);

        String title;
        if (mPending) {
            title = getString(R.string.face_pending);
        } else if (!mName.isEmpty()) {
            title = "系统认成「" + mName + "」的这些脸";
        } else {
            title = "还没起名的这些脸";
        }
        mTitle.setText(title);

        mAdapter = new FaceAdapter(this, mPending, this);
        mList.setLayoutManager(new GridLayoutManager(this, SPAN));
        mList.setAdapter(mAdapter);

        /* The titlebar draws over the first row: inset the grid
         * and move the refresh spinner below the bar. */
        mHead.post(new Runnable() {
            @Override
            public void run() {
                mList.setPadding(mList.getPaddingLeft(), mHead.getHeight(),
                        mList.getPaddingRight(), Ui.dp(FacesActivity.this, 20));
                mRefresh.setProgressViewOffset(false, 0,
                        mHead.getHeight() + Ui.dp(FacesActivity.this, 12));
            }
        });

        mList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // Only downward scrolls can reach the end of the list.
                if (dy <= 0) return;
                GridLayoutManager lm = (GridLayoutManager) rv.getLayoutManager();
                if (lm == null) return;
                int last = lm.findLastVisibleItemPosition();
                if (last >= mAdapter.size() - PREFETCH) load(false);
            }
        });

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                load(true);
            }
        });

        load(true);
    }

    private void load(boolean first) {
        // A refresh while a page is loading is dropped, including the reset of page and adapter.
        if (mLoading) return;
        if (first) {
            mNextPage = 1;
            mAdapter.clear();
        }
        if (mNextPage <= 0) return;
        // The page number is copied into a final local so the background call requests the page
        // current at this moment, even if mNextPage changes later.
        final int page = mNextPage;
        mLoading = true;

        if (mAdapter.size() == 0) {
            mHint.setVisibility(View.VISIBLE);
            mHint.setText("正在读取…");
        }

        Bg.run(new Callable<Api.Res>() {
            @Override
            public Api.Res call() {
                if (mPending) {
                    return Session.call("personpending",
                            Api.form("page", String.valueOf(page)));
                }
                return Session.call("personfaces",
                        Api.form("sid", String.valueOf(mPid), "page", String.valueOf(page)));
            }
        }, new Bg.Done<Api.Res>() {
            @Override
            public void run(Api.Res res) {
                // Cleared before the isFinishing check, so the flag never stays stuck.
                mLoading = false;
                if (isFinishing()) return;
                mRefresh.setRefreshing(false);

                if (res == null || !res.ok()) {
                    // On failure, the hint only covers an empty grid; loaded cards stay visible.
                    mHint.setVisibility(mAdapter.size() == 0 ? View.VISIBLE : View.GONE);
                    mHint.setText((res == null ? "连不上相册主机" : res.msg) + "\n下拉可以再试一次。");
                    // A reset reply sends the user to login and closes this screen.
                    if (res != null && res.reset()) {
                        Session.kickToLogin(FacesActivity.this, res.msg);
                        finish();
                    }
                    return;
                }

                List<FaceItem> got = FaceItem.listOf(res.info);
                mAdapter.append(got);
                // For example, page 2 with has_more 1 sets the next page to 3; any other value
                // sets it to 0 and ends paging.
                mNextPage = res.info.optInt("has_more", 0) == 1 ? page + 1 : 0;

                if (mAdapter.size() == 0) {
                    mHint.setVisibility(View.VISIBLE);
                    mHint.setText(mPending ? "没有要确认的脸了。" : "这个人名下还没有脸。");
                } else {
                    mHint.setVisibility(View.GONE);
                }
            }
        });
    }

    /* ---- FaceAdapter.OnFace ------------------------------------------ */

    @Override
    public void onOpen(FaceItem f) {
        // A photo id of 0 or below is taken to mean the parent photo is gone.
        if (f.photo <= 0) {
            Toast.makeText(this, "这张脸所在的照片已经不在了", Toast.LENGTH_SHORT).show();
            return;
        }
        /* Open the parent photo, not the crop. */
        Feed.shared = Feed.single(f.photo);
        PhotoActivity.open(this, 0);
    }

    @Override
    public void onYes(final FaceItem f) {
        act(f, "faceconfirm", null);
    }

    @Override
    public void onNo(final FaceItem f) {
        /* Pending faces are rejected right away. On a person's face ask
         * whether to split it out or assign it to someone else. */
        if (mPending) {
            act(f, "facereject", null);
            return;
        }

        // Falls back to the face's own label when the screen was opened without a name.
        final String who = mName.isEmpty() ? f.label() : mName;
        Sheet.of(this)
                .title("这张不是「" + who + "」？那就把它拆出去，成为一个新的人")
                .item(getString(R.string.face_split), R.drawable.ic_check, new Runnable() {
                    @Override
                    public void run() {
                        split(f);
                    }
                })
                .item(getString(R.string.face_assign), R.drawable.ic_tab_me, new Runnable() {
                    @Override
                    public void run() {
                        assign(f);
                    }
                })
                .cancel()
                .show();
    }

    /** Make a new person out of this face, then offer to name it.
     * Naming is optional: an empty answer leaves the person unnamed. */
    private void split(FaceItem f) {
        act(f, "facesplit", new Bg.Done<Api.Res>() {
            @Override
            public void run(Api.Res res) {
                // act runs this only after a successful reply, so res is not null here; without a
                // positive personid there is no person to name.
                final int pid = res.info.optInt("personid", 0);
                if (pid <= 0) return;
                Sheet.ask(FacesActivity.this, "拆出来了。这个人叫什么", "留空以后再说", "",
                        new Sheet.Ask() {
                            @Override
                            public void run(String input) {
                                // An empty answer leaves the new person unnamed.
                                if (input.isEmpty()) return;
                                PersonEdit.rename(FacesActivity.this, pid, input, null);
                            }
                        });
            }
        });
    }

    private void assign(final FaceItem f) {
        // The current person id is passed to the picker, and the chosen card's sid is sent as the
        // pid field.
        PersonPick.open(this, mPid, "这张脸是谁", new PersonPick.Done() {
            @Override
            public void run(CardItem card) {
                act(f, "faceassign", null, "pid", String.valueOf(card.sid));
            }
        });
    }

    /* ---- actions ----------------------------------------------------- */

    /**
     * Run one face endpoint off the main thread and, on success, drop the
     * face from the wall. Extra form fields come in key/value pairs.
     */
    private void act(final FaceItem f, final String action, final Bg.Done<Api.Res> then,
            final String... extra) {
        // Failures only toast the message and, on a reset, send the user to login; then is not run
        // and the card stays.
        Bg.run(new Callable<Api.Res>() {
            @Override
            public Api.Res call() {
                Map<String, String> form = Api.form("fid", String.valueOf(f.face));
                // Pairs are read two at a time, and a trailing key with no value is ignored: extra
                // {"pid","7"} gives the form fid plus pid=7.
                for (int i = 0; i + 1 < extra.length; i += 2) {
                    form.put(extra[i], extra[i + 1]);
                }
                return Session.call(action, form);
            }
        }, new Bg.Done<Api.Res>() {
            @Override
            public void run(Api.Res res) {
                if (isFinishing()) return;
                if (res == null || !res.ok()) {
                    Toast.makeText(FacesActivity.this,
                            res == null ? "连不上相册主机" : res.msg, Toast.LENGTH_SHORT).show();
                    if (res != null && res.reset()) {
                        Session.kickToLogin(FacesActivity.this, res.msg);
                    }
                    return;
                }
                Toast.makeText(FacesActivity.this, res.msg, Toast.LENGTH_SHORT).show();
                // The card is dropped before then runs, so a follow-up such as split's naming
                // prompt sees the updated wall.
                mAdapter.drop(f);
                if (mAdapter.size() == 0) {
                    mHint.setVisibility(View.VISIBLE);
                    mHint.setText(mPending ? "都认完了。" : "这个人名下已经没有脸了。");
                }
                if (then != null) then.run(res);
            }
        });
    }

    /**
     * Turns a null string into an empty one, so mName can be checked with isEmpty.
     */
    private static String str(String s) {
        return s == null ? "" : s;
    }
}
