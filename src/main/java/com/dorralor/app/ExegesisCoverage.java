/*
 * Loads, once per process, the book names listed under "books" in a bundled JSON asset, then
 * answers whether a book or a reading pack is covered by them. The first call caches an
 * unmodifiable set. If the read fails, that set is empty or partial, and later calls never retry.
 */
package com.dorralor.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/* 读取随包的经典清单（books），结果缓存在内存中。 */
public final class ExegesisCoverage {
    private static final String ASSET = "offline/exegesis-coverage.json";
    private static Set<String> books;

    private ExegesisCoverage() {}

    public static synchronized Set<String> books(Context context) {
        if (books != null) return books;
        Set<String> loaded = new HashSet<>();
        try {
            InputStream in = context.getAssets().open(ASSET);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            PackStore.copy(in, out);
            in.close();
            JSONObject root = new JSONObject(out.toString("UTF-8"));
            JSONArray arr = root.optJSONArray("books");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    String book = arr.optString(i);
                    // optString gives "" for an entry it cannot read, and that entry is skipped
                    // instead of being added as an empty name.
                    if (book != null && !book.isEmpty()) loaded.add(book);
                }
            }
        } catch (Exception ignored) {
            /* 读取失败时保留已读到的条目。 */
        }
        books = Collections.unmodifiableSet(loaded);
        return books;
    }

    public static boolean hasBook(Context context, String book) {
        return book != null && !book.isEmpty() && books(context).contains(book);
    }

    public static boolean isExegesisPack(Context context, PackManifest.Pack pack) {
        // A pack counts only when its section is "reading" and its work is a listed book. A null
        // pack returns false.
        return pack != null && "reading".equals(pack.section) && hasBook(context, pack.work);
    }
}
