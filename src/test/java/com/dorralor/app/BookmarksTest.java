/*
 * Robolectric tests of BookmarksActivity over the Bookmarks store. Rows list newest first with
 * path and date, and a tapped row reopens its page in ReaderActivity with restore set. The row's
 * delete button removes it from both the list and the store, and with no bookmarks the empty view
 * replaces the list.
 */
package com.dorralor.app;

import static com.dorralor.app.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Bookmarks screen: newest first with path and date, the empty view, reopen, delete. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
        TestSupport.network(NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    @Test
    public void listsNewestFirstReopensWithRestoreAndDeletes() {
        Bookmarks.add(app(), "https://m.readingapp.example/explore/a.html", "甲");
        // Added second, so it is row 0. Its http scheme, other host and #part fragment show how
        // the row and the reopen normalise the URL.
        Bookmarks.add(app(), "http://legacysite.example/explore/b.html#part", "乙");
        BookmarksActivity screen = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.bookmarkList);
        assertEquals(View.GONE, screen.findViewById(R.id.emptyView).getVisibility());
        assertEquals(2, list.getAdapter().getCount());

        View first = list.getAdapter().getView(0, null, list);
        assertEquals("乙", ((TextView) first.findViewById(R.id.bmTitle)).getText().toString());
        String meta = ((TextView) first.findViewById(R.id.bmMeta)).getText().toString();
        // The meta line is the path alone, then two spaces, a middle dot, two spaces and the date
        // as year年month月day日.
        assertTrue(meta, meta.matches("/explore/b\\.html  ·  \\d{4}年\\d+月\\d+日"));

        first.performClick();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), open.getComponent().getClassName());
        // The reopened URL is moved onto the https mobile host, with the fragment dropped.
        assertEquals("https://m.readingapp.example/explore/b.html", open.getStringExtra("url"));
        assertTrue(open.getBooleanExtra("restore", false));

        first.findViewById(R.id.bmDelete).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("甲", Bookmarks.list(app()).get(0).title);
    }

    @Test
    public void emptyViewShowsWhenThereAreNone() {
        BookmarksActivity screen = Robolectric.buildActivity(BookmarksActivity.class).setup().get();
        // With no rows the list itself is hidden, not just emptied.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.emptyView).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.bookmarkList).getVisibility());
    }
}
