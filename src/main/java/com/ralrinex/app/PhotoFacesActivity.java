/*
 * Shows the people in one photo as a three-column grid of face cells, plus a trailing add cell
 * when the photo allows adding people. The photo travels as a hand-built JSON card in the Intent
 * extra and is rebuilt in onCreate. Any parse failure falls back to PhotoItem.of(0). bind turns
 * mPhoto.reelPeople into rows for the adapter. onResume rebinds when PhotoPeople.take(mPhoto)
 * returns true and then calls PhotoPeople.refreshPeople. Tapping a cell opens that person or
 * starts adding one, and a long press on a tag cell offers to remove the tag, rebinding on
 * success.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 这张里的人：一排框，每个框一张脸 + 名字，末尾一个 ＋。
 */
public class PhotoFacesActivity extends AppCompatActivity {

    /**
     * Key of the extra that holds the JSON card.
     */
    private static final String EXTRA_CARD = "card";

    /** 一排三个。 */
    private static final int SPAN = 3;

    private PhotoItem mPhoto;
    private Adapter mAdapter;

    /**
     * A null photo is ignored and no activity is started.
     */
    public static void open(Context ctx, PhotoItem photo) {
        if (photo == null) return;
        Intent i = new Intent(ctx, PhotoFacesActivity.class);
        i.putExtra(EXTRA_CARD, cardOf(photo).toString());
        ctx.startActivity(i);
    }

