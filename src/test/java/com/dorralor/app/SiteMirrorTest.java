/*
 * Drives the offline reader's WebViewClient directly. Each test opens the reader by clicking a
 * home card, then passes GET requests to shouldInterceptRequest and shouldOverrideUrlLoading and
 * reads back the response bytes. The web and client fields are filled in by card, so a test must
 * open a card before calling load. The tests cover bundled mirror pages with their shared closing
 * markup, the on-disk site cache, empty answers for the counter script, 404 for misses, live
 * fetches through SiteStandIn with the sign-in cookie, and the login path that stays out of the
 * cache.
 */
package com.dorralor.app;

import static com.dorralor.app.TestSupport.app;
import static com.dorralor.app.TestSupport.get;
import static com.dorralor.app.TestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.NetworkCapabilities;
import android.webkit.CookieManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.SiteStandIn;

/** The bundled site mirror as the offline reader serves it to its WebView. */
@RunWith(RobolectricTestRunner.class)
public class SiteMirrorTest {
    /**
     * Every bundled writing page must end with exactly this markup, trailing newline included.
     */
    private static final String SUFFIX = "</div><footer class='ncs-footer'>语样读书 · 离线镜像</footer></body></html>\n";
    /**
     * Both fields are null until card opens a reader.
     */
    private WebView web;
    private WebViewClient client;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
        TestSupport.offline();
    }

    /** The offline reader as the home screen's translation card opens it. */
    private OfflineReaderActivity translationCard() {
        return card(R.id.cardTranslation);
    }

    /**
     * Follows the real navigation: the card is clicked, and the intent the shadow captured is
     * replayed, so the reader gets exactly the extras the card puts in it.
     */
    private OfflineReaderActivity card(int id) {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(id).performClick();
        Intent open = shadowOf(home).getNextStartedActivity();
        OfflineReaderActivity reader = start(OfflineReaderActivity.class, open);
        web = reader.findViewById(R.id.webView);
        // Taken from the WebView's shadow, so the tests call the same client instance the reader
        // installed.
        client = shadowOf(web).getWebViewClient();
        return reader;
    }

    /**
     * Returns what the reader would hand the WebView for this URL; null leaves the load to the
     * WebView itself.
     */
    private WebResourceResponse load(String url) {
        return client.shouldInterceptRequest(web, get(url));
    }

    @Test
    public void catalogAndWritingsComeFromTheBundleWithTheSharedSuffix() throws Exception {
        translationCard();
        String catalog = Site.mobile("/swedenborg/aritcle341.html");
        assertEquals(catalog, shadowOf(web).getLastLoadedUrl());
        assertTrue(TestSupport.body(load(catalog)).contains("<a href='/love/'>爱的小书</a>"));

        // True means the client handled the navigation. The folder link lands on a specific
        // article, which the test reads back from the last loaded URL.
        assertTrue(client.shouldOverrideUrlLoading(web, get(Site.mobile("/love/"))));
        String landing = shadowOf(web).getLastLoadedUrl();
        assertEquals("https://m.readingapp.example/love/aritcle900.html", landing);
        String writing = TestSupport.body(load(landing));
        assertTrue(writing.startsWith("<!DOCTYPE html>") && writing.contains("爱不求自己的益处"));
        assertTrue(writing.endsWith(SUFFIX));

        String pack = TestSupport.body(load("https://m.readingapp.example/rui-packs/ruth.json"));
        assertTrue(pack.contains("\"zh\": \"路得记\""));
    }

    @Test
    public void offlineServesTheCacheBlanksTrackersAndMissesWith404() throws Exception {
        translationCard();
        // Puts a file in the site cache under PackStore.root at the path of the www URL, then
        // expects an offline request for that URL to return it as text/css.
        File cached = new File(PackStore.root(app()), "site-cache/css/site.css");
        cached.getParentFile().mkdirs();
        java.nio.file.Files.writeString(cached.toPath(), "body{color:#1B2D4B}");
        WebResourceResponse css = load("https://www.readingapp.example/css/site.css");
        assertEquals("text/css", css.getMimeType());
        assertEquals("body{color:#1B2D4B}", TestSupport.body(css));

        // The counter host's script is answered with an empty 200 while offline instead of
        // failing, whereas an unknown mirror path gets 404.
        WebResourceResponse tracker = load("https://events.vercount.one/js");
        assertEquals(200, tracker.getStatusCode());
        assertEquals("", TestSupport.body(tracker));
        assertEquals(404, load("https://m.readingapp.example/explore/none.html").getStatusCode());
    }

    @Test
    public void readingOnlineShowsTheSitesBiblePagesAndOfflineThePacks() throws Exception {
        // Serves a fresh copy of the site content over Wi-Fi, so the reading card's Bible pages
        // are fetched live.
        TestSupport.site();
        TestSupport.wifi();
        OfflineReaderActivity reader = card(R.id.cardReading);
        assertTrue(TestSupport.body(load(shadowOf(web).getLastLoadedUrl())).contains("book=ruth&amp;tab=chapter'>路得记"));
        // Each step pairs a path with a fragment its page must contain. The fragments contain
        // &amp; because SiteStandIn escapes hrefs, and each page links to the next step: book,
        // then chapter list, then chapter 2's verses, then verse 2:2.
        String[][] steps = {{"/rui-bible/index.html?book=ruth&tab=chapter", "book=ruth&amp;c=2'>第2章"},
                {"/rui-bible/verse.html?book=ruth&c=2", "book=ruth&amp;c=2&amp;v=2'>路得记 2:2"},
                {"/rui-bible/verse.html?book=ruth&c=2&v=2", "仓里堆满了新麦"}};
        for (String[] step : steps) {
            assertTrue(client.shouldOverrideUrlLoading(web, get(Site.mobile(step[0]))));
            assertEquals(Site.mobile(step[0]), shadowOf(web).getLastLoadedUrl());
            assertTrue(TestSupport.body(load(Site.mobile(step[0]))).contains(step[1]));
        }
        // The ruth pack has no chapter 9, so SiteStandIn answers 404 and the client must pass that
        // status through.
        assertEquals(404, load(Site.mobile("/rui-bible/verse.html?book=ruth&c=9")).getStatusCode());

        TestSupport.offline();
        // Each query's page comes back from the cache as its own.
        assertTrue(TestSupport.body(load(Site.mobile(steps[1][0]))).contains(steps[1][1]));
        // This verse was never fetched online, so it is rendered from the pack with
        // loadDataWithBaseURL, and the title bar shows that verse's reference.
        client.shouldOverrideUrlLoading(web, get(Site.mobile("/rui-bible/verse.html?book=ruth&c=1&v=1")));
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("晨光照在麦田上"));
        assertEquals("路得记 1:1", TestSupport.text(reader, R.id.readerTitle));
    }

    @Test
    public void onlineFetchesAndStoresButNeverCachesPrivatePaths() throws Exception {
        // The copied folder is kept so the finally block can restart SiteStandIn on it.
        java.nio.file.Path site = TestSupport.site();
        // Cellular counts as online, so the page is fetched live and also written under
        // site-cache.
        TestSupport.network(NetworkCapabilities.TRANSPORT_CELLULAR);
        translationCard();
        assertTrue(TestSupport.body(load("https://www.readingapp.example/index.html")).contains("替身站点"));
        assertTrue(new File(PackStore.root(app()), "site-cache/index.html").isFile());
        // A null response hands the login page to the WebView, so the client neither serves nor
        // stores it.
        assertNull(load("https://m.readingapp.example/login"));
        // The sign-in's cookie goes with the pages that the mirror fetches.
        CookieManager.getInstance().setCookie(Site.MOBILE, "user=ruth");
        // SiteStandIn greets the name in the user cookie, so this text proves that the cookie set
        // on the mobile origin was sent with the fetch.
        assertTrue(TestSupport.body(load(Site.mobile("/user/"))).contains("欢迎，ruth"));
        assertFalse(new File(PackStore.root(app()), "site-cache/login").exists());

        // With the server stopped, any live fetch fails, so the reads below can only come from the
        // cache. The finally block restarts the server because later tests in the same JVM use it.
        SiteStandIn.stop();
        try {
            TestSupport.offline();
            assertTrue(TestSupport.body(load("https://www.readingapp.example/index.html")).contains("替身站点"));
            // The signed-in page fetched earlier with the cookie is still served offline as HTML.
            WebResourceResponse user = load(Site.mobile("/user/"));
            assertEquals("text/html", user.getMimeType());
            assertTrue(TestSupport.body(user).contains("欢迎，ruth"));
        } finally {
            SiteStandIn.start(site);
        }
    }
}
