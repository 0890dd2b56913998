/*
 * Lists offline content packs in a reading section and a translation section, shows each pack's
 * state and actions, and runs a debounced search. onCreate renders the cached manifest at once,
 * then PackSync.refresh swaps in a fresh manifest and renders again. While the page is resumed it
 * listens to PackDownloader: onProgress patches one row in place through the rows map, and onState
 * rebinds that row or rebuilds everything. Debounced searches and index-readiness retries go
 * through the main-thread handler, and onDestroy clears that handler.
 */
package com.dorralor.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Page for downloading, viewing and managing offline content packs.
 * The pack list is grouped by section (reading / translation); packs fetched over cellular
 * require an explicit confirmation.
 */
public class OfflineActivity extends AppCompatActivity implements PackDownloader.Listener {

    /**
     * Intent extra that limits the page to one section: "reading" or "translation" shows only that
     * section and null shows both. Any other string hides both sections, because neither equality
     * check in renderLists matches.
     */
    public static final String EXTRA_SECTION = "section";

    private LinearLayout listReading;
    private LinearLayout listTranslation;
    private LinearLayout searchResults;
    private TextView labelReading;
    private TextView labelTranslation;
    /**
     * Maps a pack id to its on-screen row so download callbacks can update a single row. Every
     * renderLists call clears and refills it. If one id appears in both sections, the reading row
     * is stored, because reading is bound second and overwrites the entry.
     */
    private final Map<String, View> rows = new HashMap<>();

