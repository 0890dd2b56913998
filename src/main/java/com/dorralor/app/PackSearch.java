/*
 * Keeps a SQLite table of plain-text documents for installed packs, one row per chapter or verse,
 * in search.db under the pack root. indexPack reads pack content through PackStore, converts the
 * HTML to text with stripHtml and inserts rows; removePack deletes a pack's rows. search runs a
 * substring LIKE query and builds a short snippet around each match. All calls share one open
 * helper through a process-wide singleton.
 */
package com.dorralor.app;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Local search index over installed offline packs. */
public final class PackSearch {

    /**
     * One matching row; url points to the mobile site page for that chapter or verse.
     */
    public static final class Hit {
        public final String packId;
        public final String section;
        public final String title;
        public final String snippet;
        public final String url;

        public Hit(String packId, String section, String title, String snippet, String url) {
            this.packId = packId;
            this.section = section;
            this.title = title;
            this.snippet = snippet;
            this.url = url;
        }
    }

    private PackSearch() {}

    /** Index a downloaded pack into search.db. */
    public static void indexPack(Context app, PackManifest.Pack pack) throws Exception {
        if (pack == null) return;
        Helper helper = helper(app);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM docs WHERE pack_id = ?", new String[]{pack.id});
            if ("writing-v1".equals(pack.format)) {
                indexWriting(app, db, pack);
            } else if (pack.format != null && pack.format.startsWith("rui-pack")) {
                indexRui(app, db, pack);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Errors are swallowed, so a missing or unreadable database is simply left as it is.
     */
    public static void removePack(Context app, String packId) {
        try {
            helper(app).getWritableDatabase().execSQL("DELETE FROM docs WHERE pack_id = ?", new String[]{packId});
        } catch (Exception ignored) {}
    }

    /**
     * Null or blank queries, and any state before PackStore reports search ready, return an empty
     * list; a limit of 0 or less becomes 40. The query has no ORDER BY, so the row order is not
     * defined, and any error returns whatever was collected so far.
     */
    public static List<Hit> search(Context app, String query, int limit) {
        List<Hit> out = new ArrayList<>();
        if (query == null) return out;
        String q = query.trim();
        if (q.isEmpty()) return out;
        int max = limit > 0 ? limit : 40;
        if (!PackStore.isSearchReady()) return out;
        try {
            SQLiteDatabase db = helper(app).getReadableDatabase();
            // Escapes % and _ with backslashes so they match literally: "50%" becomes "%50\%%".
            String like = "%" + q.replace("%", "\\%").replace("_", "\\_") + "%";
            Cursor c = db.rawQuery(
                    "SELECT pack_id, section, title, text, url FROM docs "
                            + "WHERE text LIKE ? ESCAPE '\\' LIMIT ?",
                    new String[]{like, String.valueOf(max)});
            while (c.moveToNext()) {
                String pack = c.getString(0);
                String title = c.getString(2);
                String text = c.getString(3);
                String url = c.getString(4);
                String snippet = snippet(text, q);
                out.add(new Hit(pack, c.getString(1), title, snippet, url));
            }
            c.close();
        } catch (Exception ignored) {}
        return out;
    }

    /**
     * Reads one JSON file; each chapter object becomes a row whose title falls back to the work
     * title and then to the pack title.
     */
    private static void indexWriting(Context app, SQLiteDatabase db, PackManifest.Pack pack) throws Exception {
        String json = PackStore.readPackUtf8(app, pack, PackStore.packFileName(pack, null));
        JSONObject root = new JSONObject(json);
        String workTitle = root.optString("title", pack.title);
        JSONArray chapters = root.optJSONArray("chapters");
        if (chapters == null) return;
        for (int i = 0; i < chapters.length(); i++) {
            JSONObject ch = chapters.optJSONObject(i);
            if (ch == null) continue;
            String chTitle = ch.optString("title", workTitle);
            String text = stripHtml(ch.optString("html"));
            String url = Site.mobile(OfflineReaderActivity.chapterPath(pack.work, ch));
            insert(db, pack, chTitle, text, url);
        }
    }

    /**
     * Multi-file packs index every listed file; a single-file pack indexes its one file. A file
     * that cannot be read or parsed is skipped silently, and each key of its verses object becomes
     * one row.
     */
    private static void indexRui(Context app, SQLiteDatabase db, PackManifest.Pack pack) throws Exception {
        List<String> files = new ArrayList<>();
        if (pack.isMulti()) {
            for (PackManifest.FileEntry f : pack.files) files.add(f.name);
        } else {
            files.add(PackStore.packFileName(pack, null));
        }
        for (String fileName : files) {
            JSONObject root;
            try {
                root = new JSONObject(PackStore.readPackUtf8(app, pack, fileName));
            } catch (Exception e) {
                continue;
            }
            String zh = root.optString("zh", pack.title);
            String book = root.optString("book", pack.work);
            JSONObject verses = root.optJSONObject("verses");
            if (verses == null) continue;
            JSONArray keys = verses.names();
            if (keys == null) continue;
            for (int i = 0; i < keys.length(); i++) {
                String key = keys.optString(i);
                JSONObject v = verses.optJSONObject(key);
                if (v == null) continue;
                String text = stripHtml(v.optString("mainHtml"));
                String ref = v.optString("h1", zh + " " + key);
                int chapter = 1, verse = 1;
                // A key "3/16" gives chapter 3, verse 16; a key without a slash, or with one at
                // position 0, keeps chapter 1 and verse 1.
                int slash = key.indexOf('/');
                if (slash > 0) {
                    // The verse number is only read when the chapter number parses.
                    try {
                        chapter = Integer.parseInt(key.substring(0, slash));
                        try { verse = Integer.parseInt(key.substring(slash + 1)); } catch (NumberFormatException ignored) {}
                    } catch (NumberFormatException ignored) {}
                }
                String url = Site.mobile("/rui-bible/verse.html?book=" + book + "&c=" + chapter + "&v=" + verse);
                insert(db, pack, ref, text, url);
            }
        }
    }

    /**
     * Rows with empty text are skipped, so chapters or verses with no text are never searchable.
     */
    private static void insert(SQLiteDatabase db, PackManifest.Pack pack, String title,
                               String text, String url) {
        if (text == null || text.isEmpty()) return;
        db.execSQL(
                "INSERT INTO docs(pack_id, section, title, text, url) VALUES(?,?,?,?,?)",
                new Object[]{pack.id, pack.section, title, text, url});
    }

    /**
     * Decompresses only when the encoding is "gzip", ignoring case, and reads the whole file into
     * memory before decoding it as UTF-8.
     */
    public static String readMaybeGzip(File file, String encoding) throws Exception {
        try (InputStream in = new FileInputStream(file)) {
            InputStream stream = "gzip".equalsIgnoreCase(encoding) ? new GZIPInputStream(in) : in;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = stream.read(buf)) >= 0) out.write(buf, 0, n);
            stream.close();
            return out.toString("UTF-8");
        }
    }

