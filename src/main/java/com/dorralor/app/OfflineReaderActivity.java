/*
 * Shows offline reading pages in a WebView, picking for each address either a mirrored site
 * document loaded by URL or an HTML page built from installed pack JSON. onCreate sets up the
 * WebView with network loads blocked, an asset loader and a JavaScript bridge, then sends the
 * intent's URL or pack id through openUrl or openPackIndex. Tapped links pass through handleUrl
 * and back into the same routing. Each HTML page builder sets the shared fields toolsKind,
 * pageTitle and canonicalUrl before calling showHtml, because template reads toolsKind and the
 * bookmark, scroll and read-position code all key on canonicalUrl. Scroll offsets go from page
 * script through JsBridge.onScroll into ReadPositions, and restoreScroll applies them after each
 * page finishes.
 */
package com.dorralor.app;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.webkit.WebViewAssetLoader;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Renders locally installed site pages without live network.
 * Supports reading and translation packs by rebuilding minimal HTML from cached JSON.
 */
public class OfflineReaderActivity extends AppCompatActivity {

    /**
     * Intent extra naming a pack such as "reading-<book>" or "translation-<work>"; onCreate uses
     * it only when no URL extra is present.
     */
    public static final String EXTRA_PACK_ID = "packId";

    private WebView web;
    private WebViewAssetLoader assets;
    private AppTts appTts;

    private TextView titleView;
    private View bookmarkBtn;
    private ImageView bookmarkIcon;
    private TextView bookmarkLabel;
    /**
     * Either "reading", "writing" or "". template reads it through wrapForTools and toolsScript,
     * so each builder must set it before calling showHtml. The initial "" leaves the body
     * unwrapped and adds no tools script.
     */
    private String toolsKind = "";

    /**
     * Key for bookmarks and saved read positions, and the history URL of built pages. While it is
     * empty, toggleBookmark, onPause and JsBridge.onScroll save nothing.
     */
    private String canonicalUrl = "";
    private String pageTitle = "";

    /**
     * JavaScript bridge calls arrive on a WebView background thread, so bridge work that uses
     * activity state or views is posted to this main-thread handler.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * Returns true when an address can be shown without the live site. That is a mirrored
     * document, or an installed reading pack for the book, or any installed reading pack when no
     * book is given, or an installed translation pack for the first path segment. For example,
     * ".../rui-bible/index.html?book=gen" checks "reading-gen", and "/abc/aritcle3.html" checks
     * "translation-abc". The segment "swedenborg" never counts.
     */
    public static boolean canResolve(Context ctx, String url) {
        if (url == null || url.isEmpty()) return false;
        if (SiteMirror.canOpen(ctx, url)) return true;
        // The address is rewritten before parsing, so path and query checks apply to the rewritten
        // form and not to the raw link.
        Uri u = Uri.parse(Site.rewriteToYuyang(url, true));
        String path = u.getPath();
        if (path == null) return false;
        if (path.contains("/rui-bible")) {
            String book = u.getQueryParameter("book");
            if (book != null && !book.isEmpty()) {
                return PackStore.isInstalled(ctx, "reading-" + book);
            }
            return PackStore.hasInstalledSection(ctx, "reading");
        }
        String work = workFromPath(path);
        if (work != null && !"swedenborg".equals(work)) {
            return PackStore.isInstalled(ctx, "translation-" + work);
        }
        return false;
    }

    /**
     * Takes the first path segment as a work name, returning null when there is none or when it is
     * a reserved section.
     */
    private static String workFromPath(String path) {
        if (path == null) return null;
        // A path starting with '/' splits with an empty first element, so "/abc/def" gives ["",
        // "abc", "def"]. The path "/" splits to no elements at all, which the length check
        // catches.
        String[] parts = path.split("/");
        if (parts.length < 2 || parts[1].isEmpty()) return null;
        String w = parts[1];
        if (w.equals("rui-bible") || w.equals("app") || w.equals("login")
                || w.equals("donate") || w.equals("explore")) return null;
        return w;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader);

        titleView = findViewById(R.id.readerTitle);
        bookmarkBtn = findViewById(R.id.btnBookmark);
        bookmarkIcon = findViewById(R.id.bookmarkIcon);
        bookmarkLabel = findViewById(R.id.bookmarkLabel);
        web = findViewById(R.id.webView);
        // Progress and error views start hidden; showError reveals the error view and a page
        // that finishes loading hides it again.
        findViewById(R.id.pageProgress).setVisibility(View.GONE);
        findViewById(R.id.errorView).setVisibility(View.GONE);
        findViewById(R.id.btnBack).setOnClickListener(v -> goBackOrFinish());
        bookmarkBtn.setOnClickListener(v -> toggleBookmark());

