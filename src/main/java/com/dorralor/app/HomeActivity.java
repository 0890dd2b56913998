/*
 * Builds the home screen of section cards and links. Reading, translation and QA go through
 * Navigator.openSection, and login goes through openUrl with restore off. The bookmarks and
 * offline-download links start their activities directly. On creation it also runs an update check
 * and, on WiFi, a pack refresh.
 */
package com.dorralor.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/* 精简主页：阅读 / 翻译 / 问答 / 登录 / 收藏 / 离线下载。 */
public class HomeActivity extends AppCompatActivity {
    /**
     * Navigator uses these same extra keys to pass the url, the title and the restore flag to both
     * readers.
     */
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_RESTORE = "restore";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        findViewById(R.id.cardReading).setOnClickListener(v ->
                Navigator.openSection(this, "reading", Site.PATH_READING, getString(R.string.section_reading)));
        findViewById(R.id.cardTranslation).setOnClickListener(v ->
                Navigator.openSection(this, "translation", Site.PATH_TRANSLATION, getString(R.string.section_translation)));
        findViewById(R.id.cardQa).setOnClickListener(v ->
                Navigator.openSection(this, "qa", Site.PATH_QA, getString(R.string.section_qa)));
        findViewById(R.id.cardLogin).setOnClickListener(v ->
                Navigator.openUrl(this, Site.mobile(Site.PATH_LOGIN), getString(R.string.section_login), false));

        findViewById(R.id.openBookmarks).setOnClickListener(v ->
                startActivity(new Intent(this, BookmarksActivity.class)));
        findViewById(R.id.openOffline).setOnClickListener(v ->
                startActivity(new Intent(this, OfflineActivity.class)));

        TextView version = findViewById(R.id.versionFooter);
        version.setText(getString(R.string.current_version_check, currentVersionName()));
        // A footer tap passes true to UpdateChecker.check, unlike the automatic call made when the
        // screen is created.
        version.setOnClickListener(v -> UpdateChecker.check(this, true));

        UpdateChecker.check(this);
        // No refresh starts when the active network is not WiFi, including cellular-only
        // connections.
        if (NetworkStatus.isWifi(this)) PackSync.refresh(this, true, null);
    }

    private String currentVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception ignored) {
            return "1.1.3";
        }
    }
}
