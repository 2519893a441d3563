/*
 * Keeps a small timestamped log of automatic uploads in auto.log in the app's files dir. Once the
 * file exceeds 32 KB, the next note rewrites it with its second half, starting at a whole line,
 * plus the new line. Both methods are synchronized on the class, so a trim and an append never
 * interleave, and write errors are silently dropped.
 */
package com.ralrinex.app;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 自动上传的流水账：本机一个小文件，超过上限只留后一半。复制更新日志时一并带上。
 */
public final class AutoLog {
    private static final String FILE = "auto.log";
    /**
     * Size is checked before writing, so the file can go past MAX by one line before it is
     * trimmed.
     */
    private static final int MAX = 32 * 1024;

    private AutoLog() {}

    /** 记一行，前面带时间。 */
    public static synchronized void note(Context ctx, String text) {
        File f = new File(ctx.getApplicationContext().getFilesDir(), FILE);
        String line = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(new Date())
                + " " + text + "\n";
        try {
            if (f.length() > MAX) {
                byte[] all = bytes(f);
                // For a 40000-byte file, decoding starts at byte 20000, which may fall inside a
                // multi-byte UTF-8 character.
                String keep = new String(all, all.length / 2, all.length - all.length / 2, "UTF-8");
                // 从下一个整行开始留
                keep = keep.substring(keep.indexOf('\n') + 1);
                write(f, keep + line, false);
            } else {
                write(f, line, true);
            }
        } catch (Exception ignored) {}
    }

    /** 整个日志；没有记录时为 ""。 */
    public static synchronized String read(Context ctx) {
        File f = new File(ctx.getApplicationContext().getFilesDir(), FILE);
        if (!f.isFile()) return "";
        try {
            return new String(bytes(f), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    private static byte[] bytes(File f) throws Exception {
        // The buffer is sized from the file length and filled until it is full or the stream ends.
        byte[] b = new byte[(int) f.length()];
        FileInputStream in = new FileInputStream(f);
        try {
            int off = 0, n;
            while (off < b.length && (n = in.read(b, off, b.length - off)) > 0) off += n;
        } finally {
            in.close();
        }
        return b;
    }

    private static void write(File f, String s, boolean append) throws Exception {
        FileOutputStream out = new FileOutputStream(f, append);
        try {
            out.write(s.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
