/*
 * Opens each screen through Robolectric with the intent the app would send, and checks that the
 * views its code looks up exist with the expected widget types. Before each test, setUp resets the
 * app's static state and switches the network to offline.
 */
package com.dorralor.app;

import static com.dorralor.app.TestSupport.intent;
import static com.dorralor.app.TestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.view.inputmethod.EditorInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every screen opens from an intent as the app sends it, with the views its code looks up. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
        TestSupport.offline();
    }

    /**
     * Passes only if each id resolves to a view of the given type. A missing view comes back null,
     * which isInstance rejects. The failure message is the id's resource entry name, such as
     * cardLogin.
     */
    private static void has(Activity a, Class<?> type, int... ids) {
        for (int id : ids) assertTrue(a.getResources().getResourceEntryName(id), type.isInstance(a.findViewById(id)));
    }

    @Test
    public void homeIsTheLauncherAndShowsItsCards() {
        // The launcher intent is resolved through the package manager, so the test also checks
        // that the manifest makes HomeActivity the launch entry.
        Intent launch = TestSupport.app().getPackageManager().getLaunchIntentForPackage("com.dorralor.app");
        assertEquals(HomeActivity.class.getName(), launch.getComponent().getClassName());
        HomeActivity home = start(HomeActivity.class, launch);
        has(home, TextView.class, R.id.cardReading, R.id.cardTranslation, R.id.cardQa, R.id.cardLogin,
                R.id.openBookmarks, R.id.openOffline, R.id.versionFooter);
        assertEquals("当前版本 1.1.3 · 检查更新", TestSupport.text(home, R.id.versionFooter));
    }

    @Test
    public void readersOpenWithTheirViews() {
        // The live reader gets no extras, and the URL it first loads is read back from the
        // WebView's shadow.
        Activity live = start(ReaderActivity.class, intent(ReaderActivity.class));
        assertEquals("https://m.readingapp.example/",
                org.robolectric.Shadows.shadowOf((WebView) live.findViewById(R.id.webView)).getLastLoadedUrl());
        Activity local = start(OfflineReaderActivity.class,
                intent(OfflineReaderActivity.class, OfflineReaderActivity.EXTRA_PACK_ID, "reading-ruth"));
        // Both readers are held to the same ids and types, so a layout change to either must keep
        // all of them.
        for (Activity a : new Activity[]{live, local}) {
            has(a, TextView.class, R.id.readerTitle, R.id.errorView, R.id.bookmarkLabel, R.id.btnBack);
            has(a, ProgressBar.class, R.id.pageProgress);
            has(a, WebView.class, R.id.webView);
            has(a, ImageView.class, R.id.bookmarkIcon);
            assertNotNull(a.findViewById(R.id.btnBookmark));
            // The page progress bar must be determinate, showing a fraction rather than spinning.
            assertFalse(((ProgressBar) a.findViewById(R.id.pageProgress)).isIndeterminate());
        }
        assertEquals("路得记", TestSupport.text(local, R.id.readerTitle));
    }

    @Test
    public void listsOpenWithTheirViews() {
        Activity offline = start(OfflineActivity.class, intent(OfflineActivity.class));
        has(offline, LinearLayout.class, R.id.listReading, R.id.listTranslation, R.id.searchResults);
        has(offline, TextView.class, R.id.labelReading, R.id.labelTranslation, R.id.offlineVersionText,
                R.id.offlineVersionUpdate, R.id.btnBack);
        EditText search = offline.findViewById(R.id.searchInput);
        // Masking with IME_MASK_ACTION keeps only the action bits, so any flags the layout also
        // sets don't affect the check.
        assertEquals(EditorInfo.IME_ACTION_SEARCH, search.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        Activity bookmarks = start(BookmarksActivity.class, intent(BookmarksActivity.class));
        has(bookmarks, ListView.class, R.id.bookmarkList);
        has(bookmarks, TextView.class, R.id.emptyView, R.id.btnBack);
    }
}
