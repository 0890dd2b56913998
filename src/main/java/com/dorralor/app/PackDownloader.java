/*
 * Runs one background worker that takes pack ids from an ordered queue, skips paused ones, looks
 * each up in the cached manifest and downloads its file or files. Downloads go into a temp
 * directory with HTTP range resume, are checked against SHA-256 and are moved under the pack root,
 * after which the pack is marked installed and indexed for search. Callers on any thread use
 * enqueue, pause, resume and cancel, which change the queue, the paused set and the current id
 * under the instance lock. The worker reads the volatile pauseCurrent flag after each buffer read
 * so it can stop mid-transfer. Every state and progress event is posted to the main looper, so
 * listeners run on the UI thread in posting order.
 */
package com.dorralor.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/** Sequential downloader for offline packs with pause/resume and verification. */
public final class PackDownloader {

    /**
     * Callbacks always arrive on the main thread; message is null except for ERROR, which carries
     * a localized text, an HTTP code or an exception name.
     */
    public interface Listener {
        void onProgress(String packId, long done, long total);
        void onState(String packId, String state, String message);
    }

    /**
     * A successful run reports QUEUED, RUNNING, VERIFYING and DONE in that order; PAUSED, ERROR
     * and CANCELLED are reported when a pack stops early.
     */
    public static final String QUEUED = "queued";
    public static final String RUNNING = "running";
    public static final String PAUSED = "paused";
    public static final String VERIFYING = "verifying";
    public static final String DONE = "done";
    public static final String ERROR = "error";
    public static final String CANCELLED = "cancelled";

    /**
     * Eagerly created singleton, so the queue and worker are shared by the whole process.
     */
    private static final PackDownloader INSTANCE = new PackDownloader();

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write lets the posted runnables iterate while other threads add or remove listeners.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Insertion-ordered set: the worker takes ids oldest first, and enqueuing an id that is
     * already waiting neither duplicates it nor moves it.
     */
    private final LinkedHashSet<String> queue = new LinkedHashSet<>();
    /**
     * Ids the worker must skip; a paused id stays in the queue until enqueue clears the flag, and
     * cancel also adds ids here.
     */
    private final Set<String> paused = new LinkedHashSet<>();
    private volatile String currentId;
    /**
     * Set by pause or cancel for the running pack and cleared when the worker picks its next pack,
     * so an earlier pause cannot stop a later pack.
     */
    private volatile boolean pauseCurrent;
    private volatile long progressDone;
    private volatile long progressTotal;
    /**
     * Guarded by the instance lock; loop sets it back to null when nothing is runnable, so the
     * next enqueue starts a fresh thread.
     */
    private Thread worker;

    private PackDownloader() {}

    public static PackDownloader get() { return INSTANCE; }

    public void addListener(Listener l) { if (l != null && !listeners.contains(l)) listeners.add(l); }
    public void removeListener(Listener l) { listeners.remove(l); }

    /**
     * True for the running pack and for every waiting pack, including paused ones still in the
     * queue.
     */
    public synchronized boolean isBusy(String packId) {
        return packId.equals(currentId) || queue.contains(packId);
    }

    public synchronized boolean isPaused(String packId) { return paused.contains(packId); }
    public synchronized String currentId() { return currentId; }

    /**
     * Network checks run before the lock is taken; on failure only an ERROR state is posted, and
     * the pack is neither queued nor unpaused.
     */
    public void enqueue(Context context, PackManifest.Pack pack, boolean allowCellular) {
        if (pack == null) return;
        if (!NetworkStatus.isOnline(context)) {
            emitState(pack.id, ERROR, context.getString(R.string.offline_need_network));
            return;
        }
        if (!allowCellular && NetworkStatus.isCellularOnly(context)) {
            emitState(pack.id, ERROR, context.getString(R.string.offline_wifi_preferred));
            return;
        }
        synchronized (this) {
            paused.remove(pack.id);
            // Only the id is queued; the worker later reads the pack's details from the cached
            // manifest, not from this object.
            queue.add(pack.id);
            emitState(pack.id, QUEUED, null);
            ensureWorker(context.getApplicationContext());
        }
    }

    /**
     * For the running pack, the worker reports PAUSED once its current read returns; for a queued
     * pack, PAUSED is reported at once; an unknown id is only recorded in the paused set.
     */
    public void pause(String packId) {
        synchronized (this) {
            paused.add(packId);
            if (packId.equals(currentId)) {
                pauseCurrent = true;
            } else if (queue.contains(packId)) {
                emitState(packId, PAUSED, null);
            }
        }
    }

    /**
     * enqueue clears the paused flag only once its network checks pass, so a refused resume
     * leaves a queued pack paused.
     */
    public void resume(Context context, PackManifest.Pack pack, boolean allowCellular) {
        // Resuming continues a transfer because a paused download leaves its .part file in place,
        // and downloadOne requests the remaining bytes from that file's length.
        enqueue(context, pack, allowCellular);
    }

