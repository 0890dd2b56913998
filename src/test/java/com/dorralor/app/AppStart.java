package com.dorralor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start here, with Robolectric as its host (README: mvn -q test -Dtest=AppStart): the
 * stand-in site up, Wi-Fi on, the launcher activity started from the manifest's MAIN/LAUNCHER
 * intent, and the texts the home screen shows printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        TestSupport.site();
        TestSupport.wifi();
        Intent launch = TestSupport.app().getPackageManager()
                .getLaunchIntentForPackage(TestSupport.app().getPackageName());
        Activity home = TestSupport.start(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        // The start-up update check and pack refresh run on their own threads.
        TestSupport.settle();
        for (String text : TestSupport.texts(home.getWindow().getDecorView())) System.out.println(text);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            ShadowAlertDialog shown = org.robolectric.Shadows.shadowOf(dialog);
            System.out.println("[" + shown.getTitle() + "] " + shown.getMessage());
        }
    }
}
