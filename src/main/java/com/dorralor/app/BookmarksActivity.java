/*
 * Shows the stored bookmarks newest first, opens one on tap and deletes one from its row button.
 * Each onResume reloads from Bookmarks. reload refills the shared items list, notifies the adapter
 * and switches between the list and the empty view.
 */
package com.dorralor.app;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/* 收藏列表页：列表展示 + 点击直开 + 删除。 */
public class BookmarksActivity extends AppCompatActivity {
    private ListView list;
    private TextView empty;
    private final List<Bookmarks.Item> items = new ArrayList<>();
    private Adapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmarks);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        empty = findViewById(R.id.emptyView);
        list = findViewById(R.id.bookmarkList);
        adapter = new Adapter();
        list.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here, not only in onCreate, picks up bookmarks that changed while another
        // screen was in front.
        reload();
    }

    private void reload() {
        // The adapter reads this same list, so it is refilled in place and then followed by
        // notifyDataSetChanged.
        items.clear();
        items.addAll(Bookmarks.list(this));
        adapter.notifyDataSetChanged();
        boolean isEmpty = items.isEmpty();
        empty.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        list.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    private class Adapter extends BaseAdapter {
        /**
         * The date is a Chinese long form, and month and day have no leading zeros.
         */
        private final SimpleDateFormat fmt = new SimpleDateFormat("yyyy年M月d日", Locale.CHINA);
        private final LayoutInflater li = LayoutInflater.from(BookmarksActivity.this);

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Bookmarks.Item getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids, so an id names a different bookmark after a reload.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // Rows are recycled, so every text and listener below is set again on each call. This
            // keeps a reused row from holding another bookmark's data.
            if (row == null) row = li.inflate(R.layout.item_bookmark, parent, false);

            Bookmarks.Item it = getItem(position);
            ((TextView) row.findViewById(R.id.bmTitle)).setText(it.title);

            String meta = fmt.format(new Date(it.createdAt));
            try {
                String path = Uri.parse(it.url).getPath();
                // An empty path or "/" adds nothing, so a site root shows only its date. Any other
                // path comes first, then a middle dot, then the date.
                if (path != null && !path.isEmpty() && !"/".equals(path))
                    meta = path + "  ·  " + meta;
            } catch (Exception ignored) { /* URI 异常 -> 仅显示日期 */ }
            ((TextView) row.findViewById(R.id.bmMeta)).setText(meta);

            // Tapping reopens the page with restore set to true, and Navigator then picks the
            // offline or the online reader.
            row.setOnClickListener(v -> Navigator.openUrl(BookmarksActivity.this, it.url, it.title, true));
            row.findViewById(R.id.bmDelete).setOnClickListener(v -> {
                Bookmarks.remove(BookmarksActivity.this, it.url);
                // Reloading after the delete refreshes both the rows and the empty-state toggle.
                reload();
            });
            return row;
        }
    }
}