    /**
     * Removing the id from the queue and marking it paused stops it from being picked again; for
     * the running pack the worker may still post PAUSED after this CANCELLED.
     */
    public void cancel(Context context, String packId) {
        synchronized (this) {
            queue.remove(packId);
            paused.add(packId);
            if (packId.equals(currentId)) pauseCurrent = true;
        }
        emitState(packId, CANCELLED, null);
    }

    /**
     * Called only under the lock from enqueue, and loop nulls this field under the same lock
     * before its thread exits, so an exiting thread is never taken for a live worker.
     */
    private void ensureWorker(Context app) {
        if (worker != null && worker.isAlive()) return;
        worker = new Thread(() -> loop(app), "yuyang-pack-dl");
        worker.start();
    }

    /**
     * Each pass picks the oldest queued id that is not paused and removes it from the queue; when
     * none is left, the thread ends.
     */
    private void loop(Context app) {
        while (true) {
            String next;
            synchronized (this) {
                next = null;
                for (String id : new ArrayList<>(queue)) {
                    if (!paused.contains(id)) {
                        next = id;
                        queue.remove(id);
                        break;
                    }
                }
                if (next == null) {
                    currentId = null;
                    worker = null;
                    return;
                }
                currentId = next;
                pauseCurrent = false;
            }

            // A pack that is no longer in the cached manifest is reported as ERROR, and the loop
            // moves on to the next id.
            PackManifest cached = PackStore.cachedManifest(app);
            PackManifest.Pack pack = cached == null ? null : cached.find(next);
            if (pack == null) {
                emitState(next, ERROR, app.getString(R.string.offline_pack_missing));
                continue;
            }
            try {
                emitState(next, RUNNING, null);
                downloadPack(app, pack);
                // A pause can arrive after the last buffer is read, so both flags are checked
                // again here to keep a paused or cancelled pack from being marked installed.
                if (pauseCurrent || isPaused(next)) {
                    emitState(next, PAUSED, null);
                    continue;
                }
                emitState(next, VERIFYING, null);
                PackStore.markInstalled(app, pack);
                // Indexing failures are swallowed so that a downloaded pack still reaches DONE.
                try { PackSearch.indexPack(app, pack); } catch (Exception ignored) {}
                emitState(next, DONE, null);
            } catch (PausedException pe) {
                emitState(next, PAUSED, null);
            } catch (Exception e) {
                emitState(next, ERROR, e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
            } finally {
                // Cleared only if it still names this pack.
                synchronized (this) {
                    if (next.equals(currentId)) currentId = null;
                }
            }
        }
    }

    /**
     * For a multi-file pack, total is the sum of the entry sizes, and each file's progress starts
     * at the bytes already counted; with files of 3 MB and 5 MB, the second file reports from 3 MB
     * up to 8 MB. Any file already present with the right length and hash is skipped and counted
     * as done.
     */
    private void downloadPack(Context app, PackManifest.Pack pack) throws Exception {
        if (pack.isMulti()) {
            long total = 0;
            for (PackManifest.FileEntry f : pack.files) total += f.bytes;
            progressTotal = total;
            long done = 0;
            for (PackManifest.FileEntry f : pack.files) {
                File target = PackStore.multiFile(app, pack.id, f.name);
                // Canonical-path checks reject entry names that resolve outside the pack root or
                // the temp directory, for example names containing "..".
                requireInside(PackStore.root(app), target);
                if (target.exists() && target.length() == f.bytes
                        && sha256(target).equalsIgnoreCase(f.sha256)) {
                    done += f.bytes;
                    emitProgress(pack.id, done, total);
                    continue;
                }
                File tmp = new File(PackStore.tmpDir(app), pack.id + "-" + f.name + ".part");
                requireInside(PackStore.tmpDir(app), tmp);
                downloadOne(f.url, tmp, f.bytes, pack.id, done, total);
                // Each file must match its manifest hash. On a mismatch the temp file is deleted,
                // so the next attempt starts from byte 0 instead of resuming corrupt data.
                if (!sha256(tmp).equalsIgnoreCase(f.sha256)) {
                    //noinspection ResultOfMethodCallIgnored
                    tmp.delete();
                    throw new Exception(app.getString(R.string.offline_hash_mismatch));
                }
                File parent = target.getParentFile();
                if (parent != null && !parent.exists()) //noinspection ResultOfMethodCallIgnored
                    parent.mkdirs();
                if (target.exists()) //noinspection ResultOfMethodCallIgnored
                    target.delete();
                // When rename returns false, the bytes are copied and the temp file is removed.
                if (!tmp.renameTo(target)) {
                    copyFile(tmp, target);
                    //noinspection ResultOfMethodCallIgnored
                    tmp.delete();
                }
                done += f.bytes;
                emitProgress(pack.id, done, total);
            }
            return;
        }

        File target = PackStore.singleFile(app, pack);
        requireInside(PackStore.root(app), target);
        if (target.exists() && target.length() == pack.bytes
                && sha256(target).equalsIgnoreCase(pack.sha256)) {
            emitProgress(pack.id, pack.bytes, pack.bytes);
            return;
        }
        File tmp = new File(PackStore.tmpDir(app), pack.id + ".part");
        requireInside(PackStore.tmpDir(app), tmp);
        progressTotal = pack.bytes;
        downloadOne(pack.url, tmp, pack.bytes, pack.id, 0, pack.bytes);
        String hash = sha256(tmp);
        // For a single-file pack, an empty manifest hash (the parser's default) means no
        // verification is done.
        if (pack.sha256 != null && !pack.sha256.isEmpty() && !hash.equalsIgnoreCase(pack.sha256)) {
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
            throw new Exception(app.getString(R.string.offline_hash_mismatch));
        }
        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) //noinspection ResultOfMethodCallIgnored
            parent.mkdirs();
        if (target.exists()) //noinspection ResultOfMethodCallIgnored
            target.delete();
        if (!tmp.renameTo(target)) {
            copyFile(tmp, target);
            //noinspection ResultOfMethodCallIgnored
            tmp.delete();
        }
        emitProgress(pack.id, pack.bytes, pack.bytes);
    }

