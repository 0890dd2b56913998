/*
 * Serves a WebView's requests for the site from bundled assets, bundled pack data, an on-disk
 * cache or the network, and maps site URLs to the pages the bundle can show. intercept is the
 * entry point: it filters by scheme, host, method and path, then tries openLocal, openPackJson and
 * openCache in that order, and only then fetchAndStore, which saves successful text, script, image
 * and font responses for later offline use. canOpen, documentUrl and packToSiteUrl answer
 * questions about the same layout without serving anything. Lookups first call ensure, which loads
 * the writings index, the shared suffix bytes and the pack-file map once under LOCK into static
 * fields that the path helpers then read.
 */
package com.dorralor.app;

import android.content.Context;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/**
 * Mirrors DorraLor article and static source files from APK assets.
 * Account, comment, and auth flows still require the network.
 */
public final class SiteMirror {
    /**
     * Asset folder holding article bodies, stored as ".u", ".gz" or plain files, plus the
     * "_index.json" and "_suffix.bin" that ensure reads.
     */
    private static final String WRITINGS = "site-mirror/writings";
    /**
     * Asset folder that mirrors the site's document root; a request path is appended to it as it
     * stands.
     */
    private static final String HTDOCS = "site-mirror/htdocs";
    /**
     * Guards the one-time load in ensure so that concurrent WebView threads do not fill the static
     * maps twice.
     */
    private static final Object LOCK = new Object();

    /**
     * Work directory name to the file name of that work's entry page, such as "abc" to
     * "aritcle12.html"; empty rather than null once ensure has run, even if the index failed to
     * load.
     */
    private static Map<String, String> workIndex;
    /**
     * Replaced by the "suffixBytes" value of the index when it has one; the default stays
     * otherwise.
     */
    private static int suffixBytes = 173913;
    /**
     * Bytes appended after every article body that readWriting returns; empty when the asset is
     * absent.
     */
    private static byte[] suffix;
    /**
     * Null until ensure finishes, then true; ensure checks it with Boolean.TRUE.equals so that the
     * null start reads as not loaded.
     */
    private static Boolean ready;

    private SiteMirror() {
    }

    /**
     * True only when the bundle holds the page for the URL: the reader shell, the catalog, a
     * single article, or a work directory whose entry file is listed in workIndex. A path
     * containing ".." makes normalizePath return null, so it is never reported as openable.
     */
    public static boolean canOpen(Context context, String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        String mobile = Site.rewriteToYuyang(url, true);
        Uri uri = Uri.parse(mobile);
        String path = normalizePath(uri.getPath());
        if (path == null) {
            return false;
        }
        ensure(context);
        // The shell and the catalog are checked before the article rules because both share the
        // article file pattern, for example "/swedenborg/aritcle341.html".
        if (isRuiBibleShell(path)) {
            return assetExists(context, HTDOCS + "/rui-bible/index.html");
        }
        if (isTranslationCatalog(path)) {
            return assetExists(context, HTDOCS + Site.PATH_TRANSLATION);
        }
        String writingAsset = writingsAsset(path);
        if (writingAsset != null) {
            return writingExists(context, writingAsset);
        }
        String work = workDir(path);
        if (work != null && workIndex != null && workIndex.containsKey(work)) {
            return writingExists(context, work + "/" + workIndex.get(work));
        }
        return false;
    }

    /**
     * Returns the URL the WebView should load: catalog paths go to the translation page, the
     * reader shell keeps its query, and a bare work directory such as "/abc/" becomes "/abc/" plus
     * its entry file from workIndex. Any other URL comes back rewritten but otherwise unchanged,
     * as does a path rejected by normalizePath.
     */
    public static String documentUrl(Context context, String url) {
        String rewritten = Site.rewriteToYuyang(url, true);
        Uri uri = Uri.parse(rewritten);
        String path = normalizePath(uri.getPath());
        if (path == null) {
            return rewritten;
        }
        ensure(context);
        if ("/swedenborg".equals(path) || "/swedenborg/index.html".equals(path) || "/swedenborg/".equals(path)) {
            return Site.mobile(Site.PATH_TRANSLATION);
        }
        if ("/rui-bible".equals(path) || "/rui-bible/".equals(path)) {
            // The query is copied through so that a link such as "?book=x" still opens the same
            // book in the shell.
            String query = uri.getQuery();
            String base = Site.mobile("/rui-bible/index.html");
            return query == null || query.isEmpty() ? base : base + "?" + query;
        }
        String work = workDir(path);
        // Only the directory itself, with or without a trailing slash or "index.html", is
        // redirected; deeper paths were already excluded by workDir.
        if (work != null && (path.equals("/" + work) || path.equals("/" + work + "/") || path.equals("/" + work + "/index.html"))) {
            if (workIndex != null && workIndex.containsKey(work)) {
                return Site.mobile("/" + work + "/" + workIndex.get(work));
            }
        }
        return rewritten;
    }

