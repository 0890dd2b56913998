/*
 * Shows site pages in a WebView with native reading aids. onCreate resolves the start URL from
 * intent extras, then configures cookies and settings, text-to-speech, the "YuyangApp" bridge and
 * both clients, and only then loads the page. Every link passes through handleUrl, which blocks
 * non-web schemes and rewrites the URL, then hands it to Navigator's local viewer, reloads it
 * rewritten, or lets the WebView continue. After each page finishes, injectHelpers adds a
 * debounced scroll reporter that feeds ReadPositions through JsBridge.onScroll. The toolbar and
 * page bookmark state follow Bookmarks, and pendingUrl is the shared fallback whenever
 * web.getUrl() is unavailable.
 */
package com.dorralor.app;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

public class ReaderActivity extends AppCompatActivity {
    private WebView web;
    private TextView titleView;
    private TextView errorView;
    private ProgressBar progress;
    private View bookmarkBtn;
    private ImageView bookmarkIcon;
    private TextView bookmarkLabel;
    private AppTts appTts;

    /**
     * Bridge methods are called on a WebView background thread, so anything that touches views or
     * the WebView is posted here to the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the main thread writes it (in onCreate, onPageStarted and onPageFinished)
     * and bookmarkIsOn reads it on the bridge thread.
     */
    private volatile String pendingUrl;
    /**
     * Comes from the EXTRA_RESTORE intent extra. The first injectHelpers call clears it, so only
     * the first finished page scrolls back to a saved position.
     */
    private boolean restoreOnLoad;
    /**
     * Set only by a main-frame error and cleared at each page start; while it is set,
     * onPageFinished skips the title update, injection and save.
     */
    private boolean receivedError;

    /** Page -> native bridge, exposed to the page as "YuyangApp". */
    public class JsBridge {
        /** Live scroll reporting for reading-position restore. */
        @JavascriptInterface
        public void onScroll(int scrollY) {
            // The URL and title are read on the main thread. Each debounced report from the page
            // overwrites the stored entry for that URL.
            main.post(() -> {
                String url = currentUrl();
                String title = titleView.getText() != null ? titleView.getText().toString() : "";
                ReadPositions.save(ReaderActivity.this, url, title, scrollY);
            });
        }

        @JavascriptInterface
        public void ttsSpeak(String text) {
            // The TTS bridge methods null-check appTts because onDestroy clears it while the page
            // may still be calling in.
            if (appTts != null) appTts.speak(text);
        }

        @JavascriptInterface
        public void ttsCancel() {
            if (appTts != null) appTts.cancel();
        }

        @JavascriptInterface
        public void ttsPause() {
            if (appTts != null) appTts.pause();
        }

        @JavascriptInterface
        public void ttsResume() {
            if (appTts != null) appTts.resume();
        }

        @JavascriptInterface
        public String ttsVoices() {
            // Returns an empty JSON array once TTS has been shut down.
            return appTts == null ? "[]" : appTts.voicesJson();
        }

        @JavascriptInterface
        public void ttsReady() {
            if (appTts != null) appTts.readyPing();
        }

        @JavascriptInterface
        public String bookmarkIsOn() {
            // Answers with the string "1" or "0", not a boolean. Bridge calls run off the main
            // thread, where the WebView can't be read, so this takes the last started or finished
            // URL.
            return Bookmarks.contains(ReaderActivity.this, pendingUrl) ? "1" : "0";
        }

        @JavascriptInterface
        public void bookmarkToggle() {
            // Toggling reads and updates views, so it runs on the main thread.
            main.post(() -> toggleBookmark());
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader);
        titleView = findViewById(R.id.readerTitle);
        errorView = findViewById(R.id.errorView);
        progress = findViewById(R.id.pageProgress);
        bookmarkBtn = findViewById(R.id.btnBookmark);
        bookmarkIcon = findViewById(R.id.bookmarkIcon);
        bookmarkLabel = findViewById(R.id.bookmarkLabel);
        web = findViewById(R.id.webView);

