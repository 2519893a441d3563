/*
 * Feeds a RecyclerView with face cells held in a private list. Callers grow it with append, empty
 * it with clear and remove one entry with drop, and each sends the matching notify call. Each bind
 * sets the label text and the similarity, disables the yes button for confirmed faces, loads the
 * face image with Glide, and routes the three clicks to the OnFace given at construction. The
 * pending flag is fixed per adapter and switches both the name wording and the text on the no
 * button.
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
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.List;

/**人脸格子：头像、名字、相似度，加上确认和否认两个按钮。
 *
 * 待确认时名字显示成“这是…吗”。点头像、确认、否认都交给 OnFace。*/
public class FaceAdapter
	extends RecyclerView.Adapter<FaceAdapter.VH>
{
	/**
	 * Gets the item that was bound to the tapped cell, not a position, so a callback stays correct
	 * after earlier rows are removed.
	 */
	public interface OnFace
	{
		void onOpen(FaceItem f);

		void onYes(FaceItem f);

		void onNo(FaceItem f);
	}

	private final Context mCtx;
	private final boolean mPending;
	private final OnFace mOn;
	private final List<FaceItem> mItems = new ArrayList<>();

	public FaceAdapter(Context ctx, boolean pending, OnFace on)
	{
		mCtx = ctx;
		mPending = pending;
		mOn = on;
		// Stable ids come from getItemId, so each face value in the list should be unique.
		setHasStableIds(true);
	}

	public void append(List<FaceItem> more)
	{
		if (more == null || more.isEmpty()) return;
		int at = mItems.size();
		mItems.addAll(more);
		// Only the new tail range is announced. For example, 10 existing items plus 5 new ones
		// reports an insert at 10 with count 5.
		notifyItemRangeInserted(at, more.size());
	}

	public void clear()
	{
		mItems.clear();
		notifyDataSetChanged();
	}

	/**移除一项，只刷新那一格。*/
	public void drop(FaceItem f)
	{
		// indexOf uses FaceItem.equals. If the item is not in the list, nothing changes and no
		// notify is sent.
		int at = mItems.indexOf(f);
		if (at < 0) return;
		mItems.remove(at);
		notifyItemRemoved(at);
	}

	public int size()
	{
		return mItems.size();
	}

	@Override
	public long getItemId(int position)
	{
		return mItems.get(position).face;
	}

	@Override
	public int getItemCount()
	{
		return mItems.size();
	}

	@Override
	public VH onCreateViewHolder(ViewGroup parent, int viewType)
	{
		View v = LayoutInflater.from(mCtx)
			.inflate(R.layout.item_face, parent, false);
		return new VH(v);
	}

	@Override
	public void onBindViewHolder(VH h, int position)
	{
		final FaceItem f = mItems.get(position);
		h.name.setText(mPending ? "这是" + f.label() + "吗"
			: f.label());
		String sim = f.simText();
		h.sim.setText(sim);
		// An empty similarity string hides the view entirely, so it takes no space.
		h.sim.setVisibility(sim.isEmpty() ? View.GONE : View.VISIBLE);

		// Only confirm == 1 counts as confirmed. That state shows fixed text, blocks another
		// confirm and dims the button to 40% opacity.
		boolean fixed = f.confirm == 1;
		h.yes.setText(fixed ? "已确认" : mCtx.getString(R.string.face_yes));
		h.yes.setEnabled(!fixed);
		h.yes.setAlpha(fixed ? 0.4f : 1.0f);
		// The no button reads differently for pending faces and for already named faces.
		h.no.setText(mCtx.getString(mPending
			? R.string.face_no : R.string.face_not_him));

		Glide.with(mCtx)
			.load(Session.faceUrl(f.face))
			.diskCacheStrategy(DiskCacheStrategy.DATA)
			.centerCrop()
			.placeholder(R.drawable.photo_holder)
			.error(R.drawable.photo_broken)
			.into(h.face);

		h.face.setOnClickListener(new android.view.View.OnClickListener()
		{
			@Override
			public void onClick(android.view.View v)
			{
				mOn.onOpen(f);
			}
		});
		h.yes.setOnClickListener(new android.view.View.OnClickListener()
		{
			@Override
			public void onClick(android.view.View v)
			{
				mOn.onYes(f);
			}
		});
		h.no.setOnClickListener(new android.view.View.OnClickListener()
		{
			@Override
			public void onClick(android.view.View v)
			{
				mOn.onNo(f);
			}
		});
	}

	@Override
	public void onViewRecycled(VH h)
	{
		super.onViewRecycled(h);
		// Cancels any load still running for this cell, so a reused cell does not briefly show the
		// previous face.
		Glide.with(mCtx).clear(h.face);
	}

	static final class VH extends RecyclerView.ViewHolder
	{
		final ImageView face;
		final TextView name;
		final TextView sim;
		final TextView yes;
		final TextView no;

		VH(View v)
		{
			super(v);
			// Clips the cell's children to its background outline, for example rounded corners.
			v.setClipToOutline(true);
			face = v.findViewById(R.id.face);
			name = v.findViewById(R.id.name);
			sim = v.findViewById(R.id.sim);
			yes = v.findViewById(R.id.yes);
			no = v.findViewById(R.id.no);
		}
	}
}
