/*
 * Unit tests of the static rules: Site URL rewriting, normalization and host checks; NetworkStatus
 * against the transports that TestSupport.network sets; PackManifest parsing with defaults,
 * duplicates and bad entries; and the bundled book list behind ExegesisCoverage. There is no
 * setUp, and only the tests for network state and exegesis coverage need the application context
 * from app().
 */
package com.dorralor.app;

import static com.dorralor.app.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.net.NetworkCapabilities;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: site URLs, network state, the pack manifest, exegesis coverage. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void legacyHostsAreRewrittenAndOthersPassThrough() {
        // The legacy host is rewritten to https on the mobile host with its port dropped, keeping
        // path, query and fragment.
        assertEquals("https://m.readingapp.example/a/b.html?x=1#top",
                Site.rewriteToYuyang("http://legacysite.example:8080/a/b.html?x=1#top", true));
        // The flag is true in the cases mapped to the mobile host; with false, a www legacy host
        // maps to www and an m host maps to m.
        assertEquals("https://www.readingapp.example/a", Site.rewriteToYuyang("http://www.legacysite-org.example/a", false));
        assertEquals("https://m.readingapp.example/a", Site.rewriteToYuyang("http://m.legacysite.example/a", false));
        assertEquals("https://m.readingapp.example/a", Site.rewriteToYuyang("https://cdn.legacysite.net/a", true));
        // Hosts outside the legacy list pass through unchanged.
        assertEquals("https://other.example/a", Site.rewriteToYuyang("https://other.example/a", true));
        assertEquals("https://m.readingapp.example/login", Site.mobile("login"));
        // An empty path still yields the site root with its trailing slash.
        assertEquals("https://m.readingapp.example/", Site.mobile(""));
    }

    @Test
    public void normalizeKeepsOnlyTheQaFragment() {
        // The #qa fragment is kept while the legacy host is rewritten.
        assertEquals("https://m.readingapp.example/#qa", Site.normalize("http://legacysite.example/#qa"));
        // Any other fragment, such as #top, is dropped from absolute URLs.
        assertEquals("https://m.readingapp.example/page", Site.normalize("https://m.readingapp.example/page#top"));
        // A relative string is returned as it stands, fragment included, and null becomes the
        // empty string.
        assertEquals("page#top", Site.normalize("page#top"));
        assertEquals("", Site.normalize(null));
    }

    @Test
    public void ownAllowedHostsAndSafeUpdateLinks() {
        // Host matching ignores case but requires a whole label boundary, so xreadingapp.example
        // is not own.
        assertTrue(Site.isOwnHost("A.ReadingApp.Example"));
        assertFalse(Site.isOwnHost("xreadingapp.example"));
        assertTrue(Site.isAllowedHost("bot.coze.cn"));
        // An allowed domain that only appears at the start of a longer host does not pass.
        assertFalse(Site.isAllowedHost("coze.cn.evil.example"));
        // Update links must be https on the own host and end their path in .apk, matched without
        // regard to case; a query string is allowed.
        assertTrue(Site.isSafeUpdateApkUrl("https://www.readingapp.example/app/x.APK?v=2"));
        assertFalse(Site.isSafeUpdateApkUrl("http://www.readingapp.example/app/x.apk"));
        assertFalse(Site.isSafeUpdateApkUrl("https://files.example/x.apk"));
        assertFalse(Site.isSafeUpdateApkUrl("https://www.readingapp.example/x.apk.html"));
    }

    @Test
    public void networkStateFollowsTheActiveTransports() {
        // Wi-Fi and cellular together count as Wi-Fi, not cellular-only.
        TestSupport.network(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_CELLULAR);
        assertTrue(NetworkStatus.isWifi(app()));
        assertFalse(NetworkStatus.isCellularOnly(app()));
        TestSupport.network(NetworkCapabilities.TRANSPORT_ETHERNET);
        // Ethernet alone is online yet still reports cellular-only, so the download prompt treats
        // it like mobile data.
        assertTrue(NetworkStatus.isOnline(app()) && NetworkStatus.isCellularOnly(app()));
        // Bluetooth alone does not count as online.
        TestSupport.network(NetworkCapabilities.TRANSPORT_BLUETOOTH);
        assertFalse(NetworkStatus.isOnline(app()));
        TestSupport.offline();
        assertFalse(NetworkStatus.isOnline(app()) || NetworkStatus.isWifi(app()));
    }

    @Test
    public void manifestParsesSingleAndMultiFilePacksWithDefaults() throws Exception {
        // Pack a is a single-file pack with only a url; b lists files, including a null chapter
        // and a bare 7; the second a entry is a duplicate.
        PackManifest m = PackManifest.parse("{\"packs\":[{\"id\":\"a\",\"section\":\"reading\",\"url\":\"u\"},"
                + "{\"id\":\"b\",\"encoding\":\"\",\"files\":[{\"name\":\"1.json\",\"chapter\":3,\"bytes\":5},"
                + "{\"name\":\"x.json\",\"chapter\":null}, 7]},{\"id\":\"a\",\"title\":\"dup\"}]}");
        // A manifest without a version gets 1.
        assertEquals(1, m.manifestVersion);
        PackManifest.Pack a = m.find("a");
        assertFalse(a.isMulti());
        // Missing fields default: title to "" and encoding to identity.
        assertEquals("", a.title);
        assertEquals("identity", a.encoding);
        PackManifest.Pack b = m.find("b");
        assertTrue(b.isMulti());
        // chapterCount is 2, one for each file object; the bare 7 adds none.
        assertEquals(2, b.chapterCount);
        assertEquals(Integer.valueOf(3), b.files.get(0).chapter);
        assertNull(b.files.get(1).chapter);
        // find returns the first a, since its title is "" and not "dup", and section("reading")
        // counts it once.
        assertEquals(1, m.section("reading").size());
        assertNull(m.find("c"));
        // A non-object entry in packs fails the whole parse, unlike a bare value inside files.
        assertThrows(Exception.class, () -> PackManifest.parse("{\"packs\":[1]}"));
    }

    @Test
    public void exegesisCoverageComesFromTheBundledBookList() throws Exception {
        // The bundled list covers only ruth, jonah and joel.
        assertEquals(Set.of("ruth", "jonah", "joel"), ExegesisCoverage.books(app()));
        PackManifest m = PackManifest.parse("{\"packs\":[{\"id\":\"r\",\"section\":\"reading\",\"work\":\"ruth\"},"
                + "{\"id\":\"p\",\"section\":\"reading\",\"work\":\"psalm\"},"
                + "{\"id\":\"t\",\"section\":\"translation\",\"work\":\"ruth\"}]}");
        // A pack counts as exegesis only when its section is reading and its work is in that list,
        // so t fails despite work ruth.
        assertTrue(ExegesisCoverage.isExegesisPack(app(), m.find("r")));
        assertFalse(ExegesisCoverage.isExegesisPack(app(), m.find("p")));
        assertFalse(ExegesisCoverage.isExegesisPack(app(), m.find("t")));
    }
}
