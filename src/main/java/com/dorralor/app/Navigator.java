/*
 * Sends each content link to the offline reader when OfflineReaderActivity can resolve it.
 * Otherwise it goes to the online ReaderActivity if a network is present, and if not, a toast is
 * shown. openUrl first rewrites the URL through Site.rewriteToYuyang, while openSection builds it
 * with Site.mobile.
 */
package com.dorralor.app;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

/* 统一把所有内容跳转收口在此处。 */
public final class Navigator {
    private Navigator() {}

    /**
     * 通用 URL 跳转：本地已有则用离线阅读器，否则看网络有无。
     * @param restore 传给在线阅读器的 restore 标记
     */
    public static void openUrl(Activity from, String url, String title, boolean restore) {
        String normalized = Site.rewriteToYuyang(url, true);
        // The local copy is tried before connectivity is checked, so a downloaded page opens even
        // with no network.
        if (canOpenLocal(from, normalized)) {
            openLocal(from, normalized, title);
            return;
        }
        if (!NetworkStatus.isOnline(from)) {
            Toast.makeText(from, R.string.offline_page_unavailable, Toast.LENGTH_LONG).show();
            return;
        }
        openLive(from, normalized, title, restore);
    }

    /** 主页栏目点击：问答需在线；其余优先离线。 */
    public static void openSection(Activity from, String section, String defaultUrl, String title) {
        // Connectivity is read once here and reused by both branches below.
        boolean online = NetworkStatus.isOnline(from);
        // QA never checks for a local copy: when offline it shows a toast and returns, and when
        // online it opens the live reader.
        if ("qa".equals(section)) {
            if (!online) {
                Toast.makeText(from, R.string.offline_qa_requires_network, Toast.LENGTH_LONG).show();
                return;
            }
            openLive(from, Site.mobile(defaultUrl), title, false);
            return;
        }

        String url = Site.mobile(defaultUrl);
        if (canOpenLocal(from, url)) {
            openLocal(from, url, title);
            return;
        }
        if (!online) {
            Toast.makeText(from, R.string.offline_page_unavailable, Toast.LENGTH_LONG).show();
            return;
        }
        openLive(from, url, title, false);
    }

    public static void openLocal(Activity from, String url, String title) {
        Intent i = new Intent(from, OfflineReaderActivity.class);
        i.putExtra(HomeActivity.EXTRA_URL, url);
        i.putExtra(HomeActivity.EXTRA_TITLE, title);
        from.startActivity(i);
    }

    public static void openLive(Activity from, String url, String title, boolean restore) {
        Intent i = new Intent(from, ReaderActivity.class);
        i.putExtra(HomeActivity.EXTRA_URL, url);
        i.putExtra(HomeActivity.EXTRA_TITLE, title);
        i.putExtra(HomeActivity.EXTRA_RESTORE, restore);
        from.startActivity(i);
    }

    /**
     * Both entry points test the same URL string that they then pass to openLocal.
     */
    public static boolean canOpenLocal(Activity from, String url) {
        return OfflineReaderActivity.canResolve(from, url);
    }
}
