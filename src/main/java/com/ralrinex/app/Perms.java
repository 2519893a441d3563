/*
 * Static helpers that request the media-read permissions listed by MediaIndex.needed(), check and
 * request exemption from battery optimization, and open this app's system settings page. Each
 * intent-launching helper adds FLAG_ACTIVITY_NEW_TASK so any Context can start it, and swallows
 * exceptions so a missing settings screen does nothing instead of crashing.
 */
package com.ralrinex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

/**
 * 媒体权限 + 电池优化豁免：申请媒体读取权限、查询/申请忽略电池优化、打开应用设置页。
 *
 * Media permission + battery-optimization exemption helpers.
 */
public final class Perms {
    private Perms() { }

    public static void ask(Activity a, int code) {
        ActivityCompat.requestPermissions(a, MediaIndex.needed(), code);
    }

    /** 从 Fragment 申请媒体权限。 */
    public static void ask(Fragment f, int code) {
        // The Fragment variant routes the result to the fragment's own onRequestPermissionsResult
        // rather than the activity's.
        f.requestPermissions(MediaIndex.needed(), code);
    }

    public static boolean batteryFree(Context c) {
        try {
            PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
            // A missing PowerManager counts as exempt, so callers skip prompting.
            return pm == null || pm.isIgnoringBatteryOptimizations(c.getPackageName());
        } catch (Exception e) { return true; }  // 读不准就不拦
    }

    /** 弹系统的忽略电池优化对话框；打不开就退到电池优化设置列表。用户拒绝也无妨。
     *  Open the system whitelist dialog; denial is fine. */
    public static void askBatteryFree(Context c) {
        try {
            Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + c.getPackageName()));
            // NEW_TASK is required when c is not an Activity context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(i);
        } catch (Exception e) {
            try {
                Intent i = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                c.startActivity(i);
            } catch (Exception ignore) { }
        }
    }

    /** 打开本应用的系统设置页，让用户手动授权。 */
    public static void openSettings(Context c) {
        try {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", c.getPackageName(), null));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(i);
        } catch (Exception ignore) { }
    }
}
