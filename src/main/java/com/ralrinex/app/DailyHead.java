/*
 * Builds the daily-video header from a layout and fills it from a JSON object through bind(). It
 * reads id, video and vtext from that object, plus a photo count. The row shows when there is a
 * playable video or a non-blank vtext, and only a playable video makes it clickable and opens
 * DailyVideoActivity. mCoverId remembers which cover was loaded so that rebinding the same id does
 * not load it again.
 */
package com.ralrinex.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import org.json.JSONObject;

/*
* 每日视频头部：有视频时显示封面和播放按钮，点开播放器；
* 没有视频时只显示 vtext 文字；另有一行照片数。
*/

final class DailyHead {

    private final Context mCtx;
    private final View mRoot, mVideoRow;
    private final ImageView mCover;
    private final TextView mTip, mCount;
    private final View mStart;
    /**
     * Last bound object. ready() and open() read it.
     */
    private JSONObject mDaily;
    /**
     * Id of the cover currently loaded into mCover; 0 means none.
     */
    private int mCoverId = 0;
    
    DailyHead(Context c) {
        mCtx = c;
        mRoot = LayoutInflater.from(c).inflate(R.layout.view_daily_head, null, false);
        mVideoRow = mRoot.findViewById(R.id.daily_video_row);
        mCover = mRoot.findViewById(R.id.daily_cover);
        mStart = mRoot.findViewById(R.id.daily_start);
        mTip = mRoot.findViewById(R.id.daily_tip);
        mCount = mRoot.findViewById(R.id.daily_count);
        
        ((View) mRoot.findViewById(R.id.daily_card)).setClipToOutline(true);
        
        mVideoRow.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { open(); }
        });
    }


    View view() { return mRoot; }


    void bind(JSONObject daily, int count) {
        mDaily = daily;
        int id = daily == null ? 0 : daily.optInt("id", 0);
        // ready() reads mDaily, so the assignment above must come first.
        boolean video = ready();
        String vtext = daily == null ? "" : daily.optString("vtext", "").trim();
        
        // 有视频或有文字才显示这一行
        boolean show = video || !vtext.isEmpty();
        mVideoRow.setVisibility(show ? View.VISIBLE : View.GONE);
        // Only a playable video makes the row respond. open() checks ready() again anyway.
        mVideoRow.setClickable(video);
        mStart.setVisibility(video ? View.VISIBLE : View.GONE);
        mTip.setText(video ? "" : vtext);
        
        // Example: binding id 7 with video twice loads the cover once. Binding without video
        // clears it and resets mCoverId to 0, so a later bind of id 7 loads it again.
        if (video && id != mCoverId) {
            mCoverId = id;
            Glide.with(mCtx).load(Session.dailyUrl(id, "dailycover"))
                    .diskCacheStrategy(DiskCacheStrategy.DATA).centerCrop().into(mCover);
        } else if (!video && mCoverId != 0) {
            mCoverId = 0;
            Glide.with(mCtx).clear(mCover);
        }
        
        // A count of 0 or less leaves the line empty.
        mCount.setText(count > 0 ? mCtx.getString(R.string.daily_photos_n, count) : "");
    }


    private boolean ready() {
        // Needs both a positive id and video exactly 1. A missing key counts as 0.
        return mDaily != null && mDaily.optInt("id", 0) > 0
                && mDaily.optInt("video", 0) == 1;
    }


    private void open() {
        if (!ready()) return;
        DailyVideoActivity.open(mCtx, mDaily.optInt("id", 0));
    }
}
