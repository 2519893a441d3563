/*
 * Builds the bottom sheet for tagging people on a photo. Text typed in the search box is debounced
 * on the main thread and sent to the host's "persontaglist" call through Bg.run, and the reply is
 * painted as rows that tag a person when tapped. A second row shows chips for people already
 * tagged, and tapping a chip untags that person. open() builds the sheet, paints that row, runs an
 * empty search and then shows the sheet. mSeq drops replies that arrive late, mBusy lets one tag
 * or untag run at a time, and changed() repaints both rows from the photo's current people.
 */
package com.ralrinex.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * 照片页「圈人」的面板：搜人、给照片加人，或去掉已经圈上的人。
 */
final class PersonTagSheet {
    /**
     * Bound to the main looper, so the debounced search runs on the UI thread and a pending one
     * can be cancelled with removeCallbacks.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Debounce delay in milliseconds. Each keystroke cancels the previous pending search, so only
     * text left unchanged for 250 ms gets searched.
     */
    private static final int WAIT = 250;

    private final Context mCtx;
    private final PhotoItem mPhoto;
    private final Sheet mSheet;

    private final EditText mInput;
    private final View mOnBox;
    private final LinearLayout mOn;

    private final TextView mLabel;
    private final LinearLayout mResults;
    private final View mMiss;
    private final TextView mMissText;
    private final View mMissSub;
    private final View mGoBox;

    /**
     * 防抖在 UI 线程走，请求放到后台。{@code mSeq} 对不上的旧结果直接丢掉。
     */
    private Runnable mPending;

    /**
     * Incremented by every search() and captured by its reply. Example: "a" takes seq 1 and "ab"
     * takes seq 2. If the reply for 1 arrives after "ab" started, 1 != 2 and it is dropped.
     */
    private int mSeq;

    /**
     * Last successful result list. It is kept when a later search fails, so the rows stay on
     * screen next to the error label.
     */
    private List<CardItem> mList = new ArrayList<>();
    /**
     * Set when a search starts, not when its reply arrives, so the empty-state text names the
     * latest query.
     */
    private String mQuery = "";
    private String mTitle = "";

    /** 正在处理的那个人的 id，0 表示空闲（防止连点）。 */
    private int mBusy;

