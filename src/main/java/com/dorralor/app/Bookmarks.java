/*
 * Keeps the bookmark list as one JSON array string in private SharedPreferences, loaded fresh on
 * every call and written back whole. add, remove and contains compare entries by their
 * Site.normalize form, so two URLs that normalize alike count as one bookmark. add puts the new
 * entry first and drops older matches, which keeps the array newest first. Every public method
 * synchronizes on the class, so toggle's check and write cannot interleave with another call in
 * the same process.
 */
package com.dorralor.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* 收藏：JSON 数组存 SharedPreferences；按归一后的 URL 去重。 */
public final class Bookmarks {
    private Bookmarks() {}

    /**
     * load and save both use PREF and KEY, so renaming either one leaves bookmarks that are
     * already stored unreachable.
     */
    private static final String PREF = "yuyang_bookmarks";
    private static final String KEY = "items";

    public static final class Item {
        public final String url;
        public final String title;
        public final long createdAt;

        public Item(String url, String title, long createdAt) {
            this.url = url;
            // A null or empty title falls back to the URL, so every item has text to display.
            this.title = title == null || title.isEmpty() ? url : title;
            this.createdAt = createdAt;
        }
    }

    /** 按收藏先后排序（最新在前）。 */
    public static synchronized List<Item> list(Context ctx) {
        List<Item> out = new ArrayList<>();
        try {
            JSONArray arr = load(ctx);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // optString and optLong return "" and 0 for a missing field, so a malformed entry
                // becomes an item with createdAt 0 instead of throwing.
                out.add(new Item(o.optString("url"), o.optString("title"), o.optLong("createdAt")));
            }
        } catch (JSONException e) {
            /* 空/损坏 -> 空列表 */
        }
        return out;
    }

    public static synchronized boolean contains(Context ctx, String url) {
        String key = Site.normalize(url);
        for (Item it : list(ctx))
            if (key.equals(Site.normalize(it.url))) return true;
        return false;
    }

    public static synchronized void add(Context ctx, String url, String title) {
        String key = Site.normalize(url);
        // A URL that normalizes to empty is not stored at all.
        if (key.isEmpty()) return;
        try {
            JSONArray arr = load(ctx);
            JSONArray next = new JSONArray();
            JSONObject first = new JSONObject();
            // The normalized form is saved instead of the raw url, so later contains and remove
            // calls match it again.
            first.put("url", key);
            first.put("title", title == null || title.isEmpty() ? key : title);
            first.put("createdAt", System.currentTimeMillis());
            next.put(first);

            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                // Skipping older entries with the same key moves a re-added page to the front
                // instead of storing it twice.
                if (key.equals(Site.normalize(o.optString("url")))) continue;
                next.put(o);
            }
            // save uses apply, so the disk write happens asynchronously, but the in-memory
            // preference updates at once and the next load sees it.
            save(ctx, next);
        } catch (JSONException e) {
            /* 写入失败则忽略 */
        }
    }

    public static synchronized void remove(Context ctx, String url) {
        String key = Site.normalize(url);
        try {
            JSONArray arr = load(ctx);
            JSONArray next = new JSONArray();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                if (key.equals(Site.normalize(o.optString("url")))) continue;
                next.put(o);
            }
            save(ctx, next);
        } catch (JSONException e) {
            /* ignore */
        }
    }

    /** 切换收藏态；返回 true 表示最终已收藏。 */
    public static synchronized boolean toggle(Context ctx, String url, String title) {
        if (contains(ctx, url)) {
            remove(ctx, url);
            return false;
        }
        add(ctx, url, title);
        // add ignores a URL that normalizes to empty, so this reports what was stored.
        return contains(ctx, url);
    }

    private static JSONArray load(Context ctx) throws JSONException {
        String raw = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).getString(KEY, "[]");
        return new JSONArray(raw);
    }

    private static void save(Context ctx, JSONArray arr) {
        ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                .edit().putString(KEY, arr.toString()).apply();
    }
}
