/*
 * Shared helpers for the Robolectric tests. They fake connectivity through ConnectivityManager
 * shadows, copy site content and serve it through SiteStandIn, and run the main looper until app
 * threads whose names start with "yuyang-" finish. freshProcess resets static state by reflection
 * so each test starts the way a new process would. Request builders, a body reader and a Rhino
 * scope let tests call the WebView client and page scripts directly. RecordingWebView is the
 * WebView shadow that recorder extracts; it keeps every evaluated script and rejects getUrl calls
 * made off the main thread.
 */
package com.dorralor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import standin.SiteStandIn;

/** Helpers for the tests: network, the stand-in site, the app's threads, and a fresh process. */
final class TestSupport {
    private TestSupport() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The active network with these transports; none means offline. */
    static void network(int... transports) {
        // With no transports the active NetworkInfo is cleared. Otherwise a connected one is set
        // first, and a capabilities object holding each given transport is attached to whatever
        // getActiveNetwork then returns.
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        if (transports.length == 0) {
            shadowOf(cm).setActiveNetworkInfo(null);
            return;
        }
        // The legacy type is fixed at TYPE_WIFI whatever transports are passed, so
        // network(TRANSPORT_CELLULAR) differs from wifi() only in its NetworkCapabilities.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        for (int t : transports) shadowOf(caps).addTransportType(t);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    static void wifi() {
        network(NetworkCapabilities.TRANSPORT_WIFI);
    }

    static void offline() {
        network();
    }

