/*
 * Robolectric tests that drive OfflineActivity against the site files set up by TestSupport,
 * checking the pack lists, downloads queued in PackDownloader, installs recorded by PackStore,
 * pause and resume, errors, deletion, search and the update check. Each test begins in setUp,
 * which resets process state, keeps the site root so a test can add or change pack files, and
 * selects Wi-Fi; tests needing another network switch it themselves. Rows are located by their
 * title text across both lists and their buttons are clicked directly. refreshed() waits until the
 * site manifest is cached and the list has been redrawn before a test acts, and confirm() accepts
 * the latest dialog and then idles.
 */
package com.dorralor.app;

import static com.dorralor.app.TestSupport.app;
import static com.dorralor.app.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.SiteStandIn;

/** Offline packs screen: list, download, pause/resume, errors, delete, open and search. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
    /**
     * Root of the site files; each pack lives under app/offline/<id> with a pack.properties and
     * its data files, so tests can add packs or break existing ones before refreshing.
     */
    private Path site;

    /**
     * freshProcess runs first and Wi-Fi is chosen last, so downloads start straight away without
     * the cellular prompt unless a test changes the network.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
        site = TestSupport.site();
        TestSupport.wifi();
    }

    /** The screen after its refresh from the site has redrawn it. */
    private OfflineActivity refreshed() {
        // setup() creates, starts and resumes the screen, which begins its refresh from the site.
        OfflineActivity screen = Robolectric.buildActivity(OfflineActivity.class).setup().get();
        // A cached manifest containing reading-jonah shows that the refresh reached the site,
        // because jonah is not among the bundled packs.
        await(() -> PackStore.cachedManifest(app()).find("reading-jonah") != null);
        // The bundled-only list has a single row, so more than one child means the screen has
        // redrawn from the fetched manifest.
        await(() -> ((ViewGroup) screen.findViewById(R.id.listReading)).getChildCount() > 1);
        return screen;
    }

    /**
     * Searches the reading list, then the translation list, and returns the first row whose title
     * matches; children without a packTitle view, such as the empty-list message, are skipped by
     * the null check.
     */
    private static View row(OfflineActivity screen, String title) {
        for (int list : new int[]{R.id.listReading, R.id.listTranslation}) {
            ViewGroup group = screen.findViewById(list);
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView t = group.getChildAt(i).findViewById(R.id.packTitle);
                // getText returns a CharSequence, so contentEquals compares its characters rather
                // than calling equals on a String.
                if (t != null && title.contentEquals(t.getText())) return group.getChildAt(i);
            }
        }
        // Failing with the title named makes a missing row show up directly in the test report.
        throw new AssertionError("no row " + title);
    }

    /**
     * The meta line carries the size and the pack state, for example "1 KB  ·  随附" for the bundled
     * ruth pack, so tests assert on its ending.
     */
    private static String meta(OfflineActivity screen, String title) {
        return ((TextView) row(screen, title).findViewById(R.id.packMeta)).getText().toString();
    }

    /**
     * button must be an id inside the row layout, such as btnAction, btnOpen, btnPause or
     * btnDelete.
     */
    private static void click(OfflineActivity screen, String title, int button) {
        row(screen, title).findViewById(button).performClick();
    }

    /**
     * Idling after the click lets the main-thread work the confirmed action posted run before the
     * test asserts on it.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    @Test
    public void listsTheBundledPackThenRedrawsFromTheSiteAndCountsUpdates() throws Exception {
        // A reading pack outside the bundled exegesis list is not shown.
        Path psalm = Files.createDirectories(site.resolve("app/offline/reading-psalm"));
        // The psalm pack is a valid reading pack, so leaving it out of the list can only come from
        // the exegesis filter.
        Files.writeString(psalm.resolve("pack.properties"), "section=reading\ntitle=诗篇\nwork=psalm\nversion=1\nfile=p.json\n");
        Files.writeString(psalm.resolve("p.json"), "{}");
        // Stopping SiteStandIn under a cellular network means the screen can show only what ships
        // with the app and no refresh can succeed.
        TestSupport.network(NetworkCapabilities.TRANSPORT_CELLULAR);
        SiteStandIn.stop();
        OfflineActivity bundled = Robolectric.buildActivity(OfflineActivity.class).setup().get();
        TestSupport.settle();
        // Only ruth is listed and no toast appears, so a refresh that fails reports nothing to the
        // user.
        assertEquals(1, ((ViewGroup) bundled.findViewById(R.id.listReading)).getChildCount());
        assertEquals("1 KB  ·  随附", meta(bundled, "路得记"));
        assertEquals(List.of("暂无可下载的内容"), TestSupport.texts(bundled.findViewById(R.id.listTranslation)));
        assertEquals("当前版本 1.1.3", TestSupport.text(bundled, R.id.offlineVersionText));
        assertEquals(0, ShadowToast.shownToastCount());

        // With the site back up, a new screen's refresh fetches the manifest; the toast is awaited
        // because it arrives after background work.
        SiteStandIn.start(site);
        OfflineActivity screen = Robolectric.buildActivity(OfflineActivity.class).setup().get();
        await(() -> ShadowToast.shownToastCount() > 0);
        // One update is counted because only the bundled ruth pack has a newer version on the
        // site.
        assertEquals("发现 1 个内容更新", ShadowToast.getTextOfLatestToast());
        // Three reading rows appear even though psalm is on the site, so the exegesis filter also
        // holds for fetched packs.
        assertEquals(3, ((ViewGroup) screen.findViewById(R.id.listReading)).getChildCount());
        assertTrue(meta(screen, "路得记").endsWith("有更新"));
        assertEquals("更新", ((TextView) row(screen, "路得记").findViewById(R.id.btnAction)).getText().toString());
        assertTrue(meta(screen, "约拿书").endsWith("未下载"));
        assertTrue(meta(screen, "天堂札记").endsWith("未下载"));
        // Packs that are not installed hide their open button.
        assertEquals(View.GONE, row(screen, "约拿书").findViewById(R.id.btnOpen).getVisibility());

        // The bundled ruth pack opens without a download; the reader receives its id in the packId
        // extra.
        click(screen, "路得记", R.id.btnOpen);
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(OfflineReaderActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("reading-ruth", open.getStringExtra("packId"));
        TestSupport.settle();
    }

    @Test
    public void downloadsEachPackVerifiedAndInstalledOverTheBundledOne() {
        OfflineActivity screen = refreshed();
        // All four clicks happen without waiting, so later packs queue behind the one in progress
        // and the test covers the downloader's queue.
        for (String title : new String[]{"路得记", "约拿书", "约珥书", "天堂札记"}) click(screen, title, R.id.btnAction);
        await(() -> PackStore.hasOverlay(app(), "reading-ruth") && PackStore.hasOverlay(app(), "reading-jonah")
                && PackStore.hasOverlay(app(), "reading-joel") && PackStore.hasOverlay(app(), "translation-heaven"));
        TestSupport.settle();
        for (String title : new String[]{"路得记", "约拿书", "约珥书", "天堂札记"}) {
            assertTrue(meta(screen, title), meta(screen, title).endsWith("已下载"));
            assertEquals(View.VISIBLE, row(screen, title).findViewById(R.id.btnOpen).getVisibility());
            assertEquals(View.VISIBLE, row(screen, title).findViewById(R.id.btnDelete).getVisibility());
        }
        // joel is a multi-file pack, and finding its 2.json shows each file is stored under the
        // pack separately.
        assertTrue(PackStore.multiFile(app(), "reading-joel", "2.json").isFile());
        // Installing over the bundled ruth clears its update flag against the same cached manifest
        // entry.
        assertFalse(PackStore.hasUpdate(app(), PackStore.cachedManifest(app()).find("reading-ruth")));
    }

    @Test
    public void downloadsNeedANetworkAndCellularAsksFirst() {
        OfflineActivity screen = refreshed();
        // Offline, the click only shows a toast and starts nothing.
        TestSupport.offline();
        click(screen, "约拿书", R.id.btnAction);
        assertEquals("下载需要网络连接", ShadowToast.getTextOfLatestToast());

        TestSupport.network(NetworkCapabilities.TRANSPORT_CELLULAR);
        click(screen, "约拿书", R.id.btnAction);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("当前使用移动数据，建议连接 WiFi 后下载", shadowOf(ask).getMessage().toString());
        // On cellular the click only shows the dialog; nothing is queued until the user confirms.
        assertFalse(PackDownloader.get().isBusy("reading-jonah"));
        confirm();
        await(() -> PackStore.hasOverlay(app(), "reading-jonah"));
        TestSupport.settle();
    }

    @Test
    public void pausedDownloadResumesWithARangeRequest() throws Exception {
        Path big = Files.createDirectories(site.resolve("app/offline/translation-big"));
        Files.writeString(big.resolve("pack.properties"), "section=translation\ntitle=大书\nwork=big\nversion=1\nformat=writing-v1\nfile=big.bin\n");
        // 8 << 20 is 8,388,608 bytes, large enough to pause mid-download; seed 7 makes the bytes
        // the same on every run.
        byte[] data = new byte[8 << 20];
        new Random(7).nextBytes(data);
        Files.write(big.resolve("big.bin"), data);
        OfflineActivity screen = refreshed();
        // Two translation rows means the existing translation pack plus the new big one.
        await(() -> ((ViewGroup) screen.findViewById(R.id.listTranslation)).getChildCount() == 2);

        click(screen, "大书", R.id.btnAction);
        // Polls every millisecond for up to 20 seconds until big is the current download with more
        // than 200,000 bytes done, so the pause lands partway through.
        long end = System.currentTimeMillis() + 20000;
        while (!("translation-big".equals(PackDownloader.get().currentId())
                && PackDownloader.get().progressDone() > 200_000)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("download did not start");
            Thread.sleep(1);
        }
        click(screen, "大书", R.id.btnPause);
        TestSupport.settle();
        // A paused download keeps its bytes in tmpDir as <id>.part and installs nothing until it
        // completes.
        File part = new File(PackStore.tmpDir(app()), "translation-big.part");
        long partial = part.length();
        assertTrue(partial > 0 && partial < data.length);
        assertTrue(meta(screen, "大书").endsWith("已暂停"));
        assertFalse(PackStore.isInstalled(app(), "translation-big"));

        // The listener records only the done counts so the first report after resuming can be
        // compared with the kept part length.
        List<Long> progress = new ArrayList<>();
        PackDownloader.Listener record = new PackDownloader.Listener() {
            @Override public void onProgress(String id, long done, long total) { progress.add(done); }
            @Override public void onState(String id, String state, String message) { }
        };
        PackDownloader.get().addListener(record);
        // A paused pack's action button is relabelled to resume, and clicking it restarts the
        // transfer.
        assertEquals("继续", ((TextView) row(screen, "大书").findViewById(R.id.btnAction)).getText().toString());
        click(screen, "大书", R.id.btnAction);
        // A queued pack that is paused stays paused when its resume is refused for want of a
        // network. Holding the downloader's lock keeps the worker from picking it meanwhile.
        PackManifest.Pack jonah = PackStore.cachedManifest(app()).find("reading-jonah");
        synchronized (PackDownloader.get()) {
            PackDownloader.get().enqueue(app(), jonah, false);
            PackDownloader.get().pause("reading-jonah");
            TestSupport.offline();
            PackDownloader.get().resume(app(), jonah, false);
        }
        await(() -> PackStore.hasOverlay(app(), "translation-big"));
        TestSupport.settle();
        // After big installs, jonah is still paused and was never fetched, so the refused resume
        // left it paused.
        assertTrue(PackDownloader.get().isPaused("reading-jonah"));
        assertFalse(PackStore.hasOverlay(app(), "reading-jonah"));
        // The first progress after the resume already counts the bytes kept on disk.
        assertTrue(progress.get(0) > partial);
        // The full length on disk shows the resumed tail joined the kept head without gaps or
        // overlap.
        assertEquals(data.length, PackStore.multiFile(app(), "translation-big", "big.bin").length());
    }

    @Test
    public void hashMismatchAndHttpErrorsAreShownAndNothingIsInstalled() throws Exception {
        OfflineActivity screen = refreshed();
        // The content changes after the manifest was cached, so the downloaded file no longer
        // matches its recorded hash.
        Files.writeString(site.resolve("app/offline/reading-jonah/jonah.json"), "{\"changed\":true}");
        // Deleting one of joel's files makes the site answer 404 partway through the multi-file
        // download.
        Files.delete(site.resolve("app/offline/reading-joel/2.json"));

        click(screen, "约拿书", R.id.btnAction);
        await(() -> "文件校验失败，请重新下载".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(PackStore.isInstalled(app(), "reading-jonah"));
        // A failed check also removes the part file, so a retry starts from scratch.
        assertFalse(new File(PackStore.tmpDir(app()), "reading-jonah.part").exists());

        click(screen, "约珥书", R.id.btnAction);
        await(() -> "HTTP 404".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(PackStore.isInstalled(app(), "reading-joel"));
        TestSupport.settle();
        // After the HTTP error the row goes back to not downloaded rather than staying in an error
        // or paused state.
        assertTrue(meta(screen, "约珥书").endsWith("未下载"));
    }

    @Test
    public void deleteRevertsABundledPackAndRemovesADownloadedOne() throws Exception {
        // Both packs are installed before the screen opens, so ruth has a downloaded copy over its
        // bundled one and jonah exists only as a download.
        TestSupport.install("reading-ruth");
        TestSupport.install("reading-jonah");
        OfflineActivity screen = refreshed();
        TestSupport.settle();
        assertTrue(meta(screen, "路得记").endsWith("已下载"));

        click(screen, "路得记", R.id.btnDelete);
        // The dialog text differs by case: for a bundled pack it asks to revert to the bundled
        // copy.
        assertEquals("删除下载的《路得记》，恢复为随附版本？",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        assertFalse(PackStore.hasOverlay(app(), "reading-ruth"));
        // Deleting the overlay leaves ruth installed from the bundle, its downloaded file gone and
        // no delete button, because only the bundled copy remains.
        assertTrue(PackStore.isInstalled(app(), "reading-ruth"));
        assertFalse(PackStore.multiFile(app(), "reading-ruth", "ruth.json").exists());
        assertEquals(View.GONE, row(screen, "路得记").findViewById(R.id.btnDelete).getVisibility());
        // Search follows the revert: 麦田 gives one hit from the remaining ruth text and 新麦 gives
        // none.
        assertEquals(1, PackSearch.search(app(), "麦田", 0).size());
        assertEquals(0, PackSearch.search(app(), "新麦", 0).size());

        click(screen, "约拿书", R.id.btnDelete);
        assertEquals("删除已下载的《约拿书》？",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        confirm();
        // A pack that exists only as a download is removed entirely, and its text no longer turns
        // up in search.
        assertFalse(PackStore.isInstalled(app(), "reading-jonah"));
        assertTrue(meta(screen, "约拿书").endsWith("未下载"));
        assertEquals(0, PackSearch.search(app(), "大风", 0).size());
    }

    @Test
    public void searchWaitsForTheIndexThenOpensHitsOrSaysNoResults() throws Exception {
        OfflineActivity screen;
        EditText input;
        ViewGroup results;
        // Holding the search database's helper keeps the first indexing from finishing.
        synchronized (Class.forName("com.dorralor.app.PackSearch$Helper")) {
            screen = Robolectric.buildActivity(OfflineActivity.class).setup().get();
            input = screen.findViewById(R.id.searchInput);
            results = screen.findViewById(R.id.searchResults);
            // The second edit replaces the first within the wait, so only 麦田 is searched.
            input.setText("麦");
            input.setText("麦田");
            // Search waits 280 ms after the last change: at 279 ms the results are still hidden,
            // and one more millisecond shows the preparing message.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(279));
            assertEquals(View.GONE, results.getVisibility());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            assertEquals(List.of("正在准备搜索索引…"), TestSupport.texts(results));
        }
        await(PackStore::isSearchReady);
        // Once the index is ready, idling past the wait reruns the search and shows a header row
        // and the verse text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(List.of("路得记 1:1", "晨光照在麦田上，拾穗的人走在田埂间。"), TestSupport.texts(results));
        results.getChildAt(0).performClick();
        Intent hit = shadowOf(screen).getNextStartedActivity();
        assertEquals(OfflineReaderActivity.class.getName(), hit.getComponent().getClassName());
        // A hit opens OfflineReaderActivity at the verse's site URL, with book, chapter and verse
        // taken from the hit.
        assertEquals("https://m.readingapp.example/rui-bible/verse.html?book=ruth&c=1&v=1", hit.getStringExtra("url"));

        input.setText("无此词");
        // The search action on the keyboard searches at once without the wait, and an unmatched
        // word shows the no-results row.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(List.of("没有找到相关内容"), TestSupport.texts(results));
        TestSupport.settle();
    }

    @Test
    public void updateButtonRunsTheUpdateCheck() {
        OfflineActivity screen = refreshed();
        // The version button runs the update check, which ends in a dialog titled with the
        // new-version text once the site has answered.
        screen.findViewById(R.id.offlineVersionUpdate).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("发现新版本", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNotNull(screen);
    }
}
