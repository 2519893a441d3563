/*
 * Shows a grid of cards for one server list, chosen by the action string in the launching Intent,
 * with the style extra setting the column count and the header button. onCreate reads the extras,
 * builds the adapter and grid, and wires back handling, pull-to-refresh and header padding. For
 * the people list it also adds paging on scroll, drag-to-merge, filters and a "pick me" mode, then
 * it calls load. load resets paging, and fetch sends Session.call through Bg.run; a generation
 * counter makes only the newest reply fill the adapter, banners, hint text and header tint. Edits,
 * merges, setting "me" and resuming after the first successful load all reload from page 1.
 */
package com.ralrinex.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class CardsActivity extends AppCompatActivity {
    /**
     * Intent extra keys read back in onCreate. openPersons sets no l1, l2 or year, so onCreate's
     * nonNull calls and the default year 0 cover their absence.
     */
    private static final String EXTRA_ACT = "act";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_STYLE = "style";
    private static final String EXTRA_L1 = "l1", EXTRA_L2 = "l2";
    private static final String EXTRA_YEAR = "year";
    /**
     * Scroll paging asks for the next page once the last visible position is within 8 of the end.
     * For example, with 60 cards, reaching position 52 triggers more().
     */
    private static final int PREFETCH = 8;
    /**
     * Sent as pagesize, but only by the people list.
     */
    private static final int PAGE_SIZE = 60;

    /**
     * Null title, l1 and l2 become "", and a null or empty style becomes "card", which spanOf
     * turns into 3 columns.
     */
    public static void open(Context c, String act, String title,
                            String style, String l1, String l2, int year) {
        Intent it = new Intent(c, CardsActivity.class);
        it.putExtra(EXTRA_ACT, act);
        it.putExtra(EXTRA_TITLE, title == null ? "" : title);
        it.putExtra(EXTRA_STYLE, style == null || style.isEmpty() ? "card" : style);
        it.putExtra(EXTRA_L1, l1 == null ? "" : l1);
        it.putExtra(EXTRA_L2, l2 == null ? "" : l2);
        it.putExtra(EXTRA_YEAR, year);
        c.startActivity(it);
    }

    /**
     * Reads only the launch extra, not mPickMe, and returns false once fetch has removed the
     * extra.
     */
    boolean pickingMe() { return getIntent().getBooleanExtra(EXTRA_PICK_ME, false); }
    private static final String EXTRA_PICK_ME = "pick_me";

    /** Opens the people list; with pickMe set, the list can start in "pick me" mode. */
    public static void openPersons(Context c, boolean pickMe) {
        Intent it = new Intent(c, CardsActivity.class);
        it.putExtra(EXTRA_ACT, "persons");
        it.putExtra(EXTRA_TITLE, "人物");
        it.putExtra(EXTRA_STYLE, "round");
        it.putExtra(EXTRA_PICK_ME, pickMe);
        c.startActivity(it);
    }

    private String mAct = "", mStyle = "card";
    private String mL1 = "", mL2 = ""; private int mYear = 0;
    private RecyclerView mList;

    private SwipeRefreshLayout mRefresh;
    private CardAdapter mAdapter;
    private TextView mHint, mTitle, mBanPending, mBanMe;
    private View mHead;
    private HeadTint mTint;
    /**
     * Set after the first successful reply; until then onResume does not add a second fetch on top
     * of the one onCreate started.
     */
    private boolean mLoaded = false;
    /**
     * Page to request next; 0 or less means no more pages, and lists other than people set it to 0
     * after every reply.
     */
    private int mNextPage = 1;
    /**
     * Blocks overlapping "more" requests; a full reload ignores it.
     */
    private boolean mLoading = false;
    /**
     * Incremented by each fetch; a reply whose captured value differs is dropped.
     */
    private int mGen = 0;
    private String mQ = "";
    /**
     * Either 2 or 1, chosen in filterSheet and sent as min_photos.
     */
    private int mMinPhotos = 2;
    /**
     * While true, tapping a person sets them as "me" instead of opening the card.
     */
    private boolean mPickMe = false;

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        Session.load(this);
        setContentView(R.layout.activity_cards);
        Ui.edgeToEdge(this, true);

        Ui.padTop(findViewById(R.id.root));
        mList = findViewById(R.id.list);
        mRefresh = findViewById(R.id.refresh);
        mHint = findViewById(R.id.hint);
        mTitle = findViewById(R.id.title);
        mHead = findViewById(R.id.head);
        mBanPending = findViewById(R.id.banner_pending);
        mBanMe = findViewById(R.id.banner_me);
        mTint = new HeadTint(mHead);


        Intent in = getIntent();
        // mAct picks the Session.call action and drives isPersons and setKind.
        mAct = nonNull(in.getStringExtra(EXTRA_ACT));
        View today = findViewById(R.id.head_dates);
        if ("dailies".equals(mAct)) {
            today.setVisibility(View.VISIBLE);
            today.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                DatesActivity.open(CardsActivity.this);
            }});
        }
        mStyle = nonNull(in.getStringExtra(EXTRA_STYLE));
        mL1 = nonNull(in.getStringExtra(EXTRA_L1));
        mL2 = nonNull(in.getStringExtra(EXTRA_L2));
        mYear = in.getIntExtra(EXTRA_YEAR, 0);
        mTitle.setText(nonNull(in.getStringExtra(EXTRA_TITLE)));

        // The same span sets the grid's columns and divides the width for the cell size.
        final int span = spanOf(mStyle);
        mAdapter = new CardAdapter(this, mStyle,
                0,
                new CardAdapter.OnCard() {
            public void onCard(CardItem c) {
                // In pick mode a tap goes to setMe and opens nothing.
                if (mPickMe) { setMe(c); return; }
                Go.card(CardsActivity.this, c);
            }
            public void onLongCard(CardItem c) {
                // editSet returns at once when NamedSet.of yields null.
                if (isPersons()) editPerson(c); else editSet(NamedSet.of(c));
            }
        });
        mAdapter.setGridInset(Ui.dp(this, 8));
        // On the people list a long press starts a drag (merge), not the adapter's long click.
        if (isPersons()) mAdapter.setSkipLongClick(true);
        mList.setLayoutManager(new GridLayoutManager(this, span));
        mList.setAdapter(mAdapter);
        // Only the people list gets drag-to-merge.
        if (isPersons()) wirePersonDrag();


        setupAction();

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // In pick mode the back arrow leaves pick mode and reloads, so the normal banners
                // come back from the reply.
                if (mPickMe) { pickMe(false); load(); return; }
                finish();
            }
        });

        /* Back while picking "me" leaves the pick mode instead of the screen. */
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                if (mPickMe) { pickMe(false); load(); return; }
                // Disabling this callback before redispatching lets the default back handling run
                // instead of looping into this handler again.
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
            }
        });
        mRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() { load(); }
        });
        // Paging is for the people list only; upward scrolls (dy <= 0) and exhausted paging
        // (mNextPage <= 0) are ignored.
        if (isPersons()) mList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView rv, int dx, int dy) {
                if (dy <= 0 || mNextPage <= 0) return;
                GridLayoutManager lm = (GridLayoutManager) rv.getLayoutManager();
                if (lm == null) return;
                if (lm.findLastVisibleItemPosition()
                        >= mAdapter.getItemCount() - PREFETCH) more();
            }
        });

        mHead.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v, int l, int t, int r, int b,
                                                 int ol, int ot, int orr, int ob) {
                // Compares the new and old heights (b-t against ob-ot) and posts padForHead so the
                // padding change lands after the current layout pass.
                if (b - t != ob - ot) mList.post(new Runnable() {
                    @Override public void run() { padForHead(); }
                });
            }
        });
        // Posted so it runs after the first layout, when widths are known. For example, an inner
        // width of 1080 with span 4 gives cells of 270; a width of 0 leaves the cell width unset.
        mList.post(new Runnable() { @Override public void run() {
            padForHead();
            int w = mList.getWidth() - mList.getPaddingLeft() - mList.getPaddingRight();
            if (w > 0) mAdapter.setCellWidth(w / span);
        }});
        load();
    }

    /** The grid scrolls underneath the header; its top padding follows the header's height. */
    private void padForHead() {
        int h = mHead.getHeight();
        // Before layout the header height is 0, and padding by it would hide nothing.
        if (h <= 0) return;
        boolean changed = mList.getPaddingTop() != h;
        // Captured before the padding changes; only a grid already at the top is scrolled back to
        // position 0, so the first row isn't left under the header and a scrolled grid doesn't
        // jump.
        boolean atTop = !mList.canScrollVertically(-1);
        mList.setPadding(mList.getPaddingLeft(), h,
                mList.getPaddingRight(), Ui.dp(this, 20));
        // Places the refresh spinner 12dp below the header instead of behind it.
        mRefresh.setProgressViewOffset(false, 0,
                h + Ui.dp(this, 12));
        if (changed && atTop) mList.scrollToPosition(0);
    }

    @Override protected void onResume() {
        super.onResume();
        if (!mLoaded) return;
        // Only galleries, activities and people reload on return, since those are the lists this
        // screen's edit and create flows change.
        if (setKind() != null || isPersons()) load();
    }

    private boolean isPersons() { return "persons".equals(mAct); }

    /**
     * Maps galleries to "gallery" and activities to "activity"; null means no create button, no
     * add card and a hint that can't be tapped.
     */
    private String setKind() {
        if ("galleries".equals(mAct)) return "gallery";
        if ("activities".equals(mAct)) return "activity";
        return null;
    }

    /**
     * The first matching case wins: set lists get a create button, the top level of places gets a
     * map switch, and the people list gets the filter sheet; any other list keeps the button
     * hidden.
     */
    private void setupAction() {
        final String kind = setKind();
        ImageView a = findViewById(R.id.action);
        if (kind != null) {
            a.setVisibility(View.VISIBLE);
            a.setContentDescription(getString("activity".equals(kind)
                    ? R.string.set_new_activity : R.string.set_new_gallery));
            a.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                Go.createSet(CardsActivity.this, kind);
            }});
            return;
        }
        if ("places".equals(mAct) && mL1.isEmpty()) {
            a.setVisibility(View.VISIBLE);
            a.setImageResource(R.drawable.ic_map);
            a.setContentDescription(getString(R.string.place_map_switch));
            a.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                // Finishing here makes the map replace this list instead of stacking on it.
                MapActivity.open(CardsActivity.this); finish();
            }});
            return;
        }
        if (!isPersons()) return;
        a.setVisibility(View.VISIBLE);
        a.setImageResource(R.drawable.ic_tab_search);
        a.setContentDescription("找人");
        a.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { filterSheet(); }});
    }

    /** Filters for the people list: a name/relation search and a minimum photo count. */
    private void filterSheet() {
        Sheet s = Sheet.of(this).title("人物");
        s.item("按名字或关系找", R.drawable.ic_tab_search, mQ, new Runnable() { public void run() {
            Sheet.askSearch(CardsActivity.this, "找谁", "搜索姓名或关系", mQ, new Sheet.Ask() {
                public void run(String text) { mQ = text; load(); }
            });
        }});
        s.divider();
        s.item("2 张照片以上", mMinPhotos == 2 ? R.drawable.ic_check : 0, new Runnable() {
                public void run() { mMinPhotos = 2; load(); }});
        s.item("只有 1 张照片", mMinPhotos == 1 ? R.drawable.ic_check : 0, new Runnable() {
                public void run() { mMinPhotos = 1; load(); }});
        s.cancel().show();
    }

    /**
     * A pending count above 0 shows a banner leading to the faces to confirm. The "me" banner
     * shows merge tips when "me" is set, a tap-to-pick prompt when it is unset, and otherwise lets
     * pickMe keep or hide its own text.
     */
    private void banners(int pending, boolean needsMe) {
        if (pending > 0) { mBanPending.setVisibility(View.VISIBLE);
            mBanPending.setText("等你确认 ›");
            mBanPending.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                FacesActivity.openPending(CardsActivity.this);
            }});
        } else mBanPending.setVisibility(View.GONE);

        if (isPersons() && !needsMe && !mPickMe) {
            mBanMe.setVisibility(View.VISIBLE);
            mBanMe.setText("按住一个人，拖到另一个人身上就能合并。"
                    + "点名字可以改这个人。");
            mBanMe.setOnClickListener(null);
        } else if (needsMe && !mPickMe) {
            mBanMe.setVisibility(View.VISIBLE);
            mBanMe.setText("还没有指定「我」是谁，点这里去选。"
                    + "按住拖到另一个人身上可以合并。");
            mBanMe.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
                pickMe(true);
            }});
        } else pickMe(mPickMe);   // pick mode keeps its text over a reload
    }

    /**
     * Sets mPickMe and shows the pick prompt or hides the banner; the prompt has no click action,
     * since leaving pick mode goes through back.
     */
    private void pickMe(boolean on) {
        mPickMe = on;
        if (on) {
            mBanMe.setVisibility(View.VISIBLE);
            mBanMe.setText("点一个人的头像，把他设成「我」"
                    + "（点返回取消）");
            mBanMe.setOnClickListener(null);
        } else mBanMe.setVisibility(View.GONE);
    }

    private void setMe(final CardItem c) {
        // Pick mode ends before the request, so a second tap opens the card instead of sending
        // again.
        pickMe(false);
        Bg.run(new Callable<Api.Res>() {
            public Api.Res call() {
                // Sends the card's sid as pid with isme=1.
                return Session.call("personme", Api.form(
                        "pid", String.valueOf(c.sid), "isme", "1"));
            }
        }, new Bg.Done<Api.Res>() { public void run(Api.Res r) {
            // A reply arriving after the screen is closing shows no toast and changes nothing.
            if (isFinishing()) return;
            Toast.makeText(CardsActivity.this,
                    r == null ? "连不上相册主机" : r.msg,
                    Toast.LENGTH_SHORT).show();
            // Only a successful reply sets the session flag and reloads; a null reply means the
            // host could not be reached.
            if (r == null || !r.ok()) return;
            Session.setHasMe(true);
            load();
        }});
    }

    /** Long-press a person and drop it on another person to ask for a merge. */
    private void wirePersonDrag() {
        // ItemTouchHelper is used only to move a card around. onMove returns false and
        // chooseDropTarget returns null, so nothing is reordered, and the drop target is found by
        // hand in hover.
        new ItemTouchHelper(new ItemTouchHelper.Callback() {
            private View mHot;

            private View mPin;
            private float mDx, mDy;

            @Override public int getMovementFlags(RecyclerView rv, RecyclerView.ViewHolder vh) {
                CardItem c = mAdapter.cardAt(vh.getAdapterPosition());
                // Cards with no positive sid, the add card and positions with no card can't be
                // dragged.
                if (c == null || c.sid <= 0 || c.isAdd()) return 0;
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN
                        | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
            }
            @Override public boolean isLongPressDragEnabled() { return true; }
            @Override public boolean isItemViewSwipeEnabled() { return false; }
            @Override public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder a,
                                            RecyclerView.ViewHolder b) { return false; }
            @Override public void onSwiped(RecyclerView.ViewHolder vh, int dir) {}

            @Override public RecyclerView.ViewHolder chooseDropTarget(RecyclerView.ViewHolder cur,
                                                 List<RecyclerView.ViewHolder> dropTargets, int dx, int dy) {
                return null;
            }
            @Override public void onSelectedChanged(RecyclerView.ViewHolder vh, int state) {
                super.onSelectedChanged(vh, state);
                // Pull-to-refresh is turned off during a drag so vertical moves don't start a
                // reload; clearView turns it back on.
                if (state == ItemTouchHelper.ACTION_STATE_DRAG) mRefresh.setEnabled(false);
            }

            @Override public long getAnimationDuration(RecyclerView rv, int animationType,
                                                       float animateDx, float animateDy) {
                // With no drag animation, clearView gets the released card at once and can pin it
                // at its last offset instead of letting it fly back.
                if (animationType == ItemTouchHelper.ANIMATION_TYPE_DRAG) return 0;
                return super.getAnimationDuration(rv, animationType, animateDx, animateDy);
            }
            @Override public void onChildDraw(Canvas c, RecyclerView rv, RecyclerView.ViewHolder vh,
                                              float dx, float dy, int state, boolean active) {
                // An active drag records its offsets. After release, the pinned view is redrawn at
                // the last recorded offsets so it stays over the target while the merge is being
                // asked; other views draw normally.
                if (active) {
                    mDx = dx; mDy = dy;
                    super.onChildDraw(c, rv, vh, dx, dy, state, true);
                    hover(rv, vh.itemView, dx, dy);
                } else if (mPin == vh.itemView) {
                    super.onChildDraw(c, rv, vh, mDx, mDy, state, false);
                } else {
                    super.onChildDraw(c, rv, vh, dx, dy, state, false);
                }
            }
            // Enlarges the person card under the centre of the dragged card.
            private void hover(RecyclerView rv, View held, float dx, float dy) {
                // Centre of the dragged card. For example, left 100, width 200 and dx 50 give x =
                // 250.
                float x = held.getLeft() + dx + held.getWidth() / 2f;
                float y = held.getTop() + dy + held.getHeight() / 2f;
                View hit = null;
                for (int i = 0; i < rv.getChildCount(); i++) {
                    View ch = rv.getChildAt(i);
                    if (ch == held) continue;
                    // The first child containing the centre ends the search; if that child isn't a
                    // valid person, nothing is highlighted.
                    if (x >= ch.getLeft() && x < ch.getRight()
                            && y >= ch.getTop() && y < ch.getBottom()) {
                        CardItem t = mAdapter.cardAt(rv.getChildAdapterPosition(ch));
                        if (t != null && t.sid > 0 && !t.isAdd()) hit = ch;
                        break;
                    }
                }
                // Only a change of target animates: the old one shrinks back to 1 and the new one
                // grows to 1.12.
                if (hit == mHot) return;
                unhot(mHot); mHot = hit;
                if (hit != null) hit.animate().scaleX(1.12f).scaleY(1.12f).setDuration(120).start();
            }
            private void unhot(View v) {
                if (v != null) v.animate().scaleX(1f).scaleY(1f).setDuration(120).start();
            }

            @Override public void clearView(RecyclerView rv, RecyclerView.ViewHolder vh) {
                mRefresh.setEnabled(true);
                // The hot view, its position and the offsets are read before super.clearView
                // resets the card; at stays -1 when no card was under it.
                int pos = vh.getAdapterPosition();
                View over = mHot; mHot = null;
                int at = over == null ? -1 : rv.getChildAdapterPosition(over);
                View held = vh.itemView;
                float fx = mDx, fy = mDy;
                super.clearView(rv, vh);
                CardItem drag = mAdapter.cardAt(pos);
                CardItem drop = mAdapter.cardAt(at);
                // With no valid target, a non-positive id, or a drop on the same person, the card
                // is released without a merge.
                if (drag == null || drop == null || drag.sid <= 0 || drop.sid <= 0
                        || drag.sid == drop.sid) {
                    mPin = null; unhot(over);
                    // A note is logged only when the card moved more than 24dp. At a density of 1,
                    // offsets of 30 and 40 give a distance of 50, which passes.
                    if (drag != null && drag.sid > 0
                            && Math.hypot(fx, fy) > Ui.dp(CardsActivity.this, 24))
                        HostLog.note("合并人物 " + HostLog.who(drag)
                                + "：松手时没落在别人身上");
                    return;
                }
                // Restores the offsets that super.clearView reset, then raises the card and brings
                // it to the front, so it stays over the target while askMerge waits.
                mPin = held;
                held.setTranslationX(fx); held.setTranslationY(fy);
                held.setElevation(Ui.dp(CardsActivity.this, 8));
                held.bringToFront();
                PersonEdit.askMerge(CardsActivity.this, drag, drop,
                        new Runnable() { public void run() {
                            // The first Runnable resets the card at once and reloads the list.
                            mPin = null;
                            unhot(over);
                            held.setTranslationX(0); held.setTranslationY(0);
                            held.setElevation(0);
                            load();
                        }},
                        new Runnable() { public void run() {
                            // The second Runnable slides the card back over 180 ms, drops its
                            // elevation after the slide and does not reload.
                            mPin = null;
                            unhot(over);
                            held.animate().translationX(0).translationY(0).setDuration(180)
                                    .withEndAction(new Runnable() { public void run() {
                                        held.setElevation(0);
                                    }}).start();
                        }});
            }
        }).attachToRecyclerView(mList);
    }

    private void editPerson(CardItem c) {
        PersonEdit.open(this, c.sid, c.name, c.relation, c.isMe, c.count,
                new PersonEdit.Done() { public void run(CardItem who) { load(); } },
                new Runnable() { public void run() { load(); } });
    }

    private void editSet(NamedSet n) {
        if (n == null) return;
        SetEdit.open(this, n, new SetEdit.Done() {
            public void run(NamedSet s, boolean deleted) { load(); }
        });
    }

    /**
     * "wide" gives 1 column, "round" and "small" give 4, and anything else, including the default
     * "card", gives 3.
     */
    private static int spanOf(String style) {
        if ("wide".equals(style)) return 1;
        if ("round".equals(style) || "small".equals(style)) return 4;
        return 3;
    }

    /**
     * load always restarts at page 1 and replaces the cards; more appends the page in mNextPage.
     */
    private void load() { mNextPage = 1; fetch(true); }
    private void more() { fetch(false); }

    /**
     * A "more" call made while a request is running is dropped; a full reload replaces it and the
     * older answer is ignored. mNextPage of 0 or
     * less means no further pages. Only the people list sends paging, filter and search fields.
     */
    private void fetch(final boolean first) {
        // A "more" call is dropped while loading or when no pages remain; a full load always goes
        // ahead.
        if (!first && (mLoading || mNextPage <= 0)) return;
        mLoading = true;
        final int gen = ++mGen;
        final int page = first ? 1 : mNextPage;
        if (first) { mHint.setVisibility(View.VISIBLE); mHint.setText("正在读取…"); }
        Bg.run(new Callable<Api.Res>() { public Api.Res call() {
            // A year of 0 or less is sent as an empty value.
            Map<String, String> f = Api.form(
                    "l1", mL1, "l2", mL2,
                    "year", mYear > 0 ? String.valueOf(mYear) : "");
            if (isPersons()) {
                f.put("page", String.valueOf(page));
                f.put("pagesize", String.valueOf(PAGE_SIZE));
                f.put("min_photos", String.valueOf(mMinPhotos));
                f.put("q", mQ);
            }
            return Session.call(mAct, f);
        }}, new Bg.Done<Api.Res>() { public void run(Api.Res res) {
            // A stale reply returns before touching mLoading, which is left to the newer request.
            if (gen != mGen) return;
            mLoading = false;
            if (isFinishing()) return;
            mRefresh.setRefreshing(false);
            if (res == null || !res.ok()) {
                // Only a failed first load shows an error hint. A failed "more" leaves mNextPage
                // as it was, so a later scroll tries the same page again.
                if (first) {
                    mHint.setVisibility(View.VISIBLE);
                    mHint.setText((res == null ? "连不上相册主机" : res.msg)
                            + "\n下拉可以再试一次。");
                }
                // A reset reply sends the user to login and closes this screen.
                if (res != null && res.reset()) { Session.kickToLogin(CardsActivity.this, res.msg); finish(); }
                return;
            }
            // The server's title is used only when the Intent supplied none.
            if (mTitle.getText().length() == 0) mTitle.setText(res.str("title"));
            mLoaded = true;
            List<CardItem> items = Cards.listOf(res.info);
            if (items.isEmpty()) {
                // An empty reply on a set list gets an add-new card, if addNew returns one.
                CardItem add = CardItem.addNew(setKind());
                if (add != null) items.add(add);
            }
            if (first) mAdapter.setCards(items); else mAdapter.addCards(items);

            if (isPersons()) {
                // has_more == 1 moves to page + 1; anything else stops scroll paging with 0.
                mNextPage = res.info.optInt("has_more", 0) == 1 ? page + 1 : 0;
                Session.setHasMe(res.info.optInt("has_me", 0) == 1);
                boolean needsMe = res.info.optInt("needs_me", 0) == 1;
                banners(res.info.optInt("pending", 0), needsMe);
                // Pick mode from openPersons starts once, on the first page, and only if the server
                // still reports that "me" is unset; the extra is used up so a reload after back
                // doesn't start it again.
                if (first && needsMe && getIntent().getBooleanExtra(EXTRA_PICK_ME, false)) {
                    pickMe(true);
                    getIntent().removeExtra(EXTRA_PICK_ME);
                }
            } else {
                mNextPage = 0;
            }
            // When nothing is shown, the hint explains why; on set lists tapping it starts
            // creating a set.
            if (mAdapter.getItemCount() == 0) {
                mHint.setVisibility(View.VISIBLE);
                mHint.setText(emptyText());

                final String kind = setKind();
                mHint.setOnClickListener(kind != null ? new View.OnClickListener() {
                    public void onClick(View v) { Go.createSet(CardsActivity.this, kind); }
                } : null);
                return;
            }
            mHint.setOnClickListener(null);
            mHint.setVisibility(View.GONE);
            // The tint comes from the cards in this reply, which may be an appended page.
            tint(items);
        }});
    }

    /**
     * A search text takes precedence over the photo filter, which takes precedence over the set
     * kind.
     */
    private String emptyText() {
        if (isPersons() && !mQ.isEmpty()) return "没有找到「" + mQ + "」。";
        if (isPersons() && mMinPhotos == 1) return "没有只出现过一次的人。";
        if ("activity".equals(setKind())) return "还没有活动。点右上角加一个。";
        if ("gallery".equals(setKind())) return "还没有相册。点右上角加一个。";
        return "这里还没有内容。";
    }

    private void tint(List<CardItem> items) {
        // Uses the first card whose first cover id is positive; when no card has one, the tint is
        // left unchanged.
        for (CardItem c : items)
            if (c.covers.length > 0 && c.covers[0] > 0) { mTint.from(c.covers[0]); break; }
    }

    private static String nonNull(String s) { return s == null ? "" : s; }
}
