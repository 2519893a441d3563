/*
 * Hosts two SearchFragment instances, one per mode, in one container and switches between them by
 * showing one and hiding the other, so each keeps its own conversation. The header holds the mode
 * tabs and the new-topic button, and paintHead repaints them from mMode and from whether the AI
 * fragment holds messages. The AI fragment reports each send through Host.onAsked, so the header
 * can show the new-topic button right after the first question. The chosen mode is saved across
 * recreation and restored before the first call to show.
 */
package com.ralrinex.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

/**
 * 搜索页。
 *
 * 顶上两个模式：「会聊」（AI，默认）和「关键词」（内容搜索）。
 * 两个聊天界面各是一个片段，来回切只是显示隐藏，各说各的。
 * ✏️ 只清会聊那边，另一边原封不动。
 */
public class SearchActivity extends AppCompatActivity implements SearchFragment.Host {

    /**
     * Bundle key for the current mode; the two tags let onCreate find fragments that the fragment
     * manager restored by itself.
     */
    private static final String KEY_MODE = "mode";
    private static final String TAG_AI = "search_ai";
    private static final String TAG_KW = "search_kw";

    /**
     * Holds either MODE_AI or MODE_KW, because show turns any other value into MODE_AI before
     * storing it.
     */
    private String mMode = SearchFragment.MODE_AI;
    private SearchFragment mAi;
    private SearchFragment mKw;
    private TextView mModeAi;
    private TextView mModeKw;
    private View mNewTopic;

    public static void open(Context context) {
        context.startActivity(new Intent(context, SearchActivity.class));
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Session.load(this);
        setContentView(R.layout.activity_search);

        Ui.edgeToEdge(this, true);
        Ui.padTop(findViewById(R.id.head));
        // 键盘的底托在片段里，顶上两个不用躲它。

        mModeAi = findViewById(R.id.mode_ai);
        mModeKw = findViewById(R.id.mode_kw);
        mNewTopic = findViewById(R.id.new_topic);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mModeAi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(SearchFragment.MODE_AI);
            }
        });
        mModeKw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(SearchFragment.MODE_KW);
            }
        });
        mNewTopic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the AI fragment is cleared. Afterwards its asked() is false, so paintHead
                // hides this button again.
                if (mAi != null) {
                    mAi.newTopic();
                }
                paintHead();
            }
        });

        // 两个片段按 tag 找回；缺一个就重新建两个，关键词那个先藏着。
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the manager has already re-added the fragments under these tags, and
        // adding them again would stack duplicates in R.id.host.
        mAi = (SearchFragment) fm.findFragmentByTag(TAG_AI);
        mKw = (SearchFragment) fm.findFragmentByTag(TAG_KW);
        // If either fragment is missing, both are rebuilt; commitNow attaches them before show
        // runs its own transaction below.
        if (mAi == null || mKw == null) {
            mAi = SearchFragment.of(SearchFragment.MODE_AI);
            mKw = SearchFragment.of(SearchFragment.MODE_KW);
            fm.beginTransaction()
                    .add(R.id.host, mAi, TAG_AI)
                    .add(R.id.host, mKw, TAG_KW)
                    .hide(mKw)
                    .commitNow();
        }
        if (saved != null) {
            mMode = saved.getString(KEY_MODE, SearchFragment.MODE_AI);
        }
        // Runs only after mAi and mKw are set, because show passes them to its transaction.
        show(mMode);
    }

    /** 旋转屏幕不清模式。 */
    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        out.putString(KEY_MODE, mMode);
    }

    private void show(String mode) {
        // Any value other than MODE_KW, null included, falls back to AI; for example, show("x")
        // stores MODE_AI.
        if (!SearchFragment.MODE_KW.equals(mode)) {
            mode = SearchFragment.MODE_AI;
        }
        mMode = mode;
        boolean ai = SearchFragment.MODE_AI.equals(mode);
        // commitNowAllowingStateLoss lets a tab tap switch the fragments even after state has been
        // saved.
        getSupportFragmentManager().beginTransaction()
                .show(ai ? mAi : mKw)
                .hide(ai ? mKw : mAi)
                .commitNowAllowingStateLoss();
        paintHead();
    }

    /** ✏️ 只在会聊亮，且只在问过之后。 */
    private void paintHead() {
        boolean ai = SearchFragment.MODE_AI.equals(mMode);
        paintMode(mModeAi, ai);
        paintMode(mModeKw, !ai);
        // Visible only when the AI tab is active and the AI fragment lists at least one message.
        mNewTopic.setVisibility(ai && mAi != null && mAi.asked() ? View.VISIBLE : View.GONE);
    }

    private static void paintMode(TextView view, boolean on) {
        view.setSelected(on);
        view.setTypeface(null, on ? Typeface.BOLD : Typeface.NORMAL);
        view.setTextColor(view.getContext().getColor(on ? R.color.text : R.color.text_weak));
    }

    /**
     * Called from SearchFragment.send right after the question is added, so the button can appear
     * before the answer comes back.
     */
    @Override
    public void onAsked() {
        paintHead();
    }
}
