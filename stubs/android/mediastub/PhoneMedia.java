package mediastub;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A stand-in for the phone's MediaStore (the system media provider, authority "media"), a part of
 * the device that Robolectric doesn't provide. It lists the photos and videos in one folder as rows
 * of content://media/VOLUME/images|video/media (the columns MediaIndex asks for, and its
 * "date_added>=?" selection) and opens them for reading. A file's time stands for both its taken
 * and its added time. install() also mounts the primary volume that the folder stands for.
 */
public final class PhoneMedia extends ContentProvider {
    private static final Map<String, Long> IDS = new HashMap<>();
    private static File dir;

    /** The phone's storage, with this folder as its camera roll. */
    public static void install(Context ctx, File folder) {
        dir = folder;
        IDS.clear();
        Robolectric.setupContentProvider(PhoneMedia.class, MediaStore.AUTHORITY);
        shadowOf(ctx.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolume("emulated;0",
                folder, folder, "内部存储", true, false, true, false, false, 0, Process.myUserHandle(), null, null,
                Environment.MEDIA_MOUNTED));
    }

    /** A photo or video lands in the folder, taken at takenMs; watchers hear of it as from the media scanner. */
    public static void add(Context ctx, String name, byte[] data, long takenMs) {
        File f = new File(dir, name);
        try {
            Files.write(f.toPath(), data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        f.setLastModified(takenMs);
        ctx.getContentResolver().notifyChange(video(name)
                ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null);
    }

    private static boolean video(String name) {
        return name.endsWith(".mp4");
    }

    private static synchronized long id(File f) {
        return IDS.computeIfAbsent(f.getName(), k -> IDS.size() + 1L);
    }

    private static Object value(File f, String col) {
        String ext = f.getName().substring(f.getName().lastIndexOf('.') + 1);
        switch (col) {
            case MediaStore.MediaColumns._ID: return id(f);
            case MediaStore.MediaColumns.DISPLAY_NAME: return f.getName();
            case MediaStore.MediaColumns.MIME_TYPE: return video(f.getName()) ? "video/mp4" : "image/" + (ext.equals("jpg") ? "jpeg" : ext);
            case MediaStore.MediaColumns.SIZE: return f.length();
            case MediaStore.MediaColumns.DATE_TAKEN: return f.lastModified();
            case MediaStore.MediaColumns.DATE_ADDED:
            case MediaStore.MediaColumns.DATE_MODIFIED: return f.lastModified() / 1000;
            default: return null;
        }
    }

    @Override public boolean onCreate() {
        return true;
    }

    /** VOLUME/images|video/media[/ID]; only the selection "date_added>=?". */
    @Override public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
        List<String> seg = uri.getPathSegments();
        long since = sel != null && sel.startsWith(MediaStore.MediaColumns.DATE_ADDED + ">=") ? Long.parseLong(args[0]) : 0;
        MatrixCursor c = new MatrixCursor(cols);
        File[] all = dir.listFiles();
        for (File f : all == null ? new File[0] : all) {
            if (video(f.getName()) != "video".equals(seg.get(1)) || f.lastModified() / 1000 < since) continue;
            if (seg.size() > 3 && id(f) != Long.parseLong(seg.get(3))) continue;
            Object[] row = new Object[cols.length];
            for (int i = 0; i < cols.length; i++) row[i] = value(f, cols[i]);
            c.addRow(row);
        }
        return c;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File[] all = dir.listFiles();
        for (File f : all == null ? new File[0] : all) {
            if (String.valueOf(id(f)).equals(uri.getLastPathSegment())) {
                return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
            }
        }
        throw new FileNotFoundException(uri.toString());
    }

    @Override public String getType(Uri uri) {
        return null;
    }

    @Override public Uri insert(Uri uri, ContentValues v) {
        return null;
    }

    @Override public int delete(Uri uri, String sel, String[] args) {
        return 0;
    }

    @Override public int update(Uri uri, ContentValues v, String sel, String[] args) {
        return 0;
    }
}
