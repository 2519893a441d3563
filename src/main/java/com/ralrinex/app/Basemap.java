/*
 * Parses the world land polygons from a binary asset once on the Bg pool and caches the resulting
 * list. Callers that arrive while parsing runs are queued, so a single parse serves them all; when
 * it finishes, each queued Ready receives the same list. A failed or truncated parse yields an
 * empty or partial list, and that list is cached as final.
 */
package com.ralrinex.app;

import android.content.Context;
import android.graphics.Path;
import android.graphics.RectF;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * 世界地图底图:从 assets/basemap.bin 读出陆地多边形,在后台解析一次后缓存。
 */
public final class Basemap {

  private static final String ASSET = "basemap.bin";
  /** 坐标按百分之一度存成 short。 */
  private static final float SCALE = 100f;

  /** 已经解析好的陆地;null 表示还没加载完。 */
  private static List<Land> sLands;
  private static boolean sLoading;
  private static final List<Ready> sWaiting = new ArrayList<>();

  private Basemap() {}

  public interface Ready { void run(List<Land> lands); }

  /** 一块陆地:路径及其外包框。 */
  public static final class Land {
    /** 陆地轮廓,y 轴已翻转。 */
    public final Path path;
    /** 路径的外包框。 */
    public final RectF box = new RectF();
    Land(Path p) { this.path = p; p.computeBounds(box, false); }
  }

  /** 取底图:已加载就直接回调,否则排队等后台解析完成后一起回调。 */
  public static void load(Context c, Ready r) {
    if (sLands != null) { r.run(sLands); return; }
    sWaiting.add(r);
    if (sLoading) return;
    sLoading = true;
    final Context app = c.getApplicationContext();
    Bg.run(new Callable<List<Land>>() {
      public List<Land> call() { return parse(app); }
    }, new Bg.Done<List<Land>>() {
      public void run(List<Land> val) {
        sLoading = false;
        sLands = val != null ? val : new ArrayList<Land>();
        // Copied and cleared before the callbacks run; sLands is already set, so a callback that
        // calls load again is answered directly.
        List<Ready> wait = new ArrayList<>(sWaiting); sWaiting.clear();
        for (Ready x : wait) x.run(sLands);
      }
    });
  }

  private static List<Land> parse(Context c) {
    List<Land> out = new ArrayList<>();
    try {
      byte[] b = readAll(c);
      ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
      // 文件头:"ZMB1" 4 字节 + u32 陆地数
      if (b.length < 8 || bb.get() != 'Z' || bb.get() != 'M'
          || bb.get() != 'B' || bb.get() != '1') return out;
      int lands = bb.getInt();
      // Each land is a u32 ring count. Each ring is a u32 point count followed by that many
      // little-endian int16 x,y pairs. Truncated data throws, leaving the lands parsed so far.
      for (int i = 0; i < lands; i++) {
        int rings = bb.getInt();
        Path p = new Path();
        p.setFillType(Path.FillType.EVEN_ODD); // 内外环按奇偶规则填充
        for (int r = 0; r < rings; r++) {
          int n = bb.getInt();
          for (int j = 0; j < n; j++) {
            // Dividing by 100 gives degrees, e.g. a stored 12345 becomes 123.45.
            float x = bb.getShort() / SCALE;
            // Negating y makes larger latitudes draw higher on screen, where y grows downward.
            float y = -(bb.getShort() / SCALE);
            if (j == 0) p.moveTo(x, y); else p.lineTo(x, y);
          }
          p.close();
        }
        out.add(new Land(p));
      }
    } catch (Throwable ignored) {
    }
    return out;
  }

  private static byte[] readAll(Context c) throws Exception {
    InputStream in = c.getAssets().open(ASSET);
    try {
      ByteArrayOutputStream bo = new ByteArrayOutputStream(160 * 1024);
      byte[] buf = new byte[16 * 1024];
      for (int n; (n = in.read(buf)) > 0; ) bo.write(buf, 0, n);
      return bo.toByteArray();
    } finally {
      try { in.close(); } catch (Exception ignored) { }
    }
  }
}
