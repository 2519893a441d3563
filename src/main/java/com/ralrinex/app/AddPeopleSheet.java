/*
 * Builds the sheet for adding people to a photo, with three routes: claim an unassigned face, draw
 * a box around a face, or tag a person by name. Each route first dismisses the sheet and then
 * hands off, to PhotoPeople.claimLoose, PhotoPeople.openBox or PersonTagSheet.open. The loose-face
 * strip is filled before the handlers are wired, and the sheet is shown only after its content and
 * cancel item are set.
 */
package com.ralrinex.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bumptech.glide.Glide;

/**
 * 给照片添加人物：框出一张脸、按名字标记，或直接认领已识别但未归属的脸。
 */
final class AddPeopleSheet {

    private AddPeopleSheet() {}

    static void open(final Context ctx, final PhotoItem p) {
        // Returns silently, with no sheet, for a null context or photo, or a photo that does not
        // allow adding people.
        if (ctx == null || p == null || !p.canAddPeople()) return;

        final Sheet sheet = Sheet.of(ctx).title(ctx.getString(R.string.reel_people_add));
        View body = LayoutInflater.from(ctx).inflate(R.layout.sheet_add_people, null);
        fillLoose(ctx, p, sheet, body);

        View box = body.findViewById(R.id.card_box);
        final boolean ok = p.canBoxFace();
        // Boxing stays clickable when it is disabled, so the tap can explain why in a toast.
        if (!ok) box.setAlpha(0.45F);
        box.setOnClickListener(v -> {
            if (!ok) {
                // Videos get their own reason text; any other photo that can't be boxed gets the
                // general one.
                Toast.makeText(ctx, p.isVideo() ? R.string.people_add_box_off_video : R.string.people_add_box_off,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            sheet.dismiss();
            PhotoPeople.openBox(ctx, p);
        });

        body.findViewById(R.id.card_name).setOnClickListener(v -> {
            sheet.dismiss();
            PersonTagSheet.open(ctx, p);
        });

        sheet.content(body);
        sheet.cancel();
        sheet.show();
    }

    /** 列出照片里未归属的脸，点一下认领；一张都没有就隐藏这一栏。 */
    private static void fillLoose(final Context ctx, final PhotoItem p, final Sheet sheet, View body) {
        // With no faces the loose section is never made visible.
        if (p.faces == null || p.faces.length == 0) return;
        View box = body.findViewById(R.id.loose_box);
        box.setVisibility(View.VISIBLE);
        LinearLayout row = body.findViewById(R.id.loose_list);

        int d = ctx.getResources().getDimensionPixelSize(R.dimen.people_loose_face);
        int gap = Ui.dp(ctx, 12);
        int ring = Ui.dp(ctx, 2);

        for (final PhotoItem.PersonChip f : p.faces) {
            // Faces with a non-positive face id are skipped and get no avatar.
            if (f.face <= 0) continue;
            ImageView v = new ImageView(ctx);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(d, d);
            // The gap goes only before the second and later avatars, so the first sits flush to
            // the left.
            if (row.getChildCount() > 0) lp.leftMargin = gap;
            v.setLayoutParams(lp);
            v.setPadding(ring, ring, ring, ring);
            v.setBackgroundResource(R.drawable.reel_face_ring);
            v.setScaleType(ImageView.ScaleType.CENTER_CROP);
            v.setContentDescription(ctx.getString(R.string.photo_face_who));
            Ui.circle(v);
            Glide.with(ctx).load(Session.faceUrl(f.face)).circleCrop().into(v);
            v.setOnClickListener(x -> {
                sheet.dismiss();
                PhotoPeople.claimLoose(ctx, p, f.face);
            });
            row.addView(v, lp);
        }

        // The section was shown before the loop, so it is hidden again when every face was
        // skipped.
        if (row.getChildCount() == 0) box.setVisibility(View.GONE);
    }
}
