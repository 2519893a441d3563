/*
 * A dependency-free QR encoder that turns a string into an Android bitmap, always using byte mode,
 * error-correction level M, mask 0 and the smallest version from 1 to 20 that fits the UTF-8
 * bytes. encode picks the version, draws the fixed patterns into a module grid m while marking
 * every reserved cell in a parallel grid fn, then places the codewords from makeCodewords only
 * into unmarked cells and masks those same cells. makeCodewords builds the bit stream, splits it
 * into blocks, adds Reed-Solomon remainders from GF(256) tables filled once in a static block, and
 * interleaves them. bitmap scales the finished grid onto a white canvas.
 */
package com.ralrinex.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * 纯 Java 零依赖的 QR 编码器：byte 模式、M 纠错、版本 1-20、掩码 0。
 */
public final class Qr {

    private Qr() {}

    /** 把 text 渲染成 size×size 的位图(四周 4 格静区) */
    public static Bitmap bitmap(String text, int size) {
        // A null text is encoded as the empty string, which still yields a version 1 symbol.
        boolean[][] m = encode(text == null ? "" : text);
        int n = m.length;
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        c.drawColor(0xFFFFFFFF);
        Paint p = new Paint();
        p.setColor(0xFF000000);
        p.setStyle(Paint.Style.FILL);
        // The grid is widened by 8 cells so 4 light cells of quiet zone sit on each side; for
        // example a version 1 grid (n=21) drawn at size 290 gives cell = 290/29 = 10 pixels.
        float cell = (float) size / (n + 8);
        // Each dark module is drawn 0.4 px larger than its cell so neighbouring rectangles overlap
        // and no light seams appear from fractional cell sizes.
        for (int r = 0; r < n; r++)
            for (int col = 0; col < n; col++)
                if (m[r][col])
                    c.drawRect((col + 4) * cell, (r + 4) * cell, (col + 5) * cell + 0.4f, (r + 5) * cell + 0.4f, p);
        return bmp;
    }

    // ---------------- 编码主流程 ----------------

    private static boolean[][] encode(String text) {
        byte[] data = text.getBytes(StandardCharsets.UTF_8);
        int version = 1;
        while (version <= 20 && dataCapacity(version) < data.length + headerBytes(version)) version++;
        if (version > 20) throw new IllegalArgumentException("内容太长");
        int size = 17 + 4 * version;
        boolean[][] m = new boolean[size][size];
        boolean[][] fn = new boolean[size][size];

        // Order matters: finders and alignment patterns are marked in fn before timing, so
        // drawTiming only fills cells they left free.
        drawFinders(m, fn);
        drawAlign(m, fn, version, size);
        drawTiming(m, fn);
        set(m, fn, 8, size - 8, true); // 暗模块
        // The first format pass reserves its cells in fn so drawData skips them.
        drawFormat(m, fn, size);       // 占位，标记为功能区
        if (version >= 7) drawVersion(m, fn, version, size);

        byte[] cw = makeCodewords(data, version);
        drawData(m, fn, cw, size);
        applyMask0(m, fn, size);
        drawFormat(m, fn, size);       // 掩码后重写
        if (version >= 7) drawVersion(m, fn, version, size);
        return m;
    }

    // ---------------- 容量表 ----------------

    // 总码字数(含纠错) / M 级每块纠错码字数 / 分块数。索引即版本号。
    private static final int[] TOTAL_CW = {0, 26, 44, 70, 100, 134, 172, 196, 242, 292,
            346, 404, 466, 532, 581, 655, 733, 815, 901, 991, 1085};
    private static final int[] ECC_PER_BLOCK = {0, 10, 16, 26, 18, 24, 16, 18, 22, 22,
            26, 30, 22, 22, 24, 24, 28, 28, 26, 26, 26};
    private static final int[] BLOCKS = {0, 1, 1, 1, 2, 2, 4, 4, 4, 5,
            5, 5, 8, 9, 9, 10, 10, 11, 13, 14, 16};

