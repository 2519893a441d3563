package com.ralrinex.app;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import androidx.core.graphics.ColorUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;

import java.util.concurrent.Callable;

/**
 * Tints a header view with the colour of a photo.
 *
 * <p>Loads the THUMB at a tiny size on a background thread and takes its hue. Each tint
 * publishes a top-to-bottom gradient: a pale wash of the hue at the top, paler and more
 * transparent toward the bottom.</p>
 */
public final class HeadTint {

    /** The head, to tint. */
    private final View mHead;

    /** The photo currently shown as the tint, re-tinted only when it changes. */
    private int mFor = 0;

    /**
     * @param head the view to tint
     */
    public HeadTint(View head) {
        mHead = head;
    }

    /** Forget the last photo so the next call re-tints. */
    public void reset() {
        mFor = 0;
    }

    /**
     * Tints the head with {@code photo}'s colour; a photo already shown is a no-op.
     *
     * @param photo photo id; 0 = none
     */
    public void from(final int photo) {
        // Ids of 0 or less are ignored. mFor is set before the load finishes, so repeat calls
        // during a load start no second one until reset().
        if (photo <= 0 || photo == mFor) return;
        mFor = photo;
        Bg.run(new Callable<Integer>() {
            @Override
            public Integer call() {
                FutureTarget<Bitmap> target = null;
                try {
                    // Loads with the application context, so the request isn't tied to the head's
                    // screen lifecycle. The blocking get runs off the UI thread.
                    target = Glide.with(mHead.getContext().getApplicationContext())
                            .asBitmap().load(Session.photoUrl(photo, "thumb"))
                            .signature(PhotoVer.sig(photo))
                            // A hardware bitmap can't be read pixel by pixel.
                            .disallowHardwareConfig().submit(64, 64);
                    return Hue.of(target.get());
                } catch (Throwable t) {
                    // No decodable photo: fall back to a fixed neutral tint.
                    return 0xFF2A2A2E;
                } finally {
                    if (target != null) Glide.with(mHead.getContext().getApplicationContext()).clear(target);
                }
            }
        }, new Bg.Done<Integer>() {
            @Override
            public void run(Integer background) {
                // A null result leaves the current background as it is.
                if (background == null) return; // keep the last tint
                // A newer photo was requested meanwhile; its own load sets the tint.
                if (photo != mFor) return;
                // The view may have been detached meanwhile.
                if (!mHead.isAttachedToWindow()) return;
                final int lift = Color.WHITE;
                // Blend the hue toward white: lighter and more transparent at the bottom.
                int top = ColorUtils.setAlphaComponent(
                        ColorUtils.blendARGB(background, lift, 0.80f), 245);
                int bottom = ColorUtils.setAlphaComponent(
                        ColorUtils.blendARGB(background, lift, 0.94f), 224);
                mHead.setBackground(new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM, new int[]{top, bottom}));
            }
        });
    }
}
