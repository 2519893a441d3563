/*
 * Turns the "list" array of a mapclusters response into pins. Missing keys fall back to empty
 * strings and zeros; array entries that are not objects, and pins whose lat and lng are both 0,
 * are dropped; a null info or a missing list yields an empty list.
 */
package com.ralrinex.app;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * mapclusters 返回的一枚图钉。
 */
public final class MapPin {
    public final String key;
    public final String name;   // 图钉的名字,空时用 label() 的默认字
    public final String path;
    public final double lat;
    public final double lng;
    public final int count;
    public final int cover;     // 封面照片 id,0 表示没有封面
    public final boolean approx;
    /** 点开后那条流收进这枚图钉的照片,原样交给 StreamActivity.open。 */
    public final Map<String, String> scope = new LinkedHashMap<>();

    private MapPin(JSONObject o) {
        key = o.optString("key", "");
        name = o.optString("name", "");
        path = o.optString("path", "");
        lat = o.optDouble("lat", 0);
        lng = o.optDouble("lng", 0);
        count = o.optInt("count", 0);
        cover = o.optInt("cover", 0);
        // Only the integer value 1 marks a pin as approximate; any other value or a missing key
        // gives false.
        approx = o.optInt("approx", 0) == 1;
        JSONObject s = o.optJSONObject("scope");
        // Every key of "scope" is copied as a string in the order keys() yields them, which the
        // LinkedHashMap keeps.
        if (s != null) for (Iterator<String> k = s.keys(); k.hasNext(); ) {
            String key = k.next(); scope.put(key, s.optString(key, ""));
        }
    }

    public String label() { return name.isEmpty() ? "这一带" : name; }

    public static List<MapPin> listOf(JSONObject info) {
        List<MapPin> out = new ArrayList<>();
        JSONArray arr = info == null ? null : info.optJSONArray("list");
        for (int i = 0; arr != null && i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            MapPin pin = new MapPin(o);
            // Missing coordinates default to 0, so a pin lying exactly at 0,0 is dropped as well.
            if (pin.lat == 0 && pin.lng == 0) continue;  // 没有坐标的图钉钉不了
            out.add(pin);
        }
        return out;
    }
}