        final String rawUrl = getIntent().getStringExtra(HomeActivity.EXTRA_URL);
        final String intentTitle = getIntent().getStringExtra(HomeActivity.EXTRA_TITLE);
        restoreOnLoad = getIntent().getBooleanExtra(HomeActivity.EXTRA_RESTORE, false);
        // With no URL extra, the start is the site's mobile root with a trailing "/". Both paths
        // go through rewriteToYuyang.
        String startUrl = Site.rewriteToYuyang(
                rawUrl == null || rawUrl.isEmpty() ? Site.MOBILE + "/" : rawUrl, true);
        // Set before loading, so currentUrl() has a value before the WebView reports one.
        pendingUrl = startUrl;

        if (intentTitle != null && !intentTitle.isEmpty()) titleView.setText(intentTitle);

        findViewById(R.id.btnBack).setOnClickListener(v -> goBackOrFinish());
        bookmarkBtn.setOnClickListener(v -> toggleBookmark());
        // Tapping the error view hides it and reloads the page; onPageStarted then resets the
        // error state.
        errorView.setOnClickListener(v -> {
            errorView.setVisibility(View.GONE);
            web.reload();
        });

        CookieManager cm = CookieManager.getInstance();
        cm.setAcceptCookie(true);
        // Third-party cookies are allowed for this WebView only.
        cm.setAcceptThirdPartyCookies(web, true);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        // Media playback needs a user gesture, and HTTPS pages may never load HTTP subresources.
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // Keeps the default WebView agent and appends Site.USER_AGENT_TOKEN, separated by a space.
        s.setUserAgentString(s.getUserAgentString() + " " + Site.USER_AGENT_TOKEN);

        // Safe Browsing is enabled only where the installed WebView reports the feature.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.SAFE_BROWSING_ENABLE)) {
            WebSettingsCompat.setSafeBrowsingEnabled(s, true);
        }

        web.setBackgroundColor(0xFFF7F3EA);
        // The injected scroll script calls window.YuyangApp.onScroll, so the script depends on
        // this name.
        web.addJavascriptInterface(new JsBridge(), "YuyangApp");

