/*
 * Full-screen grid for choosing photos, run in one of three modes decided from the launch intent:
 * set picking, frame picking, or AI recommendation for a set. load fetches one page at a time on a
 * background thread and appends it to PickAdapter. mNextPage tracks the next page to request, and
 * mGen drops responses from a request that a newer reset has superseded. Scrolling near the end
 * requests the next page, and a search resets the list. onPicked keeps the count line, submit
 * button and select-all label in step with the selection. submit sends the picked ids to the frame
 * endpoint or SetEdit and then closes.
 */
package com.ralrinex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * "挑照片进 X"全屏页：给集或相框挑照片。
 *
 * <ul>
 *   <li><b>集</b>：走 {@code pick}，可搜索、分页，勾选后写回当前集；</li>
 *   <li><b>相框</b>：走 {@code framepick}，提交走 {@code frameaddphotos}；</li>
 *   <li><b>AI 推荐</b>：走 {@code recommend}，一次取齐，进来即全选，再写回当前集。</li>
 * </ul>
 */
public class PickActivity extends AppCompatActivity implements PickAdapter.OnPick {

  /**
   * Frame mode reuses EXTRA_SID for the frame id and marks itself with the EXTRA_KIND value
   * "frame". openFrame never sets EXTRA_RECOMMEND, so frame mode always reads it as false.
   */
  private static final String EXTRA_KIND = "kind", EXTRA_SID = "sid",
      EXTRA_NAME = "name", EXTRA_RECOMMEND = "recommend";
  /**
   * The next page is requested once the last visible position is within PREFETCH of the end.
   * Example: with 60 items loaded, scrolling down to position 48 gives 48 >= 48 and triggers a
   * load.
   */
  private static final int SPAN = 4, PREFETCH = 12;

  /** 集入口；recommend 为 true 时走 AI 推荐。 */
  public static void open(Context c, NamedSet set, boolean recommend) {
    Intent it = new Intent(c, PickActivity.class);
    it.putExtra(EXTRA_KIND, set.kind);
    it.putExtra(EXTRA_SID, set.id);
    it.putExtra(EXTRA_NAME, set.name);
    it.putExtra(EXTRA_RECOMMEND, recommend);
    c.startActivity(it);
  }

  /** 相框入口——走 {@code framepick}，提交走 {@code frameaddphotos}。 */
  public static void openFrame(Context c, int frameId, String frameName) {
    Intent it = new Intent(c, PickActivity.class);
    it.putExtra(EXTRA_KIND, "frame");
    it.putExtra(EXTRA_SID, frameId);
    // A null name is stored as "". onCreate then shows the fallback frame title because the name
    // is empty.
    it.putExtra(EXTRA_NAME, frameName == null ? "" : frameName);
    c.startActivity(it);
  }

  private NamedSet mSet;       // 目标集（相框时为 null）
  private boolean mRecommend;  // true = AI 推荐，进来即全选、无搜索、不分页
  private boolean mFrame;      // true = 相框——走 framepick/frameaddphotos
  private int mFrameId;
  private String mFrameName;
  private View mHead, mFoot;
  private RecyclerView mList; private TextView mHint;
  private TextView mTitle, mCount, mSelAll, mGo;
  /** 头部搜索框，AI 推荐时隐藏。 */
  private EditText mSearch;
  private PickAdapter mAdapter; private int mNextPage = 1;  // 下一页页码（1 起），0 = 没有更多
  private boolean mLoading = false;
  /** Bumped on each reset load; callbacks from an older generation are ignored. */
  private int mGen = 0;

  /** 搜索关键字。 */
  private String mKeyword = "";

  @Override protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    Session.load(this);
    setContentView(R.layout.activity_pick);
    Ui.edgeToEdge(this, true);
    Ui.padTop(findViewById(R.id.root));
    mList = findViewById(R.id.list); mHint = findViewById(R.id.hint);
    mTitle = findViewById(R.id.title); mCount = findViewById(R.id.count);
    mSelAll = findViewById(R.id.sel_all); mGo = findViewById(R.id.go);
    mSearch = findViewById(R.id.search); mHead = findViewById(R.id.head);
    mFoot = findViewById(R.id.foot);

