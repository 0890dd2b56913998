package com.dorralor.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/* 离线包存储：下载目录、清单（随包 / 缓存）、安装状态、读取与搜索索引。 */
public final class PackStore {
    /** Bundled packs sit in the assets beside exegesis-coverage.json, one folder per pack id. */
    private static final String BUNDLED = "offline/";
    /** The manifest PackSync fetched last, saved in the pack root. */
    private static final String CACHED_MANIFEST = "manifest.json";
    /** Downloaded pack id -> the version markInstalled recorded. */
    private static final String PREF = "yuyang_packs";

    private static PackManifest bundled;
    private static boolean bundledRead;
    private static boolean indexStarted;
    private static volatile boolean searchReady;

    private PackStore() {}

    // ---------------------------------------------------------------- storage

    /** Created when missing. The first call of the process also starts the search indexing. */
    public static File root(Context ctx) {
        File dir = new File(ctx.getFilesDir(), "offline-packs");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        startIndexing(ctx);
        return dir;
    }

    public static File tmpDir(Context ctx) {
        File dir = new File(root(ctx), ".tmp");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return dir;
    }

    public static File multiFile(Context ctx, String packId, String name) {
        return new File(new File(root(ctx), packId), name);
    }

    public static File singleFile(Context ctx, PackManifest.Pack pack) {
        return multiFile(ctx, pack.id, packFileName(pack, null));
    }

    /** A single-file pack's file name: its URL's last segment, else fallback, else id + ".json". */
    public static String packFileName(PackManifest.Pack pack, String fallback) {
        return fileNameFromUrl(pack.url, fallback != null ? fallback : pack.id + ".json");
    }

    public static String fileNameFromUrl(String url, String fallback) {
        String last = url == null || url.isEmpty() ? null : Uri.parse(url).getLastPathSegment();
        return last == null || last.isEmpty() ? fallback : last;
    }

    // ---------------------------------------------------------------- manifests

    /** The manifest shipped in the assets, read once; null when it is missing or malformed. */
    public static synchronized PackManifest bundledManifest(Context ctx) {
        if (!bundledRead) {
            bundledRead = true;
            try (InputStream in = ctx.getAssets().open(BUNDLED + "manifest.json")) {
                bundled = PackManifest.parse(readUtf8(in));
            } catch (Exception ignored) {
                bundled = null;
            }
        }
        return bundled;
    }

    /** The last manifest PackSync saved, else the bundled one, else null. */
    public static PackManifest cachedManifest(Context ctx) {
        File file = new File(root(ctx), CACHED_MANIFEST);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                return PackManifest.parse(readUtf8(in));
            } catch (Exception ignored) {
                // An unreadable copy falls back to the bundled manifest.
            }
        }
        return bundledManifest(ctx);
    }

    /** Written to a .tmp file, then renamed, so a reader never sees half a manifest. */
    static void saveManifest(Context ctx, String json) throws Exception {
        File file = new File(root(ctx), CACHED_MANIFEST);
        File tmp = new File(file.getPath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        if (!tmp.renameTo(file)) throw new Exception("Cannot save " + file);
    }

    // ---------------------------------------------------------------- state

    public static boolean isBundled(Context ctx, String packId) {
        PackManifest m = bundledManifest(ctx);
        return m != null && m.find(packId) != null;
    }

    /** Called after a verified download: the pack's files are in place at this version. */
    public static void markInstalled(Context ctx, PackManifest.Pack pack) {
        prefs(ctx).edit().putString(pack.id, pack.version).commit();
    }

    /** A downloaded copy exists, also over a bundled pack. */
    public static boolean hasOverlay(Context ctx, String packId) {
        return prefs(ctx).contains(packId);
    }

    public static boolean isInstalled(Context ctx, String packId) {
        return isBundled(ctx, packId) || hasOverlay(ctx, packId);
    }

    public static boolean hasInstalledSection(Context ctx, String section) {
        for (PackManifest.Pack p : installedPacks(ctx)) if (section.equals(p.section)) return true;
        return false;
    }

    /** Installed at another version than the manifest's. */
    public static boolean hasUpdate(Context ctx, PackManifest.Pack pack) {
        String installed = installedVersion(ctx, pack.id);
        return installed != null && !installed.equals(pack.version);
    }

    /** Removes the downloaded copy and its search rows; a bundled pack reverts to its bundled copy. */
    public static void deletePack(Context ctx, String packId) {
        deleteTree(new File(root(ctx), packId));
        prefs(ctx).edit().remove(packId).commit();
        PackSearch.removePack(ctx, packId);
        PackManifest m = bundledManifest(ctx);
        if (m != null && m.find(packId) != null) {
            try { PackSearch.indexPack(ctx, m.find(packId)); } catch (Exception ignored) {}
        }
    }

    private static String installedVersion(Context ctx, String packId) {
        String downloaded = prefs(ctx).getString(packId, null);
        if (downloaded != null) return downloaded;
        PackManifest m = bundledManifest(ctx);
        PackManifest.Pack p = m == null ? null : m.find(packId);
        return p == null ? null : p.version;
    }

    /** Every installed pack of the cached manifest, then bundled ones that manifest lacks. */
    private static List<PackManifest.Pack> installedPacks(Context ctx) {
        List<PackManifest.Pack> out = new ArrayList<>();
        PackManifest cached = cachedManifest(ctx);
        if (cached != null) {
            for (PackManifest.Pack p : cached.packs) if (isInstalled(ctx, p.id)) out.add(p);
        }
        PackManifest m = bundledManifest(ctx);
        if (m != null) {
            for (PackManifest.Pack p : m.packs) if (cached == null || cached.find(p.id) == null) out.add(p);
        }
        return out;
    }

    // ---------------------------------------------------------------- reading

    /** The downloaded file when there is one, else the bundled asset. */
    public static InputStream openPackStream(Context ctx, PackManifest.Pack pack, String name) throws Exception {
        File file = multiFile(ctx, pack.id, name);
        if (file.isFile()) return new FileInputStream(file);
        return ctx.getAssets().open(BUNDLED + pack.id + "/" + name);
    }

    /** The whole file as UTF-8, gunzipped where it is gzip. */
    public static String readPackUtf8(Context ctx, PackManifest.Pack pack, String name) throws Exception {
        try (InputStream in = maybeGunzip(openPackStream(ctx, pack, name))) {
            return readUtf8(in);
        }
    }

    public static InputStream maybeGunzip(InputStream in) throws Exception {
        return SiteMirror.maybeGunzip(in);
    }

    /** Copies to the end of in; closes neither stream. */
    public static void copy(InputStream in, OutputStream out) throws Exception {
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) >= 0) out.write(buf, 0, n);
    }

    // ---------------------------------------------------------------- search

    public static boolean isSearchReady() {
        return searchReady;
    }

    /** Once per process, off the main thread: every installed pack, bundled ones included. */
    private static void startIndexing(Context ctx) {
        synchronized (PackStore.class) {
            if (indexStarted) return;
            indexStarted = true;
        }
        Context app = ctx.getApplicationContext();
        new Thread(() -> {
            for (PackManifest.Pack p : installedPacks(app)) {
                try { PackSearch.indexPack(app, p); } catch (Exception ignored) {}
            }
            searchReady = true;
        }, "yuyang-pack-index").start();
    }

    // ---------------------------------------------------------------- helpers

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /** The rest of in as UTF-8 text; does not close it. */
    static String readUtf8(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toString("UTF-8");
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) for (File c : children) deleteTree(c);
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }
}
