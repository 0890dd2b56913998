/*
 * Robolectric tests that open ReaderActivity with url, title and restore extras and drive its
 * WebView through the shadow: chrome-client progress and title, client errors, link overrides,
 * request interception, the YuyangApp JavaScript interface and the scripts that
 * TestSupport.recorder captures. Pages for the speech test run in a script scope from
 * TestSupport.page, so the polyfill's JavaScript can be executed and engine callbacks replayed
 * into it. setUp resets process state, prepares the site and selects a cellular network. Bookmarks
 * and read positions are looked up by the page URL in PAGE.
 */
package com.dorralor.app;

import static com.dorralor.app.TestSupport.app;
import static com.dorralor.app.TestSupport.get;
import static com.dorralor.app.TestSupport.intent;
import static com.dorralor.app.TestSupport.js;
import static com.dorralor.app.TestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.net.NetworkCapabilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.javascript.Scriptable;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** Live reader: loading, link rules, bookmarks, reading positions and read-aloud. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    /**
     * Page on the app's own mobile host; bookmarks and saved scroll positions are checked under
     * this exact URL.
     */
    private static final String PAGE = "https://m.readingapp.example/explore/page.html";

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
        TestSupport.site();
        TestSupport.network(NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    /**
     * restore decides whether a saved scroll position is reapplied when the page finishes loading,
     * as the scroll test shows.
     */
    private ReaderActivity reader(String url, boolean restore) {
        Intent i = intent(ReaderActivity.class, "url", url, "title", "一页");
        i.putExtra("restore", restore);
        return start(ReaderActivity.class, i);
    }

    private static WebView web(ReaderActivity r) {
        return r.findViewById(R.id.webView);
    }

    @Test
    public void loadsTheRewrittenUrlWithTitleProgressAndRetryView() {
        // A legacy http URL is loaded as its https mobile-host rewrite.
        ReaderActivity r = reader("http://www.legacysite.example/explore/page.html", false);
        WebView web = web(r);
        assertEquals("https://m.readingapp.example/explore/page.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("一页", TestSupport.text(r, R.id.readerTitle));

        // The progress bar is visible below 100 and hidden at 100.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(View.VISIBLE, r.findViewById(R.id.pageProgress).getVisibility());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, r.findViewById(R.id.pageProgress).getVisibility());
        // A title received from the page replaces the one passed in the intent.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "站内标题");
        assertEquals("站内标题", TestSupport.text(r, R.id.readerTitle));

        WebViewClient client = shadowOf(web).getWebViewClient();
        // An error for the .png request built with false leaves the retry view hidden, while an
        // error for the page itself shows it.
        client.onReceivedError(web, TestSupport.request(PAGE + ".png", false, "GET"), null);
        assertEquals(View.GONE, r.findViewById(R.id.errorView).getVisibility());
        client.onReceivedError(web, get(PAGE), null);
        View retry = r.findViewById(R.id.errorView);
        assertEquals(View.VISIBLE, retry.getVisibility());
        // Retry hides the error view and reloads exactly once.
        retry.performClick();
        assertEquals(View.GONE, retry.getVisibility());
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void linkRulesBlockRewriteOrOpenTheLocalCopy() {
        ReaderActivity r = reader(PAGE, false);
        WebView web = web(r);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Phone links and outside hosts are overridden so the WebView does not load them, and no
        // other activity is started for them.
        assertTrue(client.shouldOverrideUrlLoading(web, get("tel:10086")));
        assertTrue(client.shouldOverrideUrlLoading(web, get("https://tracker.example/x")));
        // Links on the app's own www host return false, so the WebView loads them itself.
        assertFalse(client.shouldOverrideUrlLoading(web, get("https://www.readingapp.example/explore/b.html")));
        assertNull(shadowOf(r).getNextStartedActivity());

        // A legacy-host link is overridden and loaded again under its rewritten URL.
        assertTrue(client.shouldOverrideUrlLoading(web, get("http://m.legacysite.example/explore/c.html")));
        assertEquals("https://m.readingapp.example/explore/c.html", shadowOf(web).getLastLoadedUrl());

        // The swedenborg section is sent to the offline reader instead of loading online.
        assertTrue(client.shouldOverrideUrlLoading(web, get("https://m.readingapp.example/swedenborg/")));
        Intent local = shadowOf(r).getNextStartedActivity();
        assertEquals(OfflineReaderActivity.class.getName(), local.getComponent().getClassName());
    }

    /** The page's calls reach the bridge on a thread of the WebView's own, not the main one. */
    private static String onBridgeThread(Callable<String> call) throws Exception {
        // get() blocks until the call finishes on the new thread and returns its result, wrapping
        // any exception the call throws in an ExecutionException.
        FutureTask<String> task = new FutureTask<>(call);
        new Thread(task).start();
        return task.get();
    }

    @Test
    public void bookmarkButtonAndPageBridgeToggleTheSameBookmark() throws Exception {
        ReaderActivity r = reader(PAGE, false);
        ReaderActivity.JsBridge bridge = (ReaderActivity.JsBridge) shadowOf(web(r)).getJavascriptInterface("YuyangApp");
        // The bridge answers "0" or "1" as strings, which is what the page reads.
        assertEquals("0", onBridgeThread(bridge::bookmarkIsOn));
        // The toolbar button and the bridge toggle one shared bookmark for PAGE, so each sees the
        // other's change.
        r.findViewById(R.id.btnBookmark).performClick();
        assertTrue(Bookmarks.contains(app(), PAGE));
        assertEquals("1", onBridgeThread(bridge::bookmarkIsOn));
        assertEquals("已收藏", TestSupport.text(r, R.id.bookmarkLabel));
        assertEquals(R.drawable.ic_bookmark_on,
                shadowOf(((ImageView) r.findViewById(R.id.bookmarkIcon)).getDrawable()).getCreatedFromResId());
        assertEquals("已加入收藏", ShadowToast.getTextOfLatestToast());
        // After the toggle the page is told to resync its own bookmark display; the try/catch
        // keeps pages without the hook from raising errors.
        assertTrue(TestSupport.recorder(web(r)).scripts.contains(
                "try{window.__yuyangBookmarkSync&&window.__yuyangBookmarkSync();}catch(e){}"));

        bridge.bookmarkToggle();
        // Idling lets the UI update queued by the bridge call run before the label and icon are
        // checked.
        TestSupport.idle();
        assertFalse(Bookmarks.contains(app(), PAGE));
        assertEquals("收藏", TestSupport.text(r, R.id.bookmarkLabel));
        assertEquals(R.drawable.ic_bookmark_off,
                shadowOf(((ImageView) r.findViewById(R.id.bookmarkIcon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void scrollIsSavedAndRestoredOnceAndBackWalksHistory() {
        ReaderActivity first = reader(PAGE + "#top", false);
        ((ReaderActivity.JsBridge) shadowOf(web(first)).getJavascriptInterface("YuyangApp")).onScroll(640);
        TestSupport.idle();
        // The scroll reported on PAGE#top is saved under PAGE, so the fragment is not part of the
        // key.
        assertEquals(640, ReadPositions.get(app(), PAGE).scrollY);

        ReaderActivity r = reader(PAGE, true);
        WebView web = web(r);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // With restore set, the first page finish scrolls to the saved 640.
        client.onPageFinished(web, PAGE);
        assertTrue(TestSupport.recorder(web).scripts.stream().anyMatch(s -> s.contains("window.scrollTo(0,640)")));
        TestSupport.recorder(web).scripts.clear();
        // A second finish of the same page injects no scroll, so the restore happens once per
        // opening, and the saved value is not cleared.
        client.onPageFinished(web, PAGE);
        assertFalse(TestSupport.recorder(web).scripts.stream().anyMatch(s -> s.contains("scrollTo(")));
        assertEquals(640, ReadPositions.get(app(), PAGE).scrollY);

        shadowOf(web).setCanGoBack(true);
        // Back first walks the WebView history and keeps the screen open.
        r.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(r.isFinishing());
        shadowOf(web).setCanGoBack(false);
        // With no history left, the back button finishes the screen.
        r.findViewById(R.id.btnBack).performClick();
        assertTrue(r.isFinishing());
    }

    @Test
    public void pageSpeechReachesTheEngineAndItsCallbacksReachThePage() {
        // The shadow engine has to offer a Chinese voice before init, so getVoices has a voice to
        // report.
        ShadowTextToSpeech.addVoice(new Voice("zh-voice", Locale.CHINA, Voice.QUALITY_HIGH,
                Voice.LATENCY_NORMAL, false, null));
        ReaderActivity r = reader(PAGE, false);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Init succeeds only when the test calls the listener; idling then lets the voice list
        // reach the page.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        TestSupport.idle();
        Scriptable page = TestSupport.page(web(r));
        assertEquals("zh-voice", js(page, "speechSynthesis.getVoices()[0].name"));

        // rate 5 goes beyond the usual range; the test only checks that the text reaches the
        // engine.
        js(page, "var log = []; var u = new SpeechSynthesisUtterance('晨光照在麦田上');"
                + "u.rate = 5; u.onstart = function(){ log.push('start'); };"
                + "u.onend = function(){ log.push('end'); }; speechSynthesis.speak(u);");
        TestSupport.idle();
        assertEquals("晨光照在麦田上", shadowOf(tts).getLastSpokenText());
        // Whatever the engine reports is handed back to the page, which fires the utterance's events.
        for (String script : TestSupport.recorder(web(r)).scripts) {
            if (script.contains("__yuyangTtsCb.on")) js(page, script);
        }
        assertEquals("start,end", js(page, "log.join(',')"));

        // Cancelling from the page stops the engine.
        js(page, "speechSynthesis.cancel()");
        TestSupport.idle();
        assertTrue(shadowOf(tts).isStopped());

        // The engine drops a replaced utterance unreported; speaking follows the latest one alone.
        List<String> scripts = TestSupport.recorder(web(r)).scripts;
        int from = scripts.size();
        js(page, "speechSynthesis.speak(new SpeechSynthesisUtterance('一'));"
                + "speechSynthesis.speak(new SpeechSynthesisUtterance('二'));");
        TestSupport.idle();
        List<String> reported = new ArrayList<>(scripts.subList(from, scripts.size()));
        // Two speaks give two reports: the first starts '一' and the second belongs to '二', while
        // '一' is dropped without an end.
        assertEquals(2, reported.size());
        js(page, reported.get(0));
        // Speaking stays true after the first report and turns false after the second.
        assertEquals(true, js(page, "speechSynthesis.speaking"));
        js(page, reported.get(1));
        assertEquals(false, js(page, "speechSynthesis.speaking"));
        // A start that reaches the page after its cancel leaves nothing speaking.
        from = scripts.size();
        js(page, "speechSynthesis.speak(new SpeechSynthesisUtterance('三'))");
        TestSupport.idle();
        js(page, "speechSynthesis.cancel()");
        // The copy protects the replay from the scripts list changing during iteration.
        for (String script : new ArrayList<>(scripts.subList(from, scripts.size()))) js(page, script);
        assertEquals(false, js(page, "speechSynthesis.speaking"));
    }

    @Test
    public void siteReaderToolScriptsGetThePolyfillPrepended() throws Exception {
        ReaderActivity r = reader(PAGE, false);
        WebView web = web(r);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The site's reader-tools script is intercepted and served with the app's speech polyfill
        // placed before its own body.
        WebResourceResponse tools = client.shouldInterceptRequest(web,
                get("https://www.readingapp.example/js/rui-reader-tools.js"));
        String body = TestSupport.body(tools);
        assertTrue(body.startsWith(AppTts.polyfillJs(app())));
        // The original script text ends the body unchanged.
        assertTrue(body.endsWith("window.__siteReaderTools = true;\n"));
        // Any other script returns null, so the WebView fetches it normally.
        assertNull(client.shouldInterceptRequest(web, get("https://www.readingapp.example/js/other.js")));
    }
}
