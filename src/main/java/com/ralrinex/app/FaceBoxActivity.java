/*
 * Lets the user draw a face box over a photo or a paused video frame and submit it. The pid and
 * video extras from open pick the layout and one of two setup paths. Both paths keep mShown equal
 * to the image's on-screen rectangle and hand it to FaceBoxView, so the box's normalized
 * coordinates refer to the image and not to the view. In video mode one ExoPlayer drives a seek
 * bar and a time label through a 200 ms tick on the main handler. confirm formats the box as JSON,
 * asks PhotoPeople for a person, then calls PhotoPeople.addBox with the pid and the video time (0
 * for photos).
 */
package com.ralrinex.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.Target;

import java.util.Locale;

/**添加人脸。在照片或视频画面上框出一张脸，
 * 确认时提交归一化的 box（视频还带上当前时间点）。*/
public class FaceBoxActivity
	extends AppCompatActivity
{
	private static final String EXTRA_PID = "pid";
	private static final String EXTRA_VIDEO = "video";

	public static void open(Context ctx, int pid)
	{
		open(ctx, pid, false);
	}

	/**
	 * The video flag decides between the photo and the video layout once, in onCreate. It cannot
	 * change later.
	 */
	public static void open(Context ctx, int pid, boolean video)
	{
		Intent i = new Intent(ctx, FaceBoxActivity.class);
		i.putExtra(EXTRA_PID, pid);
		i.putExtra(EXTRA_VIDEO, video);
		ctx.startActivity(i);
	}

	private int mPid;
	private boolean mVideo;
	private ZoomImageView mPhoto;
	private FaceBoxView mBox;
	/**
	 * One shared rectangle that both paths overwrite with the image's current on-screen bounds
	 * before passing it to the box view.
	 */
	private final RectF mShown = new RectF();

	// 视频的播放状态
	private FrameLayout mStage;
	private TextureView mTexture;
	private ExoPlayer mPlayer;
	private SeekBar mSeek;
	private TextView mAt;
	private ImageView mPlay;
	private View mLoading;
	private boolean mDragging;
	private int mVideoW;
	private int mVideoH;
	private boolean mVideoOk;

	/**
	 * Delay between progress updates while playing, in milliseconds.
	 */
	private static final int TICK = 200;
	private final Handler mMain = new Handler(Looper.getMainLooper());

	@Override
	protected void onCreate(Bundle save)
	{
		super.onCreate(save);
		Session.load(this);
		mPid = getIntent().getIntExtra(EXTRA_PID, 0);
		mVideo = getIntent().getBooleanExtra(EXTRA_VIDEO, false);
		setContentView(mVideo ? R.layout.activity_face_box_video
			: R.layout.activity_face_box);
		Ui.edgeToEdge(this, true);
		Ui.padTop(findViewById(R.id.head));
		Ui.padBottom(findViewById(R.id.bar));

		TextView title = findViewById(R.id.title);
		title.setText(R.string.photo_face_box_title);
		findViewById(R.id.back).setOnClickListener(
			new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		mBox = findViewById(R.id.box);
		findViewById(R.id.ok).setOnClickListener(
			new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				confirm();
			}
		});
		findViewById(R.id.cancel).setOnClickListener(
			new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});

		// Checked after the buttons are wired, so the screen closes cleanly when there is no valid
		// photo id.
		if (mPid <= 0)
		{
			finish();
			return;
		}
		if (mVideo) setupVideo();
		else setupPhoto();
	}

	private void setupPhoto()
	{
		mPhoto = findViewById(R.id.photo);
		// 不铺满，整张图按比例显示
		mPhoto.setFillScreen(false);
		// 照片矩阵一变（缩放、平移）就把框重新对到照片上
		mPhoto.setOnMatrix(new Runnable()
		{
			public void run()
			{
				layoutBox();
			}
		});
		// The original-size, non-hardware, untransformed bitmap keeps the view's matrix mapping
		// straight to real image pixels. The PhotoVer signature goes into the Glide cache key.
		Glide.with(this)
			.load(Session.photoUrl(mPid, "view"))
			.signature(PhotoVer.sig(mPid))
			.override(Target.SIZE_ORIGINAL)
			.disallowHardwareConfig()
			.diskCacheStrategy(DiskCacheStrategy.DATA)
			.dontAnimate()
			.dontTransform()
			.into(mPhoto);
	}

	/**把框铺到照片当前看得见的那一片上。*/
	private void layoutBox()
	{
		// Reads the visible image bounds into the shared rectangle and pushes them to the box.
		// This runs on every matrix change.
		mPhoto.copyShownRect(mShown);
		mBox.setImageRect(mShown);
	}

	// ===== 视频 =====

	private void setupVideo()
	{
		mStage = findViewById(R.id.stage);
		mTexture = findViewById(R.id.video);
		mSeek = findViewById(R.id.seek);
		mAt = findViewById(R.id.at);
		mPlay = findViewById(R.id.play);
		mLoading = findViewById(R.id.loading);
		mAt.setText(clock(0) + " / " + clock(0));

		// 舞台尺寸一变就重新摆放视频
		mStage.addOnLayoutChangeListener(
			new View.OnLayoutChangeListener()
		{
			@Override
			public void onLayoutChange(View v,
				int l, int t, int r, int b,
				int ol, int ot, int or, int ob)
			{
				// Refits only when the stage width or height actually changes, not when it just
				// moves.
				if (r - l != or - ol || b - t != ob - ot)
					fitVideo();
			}
		});
		mTexture.addOnLayoutChangeListener(
			new View.OnLayoutChangeListener()
		{
			@Override
			public void onLayoutChange(View v,
				int l, int t, int r, int b,
				int ol, int ot, int or, int ob)
			{
				// The texture's bounds are its position in the stage. They become the image
				// rectangle only once a video size is known.
				if (mVideoW <= 0) return;
				mShown.set(l, t, r, b);
				mBox.setImageRect(mShown);
			}
		});

		mPlay.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				togglePlay();
			}
		});
		mSeek.setOnSeekBarChangeListener(
			new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar b, int p, boolean user)
			{
				// Progress set by code, such as the tick, is ignored. Only user drags seek.
				if (!user || mPlayer == null) return;
				// 拖动时只跳到最近的关键帧
				mPlayer.setSeekParameters(SeekParameters.CLOSEST_SYNC);
				mPlayer.seekTo(p);
				paintAt(p);
			}

			@Override
			public void onStartTrackingTouch(SeekBar b)
			{
				mDragging = true;
				pauseVideo();
			}

			@Override
			public void onStopTrackingTouch(SeekBar b)
			{
				mDragging = false;
				if (mPlayer == null) return;
				// Dragging uses fast keyframe seeks. On release, one exact seek lands on the frame
				// the user chose.
				mPlayer.setSeekParameters(SeekParameters.EXACT);
				mPlayer.seekTo(b.getProgress());
			}
		});

		// 数据源由 VideoCache 提供
		final ExoPlayer p = new ExoPlayer.Builder(this)
			.setMediaSourceFactory(new ProgressiveMediaSource.Factory(
				VideoCache.factory(this)))
			.build();
		mPlayer = p;
		// The video plays muted.
		p.setVolume(0);
		p.setVideoTextureView(mTexture);
		p.addListener(new Player.Listener()
		{
			@Override
			public void onPlaybackStateChanged(int state)
			{
				// Ignores callbacks from a player that is no longer the current one, for example
				// after onDestroy cleared mPlayer.
				if (mPlayer != p) return;
				if (state == Player.STATE_READY)
				{
					mLoading.setVisibility(View.GONE);
					if (!mVideoOk)
					{
						mVideoOk = true;
						long dur = p.getDuration();
						// An unknown or non-positive duration becomes 0, and the seek max is then
						// clamped to 1. A 95000 ms clip gives max 95000.
						int max = (dur == C.TIME_UNSET || dur <= 0)
							? 0 : (int)Math.min(Integer.MAX_VALUE, dur);
						mSeek.setMax(Math.max(1, max));
						paintAt(p.getCurrentPosition());
					}
				}
				else if (state == Player.STATE_ENDED)
				{
					pauseVideo();
				}
			}

			@Override
			public void onVideoSizeChanged(VideoSize size)
			{
				if (mPlayer != p || size.width <= 0 || size.height <= 0)
					return;
				// Applies the pixel aspect ratio. For example, 720 wide with ratio 1.333 displays
				// as 960 wide.
				mVideoW = Math.round(size.width * size.pixelWidthHeightRatio);
				mVideoH = size.height;
				fitVideo();
			}

			@Override
			public void onPlayerError(PlaybackException err)
			{
				if (mPlayer != p) return;
				mVideoOk = false;
				mLoading.setVisibility(View.GONE);
				findViewById(R.id.fail).setVisibility(View.VISIBLE);
				// Clearing the image rectangle leaves no valid area for the box after a playback
				// error.
				mBox.setImageRect(null);
			}
		});
		p.setMediaItem(MediaItem.fromUri(
			Uri.parse(Session.photoUrl(mPid, "play"))));
		p.setPlayWhenReady(false);
		p.prepare();
	}

	/**按视频真实比例，放进能摆得下的最大的位置；框跟着同一片区域走。*/
	private void fitVideo()
	{
		if (mVideoW <= 0 || mVideoH <= 0) return;
		int sw = mStage.getWidth();
		int sh = mStage.getHeight();
		if (sw <= 0 || sh <= 0) return;
		// Uses the smaller scale so the whole frame fits. For example, a 1080x1920 stage and a
		// 1920x1080 video give s = 0.5625, so the texture becomes 1080x608.
		float s = Math.min(sw / (float)mVideoW, sh / (float)mVideoH);
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)
			mTexture.getLayoutParams();
		lp.width = Math.round(mVideoW * s);
		lp.height = Math.round(mVideoH * s);
		lp.gravity = Gravity.CENTER;
		mTexture.setLayoutParams(lp);
	}

	private void togglePlay()
	{
		// Play does nothing until the first ready state has set mVideoOk.
		if (mPlayer == null || !mVideoOk) return;
		if (mPlayer.getPlayWhenReady())
		{
			pauseVideo();
			return;
		}
		// At the end of the clip, playing again starts from 0.
		if (mPlayer.getPlaybackState() == Player.STATE_ENDED)
			mPlayer.seekTo(0);
		mPlayer.setSeekParameters(SeekParameters.EXACT);
		mPlayer.setPlayWhenReady(true);
		mPlay.setImageResource(R.drawable.ic_pause);
		// Removing before posting keeps at most one tick loop running.
		mMain.removeCallbacks(mTick);
		mMain.post(mTick);
	}

	private void pauseVideo()
	{
		if (mPlayer != null) mPlayer.setPlayWhenReady(false);
		if (mPlay != null)
			mPlay.setImageResource(R.drawable.ic_play);
		mMain.removeCallbacks(mTick);
	}

	private final Runnable mTick = new Runnable()
	{
		@Override
		public void run()
		{
			// The loop stops by itself once playback is paused.
			if (mPlayer == null || !mPlayer.getPlayWhenReady()) return;
			long at = mPlayer.getCurrentPosition();
			// While the user drags, the bar is left alone so it does not jump under the finger.
			if (!mDragging)
				mSeek.setProgress((int)Math.min(Integer.MAX_VALUE, at));
			paintAt(at);
			// Reschedules itself every TICK ms until pauseVideo or onDestroy removes it.
			mMain.postDelayed(this, TICK);
		}
	};

	private void paintAt(long at)
	{
		// A max of 1 is only the placeholder used for an unknown duration, so the total shows
		// 0:00.
		mAt.setText(clock(at) + " / " + clock(
			mSeek.getMax() > 1 ? mSeek.getMax() : 0));
	}

	private static String clock(long ms)
	{
		// Negative input counts as 0. For example, 75400 ms becomes 75 s and prints "1:15", and
		// 5000 prints "0:05".
		long s = Math.max(0, ms) / 1000;
		return (s / 60) + ":" + (s % 60 < 10 ? "0" : "") + (s % 60);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Leaving the screen pauses the video and stops the tick loop.
		if (mVideo) pauseVideo();
	}

	@Override
	protected void onDestroy()
	{
		mMain.removeCallbacks(mTick);
		ExoPlayer p = mPlayer;
		// mPlayer is set to null before release, so listener callbacks and the tick see no player.
		mPlayer = null;
		if (p != null)
		{
			try
			{
				p.clearVideoTextureView(mTexture);
				p.release();
			}
			catch (Throwable ignored) {}
		}
		super.onDestroy();
	}

	private void confirm()
	{
		// A video box is refused until the player has reached ready at least once.
		if (mVideo && (mPlayer == null || !mVideoOk))
		{
			Toast.makeText(this, R.string.photo_face_box_video_wait,
				Toast.LENGTH_SHORT).show();
			return;
		}
		// A null result means no usable box yet.
		float[] b = mBox.normalized();
		if (b == null)
		{
			Toast.makeText(this, mVideo
				? R.string.photo_face_box_video_wait
				: R.string.photo_face_box_wait,
				Toast.LENGTH_SHORT).show();
			return;
		}
		final long at;
		if (mVideo)
		{
			pauseVideo();
			// The video is paused first, so the time sent is the frame the box was drawn on.
			at = mPlayer.getCurrentPosition();
		}
		else
		{
			at = 0;
		}
		// 框写成 JSON 数组：[x1,y1,x2,y2] 四个归一化坐标
		final String json = "[" + formatFourDecimals(b[0]) + ","
			+ formatFourDecimals(b[1]) + ","
			+ formatFourDecimals(b[2]) + ","
			+ formatFourDecimals(b[3]) + "]";
		PhotoPeople.whoIs(this, 0, new PhotoPeople.Pick()
		{
			@Override
			public void run(int person, String name)
			{
				PhotoPeople.addBox(FaceBoxActivity.this, null,
					mPid, json, at, person, name);
			}
		});
	}

	/**保留四位小数，固定用英文小数点，不受系统语言影响。*/
	private static String formatFourDecimals(float value)
	{
		// Locale.US keeps the decimal point a dot, so 0.25 becomes "0.2500" whatever the device
		// language.
		return String.format(Locale.US,
			"%.4f", value);
	}
}