    // 版本≥2 的校正图形坐标(版本 1 无校正图形)
    private static final int[][] ALIGN = {
            {}, {}, {6, 18}, {6, 22}, {6, 26}, {6, 30}, {6, 34},
            {6, 22, 38}, {6, 24, 42}, {6, 26, 46}, {6, 28, 50}, {6, 30, 54}, {6, 32, 58}, {6, 34, 62},
            {6, 26, 46, 66}, {6, 26, 48, 70}, {6, 26, 50, 74}, {6, 30, 54, 78}, {6, 30, 56, 82},
            {6, 30, 58, 86}, {6, 34, 62, 90}
    };

    /** GF(256) 指数/对数表(本原多项式 0x11D) */
    private static final int[] EXP = new int[512], LOG = new int[256];

    static {
        // Builds powers of 2 in GF(256), reducing by 0x11D whenever a shift passes 8 bits; LOG[0]
        // stays unset, which is why gfMul returns early on zero.
        for (int i = 1, x = 1; i <= 255; i++) {
            EXP[i - 1] = x;
            LOG[x] = i - 1;
            x <<= 1;
            if (x >= 256) x ^= 0x11D;
        }
        // Repeats the 255 powers after themselves so EXP covers exponents up to 509.
        System.arraycopy(EXP, 0, EXP, 255, 255);
    }

    /**
     * The header is 4 mode bits plus an 8-bit (below version 10) or 16-bit length, 12 or 20 bits,
     * rounded up to 2 or 3 whole bytes.
     */
    private static int headerBytes(int version) { return version < 10 ? 2 : 3; }

    private static int dataCapacity(int version) {
        return TOTAL_CW[version] - ECC_PER_BLOCK[version] * BLOCKS[version];
    }

    // ---------------- 码字 + 分块 + 纠错 + 交织 ----------------

    private static byte[] makeCodewords(byte[] data, int version) {
        int cap = dataCapacity(version);
        BitBuf bb = new BitBuf();
        bb.put(0b0100, 4);                       // byte 模式
        bb.put(data.length, version < 10 ? 8 : 16);
        for (byte b : data) bb.put(b & 0xFF, 8);
        // The terminator is up to 4 zero bits, fewer if the data already fills the capacity.
        bb.put(0, Math.min(4, Math.max(0, cap * 8 - bb.len))); // 终止符
        while (bb.len % 8 != 0) bb.put(0, 1);    // 补齐字节
        // Pad bytes alternate 0xEC and 0x11, starting with 0xEC, until every data codeword is
        // filled.
        for (int pad = 0xEC; bb.len / 8 < cap; pad = (pad == 0xEC) ? 0x11 : 0xEC) bb.put(pad, 8);
        byte[] datacw = bb.toBytes(cap);

        // 分块：前 n1 块各 k 数据、后 n2 块各 k+1
        int nb = BLOCKS[version], ecc = ECC_PER_BLOCK[version];
        int total = TOTAL_CW[version];
        // Longer blocks take the remainder of total codewords over block count; for version 13,
        // 532 % 9 = 1 long block, 8 short blocks with k = 59 - 22 = 37 data codewords, and 8·37 +
        // 38 = 334 matches dataCapacity.
        int n2 = total % nb, n1 = nb - n2;       // 长块数 = 总码字 / 块数 的余数
        int k = total / nb - ecc;                // 较短块的数据码字数

        byte[] gen = rsDivisor(ecc);
        byte[][] blocksD = new byte[nb][], blocksE = new byte[nb][];
        int off = 0;
        for (int b = 0; b < nb; b++) {
            int dlen = k + (b >= n1 ? 1 : 0);
            blocksD[b] = Arrays.copyOfRange(datacw, off, off + dlen);
            blocksE[b] = rsRemainder(blocksD[b], gen);
            off += dlen;
        }

        byte[] out = new byte[total];
        int idx = 0;
        // Data codewords are interleaved column by column across blocks, and short blocks are
        // skipped at the final index that only long blocks have.
        for (int i = 0; i < k + (n2 > 0 ? 1 : 0); i++)
            for (int b = 0; b < nb; b++)
                if (i < blocksD[b].length) out[idx++] = blocksD[b][i];
        // All blocks share the same ECC length, so the error-correction codewords interleave
        // without skipping.
        for (int i = 0; i < ecc; i++)
            for (int b = 0; b < nb; b++) out[idx++] = blocksE[b][i];
        return out;
    }