        // Files under /offline-assets/ on this domain are served from the app's assets. showHtml
        // uses the same domain as its base URL, so the template's relative script paths resolve
        // through this loader.
        assets = new WebViewAssetLoader.Builder()
                .setDomain("m.bookreader.example")
                .addPathHandler("/offline-assets/",
                        new WebViewAssetLoader.AssetsPathHandler(this))
                .build();

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        s.setUserAgentString(s.getUserAgentString() + " " + Site.USER_AGENT_TOKEN);
        // Network loads start blocked. openMirror lifts the block for a load only while the device
        // is online.
        s.setBlockNetworkLoads(true);
        s.setBlockNetworkImage(true);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        web.setBackgroundColor(0xFFF7F3EA);
        // Page scripts reach the bridge under the name "YuyangApp", which the template's scroll
        // listener and injectScroll both look for.
        web.addJavascriptInterface(new JsBridge(), "YuyangApp");
        this.appTts = new AppTts(this);
        appTts.attach(web);
        AppTts.installDocumentStart(web, this);
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String t) {
                // A title starting with "http" is taken as a bare URL and not used.
                if (t != null && !t.isEmpty() && !t.startsWith("http")) {
                    pageTitle = t;
                    titleView.setText(t);
                }
            }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if (assets != null && request != null && request.getUrl() != null) {
                    WebResourceResponse r = assets.shouldInterceptRequest(request.getUrl());
                    if (r != null) return r;
                }
                if (request != null && request.getUrl() != null) {
                    WebResourceResponse route = SiteMirror.intercept(OfflineReaderActivity.this, request);
                    if (route != null) return route;
                    String scheme = request.getUrl().getScheme();
                    if (("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                            && !NetworkStatus.isOnline(OfflineReaderActivity.this)) {
                        return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found", Collections.emptyMap(),
                                new ByteArrayInputStream(new byte[0]));
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Both overloads route to handleUrl; the String form is the older callback kept
                // for earlier platform versions.
                return handleUrl(request != null ? request.getUrl() : null);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url == null ? null : Uri.parse(url));
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Only http and https addresses update canonicalUrl here. Other schemes keep the
                // value the page builder set.
                if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
                    canonicalUrl = Site.rewriteToYuyang(url, true);
                }
                // A page that loads hides the error of an earlier failed link.
                findViewById(R.id.errorView).setVisibility(View.GONE);
                // injectScroll adds a listener to mirror pages, which lack the template's own.
                // restoreScroll runs after canonicalUrl has been updated above, so it looks up the
                // position of the page that just loaded.
                injectScroll();
                refreshBookmarkIcon();
                restoreScroll();
            }
        });

        // A URL extra takes precedence over a pack id, and with neither the activity simply
        // closes. Any routing exception is shown in the error view instead of ending the activity.
        String packId = getIntent().getStringExtra(EXTRA_PACK_ID);
        String url = getIntent().getStringExtra(HomeActivity.EXTRA_URL);
        String title = getIntent().getStringExtra(HomeActivity.EXTRA_TITLE);
        if (title != null) titleView.setText(title);

        try {
            if (url != null && !url.isEmpty()) {
                openUrl(url);
            } else if (packId != null) {
                openPackIndex(packId);
            } else {
                finish();
            }
        } catch (Exception e) {
            showError(e.getMessage());
        }
    }

    /**
     * Decides every link tap. Only a null address and javascript: links return false and are left
     * to the WebView. Every other case returns true, so any page change goes through openUrl or
     * Navigator. Links to foreign hosts that cannot be resolved are dropped without a message.
     */
    private boolean handleUrl(Uri uri) {
        if (uri == null) return false;
        String raw = uri.toString();
        if (raw.startsWith("javascript:")) return false;
        String path = uri.getPath() == null ? "" : uri.getPath();
        // The Q&A section is never shown offline. It opens live when online, and otherwise only a
        // toast appears.
        if ("qa".equals(uri.getFragment()) || path.endsWith("/#qa")) {
            if (NetworkStatus.isOnline(this)) {
                Navigator.openLive(this, Site.mobile(Site.PATH_QA), getString(R.string.section_qa), false);
            } else {
                Toast.makeText(this, R.string.offline_qa_requires_network, Toast.LENGTH_LONG).show();
            }
            return true;
        }
        // Account and donation pages need the live site, so they open through Navigator when
        // online and show a toast otherwise.
        if (path.startsWith("/login") || path.startsWith("/register")
                || path.startsWith("/logout") || path.startsWith("/donate")) {
            if (NetworkStatus.isOnline(this)) {
                Navigator.openLive(this, raw, pageTitle, false);
            } else {
                Toast.makeText(this, R.string.offline_page_unavailable, Toast.LENGTH_LONG).show();
            }
            return true;
        }
        // Own-host links also count as resolvable while online, because openUrl then treats them
        // as site documents through looksLikeSiteDocument.
        if (canResolve(this, raw) || SiteMirror.canOpen(this, raw)
                || (Site.isOwnHost(uri.getHost()) && NetworkStatus.isOnline(this))) {
            try {
                openUrl(raw);
            } catch (Exception e) {
                showError(e.getMessage());
            }
            return true;
        }
        if (Site.isOwnHost(uri.getHost())) {
            Toast.makeText(this, R.string.offline_page_unavailable, Toast.LENGTH_LONG).show();
        }
        return true;
    }

    /**
     * Routes an address to a builder: mirrored or live site documents load by URL, /rui-bible
     * paths go to the book, chapter or verse views, and paths with a work segment go to the
     * writing views. Anything else throws the page-unavailable message.
     */
    private void openUrl(String url) throws Exception {
        url = Site.rewriteToYuyang(url, true);
        if (SiteMirror.canOpen(this, url) || looksLikeSiteDocument(url)) {
            openMirror(url);
            return;
        }
        Uri u = Uri.parse(url);
        String path = u.getPath() == null ? "" : u.getPath();
        if (path.contains("/rui-bible")) {
            String book = u.getQueryParameter("book");
            if (book == null || book.isEmpty()) {
                openSectionIndex("reading");
                return;
            }
            // Any address but verse.html is the book's chapter list. On verse.html a missing or
            // malformed c means chapter 1, and a v of 0 or below shows the chapter's verse list
            // instead of a single verse.
            if (!path.endsWith("/verse.html")) {
                openRuiBookIndex(book);
                return;
            }
            // parseInt also absorbs a null parameter, so "verse.html?book=gen" opens the chapter 1
            // verse list.
            int ch = parseInt(u.getQueryParameter("c"), 1);
            int v = parseInt(u.getQueryParameter("v"), 0);
            if (v <= 0) openRuiChapterIndex(book, ch);
            else openRuiVerse(book, ch, v);
            return;
        }
        String work = workFromPath(path);
        if (work != null) {
            // Builds the chapter id from the last segment. "/abc/aritcle12.html" gives "12", while
            // "/abc/" and "/abc/index.html" give "" and "index", and both open the work's index.
            String tail = path.substring(path.lastIndexOf('/') + 1)
                    .replace("aritcle", "").replace(".html", "");
            if (tail.isEmpty() || "index".equals(tail) || path.endsWith("/")) openWritingIndex(work);
            else openWritingChapter(work, tail);
            return;
        }
        throw new Exception(getString(R.string.offline_page_unavailable));
    }

    /**
     * Opens the landing page for a pack. A mirrored site page for the pack wins; otherwise the id
     * prefix chooses the view, so "reading-gen" opens the book index for "gen". Any other prefix
     * throws the pack-missing message.
     */
    private void openPackIndex(String packId) throws Exception {
        String siteUrl = SiteMirror.packToSiteUrl(this, packId);
        if (siteUrl != null && SiteMirror.canOpen(this, siteUrl)) {
            openMirror(siteUrl);
            return;
        }
        if (packId.startsWith("reading-")) {
            openRuiBookIndex(packId.substring("reading-".length()));
        } else if (packId.startsWith("translation-")) {
            openWritingIndex(packId.substring("translation-".length()));
        } else {
            throw new Exception(getString(R.string.offline_pack_missing));
        }
    }

    /**
     * Lists the section's installed packs as links. Reading packs must also pass the exegesis
     * check. The links come back through handleUrl, and openUrl calls this only with "reading",
     * for a /rui-bible address without a book.
     */
    private void openSectionIndex(String kind) throws Exception {
        PackManifest m = PackStore.cachedManifest(this);
        if (m == null) throw new Exception(getString(R.string.offline_pack_missing));
        StringBuilder sb = new StringBuilder();
        sb.append("<h1>").append(esc("reading".equals(kind) ? "圣经解经" : "著作")).append("</h1><ul class='toc'>");
        for (PackManifest.Pack p : m.section(kind)) {
            if (!PackStore.isInstalled(this, p.id)) continue;
            if ("reading".equals(kind) && !ExegesisCoverage.isExegesisPack(this, p)) continue;
            String href = "reading".equals(kind)
                    ? Site.mobile("/rui-bible/index.html?book=" + p.work + "&tab=chapter")
                    : Site.mobile("/" + p.work + "/");
            sb.append("<li><a href='").append(esc(href)).append("'>")
                    .append(esc(p.title)).append("</a></li>");
        }
        sb.append("</ul>");
        toolsKind = "reading".equals(kind) ? "reading" : "writing";
        pageTitle = "reading".equals(kind) ? "圣经解经" : "著作";
        canonicalUrl = Site.mobile("reading".equals(kind) ? Site.PATH_READING : Site.PATH_TRANSLATION);
        showHtml(pageTitle, sb.toString());
    }

    // ----- Rui Bible (single- or multi-file packs, one chapter file at a time) -----

    private JSONObject loadRuiChapter(String book, int chapter) throws Exception {
        String packId = "reading-" + book;
        if (!PackStore.isInstalled(this, packId)) {
            throw new Exception(getString(R.string.offline_page_unavailable));
        }
        PackManifest m = PackStore.cachedManifest(this);
        PackManifest.Pack p = m == null ? null : m.find(packId);
        if (p == null) throw new Exception(getString(R.string.offline_pack_missing));
        // Comparing f.chapter to an int unboxes it, so the null check must come first.
        if (p.isMulti()) {
            PackManifest.FileEntry fe = null;
            for (PackManifest.FileEntry f : p.files) {
                if (f.chapter != null && f.chapter == chapter) {
                    fe = f;
                    break;
                }
            }
            if (fe == null) {
                int idx = chapter - 1;
                if (idx >= 0 && idx < p.files.size()) fe = p.files.get(idx);
            }
            if (fe == null) {
                throw new Exception(getString(R.string.offline_page_unavailable));
            }
            return new JSONObject(PackStore.readPackUtf8(this, p, fe.name));
        }
        return new JSONObject(PackStore.readPackUtf8(this, p, PackStore.packFileName(p, null)));
    }

    private void openRuiBookIndex(String book) throws Exception {
        // The chapter 1 file provides the book title and the data used to count chapters.
        JSONObject root = loadRuiChapter(book, 1);
        String title = root.optString("zh", book);
        int maxCh = 1;
        JSONArray scope = root.optJSONArray("chapterScope");
        // The last chapterScope entry is taken as the chapter count. Only when the key is absent
        // are the "chapter/verse" verse keys scanned for the highest chapter, so keys "1/1" and
        // "3/5" give 3. A chapterScope that is present but empty or not an array leaves the count
        // at 1.
        if (scope != null && scope.length() > 0) {
            maxCh = scope.optInt(scope.length() - 1, 1);
        } else if (!root.has("chapterScope")) {
            JSONObject verses = root.optJSONObject("verses");
            if (verses != null) {
                Iterator<String> it = verses.keys();
                while (it.hasNext()) {
                    String k = it.next();
                    int slash = k.indexOf('/');
                    if (slash > 0) {
                        try {
                            int ch = Integer.parseInt(k.substring(0, slash));
                            if (ch > maxCh) maxCh = ch;
                        } catch (NumberFormatException ignored) {}
                    }
                }
            }
        }
        PackManifest m = PackStore.cachedManifest(this);
        PackManifest.Pack p = m == null ? null : m.find("reading-" + book);
        // For a multi-file pack the number of files replaces the count found above.
        if (p != null && p.isMulti()) {
            maxCh = p.files.size();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<h1>").append(esc(title)).append("</h1><ul class='toc'>");
        for (int c = 1; c <= maxCh; c++) {
            String href = Site.mobile("/rui-bible/verse.html?book=" + book + "&c=" + c);
            sb.append("<li><a href='").append(esc(href)).append("'>第").append(c).append("章</a></li>");
        }
        sb.append("</ul>");
        toolsKind = "reading";
        pageTitle = title;
        canonicalUrl = Site.mobile("/rui-bible/index.html?book=" + book + "&tab=chapter");
        showHtml(title, sb.toString());
    }

    /**
     * Lists one chapter's verses as links in ascending order, reading the chapter's file through
     * loadRuiChapter.
     */
    private void openRuiChapterIndex(String book, int chapter) throws Exception {
        JSONObject root = loadRuiChapter(book, chapter);
        String title = root.optString("zh", book);
        JSONObject verses = root.optJSONObject("verses");
        StringBuilder sb = new StringBuilder();
        sb.append("<h1>").append(esc(title)).append(" 第").append(chapter).append("章</h1><ul class='toc'>");
        if (verses != null) {
            JSONArray keys = verses.names();
            if (keys != null) {
                // Verse keys are collected into a plain int array and sorted so the list follows
                // verse numbers and not JSON key order. With chapter 2 and keys "2/10", "2/9" and
                // "3/1", the list becomes 9, 10.
                int[] nums = new int[keys.length()];
                int n = 0;
                for (int i = 0; i < keys.length(); i++) {
                    String k = keys.optString(i);
                    int slash = k.indexOf('/');
                    int vNum;
                    try {
                        // A key without a slash is read as a bare verse number; a key whose verse
                        // part does not parse is skipped.
                        vNum = Integer.parseInt(slash > 0 ? k.substring(slash + 1) : k);
                    } catch (NumberFormatException ignored) {
                        continue;
                    }
                    // Keys are "chapter/verse"; an unparsable chapter counts as the current one.
                    int vChapter = chapter;
                    if (slash > 0) {
                        try {
                            vChapter = Integer.parseInt(k.substring(0, slash));
                        } catch (NumberFormatException badChapter) {
                            vChapter = chapter;
                        }
                    }
                    if (vChapter == chapter) {
                        nums[n++] = vNum;
                    }
                }
                Arrays.sort(nums, 0, n);
                for (int i = 0; i < n; i++) {
                    int v = nums[i];
                    String href = Site.mobile("/rui-bible/verse.html?book=" + book + "&c=" + chapter + "&v=" + v);
                    sb.append("<li><a href='").append(esc(href)).append("'>")
                            .append(esc(title)).append(" ").append(chapter).append(":").append(v).append("</a></li>");
                }
            }
        }
        sb.append("</ul>");
        toolsKind = "reading";
        pageTitle = title + " 第" + chapter + "章";
        canonicalUrl = Site.mobile("/rui-bible/verse.html?book=" + book + "&c=" + chapter);
        showHtml(pageTitle, sb.toString());
    }

    /**
     * Shows one verse from the "chapter/verse" key. It throws page-unavailable when the verses
     * object or that key is missing.
     */
    private void openRuiVerse(String book, int chapter, int verse) throws Exception {
        JSONObject root = loadRuiChapter(book, chapter);
        String bookTitle = root.optString("zh", book);
        JSONObject verses = root.optJSONObject("verses");
        if (verses == null) throw new Exception(getString(R.string.offline_page_unavailable));
        JSONObject vo = verses.optJSONObject(chapter + "/" + verse);
        if (vo == null) throw new Exception(getString(R.string.offline_page_unavailable));
        String h1 = vo.optString("h1", bookTitle + " " + chapter + ":" + verse);
        String mainHtml = vo.optString("mainHtml");
        // The previous link appears for any verse above 1 without checking that the key exists.
        // The next link appears only when the following key exists, so verse 5 links to 6 only if
        // "c/6" is present.
        int prev = verse > 1 ? verse - 1 : 0;
        int next = verses.has(chapter + "/" + (verse + 1)) ? verse + 1 : 0;
        StringBuilder nav = new StringBuilder();
        nav.append("<div class='nav'>");
        if (prev > 0) {
            nav.append("<a href='").append(esc(Site.mobile("/rui-bible/verse.html?book=" + book + "&c=" + chapter + "&v=" + prev)))
                    .append("'>上一节</a>");
        } else {
            // Empty spans keep three slots in the flex nav bar, so the middle chapter link stays
            // centred when a side link is missing.
            nav.append("<span></span>");
        }
        nav.append("<a href='").append(esc(Site.mobile("/rui-bible/verse.html?book=" + book + "&c=" + chapter)))
                .append("'>本章</a>");
        if (next > 0) {
            nav.append("<a href='").append(esc(Site.mobile("/rui-bible/verse.html?book=" + book + "&c=" + chapter + "&v=" + next)))
                    .append("'>下一节</a>");
        } else {
            nav.append("<span></span>");
        }
        nav.append("</div>");
        toolsKind = "reading";
        pageTitle = h1;
        canonicalUrl = Site.mobile("/rui-bible/verse.html?book=" + book + "&c=" + chapter + "&v=" + verse);
        // The same nav bar goes above and below the verse HTML, which is inserted without
        // escaping.
        showHtml(h1, nav + mainHtml + nav);
    }

    // ----- Writings -----

    private JSONObject loadWriting(String work) throws Exception {
        String packId = "translation-" + work;
        if (!PackStore.isInstalled(this, packId)) {
            throw new Exception(getString(R.string.offline_page_unavailable));
        }
        PackManifest m = PackStore.cachedManifest(this);
        PackManifest.Pack p = m == null ? null : m.find(packId);
        if (p == null) throw new Exception(getString(R.string.offline_pack_missing));
        return new JSONObject(PackStore.readPackUtf8(this, p, PackStore.packFileName(p, null)));
    }

    private void openWritingIndex(String work) throws Exception {
        JSONObject root = loadWriting(work);
        String title = root.optString("title", work);
        JSONArray list = root.optJSONArray("chapters");
        StringBuilder sb = new StringBuilder();
        sb.append("<h1>").append(esc(title)).append("</h1>");
        // The author line is added only when the field is present and non-empty.
        if (root.has("author") && root.optString("author").length() > 0) {
            sb.append("<p class='author'>").append(esc(root.optString("author"))).append("</p>");
        }
        sb.append("<ul class='toc'>");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject ch = list.optJSONObject(i);
                if (ch == null) continue;
                String href = Site.mobile(chapterPath(work, ch));
                sb.append("<li><a href='").append(esc(href)).append("'>")
                        .append(esc(ch.optString("title", "第" + (i + 1) + "章")))
                        .append("</a></li>");
            }
        }
        sb.append("</ul>");
        toolsKind = "writing";
        pageTitle = title;
        canonicalUrl = Site.mobile("/" + work + "/");
        showHtml(title, sb.toString());
    }

    /**
     * Finds the chapter whose "id" string equals chapterId. An unknown id falls back to the work's
     * index instead of failing. Previous and next links use the neighbouring array entries.
     */
    private void openWritingChapter(String work, String chapterId) throws Exception {
        JSONObject root = loadWriting(work);
        String title = root.optString("title", work);
        JSONArray list = root.optJSONArray("chapters");
        if (list == null) throw new Exception(getString(R.string.offline_page_unavailable));
        int idx = -1;
        for (int i = 0; i < list.length(); i++) {
            JSONObject ch = list.optJSONObject(i);
            if (ch != null && chapterId.equals(ch.optString("id"))) {
                idx = i;
                break;
            }
        }
        if (idx < 0) {
            openWritingIndex(work);
            return;
        }
        JSONObject cur = list.getJSONObject(idx);
        String ctitle = cur.optString("title", title);
        String html = cur.optString("html");
        StringBuilder nav = new StringBuilder();
        nav.append("<div class='nav'>");
        if (idx > 0) {
            // getJSONObject throws when a neighbouring entry is not an object; callers turn that
            // into the error view.
            JSONObject prev = list.getJSONObject(idx - 1);
            nav.append("<a href='").append(esc(Site.mobile(chapterPath(work, prev))))
                    .append("'>上一章</a>");
        } else {
            nav.append("<span></span>");
        }
        nav.append("<a href='").append(esc(Site.mobile("/" + work + "/"))).append("'>目录</a>");
        if (idx + 1 < list.length()) {
            JSONObject next = list.getJSONObject(idx + 1);
            nav.append("<a href='").append(esc(Site.mobile(chapterPath(work, next))))
                    .append("'>下一章</a>");
        } else {
            nav.append("<span></span>");
        }
        nav.append("</div>");
        toolsKind = "writing";
        pageTitle = ctitle;
        canonicalUrl = Site.mobile(chapterPath(work, cur));
        showHtml(ctitle, nav + html + nav);
    }

    /**
     * A chapter's own path. Without one, it is built from the chapter's id in the
     * "aritcle<id>.html" form that openUrl parses back.
     */
    static String chapterPath(String work, JSONObject chapter) {
        return chapter.optString("path", "/" + work + "/aritcle" + chapter.optString("id") + ".html");
    }

    /**
     * Treats an address as a live site document only while online, on the site's own host, and
     * outside account, donation, /inc/ and /gbook paths. Offline it is always false.
     */
    private boolean looksLikeSiteDocument(String url) {
        if (!NetworkStatus.isOnline(this)) return false;
        Uri u = Uri.parse(url);
        if (!Site.isOwnHost(u.getHost())) return false;
        String path = u.getPath() == null ? "" : u.getPath();
        return !path.startsWith("/login") && !path.startsWith("/register")
                && !path.startsWith("/logout") && !path.startsWith("/donate")
                && !path.startsWith("/inc/") && !path.startsWith("/gbook");
    }

    private void openMirror(String url) {
        // Stops speech from the previous page before switching pages.
        if (appTts != null) appTts.cancel();
        canonicalUrl = SiteMirror.documentUrl(this, url);
        // The page's own title replaces this once the WebView reports it.
        pageTitle = "";
        titleView.setText(pageTitle);
        boolean online = NetworkStatus.isOnline(this);
        // Both flags are cleared first and set again only when offline, so after each mirror load
        // they match the connectivity at that moment.
        web.getSettings().setBlockNetworkLoads(false);
        web.getSettings().setBlockNetworkImage(false);
        if (!online) {
            web.getSettings().setBlockNetworkLoads(true);
            web.getSettings().setBlockNetworkImage(true);
        }
        web.loadUrl(canonicalUrl);
        // Runs with the new canonicalUrl, so the bookmark icon reflects the document just
        // requested.
        refreshBookmarkIcon();
    }

    private void showHtml(String title, String bodyHtml) {
        if (appTts != null) appTts.cancel();
        titleView.setText(title);
        // template reads toolsKind, so the caller must have set it for this page first.
        String doc = template(title, bodyHtml);
        // The asset-loader domain as base URL lets the /offline-assets/ scripts resolve, and
        // canonicalUrl is given as the history URL.
        web.loadDataWithBaseURL("https://m.bookreader.example/", doc, "text/html", "utf-8",
                canonicalUrl);
        refreshBookmarkIcon();
    }

    /**
     * Wraps a body in a full page with fixed styles, the offline asset scripts and a Simplified
     * and Traditional switch. The inline script snapshots the body's text nodes and converts them
     * with OpenCC. The choice is stored under "nc_lang" in localStorage, and until the deferred
     * OpenCC script loads, a saved Traditional choice is retried every 50 ms. It also reports
     * scroll offsets to YuyangApp.onScroll.
     */
    private String template(String title, String body) {
        return "<!DOCTYPE html><html lang='zh-Hans'><head>"
                + "<meta charset='utf-8'/><meta name='viewport' content='width=device-width,initial-scale=1'/>"
                + "<title>" + esc(title) + "</title>"
                + "<style>body{margin:0;background:#F7F3EA;color:#1B2D4B;font:17px/1.9 serif;"
                + "padding:16px 18px 48px;}h1,h2,h3{color:#1B2D4B;font-weight:700;letter-spacing:.04em;"
                + "text-align:center;}a{color:#9a3b26;text-decoration:none;}"
                + ".author{text-align:center;color:#5A554C;margin-top:-.4em;}"
                + "ul.toc{list-style:none;padding:0;margin:1em 0;}ul.toc li{padding:.55em .2em;"
                + "border-bottom:1px dashed #C4A35A;}"
                + ".nav{display:flex;justify-content:space-between;margin:1em 0 1.2em;padding:.4em 0;"
                + "border-bottom:1px solid #e6d8cc;font-size:15px;}"
                + ".muted, .crumb{color:#5A554C;font-size:14px;}"
                + "#nc-lang-bar{position:fixed;top:10px;right:14px;z-index:9;background:#F7F3EA;"
                + "border:1px solid #C4A35A;border-radius:16px;padding:2px 10px;font-size:13px;}"
                + "details.card{border:1px solid #e6d8cc;border-radius:8px;padding:.6em .8em;margin:.8em 0;"
                + "background:#FBF7EF;}"
                + "</style>"
                + "<script src='/offline-assets/tts-polyfill.js'></script>"
                + "<script src='/offline-assets/bookmark-inject.js'></script>"
                + "<script src='/offline-assets/opencc-full.js' defer></script>"
                + "</head><body>"
                + "<div id='nc-lang-bar' aria-label='语言切换'><a href='javascript:void(0)' data-lang='s' id='nc-lang-s'>简体</a><span style='opacity:.45;'> | </span><a href='javascript:void(0)' data-lang='t' id='nc-lang-t'>繁體</a></div>"
                + wrapForTools(body) + toolsScript()
                + "<script>(function(){function walk(n,fn){if(!n)return;if(n.nodeType===3)fn(n);else if(n.nodeType===1&&n.tagName!=='SCRIPT'&&n.id!=='nc-lang-bar'){for(var i=0;i<n.childNodes.length;i++)walk(n.childNodes[i],fn);}}var applying=false,orig=null;function snapshot(){orig=[];walk(document.body,function(t){orig.push({n:t,v:t.nodeValue});});}function convertPage(lang){if(typeof OpenCC==='undefined')return false;if(!orig)snapshot();var conv=(lang==='t')?OpenCC.Converter({from:'cn',to:'tw'}):null;applying=true;try{for(var i=0;i<orig.length;i++){orig[i].n.nodeValue=(lang==='t')?conv(orig[i].v):orig[i].v;}}finally{applying=false;}try{localStorage.setItem('nc_lang',lang);}catch(e){}document.getElementById('nc-lang-s').style.fontWeight=(lang==='s')?'700':'400';document.getElementById('nc-lang-t').style.fontWeight=(lang==='t')?'700':'400';return true;}function applySaved(){var lang='s';try{lang=localStorage.getItem('nc_lang')||'s';}catch(e){}if(lang==='t'){if(typeof OpenCC==='undefined'){setTimeout(applySaved,50);return;}convertPage('t');}else convertPage('s');}document.getElementById('nc-lang-s').onclick=function(){convertPage('s');};document.getElementById('nc-lang-t').onclick=function(){convertPage('t');};applySaved();document.addEventListener('scroll',function(){if(window.YuyangApp&&YuyangApp.onScroll){YuyangApp.onScroll(window.scrollY||0);}},{passive:true});}());</script>"
                + "</body></html>";
    }

    /**
     * Reading bodies always go in a div with id main. Writing bodies are wrapped in ncs-offline
     * unless they already carry an ncs- id or articleContent. Any other kind passes through, with
     * null turned into "".
     */
    private String wrapForTools(String body) {
        if ("reading".equals(toolsKind)) {
            return "<div id='main'>" + body + "</div>";
        }
        if ("writing".equals(toolsKind)) {
            if (body == null) body = "";
            if (body.contains("id=\"ncs-") || body.contains("id='ncs-") || body.contains("articleContent")) {
                return body;
            }
            return "<div id='ncs-offline'>" + body + "</div>";
        }
        return body == null ? "" : body;
    }

    private String toolsScript() {
        if ("reading".equals(toolsKind)) {
            return "<script src='/offline-assets/rui-reader-tools.js'></script>";
        }
        if ("writing".equals(toolsKind)) {
            return "<script src='/offline-assets/ncs-tts.js'></script>";
        }
        return "";
    }

    /**
     * Added after every finished load, since mirror pages do not carry the template's scroll
     * listener.
     */
    private void injectScroll() {
        if (web == null) return;
        web.evaluateJavascript(
                "(function(){document.addEventListener('scroll',function(){"
                        + "if(window.YuyangApp&&YuyangApp.onScroll){YuyangApp.onScroll(window.scrollY||0);}"
                        + "},{passive:true});})();", null);
    }

    private void restoreScroll() {
        // Only a positive saved offset is restored; a missing entry or zero leaves the page at its
        // top.
        ReadPositions.Item item = ReadPositions.get(this, canonicalUrl);
        if (item != null && item.scrollY > 0 && web != null) {
            final int y = item.scrollY;
            // web is null once the reader is destroyed within those 120 ms.
            web.postDelayed(() -> {
                if (web != null) web.evaluateJavascript("window.scrollTo(0," + y + ");", null);
            }, 120);
        }
    }

    /**
     * Shows msg, or the page-unavailable text when msg is null. The text is set only if the error
     * view is a TextView.
     */
    private void showError(String msg) {
        View err = findViewById(R.id.errorView);
        err.setVisibility(View.VISIBLE);
        if (err instanceof TextView) {
            ((TextView) err).setText(msg != null ? msg
                    : getString(R.string.offline_page_unavailable));
        }
    }

    private void toggleBookmark() {
        if (canonicalUrl == null || canonicalUrl.isEmpty()) return;
        // The current pageTitle is stored as the bookmark's label.
        boolean on = Bookmarks.toggle(this, canonicalUrl, pageTitle);
        refreshBookmarkIcon();
        Toast.makeText(this, on ? R.string.bookmark_added : R.string.bookmark_removed,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Updates the native icon and label, then asks the page to resync through __yuyangBookmarkSync
     * when that function exists, with errors caught in the page.
     */
    private void refreshBookmarkIcon() {
        boolean on = Bookmarks.contains(this, canonicalUrl);
        if (bookmarkIcon != null) {
            bookmarkIcon.setImageResource(on ? R.drawable.ic_bookmark_on
                    : R.drawable.ic_bookmark_off);
        }
        if (bookmarkLabel != null) {
            bookmarkLabel.setText(on ? R.string.bookmark_saved_short : R.string.bookmark_action);
            bookmarkLabel.setTextColor(getResources().getColor(
                    on ? R.color.seal_red : R.color.ink));
        }
        if (web != null) {
            web.evaluateJavascript(
                    "try{window.__yuyangBookmarkSync&&window.__yuyangBookmarkSync();}catch(e){}",
                    null);
        }
    }

    private void goBackOrFinish() {
        // Steps back through WebView history when there is any; otherwise leaves the reader.
        if (web != null && web.canGoBack()) web.goBack();
        else finish();
    }

    private static int parseInt(String s, int def) {
        // Catching every Exception covers null as well as malformed text, so parseInt(null, 1) and
        // parseInt("x", 1) both return 1.
        try { return Integer.parseInt(s); } catch (Exception e) { return def; }
    }

    private static String esc(String s) {
        if (s == null) return "";
        // '&' is replaced first so the entities added afterwards are not escaped twice. "a<b"
        // becomes "a&lt;b", and null becomes "".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (web != null) {
            web.onPause();
            // Saves the stored offset again under the current title, or 0 when none exists, so the
            // page gets an entry even if it never scrolled.
            ReadPositions.Item item = ReadPositions.get(this, canonicalUrl);
            int y = item != null ? item.scrollY : 0;
            if (canonicalUrl != null && !canonicalUrl.isEmpty()) {
                ReadPositions.save(this, canonicalUrl, pageTitle, y);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (web != null) web.onResume();
    }

    @Override
    protected void onDestroy() {
        // TTS is shut down before the WebView is destroyed, and the field is cleared so bridge
        // calls that arrive later do nothing.
        if (appTts != null) {
            appTts.shutdown();
            appTts = null;
        }
        if (web != null) {
            // Blanks and stops the page and detaches the client before destroying. Setting web to
            // null makes the delayed restoreScroll task and other checks skip the destroyed view.
            web.loadUrl("about:blank");
            web.stopLoading();
            web.setWebViewClient(null);
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    /**
     * Methods page scripts call through the name "YuyangApp". They run on a WebView background
     * thread, so calls that use activity state or views are posted to the main handler.
     */
    public class JsBridge {
        @JavascriptInterface
        public void onScroll(final int scrollY) {
            // Posted so canonicalUrl and pageTitle are read on the main thread, where the page
            // builders change them.
            main.post(() -> {
                if (canonicalUrl != null && !canonicalUrl.isEmpty()) {
                    ReadPositions.save(OfflineReaderActivity.this, canonicalUrl, pageTitle, scrollY);
                }
            });
        }

        @JavascriptInterface
        public void ttsSpeak(String spokenText) {
            if (appTts != null) appTts.speak(spokenText);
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
            // Returns an empty JSON array once TTS is gone, so the page always gets parseable
            // text.
            return appTts != null ? appTts.voicesJson() : "[]";
        }

        @JavascriptInterface
        public void ttsReady() {
            if (appTts != null) appTts.readyPing();
        }

        @JavascriptInterface
        public String bookmarkIsOn() {
            // Answers in the strings "1" or "0" for the page script.
            return Bookmarks.contains(OfflineReaderActivity.this, canonicalUrl) ? "1" : "0";
        }

        @JavascriptInterface
        public void bookmarkToggle() {
            // Posted because toggleBookmark updates views and shows a toast, which must happen on
            // the main thread.
            main.post(OfflineReaderActivity.this::toggleBookmark);
        }
    }
}