    private PersonTagSheet(Context ctx, PhotoItem photo) {
        mCtx = ctx;
        mPhoto = photo;
        mSheet = Sheet.of(ctx).title(ctx.getString(R.string.people_add_name));

        // Inflated with no parent because the Sheet takes the view as its content below.
        View view = LayoutInflater.from(ctx).inflate(R.layout.sheet_person_tag, null);
        mInput = view.findViewById(R.id.tag_q);
        mOnBox = view.findViewById(R.id.tag_on_box);
        mOn = view.findViewById(R.id.tag_on);
        mLabel = view.findViewById(R.id.tag_label);
        mResults = view.findViewById(R.id.tag_results);
        mMiss = view.findViewById(R.id.tag_miss);
        mMissText = view.findViewById(R.id.tag_miss_text);
        mMissSub = view.findViewById(R.id.tag_miss_sub);
        mGoBox = view.findViewById(R.id.tag_go_box);

        // This entry only becomes visible in the empty-result state, and only when the photo
        // allows face boxing.
        mGoBox.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // 关掉面板，去照片页框脸。
                mSheet.dismiss();
                PhotoPeople.openBox(mCtx, mPhoto);
            }
        });

        // 「完成」按钮从内容里摘出来，挪到底栏。
        View done = view.findViewById(R.id.tag_done);
        ((ViewGroup) done.getParent()).removeView(done);
        mSheet.content(view);
        // done was detached from its parent above. Android refuses to add a view that still has a
        // parent, so footer(done) would fail without that step.
        mSheet.footer(done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                mSheet.dismiss();
            }
        });

        mInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override public void afterTextChanged(final Editable s) {
                // The trimmed text is captured now, so the delayed runnable searches exactly what
                // was typed at this keystroke.
                final String q = s.toString().trim();
                if (mPending != null) MAIN.removeCallbacks(mPending);
                mPending = new Runnable() {
                    @Override public void run() {
                        search(q);
                    }
                };
                MAIN.postDelayed(mPending, WAIT);
            }
        });
        mInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Other IME actions return false, which leaves them to the default handling.
                if (actionId != EditorInfo.IME_ACTION_SEARCH && actionId != EditorInfo.IME_ACTION_DONE) {
                    return false;
                }
                // The pending debounce is cancelled first, so the same query doesn't run a second
                // time 250 ms later.
                if (mPending != null) MAIN.removeCallbacks(mPending);
                search(mInput.getText().toString().trim());
                return true;
            }
        });
    }

    static void open(Context ctx, PhotoItem photo) {
        // Returns silently on a null context, a null photo, or a photo that doesn't allow adding
        // people.
        if (ctx == null || photo == null || !photo.canAddPeople()) return;
        PersonTagSheet sheet = new PersonTagSheet(ctx, photo);
        sheet.paintOn();
        // The empty query loads the default list. If that list is empty, the people_tag_none text
        // is shown instead of a miss message.
        sheet.search("");
        Window window = sheet.mSheet.window();
        if (window != null) {
            // ADJUST_RESIZE shrinks the window above the keyboard, and STATE_HIDDEN keeps the
            // keyboard closed when the sheet opens.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        sheet.mSheet.show();
    }

    private void search(final String q) {
        mQuery = q;
        final int seq = ++mSeq;
        mLabel.setVisibility(View.VISIBLE);
        mLabel.setText(R.string.people_tag_loading);
        Bg.run(new Callable<Api.Res>() {
            @Override public Api.Res call() {
                return Session.call("persontaglist", Api.form("q", q));
            }
        }, new Bg.Done<Api.Res>() {
            @Override public void run(Api.Res res) {
                if (seq != mSeq) return; // 后发先至，别让旧结果盖了新的
                // A null reply means the host couldn't be reached. A reply that isn't ok shows the
                // host's message, and if it asks for a reset the user is sent to login. In both
                // cases the earlier list is left as it was.
                if (res == null || !res.ok()) {
                    if (res == null) {
                        mLabel.setText("连不上相册主机");
                    } else {
                        mLabel.setText(res.msg);
                        if (res.reset()) Session.kickToLogin(mCtx, res.msg);
                    }
                    return;
                }
                mList = Cards.listOf(res.info);
                mTitle = res.info == null ? "" : res.info.optString("title", "");
                paintList();
            }
        });
    }

    /** 照片上已经圈上的人的 id。 */
    private Set<Integer> onPhoto() {
        // Collects every chip with a positive id whatever its tag flag, unlike paintOn, which
        // keeps only chips with tag set.
        Set<Integer> ids = new HashSet<>();
        for (PhotoItem.PersonChip chip : mPhoto.reelPeople()) {
            if (chip.id > 0) ids.add(chip.id);
        }
        return ids;
    }

    private void paintList() {
        final String title = mTitle;
        // Glide loads on the old rows are cleared before the rows are removed, so they don't keep
        // loading into views that are gone.
        clearFaces(mResults);
        mResults.removeAllViews();

        if (mList.isEmpty()) {
            mLabel.setVisibility(View.GONE);
            mMiss.setVisibility(View.VISIBLE);
            if (mQuery.isEmpty()) {
                mMissText.setText(R.string.people_tag_none);
            } else {
                mMissText.setText(mCtx.getString(R.string.people_tag_miss, mQuery));
            }
            // 能框脸时才给「去框脸」入口。
            boolean canGo = mPhoto.canBoxFace();
            mMissSub.setVisibility(canGo ? View.VISIBLE : View.GONE);
            mGoBox.setVisibility(canGo ? View.VISIBLE : View.GONE);
            return;
        }

        mMiss.setVisibility(View.GONE);
        // 主机给了标题就显示，没有就隐藏。
        if (title != null && !title.isEmpty()) {
            mLabel.setVisibility(View.VISIBLE);
            mLabel.setText(title);
        } else {
            mLabel.setVisibility(View.GONE);
        }

        final Set<Integer> on = onPhoto();
        LayoutInflater inflater = LayoutInflater.from(mCtx);
        for (final CardItem c : mList) {
            // Cards without a positive sid get no row.
            if (c.sid <= 0) continue;
            View row = inflater.inflate(R.layout.item_person_tag, mResults, false);

            ImageView face = row.findViewById(R.id.face);
            TextView labelView = row.findViewById(R.id.label);
            TextView note = row.findViewById(R.id.note);
            View check = row.findViewById(R.id.check);
            final View busy = row.findViewById(R.id.busy);

            Ui.circle(face);
            showFace(face, c.face);
            labelView.setText(c.label());
            note.setText(noteOf(c));

            // Read once at paint time and captured by the click handler. A later change to the
            // photo only takes effect after the next repaint.
            final boolean has = on.contains(c.sid);
            check.setVisibility(has ? View.VISIBLE : View.GONE);
            // The row for the person whose request is in flight shows its spinner again, because a
            // search reply can repaint the list while that request runs.
            busy.setVisibility(c.sid == mBusy ? View.VISIBLE : View.GONE);

            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (has) {
                        // 已经在照片上的人，提示一下，不再重复圈。
                        Toast.makeText(mCtx, R.string.people_tag_has, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // While any tag or untag is running, taps on every row are ignored until the
                    // callback resets mBusy to 0.
                    if (mBusy != 0) return;
                    mBusy = c.sid;
                    busy.setVisibility(View.VISIBLE);
                    PhotoPeople.tag(mCtx, mPhoto, c.sid, new PhotoPeople.TagDone() {
                        @Override public void run(boolean ok, JSONObject info) {
                            // The ok flag and info are ignored. mBusy is cleared and both rows are
                            // repainted whether or not the call succeeded.
                            mBusy = 0;
                            changed();
                        }
                    });
                }
            });
            mResults.addView(row);
        }
    }

    /**
     * Prefixes the relation unless it is empty or equal to the label. Example: relation "A" and
     * label "B" give "A · " followed by the people_tag_count text for c.count. Relation "B" gives
     * only the count text.
     */
    private String noteOf(CardItem c) {
        StringBuilder sb = new StringBuilder();
        String label = c.label();
        if (c.relation != null && !c.relation.isEmpty() && !c.relation.equals(label)) {
            sb.append(c.relation).append(" · ");
        }
        sb.append(mCtx.getString(R.string.people_tag_count, c.count));
        return sb.toString();
    }

    private void paintOn() {
        clearFaces(mOn);
        mOn.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(mCtx);
        for (final PhotoItem.PersonChip c : mPhoto.reelPeople()) {
            // Only chips with tag set and a positive id are listed.
            if (!c.tag || c.id <= 0) continue;
            View view = inflater.inflate(R.layout.item_person_tag_on, mOn, false);
            ImageView face = view.findViewById(R.id.face);
            Ui.circle(face);
            showFace(face, c.face);
            ((TextView) view.findViewById(R.id.name)).setText(c.label());
            view.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (mBusy != 0) return;
                    mBusy = c.id;
                    // Dims the chip while the untag runs. changed() rebuilds every chip, so the
                    // alpha is never reset by hand.
                    v.setAlpha(0.5f);
                    PhotoPeople.untag(mCtx, mPhoto, c.id, new PhotoPeople.TagDone() {
                        @Override public void run(boolean ok, JSONObject info) {
                            mBusy = 0;
                            changed();
                        }
                    });
                }
            });
            mOn.addView(view);
        }
        // The whole "on photo" box is hidden when no chip was added.
        mOnBox.setVisibility(mOn.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /** 圈上或去掉之后重画两排；从人脸页打开的话让它也重拉。 */
    private void changed() {
        paintOn();
        paintList();
        // When the sheet was opened from the photo-faces screen, that screen is also told to
        // reload.
        if (mCtx instanceof PhotoFacesActivity) {
            ((PhotoFacesActivity) mCtx).reload();
        }
    }

    private static void showFace(ImageView view, int faceChip) {
        // A positive faceChip loads a circle-cropped face from its URL. Otherwise any earlier load
        // is cleared first, so it can't overwrite the placeholder icon.
        if (faceChip > 0) {
            Glide.with(view.getContext()).load(Session.faceUrl(faceChip)).circleCrop().into(view);
        } else {
            Glide.with(view.getContext()).clear(view);
            view.setImageResource(R.drawable.ic_tab_me);
        }
    }

    private static void clearFaces(LinearLayout box) {
        // Only children that contain an ImageView with id face are cleared. Other children are
        // skipped.
        for (int i = 0; i < box.getChildCount(); i++) {
            View face = box.getChildAt(i).findViewById(R.id.face);
            if (face instanceof ImageView) Glide.with(face.getContext()).clear((ImageView) face);
        }
    }
}