    // ---------------- RS 纠错 ----------------

    private static byte[] rsDivisor(int degree) {
        // Builds the generator as the product of (x − 2^i) for i from 0 to degree−1, kept highest
        // power first without the implicit leading 1.
        byte[] c = new byte[degree];
        c[degree - 1] = 1;
        int root = 1;
        for (int i = 0; i < degree; i++) {
            for (int j = 0; j < degree; j++) {
                c[j] = (byte) gfMul(c[j] & 0xFF, root);
                if (j + 1 < degree) c[j] = (byte) (c[j] ^ c[j + 1]);
            }
            root = gfMul(root, 2);
        }
        return c;
    }

    /**
     * Polynomial long division over GF(256): each data byte is combined with the head of the
     * remainder register, the register shifts left, and the generator scaled by that factor is
     * added back.
     */
    private static byte[] rsRemainder(byte[] data, byte[] gen) {
        byte[] rem = new byte[gen.length];
        for (byte b : data) {
            int factor = (b ^ rem[0]) & 0xFF;
            System.arraycopy(rem, 1, rem, 0, rem.length - 1);
            rem[rem.length - 1] = 0;
            for (int i = 0; i < rem.length; i++) rem[i] ^= gfMul(gen[i] & 0xFF, factor);
        }
        return rem;
    }

    private static int gfMul(int a, int b) {
        if (a == 0 || b == 0) return 0;
        return EXP[(LOG[a] + LOG[b]) % 255];
    }

    // ---------------- 摆放 ----------------

    private static void drawFinders(boolean[][] m, boolean[][] fn) {
        int s = m.length;
        finder(m, fn, 0, 0);
        finder(m, fn, s - 7, 0);
        finder(m, fn, 0, s - 7);
    }

    /**
     * Draws a 7×7 finder whose outer ring and 3×3 core are dark, plus a light one-cell separator
     * around it; cells falling outside the grid are skipped, and cx is the column and cy the row.
     */
    private static void finder(boolean[][] m, boolean[][] fn, int cx, int cy) {
        for (int y = -1; y <= 7; y++)
            for (int x = -1; x <= 7; x++) {
                int xx = cx + x, yy = cy + y;
                if (xx < 0 || yy < 0 || xx >= m.length || yy >= m.length) continue;
                boolean ring = x >= 0 && x <= 6 && y >= 0 && y <= 6
                        && (x == 0 || x == 6 || y == 0 || y == 6
                        || (x >= 2 && x <= 4 && y >= 2 && y <= 4));
                set(m, fn, xx, yy, ring);
            }
    }

    private static void drawAlign(boolean[][] m, boolean[][] fn, int version, int size) {
        int[] c = ALIGN[version];
        for (int ay : c)
            for (int ax : c) {
                // These three centre combinations would overlap the finder patterns, so no
                // alignment pattern is drawn there.
                if (ax == 6 && ay == 6) continue;
                if (ax == 6 && ay == size - 7) continue;
                if (ax == size - 7 && ay == 6) continue;
                for (int y = -2; y <= 2; y++)
                    for (int x = -2; x <= 2; x++)
                        set(m, fn, ax + x, ay + y, Math.max(Math.abs(x), Math.abs(y)) != 1);
            }
    }

    private static void drawTiming(boolean[][] m, boolean[][] fn) {
        int s = m.length;
        for (int i = 0; i < s; i++) {
            // Row 6 and column 6 alternate dark on even indices, writing only cells not already
            // taken by finders or alignment patterns.
            if (!fn[6][i]) set(m, fn, i, 6, i % 2 == 0);
            if (!fn[i][6]) set(m, fn, 6, i, i % 2 == 0);
        }
    }