    /**
     * Resumes from the length of an existing partial file. With 4,000 of 10,000 bytes present, it
     * sends Range bytes=4000-; a 206 reply is appended, and progress starts at baseDone + 4000. A
     * partial file longer than a known expected size is discarded first.
     */
    private void downloadOne(String url, File dest, long expectedBytes, String packId,
                             long baseDone, long total) throws Exception {
        long offset = dest.exists() ? dest.length() : 0;
        if (offset > expectedBytes && expectedBytes > 0) {
            //noinspection ResultOfMethodCallIgnored
            dest.delete();
            offset = 0;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(30000);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("User-Agent", Site.USER_AGENT_TOKEN + " OfflinePack");
        if (offset > 0) conn.setRequestProperty("Range", "bytes=" + offset + "-");
        int code = conn.getResponseCode();
        if (code != 200 && code != 206) {
            conn.disconnect();
            throw new Exception("HTTP " + code);
        }
        // A 200 reply carries the whole body, so the offset is reset and the file is opened for
        // overwrite instead of append.
        if (code == 200) offset = 0;

        InputStream in = conn.getInputStream();
        FileOutputStream out = null;
        byte[] buf = new byte[16384];
        int n;
        try {
            out = new FileOutputStream(dest, offset > 0);
            while ((n = in.read(buf)) >= 0) {
                // The check comes after the read and before the write, so the file keeps only
                // whole buffers already written and can be resumed from its length.
                if (pauseCurrent) throw new PausedException();
                out.write(buf, 0, n);
                offset += n;
                emitProgress(packId, baseDone + offset, total);
            }
        } finally {
            try { if (out != null) out.close(); } catch (Exception ignored) {}
            try { in.close(); } catch (Exception ignored) {}
            conn.disconnect();
        }
    }

    /**
     * Returns 64 lowercase hex characters; callers compare with equalsIgnoreCase, so manifest
     * hashes may use either case.
     */
    public static String sha256(File file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        FileInputStream fis = new FileInputStream(file);
        byte[] buf = new byte[16384];
        int n;
        while ((n = fis.read(buf)) >= 0) md.update(buf, 0, n);
        fis.close();
        byte[] digest = md.digest();
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) sb.append(String.format(Locale.US, "%02x", b));
        return sb.toString();
    }

    private static void requireInside(File base, File file) throws Exception {
        String basePath = base.getCanonicalPath();
        // Appending the separator stops a sibling such as /x/packs2 from passing as inside
        // /x/packs; the base path itself also fails the check.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!file.getCanonicalPath().startsWith(prefix)) {
            throw new Exception("Invalid pack path: " + file.getName());
        }
    }

    private static void copyFile(File src, File dest) throws Exception {
        try (FileInputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dest)) {
            byte[] b = new byte[16384];
            int n;
            while ((n = in.read(b)) >= 0) out.write(b, 0, n);
        }
    }

    /**
     * Stores the values for polling before posting them to listeners.
     */
    private void emitProgress(String packId, long done, long total) {
        progressDone = done;
        progressTotal = total;
        main.post(() -> {
            for (Listener l : listeners) l.onProgress(packId, done, total);
        });
    }

    private void emitState(String packId, String state, String message) {
        main.post(() -> {
            for (Listener l : listeners) l.onState(packId, state, message);
        });
    }

    public long progressDone() { return progressDone; }
    public long progressTotal() { return progressTotal; }

    /**
     * Thrown from the read loop to unwind to loop, which reports PAUSED and keeps the .part file.
     */
    private static final class PausedException extends Exception {}
}
