/*
 * Turns a view into a full-colour bitmap and writes it as a PNG file. render first gives a view
 * with no size a fixed 720 by 1280 pixel frame, and save writes into the folder named by the
 * proto.out system property, makes that folder if needed, and returns the file.
 */
package com.ralrinex.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Renders a view into a Bitmap (needs @GraphicsMode(NATIVE)) and writes a PNG. */
final class Shots {
    static Bitmap render(View v) {
        if (v.getWidth() == 0 || v.getHeight() == 0) {
            v.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            // Measuring alone leaves getWidth at 0; layout sets the frame that createBitmap reads
            // next.
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        }
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    static File save(Bitmap b, String name) throws IOException {
        File dir = new File(System.getProperty("proto.out", "target/screenshots"));
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    private Shots() {}
}