    Intent it = getIntent();
    mFrame = "frame".equals(it.getStringExtra(EXTRA_KIND));
    mFrameId = it.getIntExtra(EXTRA_SID, 0);
    mFrameName = it.getStringExtra(EXTRA_NAME);
    mRecommend = it.getBooleanExtra(EXTRA_RECOMMEND, false);
    if (mFrame) {
      mSet = null;
      String fname = (mFrameName != null && !mFrameName.isEmpty()) ? mFrameName : "相框";
      mTitle.setText("挑照片进「" + fname + "」");
    } else {
      mSet = new NamedSet(it.getStringExtra(EXTRA_KIND),
          it.getIntExtra(EXTRA_SID, 0), it.getStringExtra(EXTRA_NAME), "", 0);
      mTitle.setText(mRecommend ? "AI 推荐 · " + mSet.label()
                                : "挑照片进「" + mSet.label() + "」");
    }
    // AI 推荐不提供搜索。
    mSearch.setVisibility(mRecommend ? View.GONE : View.VISIBLE);
    Ui.padBottom(mFoot);

    mAdapter = new PickAdapter(this, this);
    mList.setLayoutManager(new GridLayoutManager(this, SPAN));
    mList.setAdapter(mAdapter);
    // 列表上下留出头和底栏的高度，并按宽度算格子大小。
    mList.post(() -> {
      // Runs after layout so the header and footer heights are known. Example: width 1080 with
      // dp(3) = 9 gives cells of 1080/4 − 9 = 261. A zero width leaves the adapter's cell size
      // unchanged.
      mList.setPadding(0, mHead.getHeight(), 0, mFoot.getHeight() + Ui.dp(this, 12));
      int w = mList.getWidth();
      if (w > 0) mAdapter.setCell(w / SPAN - Ui.dp(this, 3));
    });
    // 翻到末尾补下一页。
    mList.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override public void onScrolled(RecyclerView rv, int dx, int dy) {
        // 向下滚且接近末尾 ⇒ 补下一页；AI 推荐一次出齐，不分页。
        if (dy <= 0 || mRecommend) return;
        GridLayoutManager lm = (GridLayoutManager) rv.getLayoutManager();
        if (lm == null) return;
        if (lm.findLastVisibleItemPosition() >= mAdapter.size() - PREFETCH) load(false);
      }
    });

    findViewById(R.id.back).setOnClickListener(v -> finish());
    mSelAll.setOnClickListener(v -> {
      // Acts as a toggle: picks everything unless all items are already picked, in which case it
      // clears the selection. With an empty list, 0 < 0 is false, so it clears.
      mAdapter.pickAll(mAdapter.picked() < mAdapter.size());
    });
    mGo.setOnClickListener(v -> submit());

    // 搜索框回车按关键字重新搜索。
    mSearch.setOnEditorActionListener((v, actionId, ev) -> {
      // The trimmed keyword is read by every later page request, not only this reset.
      mKeyword = mSearch.getText().toString().trim();
      Ui.hideKeyboard(mSearch);
      load(true);
      return true;
    });

    load(true);
  }

  // 回来时刷新格子状态。
  @Override protected void onResume() {
    super.onResume();
    if (mAdapter != null) {
      // Redraws every cell on return, so checkmarks reflect the adapter's current picks.
      mAdapter.notifyDataSetChanged();
    }
  }

  /** reset 时清空重取首页，否则取下一页。 */
  private void load(final boolean reset) {
    // A next-page call made while a request is in flight returns here; a reset call goes on.
    if (mLoading && !reset) return;
    // A reset always proceeds, even mid-request. Bumping mGen makes the in-flight response stale,
    // and onPicked brings the counters back to the empty state.
    if (reset) { mGen++; mNextPage = 1; mAdapter.clear(); onPicked(); }
    final int page = mNextPage;
    final int gen = mGen;
    // Page 0 means the server said there is nothing more. The method returns before mLoading is
    // set, so the flag stays clear.
    if (page <= 0) return;
    mLoading = true;
    // 仅列表为空时亮提示；续页不闪。
    if (mAdapter.size() == 0) { mHint.setVisibility(View.VISIBLE); mHint.setText("正在找…"); }
    Bg.run(() -> {
      // Frame requests send no id, only keyword and page. Recommend requests send only the set id
      // and ignore both keyword and page.
      if (mFrame)
        return Session.call("framepick", Api.form("q", mKeyword, "page", String.valueOf(page)));
      if (mRecommend)
        return Session.call(mSet.act("recommend"), Api.form("sid", String.valueOf(mSet.id)));
      return Session.call(mSet.act("pick"),
          Api.form("sid", String.valueOf(mSet.id), "q", mKeyword,
               "page", String.valueOf(page)));
    }, new Bg.Done<Api.Res>() {
      @Override public void run(Api.Res res) {
        // Results of a request superseded by a reset are dropped; the newer request clears the flag.
        if (gen != mGen) return;
        mLoading = false;
        if (isFinishing()) return;
        if (res == null || !res.ok()) {
          mHint.setVisibility(mAdapter.size() == 0 ? View.VISIBLE : View.GONE);
          mHint.setText(res == null ? "连不上相册主机" : res.msg);
          // A reset response sends the user to login and closes this screen, instead of only
          // showing the message.
          if (res != null && res.reset()) {
            Session.kickToLogin(PickActivity.this, res.msg);
            finish();
          }
          return;
        }
        List<PhotoItem> batch = photosOf(res.info);
        mAdapter.append(batch);
        // Example: page 2 with has_more 1 sets mNextPage to 3. Any other has_more value sets it to
        // 0, which stops paging.
        mNextPage = res.info.optInt("has_more", 0) == 1 ? page + 1 : 0;
        if (mAdapter.size() == 0) {
          mHint.setVisibility(View.VISIBLE);
          mHint.setText(mRecommend ? "没找到还能加进「" + mSet.label()
                  + "」的照片。\n把名字起具体一点（比如「长城」「结婚」），或先手动加几张再试。"
                  : mFrame ? "没有可以加的照片了。"
                           : getString(R.string.pick_none));
        } else {
          mHint.setVisibility(View.GONE);
          if (mRecommend) {
            // AI 推荐：进来即全选，提示行列出命中词和总数。
            mAdapter.pickAll(true);
            Ui.setLine(mCount, hintOf(res.info, mAdapter.size()));
          } else {
            onPicked();
          }
        }
      }
    });
  }

  /** AI 推荐提示行文案：最多 3 个命中词 + 总数。 */
  private static String hintOf(JSONObject info, int n) {
    JSONArray tokens = info.optJSONArray("tokens");
    List<String> marks = new ArrayList<>();
    // At most three indexes are read. Empty tokens are skipped but still use up one of the three,
    // so ["长城", "", "结婚", "x"] yields two marks.
    for (int i = 0; tokens != null && i < tokens.length() && i < 3; i++) {
          String t = tokens.optString(i, "");
      if (!t.isEmpty()) marks.add("「" + t + "」");
    }
    return marks.isEmpty() ? "找到 " + n + " 张，都已勾上"
        : "按" + TextUtils.join("、", marks) + "找到 " + n + " 张，都已勾上";
  }

  /** 把返回里的 {@code list} 解析成照片条目。 */
  private static List<PhotoItem> photosOf(JSONObject data) {
    List<PhotoItem> out = new ArrayList<>();
    JSONArray arr = data == null ? null : data.optJSONArray("list");
    // Entries that PhotoItem.from rejects with null are left out of the grid.
    for (int i = 0; arr != null && i < arr.length(); i++) {
      PhotoItem p = PhotoItem.from(arr.optJSONObject(i));
      if (p != null) out.add(p);
    }
    return out;
  }

  private void submit() {
    // Nothing is sent with an empty selection; a toast asks the user to pick first.
    if (mAdapter.picked() == 0) { Toast.makeText(this, "先选几张", Toast.LENGTH_SHORT).show(); return; }
    if (mFrame) {
      // 相框：把选中的照片加进相框。
      Hub.post(this, "frameaddphotos",
          Api.form("id", String.valueOf(mFrameId), "pids", mAdapter.pickedIds()),
          (body, msg) -> { Toast.makeText(this, msg, Toast.LENGTH_SHORT).show(); finish(); });
      return;
    }
    // The callback tells StreamActivity that photos were added and then closes this screen.
    SetEdit.photos(this, mSet, mAdapter.pickedIds(), false, (set, removed) -> {
      StreamActivity.notifyPhotosAdded();
      finish();
    });
  }

  @Override public void onPicked() {
    int p = mAdapter.picked();
    // AI 推荐全选时保留命中词提示；按钮仍照勾选数。
    if (!mRecommend || p != mAdapter.size())
      Ui.setLine(mCount, p == 0 ? mAdapter.size() + " 张可以选" : "已选 " + p + " 张");
    mGo.setText(p == 0 ? getString(R.string.pick_add) : "加进来 " + p + " 张");
    mGo.setAlpha(p == 0 ? 0.45f : 1f);
    // The label reads "deselect all" only when every item is picked and at least one exists,
    // matching the toggle rule in the select-all listener.
    mSelAll.setText(p >= mAdapter.size() && p > 0 ? "全不选" : getString(R.string.select_all));
  }
}