    /**
     * 把本页要用的字段手工拼成 JSON，随 Intent 带过去。
     */
    private static JSONObject cardOf(PhotoItem photo) {
        // Booleans are written as 1 or 0. Only the fields listed here reach the activity.
        JSONObject j = new JSONObject();
        try {
            j.put("id", photo.id);
            j.put("mine", photo.mine ? 1 : 0);
            j.put("canrot", photo.canRot ? 1 : 0);
            j.put("type", photo.type);
            j.put("holder", photo.holder ? 1 : 0);
            j.put("playstate", photo.playstate);
            JSONArray persons = new JSONArray();
            if (photo.persons != null) {
                for (PhotoItem.PersonChip chip : photo.persons) {
                    JSONObject c = new JSONObject();
                    c.put("id", chip.id);
                    c.put("name", chip.name);
                    c.put("relation", chip.relation);
                    c.put("face", chip.face);
                    c.put("is_me", chip.isMe ? 1 : 0);
                    c.put("unnamed", chip.unnamed ? 1 : 0);
                    c.put("tag", chip.tag ? 1 : 0);
                    persons.put(c);
                }
            }
            // Each face entry carries only chip.face as its id, with person 0 and unnamed 1. The
            // other chip fields are dropped.
            JSONArray faces = new JSONArray();
            if (photo.faces != null) {
                for (PhotoItem.PersonChip face : photo.faces) {
                    JSONObject f = new JSONObject();
                    f.put("id", face.face);
                    f.put("person", 0);
                    f.put("unnamed", 1);
                    faces.put(f);
                }
            }
            j.put("persons", persons);
            j.put("faces", faces);
        } catch (JSONException ignored) {
        }
        // After a JSONException the partly filled object is still returned.
        return j;
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Session is loaded before anything on this screen uses it, such as faceUrl.
        Session.load(this);
        setContentView(R.layout.activity_photo_faces);
        Ui.edgeToEdge(this, true);
        Ui.padTop(findViewById(R.id.root));

        ((TextView) findViewById(R.id.title)).setText(R.string.photo_faces_title);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });

        try {
            // str turns a missing extra into "", which fails to parse and lands in the catch.
            mPhoto = PhotoItem.from(new JSONObject(str(getIntent().getStringExtra(EXTRA_CARD))));
        } catch (Exception e) {
            mPhoto = PhotoItem.of(0);
        }

        RecyclerView list = findViewById(R.id.list);
        mAdapter = new Adapter();
        list.setLayoutManager(new GridLayoutManager(this, SPAN));
        list.setAdapter(mAdapter);

        bind();
    }

    @Override protected void onResume() {
        super.onResume();
        // The take check and rebind come before the refresh call.
        if (PhotoPeople.take(mPhoto)) bind();
        PhotoPeople.refreshPeople(this, mPhoto);
    }

    /**
     * Package-visible hook that only rebinds.
     */
    void reload() { bind(); }

    private void bind() {
        // applyNamed runs before the rows are built, so the cells use the current names.
        PhotoPeople.applyNamed(mPhoto);

        List<Row> rows = new ArrayList<>();
        for (PhotoItem.PersonChip who : mPhoto.reelPeople()) {
            rows.add(new Row(who, false));
        }
        // 末尾的加只在能加人时才有
        if (mPhoto.canAddPeople()) rows.add(new Row(null, true));

        mAdapter.set(rows);
        // The hint appears only when there are no rows at all, meaning no people and no add cell.
        findViewById(R.id.hint).setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** 确认后撤掉这个人的标记，成了就重画。 */
    private void askUntag(final PhotoItem.PersonChip who) {
        Sheet.of(this).title(who.label())
                .danger(getString(R.string.people_tag_remove), R.drawable.ic_remove, new Runnable() {
                    @Override public void run() {
                        PhotoPeople.untag(PhotoFacesActivity.this, mPhoto, who.id, new PhotoPeople.TagDone() {
                            // On failure nothing is redrawn.
                            @Override public void run(boolean ok, JSONObject t) { if (ok) bind(); }
                        });
                    }
                })
                .cancel()
                .show();
    }

    private static String str(String v) { return v == null ? "" : v; }

    /**
     * A row is either the add cell (who null, add true) or one person with add false.
     */
    private static final class Row {
        final PhotoItem.PersonChip who;
        final boolean add;
        Row(PhotoItem.PersonChip who, boolean add) {
            this.who = who;
            this.add = add;
        }
    }

    private static final class Holder extends RecyclerView.ViewHolder {
        final ImageView face;
        final TextView name;
        final TextView note;
        Holder(View v) {
            super(v);
            face = v.findViewById(R.id.face);
            name = v.findViewById(R.id.name);
            note = v.findViewById(R.id.note);
        }
    }

    private final class Adapter extends RecyclerView.Adapter<Holder> {
        private final List<Row> mRows = new ArrayList<>();

        /**
         * Replaces the whole list and redraws every cell.
         */
        void set(List<Row> rows) {
            mRows.clear();
            mRows.addAll(rows);
            notifyDataSetChanged();
        }

        @Override public Holder onCreateViewHolder(ViewGroup parent, int type) {
            return new Holder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_photo_face, parent, false));
        }

        @Override public void onBindViewHolder(Holder h, int pos) {
            final Row row = mRows.get(pos);

            if (row.add) {
                // 复用的格子可能还挂着图片请求，先清掉
                Glide.with(h.face).clear(h.face);
                // The tint applies only to the plus icon. Person cells clear it before loading a
                // face.
                h.face.setColorFilter(0xFF222222);
                h.face.setImageResource(R.drawable.ic_add);
                h.name.setText(R.string.photo_face_add);
                h.name.setVisibility(View.VISIBLE);
                h.note.setVisibility(View.GONE);
                h.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) { PhotoPeople.startAdd(PhotoFacesActivity.this, mPhoto); }
                });
                // Drops any long-press listener left on a reused person cell.
                h.itemView.setOnLongClickListener(null);
                return;
            }

            h.note.setVisibility(row.who.tag ? View.VISIBLE : View.GONE);
            // Untagging is offered only for tag entries on a photo that allows adding people.
            if (row.who.tag && mPhoto.canAddPeople()) {
                h.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override public boolean onLongClick(View v) { askUntag(row.who); return true; }
                });
            } else {
                h.itemView.setOnLongClickListener(null);
            }

            // 着色只给加号用，复用回来的格子要收掉
            h.face.clearColorFilter();
            // A face id above 0 loads a circle-cropped image. Otherwise the pending request is
            // cleared first, so a late load cannot replace the placeholder.
            if (row.who.face > 0) {
                Glide.with(h.face).load(Session.faceUrl(row.who.face)).circleCrop().into(h.face);
            } else {
                Glide.with(h.face).clear(h.face);
                h.face.setImageResource(R.drawable.ic_tab_me);
            }
            // For an id above 0, an empty caption hides the name with INVISIBLE rather than GONE,
            // which keeps the cell height.
            if (row.who.id > 0) {
                String name = row.who.caption();
                h.name.setText(name);
                h.name.setVisibility(name.isEmpty() ? View.INVISIBLE : View.VISIBLE);
            } else {
                // 还没落到人的脸，称呼写「谁」
                h.name.setText(R.string.photo_face_who);
                h.name.setVisibility(View.VISIBLE);
            }
            // The click listener is reassigned on every bind so a reused cell opens its current
            // row.
            h.itemView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { PhotoPeople.openOne(PhotoFacesActivity.this, mPhoto, row.who); }
            });
        }

        @Override public int getItemCount() { return mRows.size(); }
    }
}