    /** Maps a pack id ("reading-..." or "translation-...") to the site page that shows it. */
    public static String packToSiteUrl(Context context, String packId) {
        // The offsets 8 and 12 are the lengths of "reading-" and "translation-", so "reading-gen"
        // gives "/rui-bible/index.html?book=gen". Any other prefix, like a null id, gives null.
        if (packId == null) {
            return null;
        }
        ensure(context);
        if (packId.startsWith("reading-")) {
            return Site.mobile("/rui-bible/index.html?book=" + packId.substring(8));
        }
        if (packId.startsWith("translation-")) {
            String work = packId.substring(12);
            if (workIndex != null && workIndex.containsKey(work)) {
                return Site.mobile("/" + work + "/" + workIndex.get(work));
            }
            // With no entry file known, the work's directory URL is returned and documentUrl or
            // openLocal resolve it later.
            return Site.mobile("/" + work + "/");
        }
        return null;
    }

    /**
     * Returning null lets the WebView load the request itself; every other outcome is a response
     * built here, which includes the final 404 when nothing is found offline.
     */
    public static WebResourceResponse intercept(Context context, WebResourceRequest request) {
        if (request == null || request.getUrl() == null) {
            return null;
        }
        Uri uri = request.getUrl();
        String scheme = uri.getScheme();
        if (scheme == null) {
            return null;
        }
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            return null;
        }
        String host = uri.getHost();
        // Matching third-party hosts get an empty script with status 200, before the method check,
        // so pages that include them load without error and send nothing out.
        if (isBlockedThirdParty(host, uri.getPath())) {
            return bytes("application/javascript", new byte[0], 200, "OK");
        }
        String method = request.getMethod() == null ? "GET" : request.getMethod();
        // Only GET and HEAD are served here; form posts and other methods go straight to the
        // network through the WebView.
        if (!"GET".equalsIgnoreCase(method) && !"HEAD".equalsIgnoreCase(method)) {
            return null;
        }
        // A null host passes this check; any other host must belong to the site for the local
        // lookups below to apply.
        if (host != null && !Site.isOwnHost(host) && !Site.isLegacyHost(host)) {
            return null;
        }
        String path = normalizePath(uri.getPath());
        if (path == null) {
            return null;
        }
        // Login, registration and similar pages are always left to the WebView so they are neither
        // served from assets nor cached.
        if (isPrivatePath(path)) {
            return null;
        }
        WebResourceResponse local = openLocal(context, path);
        if (local != null) {
            return local;
        }
        WebResourceResponse pack = openPackJson(context, path);
        if (pack != null) {
            return pack;
        }
        WebResourceResponse cached = openCache(context, path, uri.getEncodedQuery());
        if (cached != null) {
            return cached;
        }
        // HEAD requests never reach the network from here; with no local copy they receive the 404
        // below.
        if (NetworkStatus.isOnline(context) && "GET".equalsIgnoreCase(method)) {
            return fetchAndStore(context, uri, path);
        }
        return bytes("text/plain", new byte[0], 404, "Not Found");
    }

    /**
     * Resolves a path to bundled content. Catalog paths other than the "aritcle341" page are
     * collapsed onto the single translation page, and a directory path gains "index.html", so
     * "/css/" is looked for as "css/index.html" under HTDOCS.
     */
    private static WebResourceResponse openLocal(Context context, String path) {
        ensure(context);
        if (isTranslationCatalog(path) && !path.contains("aritcle341")) {
            path = Site.PATH_TRANSLATION;
        }
        if ("/rui-bible".equals(path) || "/rui-bible/".equals(path)) {
            path = "/rui-bible/index.html";
        }
        if (path.endsWith("/")) {
            path = path + "index.html";
        }
        // The script the page asks for from its vendor path is answered with a copy stored at the
        // top of the assets.
        if ("/vendor/jsdelivr/npm/opencc-js@1.0.5/dist/umd/full.js".equals(path)) {
            return openAsset(context, "opencc-full.js", "application/javascript");
        }
        String writingAsset = writingsAsset(path);
        if (writingAsset != null) {
            // Articles are read through readWriting so that the shared suffix is appended; if no
            // variant of the file exists, the code falls through to the HTDOCS lookup.
            byte[] html = readWriting(context, writingAsset);
            if (html != null) {
                return bytes("text/html", html, 200, "OK");
            }
        }
        String work = workDir(path);
        if (work != null && (path.equals("/" + work) || path.equals("/" + work + "/") || path.equals("/" + work + "/index.html"))) {
            if (workIndex != null && workIndex.containsKey(work)) {
                byte[] html = readWriting(context, work + "/" + workIndex.get(work));
                if (html != null) {
                    return bytes("text/html", html, 200, "OK");
                }
            }
        }
        String asset = HTDOCS + path;
        if (assetExists(context, asset)) {
            return openAsset(context, asset, mime(path));
        }
        return null;
    }

    /**
     * Serves reading-pack JSON requested under either pack folder by its last path segment:
     * "/rui-packs/gen.json" is looked up as "gen.json" in packFiles. The entry names the pack id
     * and the file inside it, and the body is unzipped when it is compressed. Any failure returns
     * null so the cache and network steps still run.
     */
    private static WebResourceResponse openPackJson(Context context, String path) {
        if (path == null || (!path.endsWith(".json") && !path.contains(".json"))) {
            return null;
        }
        if (!path.startsWith("/rui-packs/") && !path.startsWith("/rui-bible/data/pack/")) {
            return null;
        }
        ensure(context);
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (packFiles == null || !packFiles.containsKey(name)) {
            return null;
        }
        String[] hit = packFiles.get(name);
        try {
            PackManifest manifest = PackStore.bundledManifest(context);
            PackManifest.Pack pack = manifest == null ? null : manifest.find(hit[0]);
            if (pack == null) {
                return null;
            }
            InputStream in = PackStore.openPackStream(context, pack, hit[1]);
            in = PackStore.maybeGunzip(in);
            byte[] body = readAll(in);
            return bytes("application/json", body, 200, "OK");
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Serves a body saved earlier by writeCache; an empty file counts as a miss. The path and
     * query pick the file exactly as they did when it was written.
     */
    private static WebResourceResponse openCache(Context context, String path, String query) {
        File file = cacheFile(context, path, query);
        if (file != null && file.isFile() && file.length() > 0) {
            try {
                // The type the server sent is kept beside the body, as the path may not show it.
                File type = typeFile(file);
                // Files cached before the type file existed fall back to a type guessed from the
                // path extension.
                String mime = type.isFile()
                        ? new String(readAll(new FileInputStream(type)), StandardCharsets.UTF_8)
                        : mime(path);
                InputStream in = new FileInputStream(file);
                return bytes(mime, readAll(in), 200, "OK");
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Fetches the rewritten URL, passes status, type and body back to the WebView, and saves the
     * body when shouldCache allows. Bodies are capped at 8 MiB by readAllLimited. Any exception,
     * including a timeout after 12 s connecting or 20 s reading, becomes an empty 404 rather than
     * null.
     */
    private static WebResourceResponse fetchAndStore(Context context, Uri uri, String path) {
        HttpURLConnection connection = null;
        try {
            String url = Site.rewriteToYuyang(uri.toString(), true);
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(20000);
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 " + Site.USER_AGENT_TOKEN);
            // The WebView's cookies go with the fetch and the site's come back to it, so a
            // signed-in reader stays signed in.
            CookieManager cookies = CookieManager.getInstance();
            String cookie = cookies.getCookie(url);
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie);
            }
            int status = connection.getResponseCode();
            // Cookies from the reply are stored even for error statuses, since a refused or
            // redirected sign-in can still set them.
            List<String> setCookies = connection.getHeaderFields().get("Set-Cookie");
            if (setCookies != null) {
                for (String c : setCookies) {
                    cookies.setCookie(url, c);
                }
            }
            // Statuses from 400 upward have their body on the error stream; getInputStream would
            // throw for them.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] body = in == null ? new byte[0] : readAllLimited(in, 8 * 1024 * 1024);
            String contentType = connection.getContentType();
            String mime = mime(path);
            if (contentType != null && contentType.contains("/")) {
                // Parameters are dropped, so "text/html; charset=utf-8" becomes "text/html";
                // textEncoding then supplies UTF-8 for text types.
                mime = contentType.split(";")[0].trim();
            }
            // Only non-empty 2xx replies are written, so an error page never replaces a good
            // cached copy.
            if (status >= 200 && status < 300 && body.length > 0 && shouldCache(path, mime)) {
                writeCache(context, path, uri.getEncodedQuery(), body, mime);
            }
            return bytes(mime, body, status, status >= 400 ? "Error" : "OK");
        } catch (Exception e) {
            return bytes("text/plain", new byte[0], 404, "Not Found");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Allows text, script, JSON, CSS, image and font types; anything else, such as
     * "application/octet-stream", is passed through but not saved.
     */
    private static boolean shouldCache(String path, String mime) {
        if (isPrivatePath(path)) {
            return false;
        }
        if (mime == null) {
            return false;
        }
        return mime.startsWith("text/")
                || mime.contains("javascript")
                || mime.contains("json")
                || mime.startsWith("image/")
                || mime.startsWith("font/")
                || mime.contains("css");
    }

    /**
     * The prefixes are compared in lower case, so "/Login" is treated like "/login"; a null path
     * is treated as private.
     */
    private static boolean isPrivatePath(String path) {
        if (path == null) {
            return true;
        }
        String p = path.toLowerCase(Locale.ROOT);
        return p.startsWith("/login")
                || p.startsWith("/register")
                || p.startsWith("/logout")
                || p.startsWith("/inc/")
                || p.startsWith("/gbook")
                || p.contains("user_login");
    }

    /**
     * Matches by fragments of the lower-cased host name only; the path argument does not affect
     * the result.
     */
    private static boolean isBlockedThirdParty(String host, String path) {
        if (host == null) {
            return false;
        }
        String h = host.toLowerCase(Locale.ROOT);
        if (h.contains("vercount")) {
            return true;
        }
        if (h.contains("coze.")) {
            return true;
        }
        return h.endsWith("coze.cn") || h.endsWith("coze.com") || h.endsWith("coze.site");
    }

    private static boolean isRuiBibleShell(String path) {
        return path.equals("/rui-bible")
                || path.equals("/rui-bible/")
                || path.equals("/rui-bible/index.html")
                || path.equals("/rui-bible/verse.html");
    }

    /**
     * These four paths are the translation catalog; openLocal serves "aritcle341" from its own
     * file and the other three as the translation page.
     */
    private static boolean isTranslationCatalog(String path) {
        return path.equals("/swedenborg")
                || path.equals("/swedenborg/")
                || path.equals("/swedenborg/index.html")
                || path.equals("/swedenborg/aritcle341.html");
    }

    /**
     * Turns "/work/aritcleN.html" into "work/aritcleN.html", the asset name under WRITINGS.
     * "/aritcle1.html" fails because there is no second slash, and "/abc/x/aritcle1.html" fails
     * because the file part contains a slash.
     */
    private static String writingsAsset(String path) {
        if (path == null || !path.startsWith("/")) {
            return null;
        }
        if (!path.endsWith(".html")) {
            return null;
        }
        int slash = path.indexOf('/', 1);
        if (slash <= 1) {
            return null;
        }
        String work = path.substring(1, slash);
        String file = path.substring(slash + 1);
        if (!file.startsWith("aritcle") || file.contains("/")) {
            return null;
        }
        // Works missing from workIndex are still allowed; only the reserved directories are not.
        if ("rui-bible".equals(work) || "swedenborg".equals(work)
                || "app".equals(work) || "login".equals(work) || "donate".equals(work)
                || "user".equals(work) || "mobile".equals(work) || "vendor".equals(work)) {
            return null;
        }
        return work + "/" + file;
    }

    /**
     * Extracts the work directory from "/abc", "/abc/" or "/abc/index.html", giving "abc"; any
     * other file under it, such as "/abc/x.html", gives null, as do "/" and the reserved top-level
     * folders. "explore" is reserved here but not in writingsAsset.
     */
    private static String workDir(String path) {
        if (path == null || !path.startsWith("/")) {
            return null;
        }
        String work = path;
        // The length check keeps "/" intact, so it reaches the empty-name test below and returns
        // null.
        if (work.length() > 1 && work.endsWith("/")) {
            work = work.substring(0, work.length() - 1);
        }
        int slash = work.indexOf('/', 1);
        if (slash >= 0) {
            String rest = work.substring(slash + 1);
            if (!rest.isEmpty() && !rest.equals("index.html")) {
                return null;
            }
            work = work.substring(0, slash);
        }
        String dir = work.substring(1);
        if (dir.isEmpty()
                || "rui-bible".equals(dir)
                || "swedenborg".equals(dir)
                || "app".equals(dir)
                || "login".equals(dir)
                || "donate".equals(dir)
                || "user".equals(dir)
                || "mobile".equals(dir)
                || "vendor".equals(dir)
                || "explore".equals(dir)) {
            return null;
        }
        return dir;
    }

    /**
     * Loads the shared tables once, using the application context so that no activity is held by
     * the static state. Each part fails on its own into an empty value, and ready is set in every
     * case, so a broken asset is not read again on later calls.
     */
    private static void ensure(Context context) {
        synchronized (LOCK) {
            if (Boolean.TRUE.equals(ready)) {
                return;
            }
            Context app = context.getApplicationContext();
            try {
                JSONObject index = new JSONObject(readAssetUtf8(app, WRITINGS + "/_index.json"));
                suffixBytes = index.optInt("suffixBytes", 173913);
                JSONObject map = index.optJSONObject("workIndex");
                workIndex = new HashMap<>();
                if (map != null) {
                    Iterator<String> keys = map.keys();
                    while (keys.hasNext()) {
                        String k = keys.next();
                        workIndex.put(k, map.optString(k));
                    }
                }
            } catch (Exception e) {
                workIndex = new HashMap<>();
            }
            try {
                suffix = readAll(app.getAssets().open(WRITINGS + "/_suffix.bin"));
            } catch (Exception e) {
                suffix = new byte[0];
            }
            // Filled only from packs whose section is "reading", which are the only packs
            // openPackJson can serve.
            packFiles = new HashMap<>();
            try {
                PackManifest manifest = PackStore.bundledManifest(app);
                if (manifest != null) {
                    for (PackManifest.Pack pack : manifest.packs) {
                        if (!"reading".equals(pack.section)) {
                            continue;
                        }
                        if (pack.isMulti()) {
                            // A pack with several files registers each named file under its own
                            // name.
                            for (PackManifest.FileEntry entry : pack.files) {
                                if (entry.name == null || entry.name.isEmpty()) {
                                    continue;
                                }
                                packFiles.put(entry.name, new String[]{pack.id, entry.name});
                            }
                        } else {
                            // A single-file pack registers the file name from its URL, or
                            // "id.json" when none can be taken from it, and also "work.json" when
                            // the pack names a work, so both request names open the same file.
                            String name = PackStore.fileNameFromUrl(pack.url, pack.id + ".json");
                            packFiles.put(name, new String[]{pack.id, name});
                            if (pack.work != null && !pack.work.isEmpty()) {
                                packFiles.put(pack.work + ".json", new String[]{pack.id, name});
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            ready = true;
        }
    }

    /**
     * Request file name to a pair holding the pack id and the file name inside that pack; written
     * only by ensure.
     */
    private static Map<String, String[]> packFiles;

    /**
     * Accepts any of the three stored forms, in the same order readWriting tries them.
     */
    private static boolean writingExists(Context context, String relativeAsset) {
        return assetExists(context, WRITINGS + "/" + relativeAsset + ".u")
                || assetExists(context, WRITINGS + "/" + relativeAsset + ".gz")
                || assetExists(context, WRITINGS + "/" + relativeAsset);
    }

    /**
     * Opens the first of the ".u", ".gz" and plain variants that exists, unzips it when it starts
     * with the gzip signature, and appends the suffix. A 1000-byte body with a 200-byte suffix
     * gives a 1200-byte result. Returns null when no variant opens or reading fails.
     */
    private static byte[] readWriting(Context context, String relativeAsset) {
        ensure(context);
        try {
            InputStream in = null;
            String[] tries = new String[]{
                    WRITINGS + "/" + relativeAsset + ".u",
                    WRITINGS + "/" + relativeAsset + ".gz",
                    WRITINGS + "/" + relativeAsset
            };
            for (String asset : tries) {
                try {
                    in = context.getAssets().open(asset);
                    break;
                } catch (Exception ignored) {
                }
            }
            if (in == null) {
                return null;
            }
            in = maybeGunzip(in);
            byte[] body = readAll(in);
            if (suffix == null || suffix.length == 0) {
                return body;
            }
            byte[] joined = new byte[body.length + suffix.length];
            System.arraycopy(body, 0, joined, 0, body.length);
            System.arraycopy(suffix, 0, joined, body.length, suffix.length);
            return joined;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Detects gzip by its two signature bytes 0x1f 0x8b instead of by file name, so the ".u" and
     * plain variants are decompressed too when they are compressed.
     */
    static InputStream maybeGunzip(InputStream raw) throws Exception {
        PushbackInputStream pb = new PushbackInputStream(raw, 2);
        int b1 = pb.read();
        int b2 = pb.read();
        if (b1 < 0 || b2 < 0) {
            return pb;
        }
        // Both bytes are pushed back before the test, so the stream returned starts at its first
        // byte whichever way it is read.
        pb.unread(new byte[]{(byte) b1, (byte) b2});
        if ((b1 & 0xff) == 0x1f && (b2 & 0xff) == 0x8b) {
            return new GZIPInputStream(pb);
        }
        return pb;
    }

    /**
     * Opens the asset to test for it and closes it at once; the asset manager has no separate
     * existence check.
     */
    private static boolean assetExists(Context context, String asset) {
        try {
            InputStream in = context.getAssets().open(asset);
            boolean ok = in != null;
            if (in != null) {
                in.close();
            }
            return ok;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Streams the asset without copying it into memory; the WebView reads and closes the stream.
     * The wildcard origin header lets pages fetch these files from scripts.
     */
    private static WebResourceResponse openAsset(Context context, String asset, String mime) {
        try {
            InputStream in = context.getAssets().open(asset);
            WebResourceResponse response = new WebResourceResponse(mime, textEncoding(mime), in);
            Map<String, String> headers = new HashMap<>();
            headers.put("Access-Control-Allow-Origin", "*");
            response.setStatusCodeAndReasonPhrase(200, "OK");
            response.setResponseHeaders(headers);
            return response;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Wraps a byte array as a response; a null body is sent as empty.
     */
    private static WebResourceResponse bytes(String mime, byte[] body, int status, String reason) {
        WebResourceResponse response = new WebResourceResponse(
                mime,
                textEncoding(mime),
                new ByteArrayInputStream(body == null ? new byte[0] : body)
        );
        // If setting the status or headers throws, for example for an unusual status or reason,
        // the response is still returned with the constructor's defaults.
        try {
            response.setStatusCodeAndReasonPhrase(status, reason == null ? "OK" : reason);
            Map<String, String> headers = new HashMap<>();
            headers.put("Access-Control-Allow-Origin", "*");
            response.setResponseHeaders(headers);
        } catch (Exception ignored) {
        }
        return response;
    }

    /**
     * Textual types are declared UTF-8; for binary types the encoding stays null.
     */
    private static String textEncoding(String mime) {
        if (mime != null && (mime.startsWith("text/") || mime.contains("json") || mime.contains("javascript") || mime.contains("xml"))) {
            return "utf-8";
        }
        return null;
    }

    /**
     * Guesses the type from the extension, ignoring case; unknown or missing extensions, and a
     * null path, give "application/octet-stream".
     */
    private static String mime(String path) {
        String lower = path == null ? "" : path.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".html") || lower.endsWith(".htm")) {
            return "text/html";
        }
        if (lower.endsWith(".css")) {
            return "text/css";
        }
        if (lower.endsWith(".js")) {
            return "application/javascript";
        }
        if (lower.endsWith(".json")) {
            return "application/json";
        }
        if (lower.endsWith(".png")) {
            return "image/png";
        }
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (lower.endsWith(".gif")) {
            return "image/gif";
        }
        if (lower.endsWith(".webp")) {
            return "image/webp";
        }
        if (lower.endsWith(".svg")) {
            return "image/svg+xml";
        }
        if (lower.endsWith(".woff")) {
            return "font/woff";
        }
        if (lower.endsWith(".woff2")) {
            return "font/woff2";
        }
        if (lower.endsWith(".ttf")) {
            return "font/ttf";
        }
        if (lower.endsWith(".eot")) {
            return "application/vnd.ms-fontobject";
        }
        if (lower.endsWith(".ico")) {
            return "image/x-icon";
        }
        return "application/octet-stream";
    }

    /**
     * Decodes percent escapes before the ".." test, so an encoded "%2e%2e" is rejected too. Then
     * backslashes become slashes, doubled slashes collapse and a leading slash is added:
     * "//a%2F/b" ends as "/a/b". An empty or null path means the root, "/".
     */
    private static String normalizePath(String path) {
        if (path == null || path.isEmpty()) {
            return "/";
        }
        String p = path;
        try {
            p = Uri.decode(p);
        } catch (Exception ignored) {
        }
        if (p.contains("..")) {
            return null;
        }
        p = p.replace('\\', '/');
        while (p.contains("//")) {
            p = p.replace("//", "/");
        }
        if (!p.startsWith("/")) {
            p = "/" + p;
        }
        return p;
    }

    /**
     * The cache mirrors the URL path under PackStore.root/site-cache, so "/css/a.css" becomes
     * site-cache/css/a.css. A directory URL such as "/a/" is kept as a/index.html, and a query
     * gets a file of its own, "a.css?" followed by the encoded query.
     */
    private static File cacheFile(Context context, String path, String query) {
        // A ".." here would place the file outside site-cache, so the path is refused and callers
        // treat it as not cached.
        if (path == null || path.contains("..")) {
            return null;
        }
        File root = new File(PackStore.root(context), "site-cache");
        String trimmed = path.startsWith("/") ? path.substring(1) : path;
        // An empty path, the site root, is stored as "index.html" directly under site-cache.
        if (trimmed.isEmpty() || trimmed.endsWith("/")) {
            trimmed = trimmed + "index.html";
        }
        if (query != null && !query.isEmpty()) {
            trimmed = trimmed + "?" + Uri.encode(query);
        }
        return new File(root, trimmed);
    }

    /** The file beside a cached body that holds the type the server sent with it. */
    private static File typeFile(File body) {
        return new File(body.getPath() + ".type");
    }

    /**
     * Writes the type file first and the body through a ".tmp" file renamed into place, so
     * openCache never reads a partly written body. If the rename fails, the old file is deleted
     * and the rename tried once more. Any error is ignored, leaving the request uncached.
     */
    private static void writeCache(Context context, String path, String query, byte[] body, String mime) {
        try {
            File file = cacheFile(context, path, query);
            if (file == null) {
                return;
            }
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            FileOutputStream type = new FileOutputStream(typeFile(file));
            type.write(mime.getBytes(StandardCharsets.UTF_8));
            type.close();
            File tmp = new File(file.getAbsolutePath() + ".tmp");
            FileOutputStream out = new FileOutputStream(tmp);
            out.write(body);
            out.close();
            if (!tmp.renameTo(file)) {
                file.delete();
                tmp.renameTo(file);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads a whole asset as UTF-8 text, capped like readAll.
     */
    private static String readAssetUtf8(Context context, String asset) throws Exception {
        return new String(readAll(context.getAssets().open(asset)), StandardCharsets.UTF_8);
    }

    /**
     * General reader for assets, pack files and cached bodies, capped at 32 MiB.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        return readAllLimited(in, 32 * 1024 * 1024);
    }

    /**
     * Copies the stream in 8 KiB chunks. When a chunk would take the total past the limit, reading
     * stops and that chunk is not kept, so the result is never longer than the limit. The stream
     * is closed after a normal end or a stop, but not when a read throws.
     */
    private static byte[] readAllLimited(InputStream in, int limit) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int total = 0;
        int read;
        while ((read = in.read(buffer)) >= 0) {
            total += read;
            if (total > limit) {
                break;
            }
            out.write(buffer, 0, read);
        }
        in.close();
        return out.toByteArray();
    }
}
