package com.dorralor.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/* 离线包清单同步：拉取站点清单并保存，统计可更新的包；autoUpdate 时排队下载。 */
public final class PackSync {

    /** Called on the main thread with the fresh manifest and how many installed packs it updates. */
    public interface Callback {
        void onRefreshed(PackManifest manifest, int updateCount);
    }

    private PackSync() {}

    /**
     * Runs off the main thread. A failed fetch or parse leaves the cached manifest as it was and
     * calls nothing.
     */
    public static void refresh(Context ctx, boolean autoUpdate, Callback callback) {
        Context app = ctx.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                String json = fetch(Site.PACKS_MANIFEST);
                PackManifest fresh = PackManifest.parse(json);
                PackStore.saveManifest(app, json);
                int updates = 0;
                for (PackManifest.Pack pack : fresh.packs) {
                    if (!PackStore.hasUpdate(app, pack)) continue;
                    updates++;
                    // Callers pass autoUpdate only on Wi-Fi.
                    if (autoUpdate) PackDownloader.get().enqueue(app, pack, false);
                }
                final int count = updates;
                if (callback != null) main.post(() -> callback.onRefreshed(fresh, count));
            } catch (Exception ignored) {
                /* 离线或站点出错：保留原清单 */
            }
        }, "yuyang-pack-sync").start();
    }

    /** GET as UTF-8 text; any status but 200 throws. */
    static String fetch(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(12000);
        conn.setReadTimeout(20000);
        conn.setRequestProperty("User-Agent", Site.USER_AGENT_TOKEN);
        try {
            int code = conn.getResponseCode();
            if (code != 200) throw new Exception("HTTP " + code);
            try (InputStream in = conn.getInputStream()) {
                return PackStore.readUtf8(in);
            }
        } finally {
            conn.disconnect();
        }
    }
}
