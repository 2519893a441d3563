/*
 * Picks one dominant colour from a bitmap: of shrinks it to 32×32 and pick sorts opaque, not too
 * dark, bright or grey pixels into 64 colour cells, returning the average of the fullest cell.
 * With no such pixel it averages all opaque pixels, and with none of those, or on any error, it
 * returns FALLBACK.
 */
package com.ralrinex.app;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * 从图片里挑一种主色：缩小后按颜色分格，取像素最多那一格的平均色；
 * 挑不到时取全部不透明像素的均值。
 */
public final class Hue {

    /** 挑不到时的兜底色。 */
    public static final int FALLBACK = 0xFF2A2A2E;

    // 把颜色分成 4×4×4=64 格取众数。
    private static final int LEVELS = 4;
    private static final int SIDE = 32;          // 先缩成 32×32 再读像素

    private Hue() {
    }

    /** 传进来的图不在这里回收，只回收缩小出来的那张。 */
    public static int of(Bitmap src) {
        if (src == null || src.isRecycled()) return FALLBACK;
        int w = src.getWidth(), h = src.getHeight();
        if (w <= 0 || h <= 0) return FALLBACK;

        Bitmap s = null;
        try {
            // Aspect ratio is not kept; createScaledBitmap can return src itself when it is
            // already 32×32, which is why finally skips recycling when s equals src.
            s = Bitmap.createScaledBitmap(src, SIDE, SIDE, true);
            int[] pix = new int[SIDE * SIDE];
            s.getPixels(pix, 0, SIDE, 0, 0, SIDE, SIDE);
            return pick(pix);
        } catch (Throwable e) {
            return FALLBACK;
        } finally {
            if (s != null && s != src) s.recycle();
        }
    }

    private static int pick(int[] pix) {
        int[] n = new int[LEVELS * LEVELS * LEVELS];
        long[] sr = new long[n.length], sg = new long[n.length], sb = new long[n.length];
        long ar = 0, ag = 0, ab = 0;
        int opq = 0;

        for (int c : pix) {
            // Pixels with alpha below 128 are left out of both the cells and the opaque count.
            if ((c >>> 24 & 0xFF) < 128) continue;           // 透明边不算进颜色，也不进均值
            int r = c >> 16 & 0xFF, g = c >> 8 & 0xFF, b = c & 0xFF;
            ar += r;
            ag += g;
            ab += b;
            opq++;

            int mx = Math.max(r, Math.max(g, b)), mn = Math.min(r, Math.min(g, b));
            if (mx < 40 || mn > 225) continue;        // 太暗或太亮：大片死黑死白不当颜色
            if (mx - mn < 24) continue;               // 饱和太低 = 灰了，不进分格
            // Each channel maps to 0..3 and the three form a base-4 index: r=200, g=100, b=30
            // gives 3, 1, 0, so cell 3*16+1*4+0 = 52.
            int i = (r * LEVELS / 256) * LEVELS * LEVELS + (g * LEVELS / 256) * LEVELS + b * LEVELS / 256;
            n[i]++;
            sr[i] += r;
            sg[i] += g;
            sb[i] += b;
        }

        int best = -1;
        for (int i = 0; i < n.length; i++) {
            // Strict greater-than keeps the lower index on ties.
            if (best < 0 || n[i] > n[best]) best = i;
        }
        // A zero count means no pixel passed the brightness and grey filters.
        if (best >= 0 && n[best] != 0) {
            return Color.rgb((int) (sr[best] / n[best]), (int) (sg[best] / n[best]),
                    (int) (sb[best] / n[best]));
        }

        // 没有合适的彩色格：取所有不透明像素的均值。
        if (opq == 0) return FALLBACK;
        return Color.rgb((int) (ar / opq), (int) (ag / opq), (int) (ab / opq));
    }
}
