/*
 * Robolectric tests of OfflineReaderActivity with the device offline. They cover the HTML it
 * builds from reading and translation packs and loads with loadDataWithBaseURL, link taps handled
 * by its WebViewClient, and bookmarks. They also cover saved scroll positions through its
 * JavaScript bridge, read-aloud through TextToSpeech, and script files it answers from the app's
 * assets. The helpers read the last loaded page and replay a tap as a shouldOverrideUrlLoading
 * call for a mobile site URL. Packs a test installs are fetched on Wi-Fi, and the network is cut
 * again before the reader starts.
 */
package com.dorralor.app;

import static com.dorralor.app.TestSupport.app;
import static com.dorralor.app.TestSupport.get;
import static com.dorralor.app.TestSupport.intent;
import static com.dorralor.app.TestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Offline reader: generated reading and translation pages, links, bookmarks, positions, read-aloud. */
@RunWith(RobolectricTestRunner.class)
public class OfflineReaderTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
        TestSupport.site();
        // Every test starts offline; a test that installs a pack switches to Wi-Fi first and back
        // afterwards.
        TestSupport.offline();
    }

    private static OfflineReaderActivity pack(String packId) {
        return start(OfflineReaderActivity.class,
                intent(OfflineReaderActivity.class, OfflineReaderActivity.EXTRA_PACK_ID, packId));
    }

    private static WebView web(OfflineReaderActivity r) {
        return r.findViewById(R.id.webView);
    }

    /**
     * data is the generated markup; historyUrl is the site URL the page stands for.
     */
    private static ShadowWebView.LoadDataWithBaseURL page(OfflineReaderActivity r) {
        return shadowOf(web(r)).getLastLoadDataWithBaseURL();
    }

    /** A link tapped in the page, as the WebView hands it to the reader. */
    private static boolean tap(OfflineReaderActivity r, String path) {
        // True when the reader handles the link itself instead of letting the WebView navigate.
        return shadowOf(web(r)).getWebViewClient().shouldOverrideUrlLoading(web(r), get(Site.mobile(path)));
    }

    @Test
    public void readingPackShowsBookChaptersVersesAndTheSectionIndex() throws Exception {
        TestSupport.wifi();
        TestSupport.install("reading-joel");
        TestSupport.offline();
        // reading-ruth needs no install step. reading-joel, installed above, is the multi-file
        // pack read later.
        OfflineReaderActivity r = pack("reading-ruth");
        assertEquals("路得记", TestSupport.text(r, R.id.readerTitle));
        String book = page(r).data;
        // Ruth has chapters 1 and 2 only, and the & in generated hrefs is escaped as &amp;.
        assertTrue(book.contains("verse.html?book=ruth&amp;c=1'>第1章") && book.contains("c=2'>第2章"));
        assertFalse(book.contains("第3章"));
        // Generated pages carry the read-aloud polyfill, the in-page bookmark and the reading tools.
        assertTrue(book.contains("<script src='/offline-assets/tts-polyfill.js'></script>"));
        assertTrue(book.contains("<script src='/offline-assets/bookmark-inject.js'></script>"));
        assertTrue(book.contains("<div id='main'>") && book.contains("/offline-assets/rui-reader-tools.js"));
        WebViewClient client = shadowOf(web(r)).getWebViewClient();
        // The polyfill's request is intercepted and answered with AppTts.polyfillJs, even on a
        // host other than the one taps use.
        assertEquals(AppTts.polyfillJs(app()), TestSupport.body(client.shouldInterceptRequest(web(r),
                get("https://m.bookreader.example/offline-assets/tts-polyfill.js"))));

        assertTrue(tap(r, "/rui-bible/verse.html?book=ruth&c=1"));
        String chapter = page(r).data;
        // A chapter page lists only that chapter's verses, here 1:1 to 1:3.
        assertTrue(chapter.contains("路得记 1:1") && chapter.contains("路得记 1:3"));
        assertFalse(chapter.contains("路得记 2:1"));

        tap(r, "/rui-bible/verse.html?book=ruth&c=1&v=2");
        // A verse tap titles the reader with book, chapter and verse.
        assertEquals("路得记 1:2", TestSupport.text(r, R.id.readerTitle));
        String verse = page(r).data;
        assertTrue(verse.contains("她把拾来的穗子捆好") && verse.contains("&amp;v=1'>上一节") && verse.contains("&amp;v=3'>下一节"));
        tap(r, "/rui-bible/verse.html?book=ruth&c=1&v=3");
        // Verse 3 is the chapter's last, so its page has no next link.
        assertFalse(page(r).data.contains("下一节"));

        tap(r, "/rui-bible/");
        String section = page(r).data;
        // The section index lists the books on the device; jonah, never installed, is absent.
        assertTrue(section.contains("<h1>圣经解经</h1>") && section.contains("book=ruth&amp;tab=chapter'>路得记"));
        assertFalse(section.contains("约拿书"));

        // A book's link on the index opens its chapter list; a multi-file pack's chapter 2 has its verses.
        assertTrue(tap(r, "/rui-bible/index.html?book=joel&tab=chapter"));
        assertEquals("约珥书", TestSupport.text(r, R.id.readerTitle));
        assertTrue(page(r).data.contains("c=1'>第1章") && page(r).data.contains("c=2'>第2章"));
        // Bookmarked on joel's chapter list before the tap below moves on, so the reopened
        // bookmark shows the book's title.
        r.findViewById(R.id.btnBookmark).performClick();
        tap(r, "/rui-bible/verse.html?book=joel&c=2");
        assertTrue(page(r).data.contains("约珥书 2:1"));
        OfflineReaderActivity bookmark = start(OfflineReaderActivity.class,
                intent(OfflineReaderActivity.class, "url", Bookmarks.list(app()).get(0).url));
        assertEquals("约珥书", TestSupport.text(bookmark, R.id.readerTitle));
    }

    @Test
    public void translationPackShowsWorkIndexAndChaptersWithPreviousAndNext() throws Exception {
        TestSupport.wifi();
        TestSupport.install("translation-heaven");
        TestSupport.offline();
        // Chapters 1 and 3 of this pack have no path: their links and search hits use the id.
        TestSupport.settle();
        // Indexing runs on its own thread, started by the first PackStore.root call, so the search
        // waits for isSearchReady.
        TestSupport.await(PackStore::isSearchReady);
        assertEquals(Site.mobile("/heaven/aritcle3.html"), PackSearch.search(app(), "叶子", 0).get(0).url);
        OfflineReaderActivity r = pack("translation-heaven");
        String index = page(r).data;
        // The work index shows the title, then the author.
        assertTrue(index.contains("<h1>天堂札记</h1><p class='author'>佚名</p>"));
        assertTrue(index.contains("/heaven/aritcle3.html'>第三章 园"));

        assertTrue(tap(r, "/heaven/aritcle2.html"));
        String chapter = page(r).data;
        assertEquals("第二章 城", TestSupport.text(r, R.id.readerTitle));
        // Chapter 2 links back to 1 and on to 3, and translation pages use their own container and
        // read-aloud script.
        assertTrue(chapter.contains("aritcle1.html'>上一章") && chapter.contains("aritcle3.html'>下一章"));
        assertTrue(chapter.contains("<div id='ncs-offline'>") && chapter.contains("/offline-assets/ncs-tts.js"));

        tap(r, "/heaven/aritcle3.html");
        assertEquals("第三章 园", TestSupport.text(r, R.id.readerTitle));
        tap(r, "/heaven/aritcle9.html");
        // A chapter number the pack lacks shows the work's title instead.
        assertEquals("天堂札记", TestSupport.text(r, R.id.readerTitle));
    }

    @Test
    public void questionsAndAccountLinksGoLiveOnlyWhenOnline() {
        OfflineReaderActivity r = pack("reading-ruth");
        // Offline the tap is still consumed: it toasts and starts nothing.
        assertTrue(tap(r, "/#qa"));
        assertEquals("问答需要网络连接", ShadowToast.getTextOfLatestToast());
        assertTrue(tap(r, "/login"));
        assertEquals("此页面暂无离线版本，请联网后再试", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(r).getNextStartedActivity());

        // Once online, the same links open the live ReaderActivity at the mobile URL.
        TestSupport.network(NetworkCapabilities.TRANSPORT_CELLULAR);
        tap(r, "/#qa");
        Intent qa = shadowOf(r).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), qa.getComponent().getClassName());
        assertEquals("https://m.readingapp.example/#qa", qa.getStringExtra("url"));
        tap(r, "/donate/");
        assertEquals("https://m.readingapp.example/donate/", shadowOf(r).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void bookmarksPositionsReadAloudAndScriptSwitchWorkOnGeneratedPages() throws Exception {
        String verse = Site.mobile("/rui-bible/verse.html?book=ruth&c=1&v=1");
        // Started by url and title extras rather than a pack id.
        OfflineReaderActivity r = start(OfflineReaderActivity.class,
                intent(OfflineReaderActivity.class, "url", verse, "title", "路得记"));
        // The generated page is filed under the verse URL, which bookmarks and positions use as
        // their key.
        assertEquals(verse, page(r).historyUrl);
        r.findViewById(R.id.btnBookmark).performClick();
        assertTrue(Bookmarks.contains(app(), verse));
        assertEquals("已收藏", TestSupport.text(r, R.id.bookmarkLabel));

        OfflineReaderActivity.JsBridge bridge =
                (OfflineReaderActivity.JsBridge) shadowOf(web(r)).getJavascriptInterface("YuyangApp");
        bridge.onScroll(300);
        // The scroll is saved only after the main looper runs, so idle comes before the check.
        TestSupport.idle();
        assertEquals(300, ReadPositions.get(app(), verse).scrollY);
        shadowOf(web(r)).getWebViewClient().onPageFinished(web(r), verse);
        // The restoring scrollTo runs only after a short delay following onPageFinished; idling
        // 120 ms covers it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(120));
        assertTrue(TestSupport.recorder(web(r)).scripts.contains("window.scrollTo(0,300);"));

        // A mirror page takes its own title, and a page that loads clears an earlier failed link's error.
        tap(r, "/love/aritcle900.html");
        // A mirror page starts with an empty title until the WebChromeClient reports one, and the
        // bookmark and the saved position then take that title.
        assertEquals("", TestSupport.text(r, R.id.readerTitle));
        shadowOf(web(r)).getWebChromeClient().onReceivedTitle(web(r), "爱的小书");
        assertEquals("爱的小书", TestSupport.text(r, R.id.readerTitle));
        r.findViewById(R.id.btnBookmark).performClick();
        assertEquals("爱的小书", Bookmarks.list(app()).get(0).title);
        bridge.onScroll(40);
        TestSupport.idle();
        assertEquals("爱的小书", ReadPositions.get(app(), Site.mobile("/love/aritcle900.html")).title);
        tap(r, "/rui-bible/verse.html?book=ruth&c=1&v=9");
        // Verse 9 does not exist, so the error view shows; the valid tap and onPageFinished below
        // hide it.
        assertEquals(View.VISIBLE, r.findViewById(R.id.errorView).getVisibility());
        tap(r, "/rui-bible/verse.html?book=ruth&c=1&v=1");
        shadowOf(web(r)).getWebViewClient().onPageFinished(web(r), verse);
        assertEquals(View.GONE, r.findViewById(R.id.errorView).getVisibility());

        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Init must report success before the page's speechSynthesis.speak reaches TextToSpeech.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        TestSupport.js(TestSupport.page(web(r)), "speechSynthesis.speak(new SpeechSynthesisUtterance('拾穗'))");
        TestSupport.idle();
        assertEquals("拾穗", shadowOf(tts).getLastSpokenText());

        // The Simplified/Traditional switch loads OpenCC from the app's own assets.
        assertTrue(page(r).data.contains("id='nc-lang-t'>繁體</a>"));
        String opencc = TestSupport.body(shadowOf(web(r)).getWebViewClient().shouldInterceptRequest(web(r),
                get("https://m.bookreader.example/offline-assets/opencc-full.js")));
        assertTrue(opencc.contains("global.OpenCC"));
    }
}
