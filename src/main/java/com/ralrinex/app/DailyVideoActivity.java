/*
 * Full-screen activity that plays the daily video for the id passed in the intent, in a loop.
 * open() ignores ids that are 0 or less. onCreate builds the URL from that id with
 * Session.dailyUrl and starts playback. Playback is paused in onPause and released in onDestroy.
 */
package com.ralrinex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/*
* 循环播放某一天的每日视频
*/

public class DailyVideoActivity extends AppCompatActivity {

    private static final String EXTRA_ID = "id";

    private VideoBox mVideo;


    /**
     * Non-positive ids start nothing.
     */
    public static void open(Context ctx, int id) {
        if (id <= 0) return;
        Intent i = new Intent(ctx, DailyVideoActivity.class);
        i.putExtra(EXTRA_ID, id);
        ctx.startActivity(i);
    }


    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Runs before Session.dailyUrl is used below.
        Session.load(this);
        setContentView(R.layout.activity_daily_video);
        Ui.edgeToEdge(this, false);
        Ui.padTop(findViewById(R.id.close_bar));

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });

        mVideo = findViewById(R.id.video);
        mVideo.setLoop(true);
        mVideo.setFillScreen(false);
        // A missing extra reads as id 0.
        mVideo.play(Session.dailyUrl(
                getIntent().getIntExtra(EXTRA_ID, 0), "dailyvideo"), true);
    }


    @Override
    protected void onPause() {
        super.onPause();
        if (mVideo != null) mVideo.pause();
    }


    @Override
    protected void onDestroy() {
        // Releases the player before super.onDestroy(). The null check covers an onCreate that
        // never reached the assignment.
        if (mVideo != null) mVideo.release();
        super.onDestroy();
    }
}