    /**
     * Stays null until a cached manifest exists or the refresh callback delivers one. While it is
     * null, the lists show only the checking note.
     */
    private PackManifest manifest;
    private String sectionFilter;
    /**
     * Holds the last scheduled debounced search so the next keystroke can cancel it before posting
     * a new one.
     */
    private Runnable searchLater;
    /**
     * Carries the search debounce and the index-readiness retries, so a single
     * removeCallbacksAndMessages(null) in onDestroy cancels all of them.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline);
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        listReading = findViewById(R.id.listReading);
        listTranslation = findViewById(R.id.listTranslation);
        searchResults = findViewById(R.id.searchResults);
        labelReading = findViewById(R.id.labelReading);
        labelTranslation = findViewById(R.id.labelTranslation);
        sectionFilter = getIntent().getStringExtra(EXTRA_SECTION);

        TextView version = findViewById(R.id.offlineVersionText);
        version.setText(getString(R.string.offline_current_version, currentVersionName()));
        findViewById(R.id.offlineVersionUpdate).setOnClickListener(v ->
                UpdateChecker.check(this, true));

        EditText search = findViewById(R.id.searchInput);
        // The keyboard search action runs the query at once, skipping the 280 ms delay. It does
        // not cancel a debounced run that is already pending.
        search.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                runSearch(v.getText().toString());
                return true;
            }
            return false;
        });
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                // Each edit cancels the previous pending run and schedules a new one. Typing "abc"
                // quickly therefore runs a single search for "abc", 280 ms after the last key.
                if (searchLater != null) main.removeCallbacks(searchLater);
                // Captures the text as of this edit, so the delayed run searches exactly what was
                // typed at that moment.
                final String q = s == null ? "" : s.toString();
                searchLater = () -> runSearch(q);
                main.postDelayed(searchLater, 280);
            }
        });

        // Show what we already know immediately, then refresh and reconcile in the background.
        manifest = PackStore.cachedManifest(this);
        // If no manifest is cached yet, this shows only the checking note.
        renderLists();

        // The callback replaces the manifest wholesale and rebuilds both lists. The toast appears
        // only when updateCount is above zero.
        PackSync.refresh(this, NetworkStatus.isWifi(this), (fresh, updateCount) -> {
            manifest = fresh;
            renderLists();
            if (updateCount > 0) {
                Toast.makeText(this, getString(R.string.offline_updates_found, updateCount),
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered only while resumed, so callbacks touch only a visible page.
        // Rendering here picks up installs and deletions that happened while the page was paused.
        PackDownloader.get().addListener(this);
        renderLists();
    }

    @Override
    protected void onPause() {
        // Unregisters before super.onPause so no progress or state callback arrives after the page
        // is paused.
        PackDownloader.get().removeListener(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Drops a pending search and the retry that waits for the index.
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // ---------------------------------------------------------------- render

    private void renderLists() {
        // Clears both lists and the rows map first, so row views from an earlier manifest never
        // receive later progress updates.
        listReading.removeAllViews();
        listTranslation.removeAllViews();
        rows.clear();

        boolean wantReading = sectionFilter == null
                || "reading".equals(sectionFilter);
        boolean wantTranslation = sectionFilter == null
                || "translation".equals(sectionFilter);

        labelReading.setVisibility(wantReading ? View.VISIBLE : View.GONE);
        listReading.setVisibility(wantReading ? View.VISIBLE : View.GONE);
        labelTranslation.setVisibility(wantTranslation ? View.VISIBLE : View.GONE);
        listTranslation.setVisibility(wantTranslation ? View.VISIBLE : View.GONE);

        // Without a manifest, only the reading list gets a note. With the filter set to
        // "translation", the page shows nothing until a manifest arrives.
        if (manifest == null) {
            if (wantReading) listReading.addView(note(getString(R.string.offline_checking)));
            return;
        }
        if (wantTranslation) {
            bindSection(listTranslation, manifest.section("translation"));
        }
        if (wantReading) {
            // Only reading packs pass through the exegesis filter; translation packs are shown
            // unfiltered.
            bindSection(listReading, visibleReadingPacks(manifest.section("reading")));
        }
    }

    /**
     * Builds the muted placeholder text. setTextSize takes sp units, while setPadding takes
     * pixels.
     */
    private TextView note(String text) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextColor(getResources().getColor(R.color.muted));
        t.setTextSize(13);
        t.setPadding(4, 8, 4, 8);
        return t;
    }

    /**
     * Keeps manifest order and drops packs ExegesisCoverage rejects. A null list yields an empty
     * list, which bindSection shows as the empty-section note.
     */
    private List<PackManifest.Pack> visibleReadingPacks(List<PackManifest.Pack> packs) {
        List<PackManifest.Pack> visible = new ArrayList<>();
        if (packs == null) return visible;
        for (PackManifest.Pack pack : packs) {
            if (ExegesisCoverage.isExegesisPack(this, pack)) visible.add(pack);
        }
        return visible;
    }

    /**
     * A null or empty list produces one note row instead of pack rows.
     */
    private void bindSection(LinearLayout container, List<PackManifest.Pack> packs) {
        if (packs == null || packs.isEmpty()) {
            container.addView(note(getString(R.string.offline_empty_section)));
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        for (PackManifest.Pack pack : packs) {
            // Inflating with attachToRoot false gives the row the container's layout params; it is
            // then added explicitly.
            View row = inflater.inflate(R.layout.item_pack, container, false);
            bindRow(row, pack);
            container.addView(row);
            rows.put(pack.id, row);
        }
    }

    private void bindRow(View row, PackManifest.Pack pack) {
        TextView title = row.findViewById(R.id.packTitle);
        TextView meta = row.findViewById(R.id.packMeta);
        ProgressBar progress = row.findViewById(R.id.packProgress);
        TextView open = row.findViewById(R.id.btnOpen);
        TextView action = row.findViewById(R.id.btnAction);
        TextView pause = row.findViewById(R.id.btnPause);
        TextView delete = row.findViewById(R.id.btnDelete);

        title.setText(pack.title);

        // These flags are read once per bind, so the row reflects state only as of this call until
        // onState or renderLists binds it again.
        boolean installed = PackStore.isInstalled(this, pack.id);
        boolean update = PackStore.hasUpdate(this, pack);
        boolean active = PackDownloader.get().isBusy(pack.id);
        boolean paused = PackDownloader.get().isPaused(pack.id);
        boolean bundled = PackStore.isBundled(this, pack.id);
        boolean overlay = PackStore.hasOverlay(this, pack.id);

        // Label precedence is running, then paused, then update, then bundled, then installed,
        // then none. For example, a paused pack that also has an update shows paused. An installed
        // bundled pack with an overlay shows installed, not bundled.
        String state = active && !paused ? getString(R.string.offline_status_running)
                : paused ? getString(R.string.offline_status_paused)
                : update ? getString(R.string.offline_status_update)
                : (installed && bundled && !overlay) ? getString(R.string.offline_status_bundled)
                : installed ? getString(R.string.offline_status_installed)
                : getString(R.string.offline_status_none);
        meta.setText(formatSize(pack.bytes) + "  ·  " + state);

        boolean showBar = active && !paused;
        progress.setVisibility(showBar ? View.VISIBLE : View.GONE);
        // Sets the bar only for the downloader's current pack. Example: 3,000,000 done of
        // 12,000,000 gives 300,000,000 / 12,000,000 = 25. The multiplication is done in long,
        // Math.min caps the result at 100, and a total of 0 leaves the bar unchanged.
        if (showBar && pack.id.equals(PackDownloader.get().currentId())) {
            long total = PackDownloader.get().progressTotal();
            long done = PackDownloader.get().progressDone();
            if (total > 0) progress.setProgress((int) Math.min(100, done * 100 / total));
        }

        open.setVisibility(installed ? View.VISIBLE : View.GONE);
        // Delete appears only when the pack is installed and has an overlay, so a bundled pack
        // without an overlay cannot be deleted here.
        delete.setVisibility(installed && overlay ? View.VISIBLE : View.GONE);
        pause.setVisibility(active && !paused ? View.VISIBLE : View.GONE);

        // Shows Resume when paused, hides the button while running, and otherwise shows Update,
        // then Download if not installed. Resume, Update and Download all lead to startDownload.
        if (paused) {
            action.setText(R.string.offline_resume);
            action.setVisibility(View.VISIBLE);
        } else if (active) {
            action.setVisibility(View.GONE);
        } else if (update) {
            action.setText(R.string.offline_update);
            action.setVisibility(View.VISIBLE);
        } else if (!installed) {
            action.setText(R.string.offline_download);
            action.setVisibility(View.VISIBLE);
        } else {
            action.setVisibility(View.GONE);
        }

        // Listeners are set again on every bind, replacing the previous ones and capturing the
        // current pack object.
        open.setOnClickListener(v -> openPack(pack));
        action.setOnClickListener(v -> startDownload(pack));
        pause.setOnClickListener(v -> PackDownloader.get().pause(pack.id));
        delete.setOnClickListener(v -> confirmDelete(pack));
    }

    // ---------------------------------------------------------------- actions

    private void startDownload(PackManifest.Pack pack) {
        // With no network, only a toast is shown. On cellular-only, the dialog enqueues with true
        // only after the user agrees, and cancel does nothing. Otherwise the pack is enqueued with
        // false.
        if (!NetworkStatus.isOnline(this)) {
            Toast.makeText(this, R.string.offline_need_network, Toast.LENGTH_LONG).show();
            return;
        }
        if (NetworkStatus.isCellularOnly(this)) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.offline_wifi_preferred)
                    .setPositiveButton(R.string.offline_use_cellular, (d, w) ->
                            PackDownloader.get().enqueue(this, pack, true))
                    .setNegativeButton(R.string.offline_cancel, null)
                    .show();
            return;
        }
        PackDownloader.get().enqueue(this, pack, false);
    }

    private void confirmDelete(PackManifest.Pack pack) {
        boolean bundled = PackStore.isBundled(this, pack.id);
        // A bundled pack gets the revert wording; deletePack is called the same way in both cases,
        // and the list is rebuilt afterwards.
        int message = bundled ? R.string.offline_confirm_revert : R.string.offline_confirm_delete;
        new AlertDialog.Builder(this)
                .setMessage(getString(message, pack.title))
                .setPositiveButton(R.string.offline_delete, (d, w) -> {
                    PackStore.deletePack(this, pack.id);
                    renderLists();
                })
                .setNegativeButton(R.string.offline_cancel, null)
                .show();
    }

    private void openPack(PackManifest.Pack pack) {
        Intent i = new Intent(this, OfflineReaderActivity.class);
        i.putExtra(OfflineReaderActivity.EXTRA_PACK_ID, pack.id);
        // The title travels under HomeActivity's extra key.
        i.putExtra(HomeActivity.EXTRA_TITLE, pack.title);
        startActivity(i);
    }

    // ---------------------------------------------------------------- search

    private void runSearch(String query) {
        // A null query counts as empty, and the text is trimmed. An empty result hides the results
        // panel without searching.
        String q = query == null ? "" : query.trim();
        searchResults.removeAllViews();
        if (q.isEmpty()) {
            searchResults.setVisibility(View.GONE);
            return;
        }
        // Search index not ready yet: show a note and retry shortly if the query is unchanged.
        if (!PackStore.isSearchReady()) {
            searchResults.setVisibility(View.VISIBLE);
            searchResults.addView(note(getString(R.string.offline_search_preparing)));
            // Retries every 400 ms while the index is not ready, but only while the trimmed input
            // still equals q. If the text changed, the retry is dropped and the debounced search
            // for the new text takes over.
            main.postDelayed(() -> {
                EditText input = findViewById(R.id.searchInput);
                if (input != null && q.equals(input.getText().toString().trim())) runSearch(q);
            }, 400);
            return;
        }
        List<PackSearch.Hit> hits = PackSearch.search(this, q, 40);
        searchResults.setVisibility(View.VISIBLE);
        // An empty hit list shows the no-results note instead of rows.
        if (hits.isEmpty()) {
            searchResults.addView(note(getString(R.string.offline_no_results)));
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(this);
        for (PackSearch.Hit hit : hits) {
            View row = inflater.inflate(R.layout.item_search, searchResults, false);
            ((TextView) row.findViewById(R.id.hitTitle)).setText(hit.title);
            ((TextView) row.findViewById(R.id.hitSnippet)).setText(hit.snippet);
            // Each row captures its own hit, so a tap opens that hit's url and title.
            row.setOnClickListener(v -> Navigator.openLocal(this, hit.url, hit.title));
            searchResults.addView(row);
        }
    }

    // ---------------------------------------------------------------- helpers

    private String currentVersionName() {
        try {
            // If the package lookup throws anything, a fixed version string is shown instead.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "1.1.3";
        }
    }

    private String formatSize(long bytes) {
        // Sizes below 0.1 MB (104,857.6 bytes) show as whole KB. For example, 51,200 bytes is
        // about 0.049 MB and displays as "50 KB". Larger sizes pass the MB value to the resource
        // format.
        double mb = bytes / 1048576.0;
        if (mb < 0.1) return String.format(Locale.US, "%.0f KB", bytes / 1024.0);
        return getString(R.string.offline_size_mb, mb);
    }

    // ---------------------------------------------------------------- progress

    @Override
    public void onProgress(String packId, long done, long total) {
        // Ignores ids without a rendered row. Example: 5,242,880 done of 10,485,760 sets the bar
        // to 50 and the meta to both sizes plus the running label. That text stays until the row
        // is bound again.
        View row = rows.get(packId);
        if (row == null) return;
        ProgressBar bar = row.findViewById(R.id.packProgress);
        bar.setVisibility(View.VISIBLE);
        if (total > 0) bar.setProgress((int) Math.min(100, done * 100 / total));
        TextView meta = row.findViewById(R.id.packMeta);
        meta.setText(formatSize(done) + " / " + formatSize(total) + "  ·  "
                + getString(R.string.offline_status_running));
    }

    @Override
    public void onState(String packId, String state, String error) {
        // Only the ERROR state with a non-null message produces a toast.
        if (PackDownloader.ERROR.equals(state) && error != null) {
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
        // A rendered pack is rebound alone from its manifest entry, and nothing changes if find
        // returns null. An unrendered id, or a null manifest, triggers a full rebuild.
        if (rows.containsKey(packId) && manifest != null) {
            PackManifest.Pack pack = manifest.find(packId);
            View row = rows.get(packId);
            if (pack != null && row != null) bindRow(row, pack);
        } else {
            renderLists();
        }
    }
}
