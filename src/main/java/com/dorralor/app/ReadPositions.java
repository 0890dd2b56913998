/*
 * Keeps one saved reading position per page in a private SharedPreferences file, stored as a
 * single JSON object keyed by the normalized URL, plus the key of the most recent save. save reads
 * the whole map, replaces one entry and writes it all back along with the last key. get looks up
 * one entry, and last feeds the stored last key into get. The three public methods are static
 * synchronized, so their read-modify-write steps on the JSON string never interleave with each
 * other.
 */
package com.dorralor.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 阅读进度 —— 保存每页的滚动位置，支持返回后继续阅读。
 *
 * 存储：每个 URL 一份 {scrollY, title, updatedAt}。网页侧通过
 * window 滚动事件回报位置（见 ReaderActivity.JsBridge）；重新打开同一页面时恢复。
 */
public final class ReadPositions {
    /**
     * KEY_ALL holds the JSON map as a string; KEY_LAST holds the normalized URL from the latest
     * successful save.
     */
    private static final String PREF = "yuyang_positions";
    private static final String KEY_ALL = "byUrl";
    private static final String KEY_LAST = "lastUrl";

    /**
     * One decoded entry; get fills it with optString/optInt/optLong, so missing keys come back as
     * "" or 0 rather than throwing.
     */
    public static final class Item {
        public final String url;
        public final String title;
        public final int scrollY;
        public final long updatedAt;

        public Item(String url, String title, int scrollY, long updatedAt) {
            this.url = url;
            this.title = title;
            this.scrollY = scrollY;
            this.updatedAt = updatedAt;
        }
    }

    private ReadPositions() {}

    /**
     * An empty normalized URL stores nothing. Negative offsets are clamped, so scrollY -12 is
     * stored as 0. Saving the same page again replaces its entry and refreshes updatedAt. apply()
     * writes in the background.
     */
    public static synchronized void save(Context ctx, String url, String title, int scrollY) {
        String base = Site.normalize(url);
        if (base.isEmpty()) return;
        try {
            SharedPreferences sp = prefs(ctx);
            JSONObject all = new JSONObject(sp.getString(KEY_ALL, "{}"));
            JSONObject entry = new JSONObject();
            entry.put("url", base);
            entry.put("title", title == null ? "" : title);
            entry.put("scrollY", Math.max(0, scrollY));
            entry.put("updatedAt", System.currentTimeMillis());
            all.put(base, entry);
            sp.edit().putString(KEY_ALL, all.toString())
                    .putString(KEY_LAST, base)
                    .apply();
        } catch (JSONException ignored) {
            // 损坏的数据：放弃本次保存，不崩溃。
        }
    }

    public static synchronized Item get(Context ctx, String url) {
        String base = Site.normalize(url);
        try {
            JSONObject all = new JSONObject(prefs(ctx).getString(KEY_ALL, "{}"));
            // Null when no entry exists for the normalized key, and also when the stored JSON
            // cannot be parsed.
            if (!all.has(base)) return null;
            JSONObject e = all.getJSONObject(base);
            return new Item(e.optString("url"), e.optString("title"),
                    e.optInt("scrollY"), e.optLong("updatedAt"));
        } catch (JSONException ignored) {
            return null;
        }
    }

    public static synchronized Item last(Context ctx) {
        String base = prefs(ctx).getString(KEY_LAST, "");
        // Null until a save has happened; after that, get may still return null if the stored map
        // can no longer be read.
        if (base == null || base.isEmpty()) return null;
        return get(ctx, base);
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }
}
