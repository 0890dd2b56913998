/*
 * Turns the JSON manifest into Pack objects with final fields, each describing one downloadable
 * pack. A pack is single-file, with url, bytes and sha256 at pack level, or multi-file, with a
 * list of FileEntry records; isMulti chooses between them and the downloader and indexer branch on
 * it. Missing JSON strings arrive as empty strings and missing numbers as 0, and the Pack
 * constructor fills further defaults. find and section scan the pack list linearly.
 */
package com.dorralor.app;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Parser for the offline pack manifest. */
public final class PackManifest {

    /**
     * One file of a multi-file pack; the downloader places it by name under the pack's directory
     * and checks it against bytes and sha256.
     */
    public static final class FileEntry {
        public final String name;
        /**
         * Null when the key is absent or JSON null, so it is never confused with chapter 0.
         */
        public final Integer chapter;
        public final long bytes;
        public final String sha256;
        public final String url;

        public FileEntry(String name, Integer chapter, long bytes, String sha256, String url) {
            this.name = name;
            this.chapter = chapter;
            this.bytes = bytes;
            this.sha256 = sha256;
            this.url = url;
        }
    }

    public static final class Pack {
        public final String id;
        public final String section;
        public final String title;
        public final String titlePrefix;
        public final String work;
        public final String version;
        public final long bytes;
        public final String sha256;
        public final String url;
        public final String format;
        public final String encoding;
        public final String script;
        public final List<FileEntry> files;
        public final int chapterCount;

        public Pack(String id, String section, String title, String titlePrefix, String work,
             String version, long bytes, String sha256, String url, String format,
             String encoding, String script, List<FileEntry> files, int chapterCount) {
            this.id = id;
            this.section = section;
            this.title = title;
            // org.json optString returns "" rather than null for missing keys, so after parse the
            // script default applies only to direct constructor calls, while the encoding check
            // also catches the empty string.
            this.titlePrefix = titlePrefix == null ? "" : titlePrefix;
            this.work = work;
            this.version = version;
            this.bytes = bytes;
            this.sha256 = sha256 == null ? "" : sha256;
            this.url = url;
            this.format = format;
            this.encoding = encoding == null || encoding.isEmpty() ? "identity" : encoding;
            this.script = script == null ? "zh-Hans" : script;
            this.files = files;
            this.chapterCount = chapterCount;
        }

        /**
         * A null or empty list makes the pack single-file.
         */
        public boolean isMulti() { return files != null && !files.isEmpty(); }

        /**
         * Entries in files that are not objects are skipped, and an empty files array leaves files
         * null. chapterCount defaults to the number of parsed entries: twelve file objects with no
         * chapterCount give 12.
         */
        public static Pack parse(JSONObject o) {
            JSONArray fa = o.optJSONArray("files");
            List<FileEntry> files = null;
            if (fa != null && fa.length() > 0) {
                files = new ArrayList<>();
                for (int i = 0; i < fa.length(); i++) {
                    JSONObject f = fa.optJSONObject(i);
                    if (f == null) continue;
                    Integer ch = f.has("chapter") && !f.isNull("chapter")
                            ? Integer.valueOf(f.optInt("chapter")) : null;
                    files.add(new FileEntry(f.optString("name"), ch, f.optLong("bytes"),
                            f.optString("sha256"), f.optString("url")));
                }
            }
            return new Pack(
                    o.optString("id"),
                    o.optString("section"),
                    o.optString("title"),
                    o.optString("titlePrefix"),
                    o.optString("work"),
                    o.optString("version"),
                    o.optLong("bytes"),
                    o.optString("sha256"),
                    o.optString("url"),
                    o.optString("format"),
                    o.optString("encoding"),
                    o.optString("script"),
                    files,
                    o.optInt("chapterCount", files != null ? files.size() : 0));
        }
    }

    public final int manifestVersion;
    public final String generatedAt;
    public final List<Pack> packs;

    public PackManifest(int manifestVersion, String generatedAt, List<Pack> packs) {
        this.manifestVersion = manifestVersion;
        this.generatedAt = generatedAt == null ? "" : generatedAt;
        this.packs = packs;
    }

    /**
     * Returns the first pack with the id, so with duplicate ids the earliest wins; returns null if
     * none match.
     */
    public Pack find(String id) {
        for (Pack p : packs) if (p.id.equals(id)) return p;
        return null;
    }

    /**
     * section must not be null; packs whose section is null never match.
     */
    public List<Pack> section(String section) {
        List<Pack> out = new ArrayList<>();
        for (Pack p : packs) if (section.equals(p.section)) out.add(p);
        return out;
    }

    /**
     * A missing packs array gives an empty list, but any entry that is not an object makes
     * getJSONObject throw and fails the whole parse; manifestVersion defaults to 1.
     */
    public static PackManifest parse(String json) throws Exception {
        JSONObject root = new JSONObject(json);
        JSONArray arr = root.optJSONArray("packs");
        List<Pack> packs = new ArrayList<>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) packs.add(Pack.parse(arr.getJSONObject(i)));
        }
        return new PackManifest(root.optInt("manifestVersion", 1),
                root.optString("generatedAt"), packs);
    }
}