    private static void drawFormat(boolean[][] m, boolean[][] fn, int size) {
        final int word = 0x5412; // ECC M、掩码 0 的格式信息(已异或掩码)

        // Format bits 0 to 8 run down column 8 and along row 8 near the top-left finder, stepping
        // over the timing cells at index 6.
        for (int i = 0; i <= 5; i++) set(m, fn, 8, i, bit(word, i));
        set(m, fn, 8, 7, bit(word, 6));
        set(m, fn, 8, 8, bit(word, 7));
        set(m, fn, 7, 8, bit(word, 8));
        for (int i = 9; i < 15; i++) set(m, fn, 14 - i, 8, bit(word, i));

        // The second copy splits the same 15 bits between row 8 at the right edge and column 8 at
        // the bottom.
        for (int i = 0; i < 8; i++) set(m, fn, size - 1 - i, 8, bit(word, i));
        for (int i = 8; i < 15; i++) set(m, fn, 8, size - 15 + i, bit(word, i));
    }

    private static void drawVersion(boolean[][] m, boolean[][] fn, int version, int size) {
        int rem = version;
        // Shifts the 6-bit version left twelve times, XORing 0x1F25 whenever bit 11 is set,
        // leaving a 12-bit remainder appended below the version bits.
        for (int i = 0; i < 12; i++) rem = (rem << 1) ^ ((rem >>> 11) * 0x1F25);
        int bits = (version << 12) | rem;
        for (int i = 0; i < 18; i++) {
            boolean b = bit(bits, i);
            // The 18 bits fill a 3-wide by 6-tall block near the top-right and its transpose near
            // the bottom-left.
            int a = size - 11 + i % 3, bb = i / 3;
            set(m, fn, a, bb, b);
            set(m, fn, bb, a, b);
        }
    }

    private static void drawData(boolean[][] m, boolean[][] fn, byte[] cw, int size) {
        int bitCount = cw.length * 8, bitIdx = 0;
        // Walks two-column strips from the right edge; the strip that would include timing column
        // 6 is shifted to start at column 5.
        for (int right = size - 1; right >= 1; right -= 2) {
            if (right == 6) right = 5;
            for (int v = 0; v < size; v++) {
                // Strips alternate direction; the first strip of every size has an odd right+1 and
                // runs upward from the bottom row.
                int y = ((right + 1) & 2) == 0 ? size - 1 - v : v;
                for (int j = 0; j < 2; j++) {
                    int x = right - j;
                    if (fn[y][x]) continue;
                    boolean bit = false;
                    // Free cells left after all codeword bits are used stay light.
                    if (bitIdx < bitCount) {
                        bit = ((cw[bitIdx / 8] >>> (7 - bitIdx % 8)) & 1) != 0;
                        bitIdx++;
                    }
                    m[y][x] = bit;
                }
            }
        }
    }

    private static void applyMask0(boolean[][] m, boolean[][] fn, int size) {
        for (int y = 0; y < size; y++)
            for (int x = 0; x < size; x++)
                if (!fn[y][x] && (x + y) % 2 == 0) m[y][x] = !m[y][x];
    }

    // ---------------- 工具 ----------------

    private static void set(boolean[][] m, boolean[][] fn, int x, int y, boolean v) {
        m[y][x] = v;
        // Every set call also reserves the cell, so later data placement and masking leave it
        // alone.
        fn[y][x] = true;
    }

    private static boolean bit(int v, int i) { return ((v >>> i) & 1) != 0; }

    private static final class BitBuf {
        /**
         * Sized for the largest supported version's total bits, which the capped data stream
         * cannot exceed.
         */
        final int[] bits = new int[TOTAL_CW[20] * 8];
        int len;

        void put(int value, int n) {
            for (int i = n - 1; i >= 0; i--) bits[len++] = (value >> i) & 1;
        }

        byte[] toBytes(int cap) {
            byte[] out = new byte[cap];
            // Bits past cap bytes are dropped, and each byte is packed most significant bit first.
            for (int i = 0; i < len && i / 8 < cap; i++) out[i / 8] |= bits[i] << (7 - i % 8);
            return out;
        }
    }
}
