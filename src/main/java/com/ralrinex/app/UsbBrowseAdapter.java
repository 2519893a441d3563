/*
 * Holds one screen's folders followed by its files as a single list: positions below the folder
 * count are folders, and the rest map to files shifted by that count. set replaces both lists,
 * while addFiles appends files only and reports just the inserted range. File cells get a height
 * equal to a cached cell size computed from the parent width, and folder rows pass their clicks to
 * the Host. Thumbnails load through Glide, except for videos and for files with no thumbnail URL.
 */
package com.ralrinex.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * 文件管理器的列表。两种格：文件夹占满一行横着排，照片/视频三列的小方块。<br>
 * usage: 一屏一个 adapter，{@link #set} 换内容，{@link #addFiles} 滚动时补下一页。 */
public class UsbBrowseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Callback for folder taps; the activity answers by opening that folder.
     */
    public interface Host {
        void onFolder(Usb.Folder f);
    }

    private static final int T_FOLDER = 0;
    private static final int T_FILE = 1;

    private final List<Usb.Folder> mFolders = new ArrayList<Usb.Folder>();
    private final List<Usb.File> mFiles = new ArrayList<Usb.File>();

    private final Context mCtx;
    private final Host mHost;

    /** 照片格的边长，算出来缓存——三列之间留出缝 */
    private int mCell;

    public UsbBrowseAdapter(Context ctx, Host host) {
        mCtx = ctx;
        mHost = host;
    }

    /** 换整屏内容。 */
    public void set(List<Usb.Folder> fs, List<Usb.File> files) {
        // Null lists count as empty, and the whole list is redrawn.
        mFolders.clear();
        mFiles.clear();
        if (fs != null) mFolders.addAll(fs);
        if (files != null) mFiles.addAll(files);
        notifyDataSetChanged();
    }

    /** 滚动到底补下一页照片，文件夹不变。 */
    public void addFiles(List<Usb.File> more) {
        // An empty page changes nothing and sends no notification.
        if (more == null || more.isEmpty()) return;
        // New files go after all folders and existing files. Example: with 2 folders and 80 files,
        // 80 more are inserted at positions 82 to 161.
        int start = mFolders.size() + mFiles.size();
        mFiles.addAll(more);
        notifyItemRangeInserted(start, more.size());
    }

    public boolean isFolder(int pos) {
        // Correct only because folders always come before files.
        return pos < mFolders.size();
    }

    @Override
    public int getItemViewType(int pos) {
        return isFolder(pos) ? T_FOLDER : T_FILE;
    }

    @Override
    public int getItemCount() {
        return mFolders.size() + mFiles.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p, int type) {
        LayoutInflater li = LayoutInflater.from(mCtx);
        if (type == T_FOLDER) {
            return new FolderHolder(li.inflate(R.layout.item_usb_folder, p, false));
        }
        View v = li.inflate(R.layout.item_usb_cell, p, false);
        // 三列定格：行高跟着列宽走，方方的一格一格
        if (mCell <= 0) {
            // getWidth is 0 before layout, so the measured width is the fallback. If both are 0,
            // mCell stays 0 and the cell keeps its inflated height until a later creation
            // succeeds.
            int w = p.getWidth();
            if (w <= 0) w = p.getMeasuredWidth();
            // Three columns minus 9dp of gaps. Example: 1080px width at density 3 gives (1080 -
            // 27) / 3 = 351px.
            if (w > 0) mCell = (w - Ui.dp(mCtx, 9.0F)) / 3;
        }
        if (mCell > 0) {
            android.view.ViewGroup.LayoutParams lp = v.getLayoutParams();
            lp.height = mCell;
            v.setLayoutParams(lp);
        }
        return new FileHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder h, int pos) {
        if (h instanceof FolderHolder) {
            // A new listener on each bind captures the folder now at this position, so a recycled
            // row opens the correct folder.
            final Usb.Folder f = mFolders.get(pos);
            FolderHolder fh = (FolderHolder) h;
            fh.name.setText(f.name);
            fh.count.setText(f.countText());
            fh.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mHost.onFolder(f);
                }
            });
            return;
        }
        // The file index is the position minus the folder count.
        Usb.File f = mFiles.get(pos - mFolders.size());
        FileHolder fh = (FileHolder) h;
        // 复用格子时边长可能还没算出来，到这里再补一次
        if (mCell > 0) {
            android.view.ViewGroup.LayoutParams lp = fh.itemView.getLayoutParams();
            // The height is set only when it differs, which avoids a needless new layout pass on
            // every bind.
            if (lp.height != mCell) {
                lp.height = mCell;
                fh.itemView.setLayoutParams(lp);
            }
        }
        // The play marker is shown only for videos.
        fh.play.setVisibility(f.video() ? View.VISIBLE : View.GONE);
        String u = Session.usbThumbUrl(f.token);
        if (f.video() || u.isEmpty()) {
            // 视频或没有缩略图地址：清掉图片
            Glide.with(mCtx).clear(fh.image);
            // Clearing cancels any pending Glide load for this view, so a recycled cell does not
            // show an earlier file's thumbnail.
            fh.image.setImageDrawable(null);
        } else {
            // centerCrop fills the square cell and trims the overflow.
            Glide.with(mCtx).load(u).centerCrop().into(fh.image);
        }
    }

    static final class FolderHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView count;

        FolderHolder(View v) {
            super(v);
            name = v.findViewById(R.id.name);
            count = v.findViewById(R.id.count);
        }
    }

    static final class FileHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final ImageView play;

        FileHolder(View v) {
            super(v);
            image = v.findViewById(R.id.image);
            play = v.findViewById(R.id.play);
        }
    }
}
