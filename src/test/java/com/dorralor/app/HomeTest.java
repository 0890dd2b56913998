/*
 * Robolectric tests of HomeActivity against site files under the Path that TestSupport.site()
 * returns, served by SiteStandIn. They cover where each card sends the user offline and online,
 * the start-up update dialog, and the version footer's user-started check from UpdateChecker. They
 * also cover the pack refresh on start, which saves the site manifest and updates installed packs
 * on Wi-Fi. Tests change what the site returns by writing files under that path, and one test
 * stops the server, which tearDown starts again.
 */
package com.dorralor.app;

import static com.dorralor.app.TestSupport.app;
import static com.dorralor.app.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkCapabilities;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.SiteStandIn;

/** Home screen: section cards, links, the update check and the pack refresh at start. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private Path site;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
        site = TestSupport.site();
    }

    @After
    public void tearDown() throws Exception {
        // Lets this test's background checks finish before the server is started again for the
        // next test, since one test stops it.
        TestSupport.settle();
        SiteStandIn.start(site);
    }

    /**
     * Building the activity starts the update check and the pack refresh on their own threads;
     * settle gives them time to post their results before any assertion.
     */
    private HomeActivity home() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        TestSupport.settle();
        return home;
    }

    /**
     * Null when the click only toasted and started nothing.
     */
    private Intent click(HomeActivity home, int id) {
        home.findViewById(id).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void cardsOpenLocalCopiesOfflineAndToastWhatNeedsTheNetwork() throws Exception {
        // Offline, the reading and translation cards open local copies, while questions and login
        // need the network and only toast.
        TestSupport.offline();
        HomeActivity home = home();
        Intent reading = click(home, R.id.cardReading);
        assertEquals(OfflineReaderActivity.class.getName(), reading.getComponent().getClassName());
        assertEquals("https://m.readingapp.example/rui-bible/", reading.getStringExtra("url"));
        Intent translation = click(home, R.id.cardTranslation);
        assertEquals(OfflineReaderActivity.class.getName(), translation.getComponent().getClassName());
        assertEquals(Site.mobile(Site.PATH_TRANSLATION), translation.getStringExtra("url"));

        assertNull(click(home, R.id.cardQa));
        assertEquals("问答需要网络连接", ShadowToast.getTextOfLatestToast());
        assertNull(click(home, R.id.cardLogin));
        assertEquals("此页面暂无离线版本，请联网后再试", ShadowToast.getTextOfLatestToast());

        assertEquals(BookmarksActivity.class.getName(),
                click(home, R.id.openBookmarks).getComponent().getClassName());
        assertEquals(OfflineActivity.class.getName(), click(home, R.id.openOffline).getComponent().getClassName());
    }

    @Test
    public void onlineCardsWithoutLocalCopyOpenTheLiveReader() throws Exception {
        TestSupport.network(NetworkCapabilities.TRANSPORT_CELLULAR);
        HomeActivity home = home();
        Intent qa = click(home, R.id.cardQa);
        assertEquals(ReaderActivity.class.getName(), qa.getComponent().getClassName());
        assertEquals("https://m.readingapp.example/#qa", qa.getStringExtra("url"));
        Intent login = click(home, R.id.cardLogin);
        assertEquals(ReaderActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("https://m.readingapp.example/login", login.getStringExtra("url"));
        assertEquals("登录 / 注册", login.getStringExtra("title"));
        // The default of true makes this prove the extra is set to false, not merely absent.
        assertFalse(login.getBooleanExtra("restore", true));
        // The reading card still prefers the bundled pack while online.
        assertEquals(OfflineReaderActivity.class.getName(),
                click(home, R.id.cardReading).getComponent().getClassName());
    }

    @Test
    public void versionFooterOffersANewerVersionWithASafeApkLink() throws Exception {
        HomeActivity home = home();
        // The site's default version JSON names a newer version with an accepted link, so the
        // silent start-up check still shows the dialog.
        AlertDialog atStart = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本", shadowOf(atStart).getTitle());
        atStart.dismiss();

        home.findViewById(R.id.versionFooter).performClick();
        TestSupport.settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the positive button's startActivity before the started intent is read.
        TestSupport.idle();
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.readingapp.example/app/dorralor-1.2.0.apk", view.getDataString());

        // A newer version whose APK link leaves the site is not offered.
        Files.writeString(site.resolve("app/yuyang-version.json"),
                "{\"versionName\":\"9.0\",\"apkUrl\":\"https://files.example/app.apk\"}");
        // Cleared so the null below shows the footer check made no new dialog. The link fails the
        // safety check, so even version 9.0 gets the "latest" toast.
        ShadowAlertDialog.reset();
        home.findViewById(R.id.versionFooter).performClick();
        TestSupport.settle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startupCheckIsSilentWhenCurrentAndTheFooterSaysLatestOrNetworkError() throws Exception {
        // A version equal to the running one is not newer, so start-up shows nothing and the
        // footer toasts "latest".
        Files.writeString(site.resolve("app/yuyang-version.json"),
                "{\"versionName\":\"1.1.3\",\"apkUrl\":\"https://www.readingapp.example/app/a.apk\"}");
        HomeActivity home = home();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, ShadowToast.shownToastCount());

        home.findViewById(R.id.versionFooter).performClick();
        TestSupport.settle();
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());

        SiteStandIn.stop();
        home();
        // Still one toast, the earlier "latest": the start-up check that failed with the server
        // down stays silent.
        assertEquals(1, ShadowToast.shownToastCount());
        home.findViewById(R.id.versionFooter).performClick();
        TestSupport.settle();
        // Only the user-started check reports the failed fetch.
        assertEquals("网络连接失败，请稍后再试", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startOnWifiSavesTheSiteManifestAndUpdatesInstalledPacks() throws Exception {
        // On cellular, the start leaves the cached manifest without reading-jonah.
        TestSupport.network(NetworkCapabilities.TRANSPORT_CELLULAR);
        home();
        assertNull(PackStore.cachedManifest(app()).find("reading-jonah"));

        TestSupport.wifi();
        home();
        // Waits until reading-ruth has a downloaded copy recorded in the preferences that
        // hasOverlay reads.
        await(() -> PackStore.hasOverlay(app(), "reading-ruth"));
        TestSupport.settle();
        PackManifest saved = PackStore.cachedManifest(app());
        assertEquals("2", saved.find("reading-ruth").version);
        // The recorded version now equals the saved manifest's 2, so no update is left.
        assertFalse(PackStore.hasUpdate(app(), saved.find("reading-ruth")));
        // Only installed packs are updated; the others stay for the user to download.
        assertFalse(PackStore.isInstalled(app(), "reading-jonah"));
    }
}