    /** The stand-in site up, serving a fresh copy of stubs/site that the test may change. */
    static Path site() throws Exception {
        // The site.content system property must be set; Paths.get throws on null.
        Path from = Paths.get(System.getProperty("site.content"));
        // Each call copies into a new temporary folder, so edits a test makes never reach the
        // source folder or other tests.
        Path copy = Files.createTempDirectory("site");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path to = copy.resolve(from.relativize(f).toString());
                // Files.walk visits a directory before its contents, so each folder exists before
                // files are copied into it.
                if (Files.isDirectory(f)) Files.createDirectories(to);
                else Files.copy(f, to);
            }
        }
        // The server starts only once per JVM; later calls just point it at this copy.
        SiteStandIn.start(copy);
        return copy;
    }

    /** Runs the main looper until done holds, while the app's own threads work. */
    static void await(BooleanSupplier done) {
        // Allows twenty seconds of wall-clock time. Each pass idles the main looper so callbacks
        // posted by worker threads run, then sleeps 10 ms so those threads can make progress.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // One last idle runs callbacks that were posted just before the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the app's own threads (downloads, refresh, update check, indexing) are done. */
    static void settle() {
        // Waits only for threads whose names start with "yuyang-"; a thread named otherwise is
        // ignored, and one that never ends makes await time out.
        await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("yuyang-")));
    }

    /** Each test starts as a new process would: the app's threads done, its static state dropped. */
    static void freshProcess() throws Exception {
        // Settling first ensures no app thread is still writing the fields about to be reset.
        settle();
        set(PackStore.class, "indexStarted", false);
        set(PackStore.class, "searchReady", false);
        // The search helper singleton is closed before it is dropped, so its database connection
        // doesn't stay open into the next test.
        Field helper = field(Class.forName("com.dorralor.app.PackSearch$Helper"), "instance");
        if (helper.get(null) != null) ((SQLiteOpenHelper) helper.get(null)).close();
        helper.set(null, null);
        // The downloader singleton itself is kept; only its listeners, queue and paused
        // collections are emptied.
        PackDownloader d = PackDownloader.get();
        for (String name : new String[]{"listeners", "queue", "paused"}) {
            ((Collection<?>) field(PackDownloader.class, name).get(d)).clear();
        }
    }

    /** Installs a pack from the stand-in site through the app's refresh and downloader. */
    static void install(String packId) throws Exception {
        boolean[] fetched = {false};
        // The flag only records that the callback ran, whatever its arguments were.
        PackSync.refresh(app(), false, (m, n) -> fetched[0] = true);
        await(() -> fetched[0]);
        // The pack is looked up in the manifest that this refresh cached, which is why the refresh
        // must finish first.
        PackDownloader.get().enqueue(app(), PackStore.cachedManifest(app()).find(packId), true);
        // Done once the pack's overlay exists and the downloader has no current item.
        await(() -> PackStore.hasOverlay(app(), packId) && PackDownloader.get().currentId() == null);
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // Robolectric's setup takes the activity through create, start and resume and makes it
        // visible, so its views and listeners are ready.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static Intent intent(Class<?> type, String... extras) {
        Intent i = new Intent(app(), type);
        // Extras must come as key, value pairs; with an odd count the last key reads past the
        // array and throws ArrayIndexOutOfBoundsException.
        for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        return i;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The texts of the visible TextViews under root, in order. */
    static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        // A view that isn't VISIBLE is skipped along with its whole subtree; only each view's own
        // flag is checked.
        if (root.getVisibility() != View.VISIBLE) return out;
        if (root instanceof TextView) out.add(((TextView) root).getText().toString());
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) out.addAll(texts(g.getChildAt(i)));
        }
        return out;
    }

    static String body(WebResourceResponse r) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream from getData is closed after copying, and the bytes are always decoded as
        // UTF-8, whatever encoding the response declares.
        try (InputStream in = r.getData()) {
            PackStore.copy(in, out);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static RecordingWebView recorder(WebView web) {
        // The generic result is cast at the call site, so this throws ClassCastException unless
        // RecordingWebView is the shadow installed for WebView.
        return Shadow.extract(web);
    }

    static WebResourceRequest get(String url) {
        return request(url, true, "GET");
    }

    static WebResourceRequest request(String url, boolean mainFrame, String method) {
        Uri uri = Uri.parse(url);
        // The request claims a user gesture and no redirect, and carries no headers.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return method; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * A page's script context: window is the global, YuyangApp is the reader's own bridge, and the
     * app's early scripts have run, as at document start.
     */
    static Scriptable page(WebView web) {
        // Context.enter binds a Rhino context to this thread and nothing here exits it, which is
        // how js later finds it through getCurrentContext.
        org.mozilla.javascript.Context cx = org.mozilla.javascript.Context.enter();
        // Level -1 runs scripts in Rhino's interpreter without generating bytecode.
        cx.setOptimizationLevel(-1);
        // Strings and numbers returned from Java methods reach scripts as JavaScript values rather
        // than wrapped Java objects.
        cx.getWrapFactory().setJavaPrimitiveWrap(false);
        Scriptable scope = cx.initStandardObjects();
        // Exposes the object the reader registered as YuyangApp, the same bridge a page sees.
        ScriptableObject.putProperty(scope, "YuyangApp",
                org.mozilla.javascript.Context.javaToJS(shadowOf(web).getJavascriptInterface("YuyangApp"), scope));
        // Aliasing window to the global scope means scripts that set window properties define
        // globals, as they do in a browser.
        js(scope, "var window = this;");
        js(scope, AppTts.polyfillJs(app()));
        return scope;
    }

    static Object js(Scriptable scope, String script) {
        // Works only on the thread where page entered a context; on any other thread
        // getCurrentContext returns null.
        return org.mozilla.javascript.Context.getCurrentContext().evaluateString(scope, script, "page", 1, null);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * The null target means this works only on static fields.
     */
    private static void set(Class<?> type, String name, Object value) throws Exception {
        field(type, name).set(null, value);
    }

    /** A WebView shadow that keeps every script the app evaluates, not only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * One entry per evaluateJavascript call, kept in call order.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Still delegates, so the base shadow also keeps tracking the last script.
            super.evaluateJavascript(script, callback);
        }

        /** Like a device's WebView, which throws when read from another thread. */
        @Implementation
        @Override
        protected String getUrl() {
            // Any thread other than the main one throws here, including threads with no looper, so
            // app code that reads the URL from a worker fails the test.
            if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("WebView read off the main thread");
            return super.getUrl();
        }
    }
}
