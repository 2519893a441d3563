/*
 * Lets the user pick a person's avatar from the faces assigned to them. Pages of faces come from
 * personfaces and are appended to a grid, and the next page loads when the list is scrolled to the
 * bottom. Tapping a face sends personface and closes the screen. mBusy is shared by load and pick,
 * so at most one request is in flight, and mNextPage of 0 stops paging.
 */
package com.ralrinex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * 给一个人挑头像：列出他名下的脸，现在用的那张带圈，点哪张就换成哪张。
 */
public class MeFaceActivity extends AppCompatActivity {

    private static final String EXTRA_PID = "pid";
    private static final String EXTRA_FACE = "face";
    private static final int SPAN = 3;

    private final List<FaceItem> mItems = new ArrayList<>();
    private RecyclerView.Adapter<Holder> mAdapter;
    private TextView mEmpty;
    private int mPid;
    private int mFace;
    /** 下一页，0 = 没有了。 */
    private int mNextPage = 1;
    private boolean mBusy;

    public static void open(Context ctx, int personId, int faceId) {
        // A non-positive person id opens nothing.
        if (personId <= 0) return;
        ctx.startActivity(new Intent(ctx, MeFaceActivity.class)
                .putExtra(EXTRA_PID, personId).putExtra(EXTRA_FACE, faceId));
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Session.load(this);
        setContentView(R.layout.activity_me_face);
        Ui.edgeToEdge(this, true);
        Ui.padTop(findViewById(R.id.root));
        mPid = getIntent().getIntExtra(EXTRA_PID, 0);
        mFace = getIntent().getIntExtra(EXTRA_FACE, 0);
        mEmpty = findViewById(R.id.empty);
        findViewById(R.id.back).setOnClickListener(v -> finish());

        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new GridLayoutManager(this, SPAN));
        mAdapter = new RecyclerView.Adapter<Holder>() {
            @Override public Holder onCreateViewHolder(ViewGroup parent, int type) {
                return new Holder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_me_face, parent, false));
            }
            @Override public void onBindViewHolder(Holder h, int pos) {
                final FaceItem f = mItems.get(pos);
                Glide.with(h.face).load(Session.faceUrl(f.face)).circleCrop().into(h.face);
                // The ring marks the face currently in use, compared by face id.
                h.ring.setVisibility(f.face == mFace ? View.VISIBLE : View.INVISIBLE);
                h.itemView.setOnClickListener(v -> pick(f));
            }
            @Override public int getItemCount() { return mItems.size(); }
        };
        list.setAdapter(mAdapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override public void onScrolled(RecyclerView rv, int dx, int dy) {
                // Fires on every scroll event at the bottom; load's guard drops the repeats.
                if (!rv.canScrollVertically(1)) load();
            }
        });
        load();
    }

    private void load() {
        if (mBusy || mNextPage <= 0) return;
        mBusy = true;
        // The page number is captured before the async call so the next page is computed from the
        // one requested.
        final int page = mNextPage;
        Bg.run(() -> Session.call("personfaces", Api.form(
                "sid", String.valueOf(mPid), "page", String.valueOf(page))), r -> {
            mBusy = false;
            if (isFinishing()) return;
            if (r == null || !r.ok()) {
                // An expired login sends the user to the login screen and closes this one.
                if (r != null && r.reset()) {
                    Session.kickToLogin(this, r.msg);
                    finish();
                    return;
                }
                mEmpty.setText(r == null ? "连不上相册主机" : r.msg);
                // On error, the message shows only if nothing has been loaded; otherwise the list
                // stays as it is.
                mEmpty.setVisibility(mItems.isEmpty() ? View.VISIBLE : View.GONE);
                return;
            }
            int at = mItems.size();
            List<FaceItem> got = FaceItem.listOf(r.info);
            mItems.addAll(got);
            // A ranged insert keeps the faces already shown in place.
            mAdapter.notifyItemRangeInserted(at, got.size());
            // Page 2 with has_more 1 moves to page 3; anything else sets 0 and paging ends.
            mNextPage = r.info.optInt("has_more", 0) == 1 ? page + 1 : 0;
            mEmpty.setText(R.string.me_face_empty);
            mEmpty.setVisibility(mItems.isEmpty() ? View.VISIBLE : View.GONE);
        });
    }

    private void pick(FaceItem f) {
        if (mBusy) return;
        // Tapping the current face closes the screen without a request.
        if (f.face == mFace) {
            finish();
            return;
        }
        mBusy = true;
        Bg.run(() -> Session.call("personface", Api.form(
                "pid", String.valueOf(mPid), "fid", String.valueOf(f.face))), r -> {
            mBusy = false;
            if (isFinishing()) return;
            if (r == null || !r.ok()) {
                Toast.makeText(this, r == null ? "连不上相册主机" : r.msg, Toast.LENGTH_SHORT).show();
                // Unlike load, an expired login here kicks to login but does not call finish
                // itself.
                if (r != null && r.reset()) Session.kickToLogin(this, r.msg);
                return;
            }
            Toast.makeText(this, R.string.me_face_ok, Toast.LENGTH_SHORT).show();
            Dirty.collections();
            finish();
        });
    }

    private static final class Holder extends RecyclerView.ViewHolder {
        final ImageView face;
        final View ring;

        Holder(View v) {
            super(v);
            face = v.findViewById(R.id.face);
            ring = v.findViewById(R.id.ring);
        }
    }
}
