/*
 * Shows the photo map screen and keeps its view supplied with pins for the current zoom grain. On
 * creation it loads the session, wires the toolbar buttons, registers itself as the view's
 * listener and requests the view's starting grain. Afterwards the view reports grain changes
 * through onGrain, which either reuses a cached list or starts a background "mapclusters" call. A
 * result is cached under its grain but handed to the view only if that grain is still current, and
 * the viewport is fitted once, on the first non-empty list. Tapping a pin opens the photo stream
 * for that pin's scope.
 */
package com.ralrinex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class MapActivity extends AppCompatActivity implements MapView.OnMap {
    /** 每个缩放档各自一份,切回已拉过的档直接用缓存。 */
    private final Map<String, List<MapPin>> mCache = new HashMap<>();
    private MapView mMap;
    private TextView mHint;
    /**
     * Grain whose request is in flight, or empty when none; load() uses it to drop repeat requests
     * for the same grain.
     */
    private String mLoading = "";
    /**
     * Set after the first fit, so later loads never move a map the user has already panned or
     * zoomed.
     */
    private boolean mFitted = false;

    public static void open(Context ctx) {
        ctx.startActivity(new Intent(ctx, MapActivity.class));
    }

    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        Session.load(this);
        setContentView(R.layout.activity_map);
        Ui.edgeToEdge(this, true);
        Ui.padTop(findViewById(R.id.root));

        mMap = findViewById(R.id.map);
        mHint = findViewById(R.id.hint);
        mMap.setOnMap(this);

        findViewById(R.id.back).setOnClickListener(v -> finish());
        findViewById(R.id.switch_list).setOnClickListener(v -> {
            CardsActivity.open(this, "places", "地点", "mosaic", "", "", 0);
            finish();
        });
        findViewById(R.id.zoom_in).setOnClickListener(v -> mMap.zoomBy(1.8f));
        findViewById(R.id.zoom_out).setOnClickListener(v -> mMap.zoomBy(1f / 1.8f));

        // Before layout the view reports its initial world grain, so the first fetch is the
        // coarsest level.
        load(mMap.grain());
    }

    @Override public void onPin(MapPin pin) {
        StreamActivity.open(this, pin.scope, pin.label());
    }

    @Override public void onGrain(String grain) {
        List<MapPin> hit = mCache.get(grain);
        // A cache hit redraws without a network call and without refitting.
        if (hit != null) { mMap.setPins(hit); return; }
        load(grain);
    }

    private void load(String grain) {
        if (grain.equals(mLoading)) return;
        mLoading = grain;
        // The loading text appears only before any grain is cached, so later grain switches keep
        // the map uncovered.
        if (mCache.isEmpty()) {
            mHint.setVisibility(View.VISIBLE);
            mHint.setText("正在读地图…");
        }
        Bg.run(
                () -> Session.call("mapclusters", Api.form("grain", grain)),
                res -> {
                    mLoading = "";
                    if (isFinishing()) return;
                    if (res == null || !res.ok()) {
                        mHint.setVisibility(View.VISIBLE);
                        mHint.setText(res == null ? "连不上相册主机" : res.msg);
                        // A reset response sends the user to login and closes the map.
                        if (res != null && res.reset()) {
                            Session.kickToLogin(this, res.msg);
                            finish();
                        }
                        return;
                    }
                    List<MapPin> pins = MapPin.listOf(res.info);
                    mCache.put(grain, pins);
                    // 加载期间用户又换了档位就不显示这份——缓存留着,再切回来直接用
                    if (grain.equals(mMap.grain())) {
                        mMap.setPins(pins);
                        if (!mFitted && !pins.isEmpty()) {
                            mFitted = true;
                            mMap.fitTo(pins);
                        }
                    }
                    // The hint stays only while this list is empty and at most one grain is
                    // cached: an empty first load (cache size 1) shows it, but an empty local
                    // grain after a non-empty world grain (size 2) hides it.
                    mHint.setVisibility(pins.isEmpty() && mCache.size() <= 1 ? View.VISIBLE : View.GONE);
                    if (pins.isEmpty()) mHint.setText("还没有照片带着地点。\n在网页版里给几张照片标上地点就能看到了。");
                }
        );
    }
}
