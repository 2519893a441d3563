/*
 * Shows one photo scope (person, set, place, daily, private…) as a `PhotoWall`, with an optional
 * block above it. The static `open`, `openPerson` and `openSet` methods pack the scope map into
 * parallel key and value arrays. `onCreate` rebuilds the ordered map, derives the `Feed` and
 * `NamedSet` from it, binds the wall, builds the top block and starts the first load. As the
 * wall's `Host`, `onLoaded` repaints the title, tabs, daily head, set text and header tint from
 * the loaded `Feed`. The static `sAdded` flag set by `notifyPhotosAdded` makes the next resumed
 * instance reload fully instead of refreshing.
 */
package com.ralrinex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 照片流：一个范围（人物、相册/活动、地点、每日、私密……）的照片墙，act stream。
 * 人物和相册带头部与菜单，私密带两个页签，每日带视频头。
 */
public class StreamActivity extends AppCompatActivity implements PhotoWall.Host {

    /** 有照片加进相册：回到页面时重载。 */
    private static boolean sAdded;

    private PhotoWall mWall;
    private View mHead;
    private TextView mTitle;
    private HeadTint mTint;
    private NamedSet mSet;
    private PrivTabs mPrivTabs;
    private DailyHead mDaily;
    /** 头部里的字；整块挂进照片墙后可能滚出窗口，先拿住。 */
    private TextView mNameView, mRelView, mDesc, mCount;
    /**
     * `mSid` > 0 marks a person page with editing; `mFace` and `mCover` are 0 when the page was
     * opened without them.
     */
    private int mSid, mFace, mCover;
    private String mName, mRelation;
    /**
     * `mStarted` stays false until the first `onResume`, so that resume does not repeat the load
     * `onCreate` already began.
     */
    private boolean mIsMe, mStarted;

    public static void open(Context ctx, Map<String, String> scope, String title) {
        open(ctx, scope, title, 0, 0);
    }

    /** face：头像人脸 id；cover：头部取色的照片 id；0 = 无。 */
    public static void open(Context ctx, Map<String, String> scope, String title, int face, int cover) {
        ctx.startActivity(intent(ctx, scope, title).putExtra("face", face).putExtra("cover", cover));
    }

    public static void openPerson(Context ctx, Map<String, String> scope, CardItem card) {
        openPerson(ctx, scope, card.label(), card.sid, card.name, card.relation, card.isMe, card.face);
    }

    public static void openPerson(Context ctx, Map<String, String> scope, String label, int sid,
                                  String name, String relation, boolean isMe, int face) {
        ctx.startActivity(intent(ctx, scope, label).putExtra("sid", sid).putExtra("name", name)
                .putExtra("relation", relation).putExtra("me", isMe).putExtra("face", face));
    }

    public static void openSet(Context ctx, NamedSet set) {
        Map<String, String> s = new LinkedHashMap<>();
        s.put("scope", set.kind);
        // The set's kind, id and label become the scope entries that `onCreate` hands to
        // `NamedSet.of` and `Feed.of`.
        s.put("sid", String.valueOf(set.id));
        s.put("title", set.label());
        ctx.startActivity(intent(ctx, s, set.label())
                .putExtra("desc", set.desc).putExtra("count", set.count));
    }

    public static void notifyPhotosAdded() {
        // Only sets the flag; the reload happens when a `StreamActivity` next resumes.
        sAdded = true;
    }

