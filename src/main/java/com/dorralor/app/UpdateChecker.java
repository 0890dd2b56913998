/*
 * Fetches the site's version JSON on a worker thread and, back on the main thread, offers the APK
 * link in a dialog only when its versionName is newer than the installed one and
 * Site.isSafeUpdateApkUrl accepts the link. The one-argument form is the silent start-up check.
 * With userStarted true, a failed fetch or unparsable JSON toasts a network error, and any outcome
 * without a dialog toasts "latest".
 */
package com.dorralor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import org.json.JSONObject;

/* 版本更新检查：读取站点的版本 JSON，新版本且安装包链接安全时弹窗提示。 */
public final class UpdateChecker {
    private UpdateChecker() {}

    /** The start-up check: silent unless there is an update. */
    public static void check(Activity activity) {
        check(activity, false);
    }

    /**
     * userStarted also reports "latest" and a failed fetch. The site's JSON carries versionName
     * and apkUrl.
     */
    public static void check(Activity activity, boolean userStarted) {
        // Results arrive on the worker thread, so the dialog and the toasts are posted through
        // this main-looper handler.
        Handler main = new Handler(Looper.getMainLooper());
        String current = currentVersionName(activity);
        new Thread(() -> {
            JSONObject info;
            try {
                info = new JSONObject(PackSync.fetch(Site.UPDATE_JSON));
            } catch (Exception e) {
                if (userStarted) main.post(() -> toast(activity, R.string.network_error));
                return;
            }
            // optString gives "" for a missing key. "" splits to one empty part that parses as 0,
            // so it is never newer than 1.1.3.
            String version = info.optString("versionName");
            String apk = info.optString("apkUrl");
            main.post(() -> {
                if (activity.isFinishing()) return;
                // A newer version with a rejected link falls to the else branch, so a user-started
                // check says "latest".
                if (isNewer(version, current) && Site.isSafeUpdateApkUrl(apk)) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.update_title)
                            .setMessage(version)
                            .setPositiveButton(R.string.update_now, (d, w) -> activity.startActivity(
                                    new Intent(Intent.ACTION_VIEW, Uri.parse(apk))))
                            .setNegativeButton(R.string.update_later, null)
                            .show();
                } else if (userStarted) {
                    toast(activity, R.string.update_latest);
                }
            });
        }, "yuyang-update-check").start();
    }

    /** Dotted numbers compared part by part; a missing or non-numeric part counts as 0. */
    private static boolean isNewer(String candidate, String current) {
        // Example: 1.2.0 against 1.1.3 is equal at 1, then 2 > 1, so it is newer. 1.2 against
        // 1.2.0 pads the missing part to 0 and ends equal, so it is not newer.
        String[] a = candidate.split("\\."), b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? parseInt(a[i]) : 0, y = i < b.length ? parseInt(b[i]) : 0;
            if (x != y) return x > y;
        }
        return false;
    }

    private static int parseInt(String s) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; }
    }

    private static String currentVersionName(Activity activity) {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "1.1.3";
        }
    }

    private static void toast(Activity activity, int message) {
        if (!activity.isFinishing()) Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