    /**
     * Uses legacy HTML mode, turns non-breaking spaces into spaces and collapses runs of spaces
     * and tabs while keeping newlines.
     */
    public static String stripHtml(String html) {
        if (html == null || html.isEmpty()) return "";
        String plain = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
        return plain.replace('\u00a0', ' ').replaceAll("[ \\t]+", " ").trim();
    }

    /**
     * Tries an exact match first, then a case-insensitive one, and keeps 24 characters before and
     * 36 after the query. A 2-character match at index 100 in longer text yields characters 76 to
     * 137 with an ellipsis on each side; with no match, the first 80 characters are returned.
     */
    private static String snippet(String text, String q) {
        if (text == null) return "";
        int idx = text.indexOf(q);
        if (idx < 0) idx = text.toLowerCase().indexOf(q.toLowerCase());
        if (idx < 0) return text.length() > 80 ? text.substring(0, 80) + "…" : text;
        int start = Math.max(0, idx - 24);
        int end = Math.min(text.length(), idx + q.length() + 36);
        String s = text.substring(start, end).replace('\n', ' ');
        if (start > 0) s = "…" + s;
        if (end < text.length()) s = s + "…";
        return s;
    }

    /**
     * Passing the application context means the singleton never holds an activity.
     */
    private static Helper helper(Context app) {
        return Helper.get(app.getApplicationContext());
    }

    /**
     * Schema version 1 with an empty onUpgrade, so a version bump would not change the table.
     */
    private static final class Helper extends SQLiteOpenHelper {
        private static Helper instance;

        /**
         * The first context passed in fixes the database path for the life of the process.
         */
        static synchronized Helper get(Context ctx) {
            if (instance == null) instance = new Helper(ctx);
            return instance;
        }

        Helper(Context ctx) {
            super(ctx, new File(PackStore.root(ctx), "search.db").getAbsolutePath(), null, 1);
        }

        @Override public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE docs (id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "pack_id TEXT NOT NULL,section TEXT,title TEXT,text TEXT,url TEXT)");
            // The pack_id index serves the per-pack deletes; the text searches scan the table.
            db.execSQL("CREATE INDEX idx_docs_pack ON docs(pack_id)");
        }

        @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
    }
}
