/*
 * Routes each touch sequence inside the stage to either the face box or the zoomable photo. The
 * target is chosen on the first finger down by hit-testing the box. A second finger during a box
 * drag passes control to the photo for pinch zoom. The target resets when the sequence ends.
 */
package com.ralrinex.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**装着照片和人脸框的容器，由它给触摸分流：
 * 手指落在框上，这次是动框；落在别处，就是缩放、平移照片。*/
public final class FaceBoxStage
	extends FrameLayout
{
	private ZoomImageView mPhoto;
	private FaceBoxView mBox;
	private View mWho;

	public FaceBoxStage(Context ctx)
	{
		super(ctx);
	}

	public FaceBoxStage(Context ctx, AttributeSet attrs)
	{
		super(ctx, attrs);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		mPhoto = findViewById(R.id.photo);
		mBox = findViewById(R.id.box);
	}

	/**按下时决定这一串事件交给谁；拖框时第二个手指落下，
	 * 就改交给照片去缩放。*/
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// Until both children are found after inflation, touches go through normal dispatch.
		if (mPhoto == null || mBox == null)
			return super.dispatchTouchEvent(ev);
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN)
		{
			// A touch that starts on the box moves the box for this whole sequence. Otherwise it
			// pans or zooms the photo.
			mWho = mBox.hits(ev.getX(), ev.getY()) ? mBox : mPhoto;
		}
		else if (action == MotionEvent.ACTION_POINTER_DOWN
			&& mWho == mBox)
		{
			// 动着框再按第二个手指：那就别动框了，
			// 放大缩小让照片来。给框发一个取消，给照片补一个落下，
			// 双指这才接得上缩放。
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			mBox.dispatchTouchEvent(cancel);
			cancel.recycle();

			// A fake down at the first pointer starts the photo's gesture, so the following
			// pointer-down event becomes a pinch.
			MotionEvent down = MotionEvent.obtain(ev.getDownTime(),
				ev.getEventTime(), MotionEvent.ACTION_DOWN,
				ev.getX(0), ev.getY(0), ev.getMetaState());
			mPhoto.dispatchTouchEvent(down);
			down.recycle();
			mWho = mPhoto;
		}
		// Covers sequences whose down was never seen, which fall back to the photo.
		if (mWho == null) mWho = mPhoto;
		boolean handled = mWho.dispatchTouchEvent(ev);
		// Up or cancel ends the sequence, so the next down chooses again.
		if (action == MotionEvent.ACTION_UP
			|| action == MotionEvent.ACTION_CANCEL)
		{
			mWho = null;
		}
		return handled;
	}
}
