package com.ralrinex.app;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One face on the wall.
 */
public final class FaceItem {

    /**
     * Values seen in confirm.
     */
    public static final int AUTO = 0;
    public static final int YES = 1;
    public static final int PENDING = 3;

    public final int face;
    public final int photo;
    /** 0 while nobody owns it yet. */
    public final int person;
    public final String name;
    public final int confirm;
    /** Similarity score. Zero when the server did not send one. */
    public final float sim;

    /**
     * Missing fields fall back to 0 or "", so a partial row still builds an item.
     */
    private FaceItem(JSONObject o) {
        face = o.optInt("face", 0);
        photo = o.optInt("photo", 0);
        person = o.optInt("person", 0);
        name = o.optString("name", "");
        confirm = o.optInt("confirm", 0);
        sim = (float) o.optDouble("sim", 0);
    }

    /** Name line under the crop — an unnamed face has no other label. */
    public String label() {
        return name.isEmpty() ? "未命名" : name;
    }

    /** 相似度 label, or empty when there is none to show. */
    public String simText() {
        // A score of 0 or below shows nothing. 0.873 shows as 87%.
        if (sim <= 0) return "";
        return "相似 " + Math.round(sim * 100) + "%";
    }

    public static List<FaceItem> listOf(JSONObject info) {
        List<FaceItem> out = new ArrayList<>();
        JSONArray rows = info == null ? null : info.optJSONArray("list");
        // A null info object or a missing "list" yields an empty list, never null.
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject o = rows.optJSONObject(i);
            if (o == null) continue;
            FaceItem f = new FaceItem(o);
            // Rows without a positive face id are dropped, since every action posts that id as
            // "fid".
            if (f.face > 0) out.add(f);
        }
        return out;
    }
}