        // Native TTS attached to the WebView.
        appTts = new AppTts(this);
        // TTS is attached and the document-start polyfill installed before loadUrl, so the first
        // page already has them.
        appTts.attach(web);
        // Document-start TTS polyfill.
        AppTts.installDocumentStart(web, this);

        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int p) {
                progress.setProgress(p);
                // The bar hides once progress reaches 100.
                progress.setVisibility(p < 100 ? View.VISIBLE : View.GONE);
            }

            @Override public void onReceivedTitle(WebView view, String t) {
                // Titles beginning with "http", such as a bare URL shown as the title, leave the
                // previous title in place.
                if (t != null && !t.isEmpty() && !t.startsWith("http")) {
                    titleView.setText(t);
                }
                refreshBookmarkIcon();
            }
        });

        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                // Fallback only; document-start injection is preferred.
                if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                    // Request rewriting runs only where document-start scripts are unsupported; a
                    // null result falls through to the normal load.
                    WebResourceResponse r = AppTts.maybePrependPolyfill(ReaderActivity.this, request);
                    if (r != null) return r;
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override public boolean shouldOverrideUrlLoading(
                    WebView view, WebResourceRequest request) {
                return handleUrl(request.getUrl().toString());
            }

            // Older WebViews call this String overload instead of the request one, so both route
            // to handleUrl.
            @SuppressWarnings("deprecation")
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }

            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Stop reading aloud the previous page so it never reads over the new one.
                if (appTts != null) appTts.cancel();
                receivedError = false;
                errorView.setVisibility(View.GONE);
                progress.setVisibility(View.VISIBLE);
                pendingUrl = url;
                refreshBookmarkIcon();
            }

            @Override public void onPageFinished(WebView view, String url) {
                // Recorded even for failed loads, so currentUrl() still has a fallback.
                pendingUrl = url;
                progress.setVisibility(View.GONE);
                // On an error page the error view stays visible, and nothing is injected or saved.
                if (receivedError) return;

                String t = view.getTitle();
                if (t != null && !t.isEmpty() && !t.startsWith("http")) {
                    titleView.setText(t);
                }

                injectHelpers(view, url);
                refreshBookmarkIcon();
                // Keeps the stored scrollY (0 for a new page) and refreshes the title, the time
                // and the last URL.
                saveProgress(url, t, false);
            }

            @Override public void onReceivedError(
                    WebView view, WebResourceRequest request, WebResourceError error) {
                // A null request counts as a main-frame failure; failed subresources never show
                // the error view.
                if (request == null || request.isForMainFrame()) {
                    receivedError = true;
                    errorView.setVisibility(View.VISIBLE);
                }
            }
        });

        // Back steps through WebView history first and closes the reader only when there is no
        // history left.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                goBackOrFinish();
            }
        });

        web.loadUrl(startUrl);
    }

    /** Returns true if we consumed the navigation. */
    private boolean handleUrl(String url) {
        // A null URL is consumed, so the WebView loads nothing.
        if (url == null) return true;
        // Lower-casing only affects the scheme and prefix checks; the original url is what gets
        // rewritten.
        String lower = url.toLowerCase();

        // Off-protocol links (tel/mailto/sms/intent/market) are blocked.
        if (lower.startsWith("tel:") || lower.startsWith("mailto:")
                || lower.startsWith("sms:") || lower.startsWith("intent:")
                || lower.startsWith("market:")) {
            return true;
        }

        // Only http(s) links can load. Every other scheme, and every host Site rejects, reaches
        // the final return true and is dropped.
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            String rewritten = Site.rewriteToYuyang(url, true);
            Uri u = Uri.parse(rewritten);
            String host = u.getHost();
            if (Site.isAllowedHost(host)) {
                String t = titleView.getText() != null ? titleView.getText().toString() : "";
                // Local viewing takes precedence and carries the current toolbar title along.
                if (Navigator.canOpenLocal(this, rewritten)) {
                    Navigator.openLocal(this, rewritten, t);
                    return true;
                }
                // The URL was rewritten -> load the rewritten one instead.
                if (!rewritten.equals(url)) {
                    // Returning true cancels the original navigation, and the rewritten URL is
                    // loaded in its place.
                    web.loadUrl(rewritten);
                    return true;
                }
                return false; // load inside this WebView (stay in reader)
            }
        }
        // Consumed without opening anything.
        return true;
    }

    private void injectHelpers(WebView view, String url) {
        // 1) Restore scroll if we navigated here to resume reading.
        int savedY = 0;
        // The position is looked up by this page's URL. Clearing the flag means later pages in the
        // same reader start at the top.
        if (restoreOnLoad) {
            ReadPositions.Item pos = ReadPositions.get(this, url);
            savedY = pos != null ? pos.scrollY : 0;
            restoreOnLoad = false;
        }

        // Open the assistant when the URL fragment is "#qa".
        boolean openQa = "qa".equals(Uri.parse(url == null ? "" : url).getFragment());

        // 2) Bind scroll reporting once per page (throttled on the web side).
        String js =
            "(function(){try{"
            + "if(window.__yuyangBound){ " + (savedY > 0
                ? "setTimeout(function(){window.scrollTo(0," + savedY + ");}, 80);" : "")
            + (openQa
                ? "setTimeout(function(){try{var a=document.querySelector('[data-open-asst],#nc-footer-assistant,a[href=\"/#qa\"]');if(a)a.click();}catch(e){}}, 200);"
                  : "")
            + " return; } window.__yuyangBound=1;"
            + "var t=null; "
            + "window.addEventListener('scroll', function(){"
            + "if(t)clearTimeout(t); t=setTimeout(function(){"
            + "var y=Math.round(window.scrollY||document.documentElement.scrollTop||0);"
            + "if(window.YuyangApp&&YuyangApp.onScroll)YuyangApp.onScroll(y);"
            + "}, 240);"
            + "}, {passive:true});"
            + (savedY > 0 ? "setTimeout(function(){window.scrollTo(0," + savedY + ");}, 80);" : "")
            + (openQa
                ? "setTimeout(function(){try{var a=document.querySelector('[data-open-asst],#nc-footer-assistant,a[href=\"/#qa\"]');if(a)a.click();}catch(e){}}, 200);"
                  : "")
            + "}catch(e){}})();";

        // window.__yuyangBound makes the listener bind only once per document. If this runs again
        // on the same document, only the restore and assistant steps repeat. Every scroll resets a
        // 240 ms timer, so the rounded scrollY is reported only after scrolling stops for 240 ms.
        // Restoring waits 80 ms and the assistant click waits 200 ms. With savedY 1350 the script
        // contains window.scrollTo(0,1350); with 0 no scroll step is emitted at all.
        view.evaluateJavascript(js, null);
    }

    // ---- Bookmarks ----

    private void toggleBookmark() {
        String url = currentUrl();
        String title = titleView.getText() != null ? titleView.getText().toString() : "";
        // The return value picks the toast: true shows the "added" text and false the "removed"
        // text.
        boolean added = Bookmarks.toggle(this, url, title);
        refreshBookmarkIcon();
        Toast.makeText(this, added ? R.string.bookmark_added : R.string.bookmark_removed,
                Toast.LENGTH_SHORT).show();
    }

    private void refreshBookmarkIcon() {
        // This runs on page start, page finish, title change and toggle; the view null checks keep
        // it harmless if the layout lacks them.
        boolean on = Bookmarks.contains(this, currentUrl());
        if (bookmarkIcon != null) {
            bookmarkIcon.setImageResource(on ? R.drawable.ic_bookmark_on : R.drawable.ic_bookmark_off);
        }
        if (bookmarkLabel != null) {
            bookmarkLabel.setText(on ? R.string.bookmark_saved_short : R.string.bookmark_action);
            bookmarkLabel.setTextColor(getResources().getColor(on ? R.color.seal_red : R.color.ink));
        }
        // Keep the page's own in-page bookmark bar in sync (script hooks onto this).
        if (web != null) {
            // The hook is called only if the page defined it, and the try/catch keeps pages
            // without it free of errors.
            web.evaluateJavascript(
                "try{window.__yuyangBookmarkSync&&window.__yuyangBookmarkSync();}catch(e){}",
                null);
        }
    }

    // ---- Reading positions ----

    private String currentUrl() {
        // getUrl() can be null before the first load commits and after destroy, so the fallback is
        // pendingUrl, then "".
        String u = web.getUrl();
        if (u == null || u.isEmpty()) u = pendingUrl;
        return u == null ? "" : u;
    }

    private void saveProgress(String url, String title, boolean restorePosition) {
        // A null title falls back to the toolbar text. The stored scrollY is saved again unchanged
        // because the live offset only arrives via onScroll.
        if (url == null || url.isEmpty()) return;
        if (title == null) title = titleView.getText() != null ? titleView.getText().toString() : "";
        ReadPositions.Item pos = ReadPositions.get(this, url);
        int y = pos != null ? pos.scrollY : 0;
        ReadPositions.save(this, url, title, y);
    }

    private void goBackOrFinish() {
        if (web != null && web.canGoBack()) {
            web.goBack();
        } else {
            finish();
        }
    }

    @Override protected void onPause() {
        super.onPause();
        if (web != null) {
            // The stored offset is saved again, which also makes this page the last URL; flush()
            // persists cookies before the app may be stopped.
            web.onPause();
            // Persist last-known position on background.
            ReadPositions.Item pos = ReadPositions.get(this, currentUrl());
            int y = pos != null ? pos.scrollY : 0;
            ReadPositions.save(this, currentUrl(), titleView.getText().toString(), y);
            CookieManager.getInstance().flush();
        }
    }

    @Override protected void onResume() {
        super.onResume();
        if (web != null) web.onResume();
    }

    @Override protected void onDestroy() {
        // TTS is shut down first so nothing keeps speaking. The WebView is then blanked, stopped
        // and detached from its clients so no callbacks reach this activity, and set to null so
        // the null checks elsewhere skip it.
        if (appTts != null) {
            appTts.shutdown();
            appTts = null;
        }
        if (web != null) {
            web.loadUrl("about:blank");
            web.stopLoading();
            web.setWebChromeClient(null);
            web.setWebViewClient(null);
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }
}