    /** scope 拆成键、值两列带走：Intent 里的 Map 过进程会丢掉顺序。 */
    private static Intent intent(Context ctx, Map<String, String> scope, String title) {
        // Key i and value i come from the same entry, so the order of the map's key set is the
        // order rebuilt on arrival.
        Map<String, String> s = scope == null ? new LinkedHashMap<>() : scope;
        String[] k = s.keySet().toArray(new String[0]);
        String[] v = new String[k.length];
        for (int i = 0; i < k.length; i++) v[i] = s.get(k[i]);
        return new Intent(ctx, StreamActivity.class).putExtra("keys", k).putExtra("vals", v)
                .putExtra("title", title == null ? "" : title);
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Session.load(this);
        setContentView(R.layout.activity_stream);
        Ui.edgeToEdge(this, true);
        Ui.padTop(findViewById(R.id.root));
        Intent it = getIntent();
        Map<String, String> scope = new LinkedHashMap<>();
        String[] k = it.getStringArrayExtra("keys"), v = it.getStringArrayExtra("vals");
        // Missing arrays give an empty scope; the loop stops at the shorter array, so an unpaired
        // key is dropped.
        for (int i = 0; k != null && v != null && i < k.length && i < v.length; i++) scope.put(k[i], v[i]);
        String title = it.getStringExtra("title");
        mSid = it.getIntExtra("sid", 0);
        mFace = it.getIntExtra("face", 0);
        mCover = it.getIntExtra("cover", 0);
        mName = str(it.getStringExtra("name"));
        mRelation = str(it.getStringExtra("relation"));
        mIsMe = it.getBooleanExtra("me", false);
        // A null `NamedSet` means this scope is not a set, and every set-only branch below and in
        // the callbacks is skipped.
        mSet = NamedSet.of(scope, title);
        if (mSet != null) {
            // Description and count arrive only through `openSet`; other openers leave them empty
            // and 0.
            mSet.desc = str(it.getStringExtra("desc"));
            mSet.count = it.getIntExtra("count", 0);
        }

        mWall = findViewById(R.id.wall);
        mHead = findViewById(R.id.head);
        mTitle = mHead.findViewById(R.id.title);
        mTint = new HeadTint(mHead);
        mTitle.setText(title);
        Feed feed = Feed.of(scope, title);
        mWall.bind(feed, this);
        // 私密和证件照翻页看原图，其余走整屏 reel。
        mWall.setOpenPager(feed.isPrivacy() || feed.isIdKind());
        buildTop(feed);
        // Posted so the head has been laid out; its measured height tells the wall how far to
        // offset its content.
        mHead.post(() -> mWall.setHeadHeight(mHead.getHeight()));

        mHead.findViewById(R.id.back).setOnClickListener(x -> finish());
        mHead.findViewById(R.id.select).setOnClickListener(x -> mWall.beginSelect());
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The wall gets the first chance at back. Otherwise the callback disables itself
                // before re-dispatching, so the default handling runs instead of this callback
                // again.
                if (mWall.onBack()) return;
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
            }
        });
        mWall.reload();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 首次已在 onCreate 里加载；之后回来：加过照片就重载，否则按 feed 刷新。
        if (mStarted) {
            if (sAdded) {
                sAdded = false;
                mWall.reload();
            } else mWall.refreshFromFeed();
        }
        mStarted = true;
    }

    /** 照片上方的整块：人物/相册头、说明、私密页签、每日视频头；都没有就不挂。 */
    private void buildTop(Feed feed) {
        LinearLayout top = findViewById(R.id.box);
        ImageView action = mHead.findViewById(R.id.action);
        mNameView = top.findViewById(R.id.name);
        mRelView = top.findViewById(R.id.sub);
        mDesc = top.findViewById(R.id.desc);
        mCount = top.findViewById(R.id.count);
        // Person and set pages always show the block; private, ID and daily pages switch it on in
        // their branches below.
        boolean show = mSid > 0 || mFace > 0 || mSet != null;
        if (mSid > 0 || mFace > 0) {
            top.findViewById(R.id.person_stack).setVisibility(View.VISIBLE);
            ImageView face = top.findViewById(R.id.hero_face);
            Ui.circle(face);
            // Without a face id the circle keeps the layout's image; with one, the user
            // placeholder shows while loading and on error.
            if (mFace > 0) Glide.with(this).load(Session.faceUrl(mFace))
                    .placeholder(R.drawable.user_photo).error(R.drawable.user_photo).centerCrop().into(face);
            if (mSid > 0) {
                // Tapping the face opens the person's face list; name and action taps open the
                // edit dialog. All of this needs a real `mSid`.
                face.setOnClickListener(x -> FacesActivity.openPerson(this, mSid, mName));
                mNameView.setOnClickListener(x -> editPerson());
                action.setOnClickListener(x -> editPerson());
                action.setVisibility(View.VISIBLE);
            }
            paintPerson();
        }
        if (mSet != null) {
            top.findViewById(R.id.set_box).setVisibility(View.VISIBLE);
            // Deleting the set closes the page; any other edit repaints the set header from
            // `mSet`.
            action.setOnClickListener(x -> SetEdit.openInSet(this, mSet, (s, deleted) -> {
                if (deleted) finish();
                else paintSet();
            }));
            action.setVisibility(View.VISIBLE);
            // Gives the wall's selection mode a remove-from-set action backed by `removeFromSet`.
            mWall.setRemove(getString(R.string.set_remove), this::removeFromSet);
            paintSet();
        }
        if (feed.isPrivacy() || feed.isIdKind()) {
            show = true;
            // Inflated without attaching, then added explicitly, so the note lands after the
            // person and set parts already in `top`.
            TextView note = (TextView) getLayoutInflater().inflate(R.layout.item_media_note, top, false);
            note.setText(feed.isPrivacy() ? R.string.media_note_privacy : R.string.media_note_id);
            top.addView(note);
        }
        if (feed.isPrivacy()) {
            mPrivTabs = new PrivTabs(this, feed.privSub(), sub -> {
                // Switching tabs changes the feed's sub-scope and reloads the whole wall.
                feed.setPrivSub(sub);
                mWall.reload();
            });
            top.addView(mPrivTabs.view());
        }
        if (feed.isDaily()) {
            show = true;
            mDaily = new DailyHead(this);
            top.addView(mDaily.view());
        }
        if (show) {
            top.setVisibility(View.VISIBLE);
            // 先从页面上摘下，否则照片墙在排版途中接走它，外层 FrameLayout 会取到空子项
            ((android.view.ViewGroup) top.getParent()).removeView(top);
            mWall.setTop(top);
        }
    }

    private void paintPerson() {
        // A page opened with only a face id has no name or relation to show.
        if (mSid <= 0) return;
        mNameView.setText(mName.isEmpty() ? "未命名" : mName);
        Ui.setLine(mRelView, mIsMe ? getString(R.string.person_me) : mRelation);
    }

    private void editPerson() {
        // A null result means nothing changed; the final callback closes this page.
        PersonEdit.open(this, mSid, mName, mRelation, mIsMe, mWall.feed().total, p -> {
            if (p == null) return;
            mName = p.name;
            mRelation = p.relation;
            mIsMe = p.isMe;
            mTitle.setText(p.label());
            paintPerson();
        }, this::finish);
    }

    private void paintSet() {
        mTitle.setText(mSet.label());
        Ui.setLine(mDesc, mSet.desc);
        // Takes the larger of the passed-in count and the loaded total. For example, count 12
        // before loading (total 0) shows "12 张", and the same value stays after a load that finds
        // 12.
        int n = Math.max(mSet.count, mWall.feed().total);
        Ui.setLine(mCount, n > 0 ? n + " 张" : "");
    }

    private void removeFromSet(List<PhotoItem> ps) {
        // Ids are joined with commas, for example photos 4, 9 and 15 give "4,9,15".
        StringBuilder ids = new StringBuilder();
        for (PhotoItem p : ps) {
            if (ids.length() > 0) ids.append(',');
            ids.append(p.id);
        }
        SetEdit.photos(this, mSet, ids.toString(), true, (s, deleted) -> {
            // After removal, the header count is repainted and the wall reloads so the removed
            // photos disappear.
            paintSet();
            mWall.reload();
        });
    }

    @Override
    public void onLoaded(String err) {
        if (isFinishing()) return;
        Feed f = mWall.feed();
        // A page opened without a title takes the title the feed reports.
        if (mTitle.length() == 0) mTitle.setText(f.title);
        if (mPrivTabs != null) mPrivTabs.paint(f.privTabs);
        if (mDaily != null) mDaily.bind(f.daily, f.total);
        if (mSet != null) paintSet();
        PhotoItem front = f.photoAt(0);
        // Tint source, in order: an explicit cover id, then the first photo unless it is missing
        // or a holder, else 0.
        mTint.from(mCover > 0 ? mCover : front == null || front.holder ? 0 : front.id);
    }

    @Override
    public void onSelectMode(boolean on) {
        // Select mode hides the whole header so the wall's own selection bar takes its place.
        mHead.setVisibility(on ? View.GONE : View.VISIBLE);
    }

    @Override
    public String emptyText() {
        Feed f = mWall.feed();
        // Private pages pick their empty text by sub-scope; set pages name the set's kind;
        // everything else gets a generic line.
        if (f.isPrivacy())
            return getString(f.isSuspect() ? R.string.priv_empty_suspect : R.string.priv_empty_private);
        if (mSet != null) return "这个" + mSet.word() + "里还没有照片。\n点右上角可以加照片。";
        return "这里还没有照片。";
    }

    private static String str(String s) {
        return s == null ? "" : s;
    }
}
