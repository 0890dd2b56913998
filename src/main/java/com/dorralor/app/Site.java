/*
 * Builds and rewrites the app's web addresses and checks hosts against fixed lists. mobile and
 * normalize pass absolute addresses through rewriteToYuyang, which moves legacy hosts onto the
 * mobile or www host over https, and normalize then drops most fragments. Host checks lower-case
 * their input first, and the update check combines scheme, host and path tests. All state is
 * constant and the class cannot be instantiated.
 */
package com.dorralor.app;

import android.net.Uri;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Central URL rules for Yuyang Dushu APP. */
public final class Site {
    public static final String MOBILE = "https://m.readingapp.example";
    public static final String WWW = "https://www.readingapp.example";
    public static final String UPDATE_JSON = WWW + "/app/yuyang-version.json";
    public static final String PACKS_MANIFEST = WWW + "/app/offline/manifest.json";

    public static final String PATH_READING = "/rui-bible/";
    public static final String PATH_TRANSLATION = "/swedenborg/aritcle341.html";
    public static final String PATH_LOGIN = "/login";
    public static final String PATH_QA = "/#qa";
    public static final String PATH_DONATE = "/donate/";

    public static final String USER_AGENT_TOKEN = "DorraLorApp/1.1.3";

    /**
     * Exact-match set; isOwnHost also accepts any deeper subdomain by suffix.
     */
    private static final Set<String> OWN_HOSTS = new HashSet<String>(Arrays.asList(
            "readingapp.example",
            "www.readingapp.example",
            "m.readingapp.example"
    ));

    /**
     * Exact names only; rewriteToYuyang also treats any host containing "legacysite" as legacy.
     */
    private static final Set<String> LEGACY_HOSTS = new HashSet<String>(Arrays.asList(
            "legacysite.example",
            "www.legacysite.example",
            "m.legacysite.example",
            "legacysite-org.example",
            "www.legacysite-org.example",
            "m.legacysite-org.example"
    ));

    private Site() {}

    /**
     * A leading slash is added when missing, so "donate/" and "/donate/" both give MOBILE +
     * "/donate/"; null or empty gives the mobile root. Input starting with "http" is treated as
     * absolute and rewritten, preferring the mobile host.
     */
    public static String mobile(String path) {
        if (path == null || path.isEmpty()) {
            return MOBILE + "/";
        }
        if (path.startsWith("http")) {
            return rewriteToYuyang(path, true);
        }
        return MOBILE + (path.startsWith("/") ? path : "/" + path);
    }

    /** First-party hosts and their subdomains. */
    public static boolean isOwnHost(String host) {
        if (host == null) {
            return false;
        }
        String h = host.toLowerCase(Locale.ROOT);
        if (OWN_HOSTS.contains(h)) {
            return true;
        }
        // The leading dot stops a host such as xreadingapp.example from matching.
        return h.endsWith(".readingapp.example");
    }

    /** Own hosts plus Coze hosts and their subdomains. */
    public static boolean isAllowedHost(String host) {
        if (isOwnHost(host)) {
            return true;
        }
        if (host == null) {
            return false;
        }
        String h = host.toLowerCase(Locale.ROOT);
        // Each third-party domain is accepted exactly or as a dot-prefixed subdomain.
        return h.equals("coze.site") || h.endsWith(".coze.site")
                || h.equals("coze.cn") || h.endsWith(".coze.cn")
                || h.equals("coze.com") || h.endsWith(".coze.com");
    }

    public static boolean isLegacyHost(String host) {
        if (host == null) {
            return false;
        }
        return LEGACY_HOSTS.contains(host.toLowerCase(Locale.ROOT));
    }

    /** Rewrite legacy-host URLs to the mobile or www host over https; other URLs pass through. */
    public static String rewriteToYuyang(String url, boolean preferMobile) {
        if (url == null || url.isEmpty()) {
            return preferMobile ? MOBILE + "/" : WWW + "/";
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        // Host-less input such as "/login" comes back unchanged.
        if (host == null) {
            return url;
        }
        String h = host.toLowerCase(Locale.ROOT);
        if (isOwnHost(h)) {
            return url;
        }
        // The substring test also catches hosts outside LEGACY_HOSTS, so legacysite-net.example is
        // rewritten too.
        if (!isLegacyHost(h) && !h.contains("legacysite")) {
            return url;
        }
        String targetHost = h.startsWith("m.") || preferMobile ? "m.readingapp.example"
                : "www.readingapp.example";
        return uri.buildUpon()
                .scheme("https")
                .encodedAuthority(targetHost)
                .build()
                .toString();
    }

    /** Rewrite legacy hosts and drop any fragment other than #qa. */
    public static String normalize(String url) {
        if (url == null) {
            return "";
        }
        String fixed = rewriteToYuyang(url, true);
        Uri uri = Uri.parse(fixed);
        // A relative result has no scheme and is returned as rewritten, fragment intact.
        if (uri.getScheme() == null) {
            return fixed;
        }
        String fragment = uri.getFragment();
        // The fragment is cleared, then restored only for "qa", matching PATH_QA; .../page#top
        // becomes .../page.
        Uri.Builder builder = uri.buildUpon().fragment(null);
        if ("qa".equals(fragment)) {
            builder.fragment("qa");
        }
        return builder.build().toString();
    }

    public static boolean isSafeUpdateApkUrl(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        if (!"https".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        if (!isOwnHost(uri.getHost())) {
            return false;
        }
        String path = uri.getPath();
        // Only the path is tested, so a query after ".apk" still passes, and the suffix match
        // ignores case.
        return path != null && path.toLowerCase(Locale.ROOT).endsWith(".apk");
    }
}
