/*
 * Lists the bookmarks kept as one JSON object in the default SharedPreferences, under the name
 * passed in the "prefName" intent extra, and lets the user pick, delete or edit them. onCreate
 * parses that object into bookmarkData, and createDataSet turns it into RowData items with the
 * newest key first. The adapter shows those items in a RecyclerView. The two swipe callbacks
 * change both the list and bookmarkData, then write the whole object back under prefKey. Tapping a
 * row returns its page index as "pageIndex" with RESULT_OK, while the back key and the cancel
 * button return RESULT_CANCELED.
 */
package com.solsazo.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkActivity extends AppCompatActivity {
    RecyclerView recycler;
    CellRecycleViewAdapter adapter;
    List<RowData> list;

    private Drawable deleteIcon;
    /**
     * Maps each numeric string key to an object with an int "pageIdx" and a string "reference". It
     * is the copy that gets saved, and the list holds the same entries in sorted order.
     */
    private JSONObject bookmarkData = null;
    private int deleteIconIntrinsicWidth = -1;
    private int deleteIconIntrinsicHeight = -1;
    private ColorDrawable background = new ColorDrawable();
    private int leftBackgroundColor = Color.parseColor("#f44336");
    /**
     * Preference name taken from the "prefName" extra; every read and write of the bookmarks uses
     * it.
     */
    private String prefKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bookmark);

        recycler = findViewById(R.id.listview);

        Intent intent = getIntent();
        prefKey = intent.getStringExtra("prefName");

        // しおり読み込んで
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // When nothing is stored yet, the default "{}" gives an empty object and so an empty list.
        // Stored text that can't be parsed falls back to an empty object too.
        String bookmarkStr = pref.getString(prefKey, "{}");
        try {
            bookmarkData = new JSONObject(bookmarkStr);
        } catch (JSONException e) {
            bookmarkData = new JSONObject();
            e.printStackTrace();
        }

        try {
            list = createDataSet();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        adapter = new CellRecycleViewAdapter(list);

        recycler.setHasFixedSize(true);

        RecyclerView.LayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recycler.setLayoutManager(manager);
        recycler.setAdapter(adapter);

        final SwipeController swipeController = new SwipeController(new SwipeControllerActions() {
            @Override
            public void onRightClicked(int position) {
                // The row is removed from the list and the adapter is told at the same position,
                // then the matching JSON key is removed through the row's key. The whole object is
                // rewritten, and apply() saves it without blocking.
                RowData removed = list.remove(position);
                adapter.notifyItemRemoved(position);
                bookmarkData.remove(removed.getKey());

                // save
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                pref.edit().putString(prefKey, bookmarkData.toString()).apply();
            }

            @Override
            public void onLeftClicked(int position) {
                RowData target = list.get(position);

                EditText editView = new EditText(BookmarkActivity.this);
                editView.setText(target.getDescription());

                AlertDialog dlg = new AlertDialog.Builder(BookmarkActivity.this)
                        .setTitle("しおりの編集")
                        .setMessage("\nメモ")
                        .setView(editView)
                        .setPositiveButton("決定", (dialogInterface, i) -> {
                            // This local object shadows the field and becomes the replacement
                            // entry, so the field is reached through BookmarkActivity.this.
                            JSONObject bookmarkData = new JSONObject();
                            try {
                                String desc = editView.getText().toString();
                                // An empty memo becomes the default label; for example, page index
                                // 9 with book 1 gives "ページ2".
                                if (desc.length() == 0) {
                                    desc = "ページ" + getPageNumberString(BookmarkActivity.this, target.getPageIndex());
                                }
                                bookmarkData.put("pageIdx", target.getPageIndex());
                                bookmarkData.put("reference", desc);

                                target.setDescription(desc);
                                // Putting the entry under the row's existing key replaces the old
                                // entry, so the row keeps its key and its place in the sort order.
                                BookmarkActivity.this.bookmarkData.put(target.getKey(), bookmarkData);
                                adapter.notifyItemChanged(position);

                                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BookmarkActivity.this);
                                pref.edit().putString(prefKey, BookmarkActivity.this.bookmarkData.toString()).apply();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        })
                        .setNegativeButton("キャンセル", (dialogInterface, i) -> {

                        })
                        .create();
                // Converts 15 dp of horizontal padding to pixels, so density 2.0 gives 30 px; the
                // vertical padding is zero.
                float density = getResources().getDisplayMetrics().density;
                int hPadding = (int) (15 * density);
                int vPadding = (int) (0 * density);
                dlg.setView(editView, hPadding, vPadding, hPadding, vPadding);

                dlg.show();
            }
        });

        // The ItemTouchHelper turns swipe gestures on the list into calls to swipeController.
        ItemTouchHelper itemTouchhelper = new ItemTouchHelper(swipeController);
        itemTouchhelper.attachToRecyclerView(recycler);

        // Passes each draw pass of the list to swipeController so it can paint its own drawing
        // under the rows.
        recycler.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                swipeController.onDraw(c);
            }
        });

        // Like the back key, this finishes with RESULT_CANCELED and no result intent.
        findViewById(R.id.rc_cancel).setOnClickListener(view -> {
            setResult(Activity.RESULT_CANCELED);
            finish();
        });
    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Returns an empty list when there are no bookmarks; otherwise it builds one RowData per key.
     * It throws JSONException if an entry is not an object or lacks "pageIdx" or "reference".
     */
    private List<RowData> createDataSet() throws JSONException {
        List<RowData> list = new ArrayList<>();
        if (bookmarkData.length() == 0) {
            return list;
        }

        List<String> l = new ArrayList<>();
        for (int i = 0; i < bookmarkData.names().length(); i++) {
            l.add(bookmarkData.names().getString(i));
        }

        // newest key (largest number) first
        Collections.sort(l, new Comparator<String>() {

            // Keys are compared as longs, so "20" comes before "3" in descending order, the
            // reverse of string order. A key that is not a decimal long throws
            // NumberFormatException.
            public int compare(final String id1, final String id2) {
                long id1l = Long.parseLong(id1);
                long id2l = Long.parseLong(id2);
                if (id1l > id2l)
                    return -1;
                else if (id1l < id2l)
                    return 1;
                else
                    return 0;
            }
        });

        for (int i = 0; i < l.size(); i += 1) {
            JSONObject data = bookmarkData.getJSONObject(l.get(i));

            RowData rd = new RowData();
            rd.setPageIndex(data.getInt("pageIdx"));
            rd.setDescription(data.getString("reference"));
            rd.setKey(l.get(i));

            list.add(rd);
        }

        return list;
    }

    /**
     * Turns a page index into its label: the leading pages get roman numerals and later pages get
     * numbers counted from zero. With "kSelectingBook" equal to 2, indices 1–4 give ⅰ–ⅳ and index
     * 5 gives "0". Otherwise (the default is 1), indices 1–6 give ⅰ–ⅵ, index 7 gives "0" and index
     * 9 gives "2".
     */
    static String getPageNumberString(Context context, int index) {
        String[] rome = {"ⅰ", "ⅱ", "ⅲ", "ⅳ", "ⅴ", "ⅵ", "ⅶ", "ⅷ", "ⅸ", "ⅹ"};
        String ret = "" + index;
        int selBook = PreferenceManager.getDefaultSharedPreferences(context).getInt("kSelectingBook", 1);
        if (selBook == 2) {
            ret = (index > 4 ? ("" + (index - 5)) : (rome[index - 1]));
        } else {
            ret = (index > 6 ? ("" + (index - 7)) : (rome[index - 1]));
        }
        return ret;
    }

    private String getBookmarkKey(int idx) throws JSONException {
        Iterator<String> it = bookmarkData.keys();
        while (it.hasNext()) {
            String key = it.next();

            JSONObject bi = bookmarkData.getJSONObject(key);
            if (bi.getInt("pageIdx") == idx)
                return key;
        }

        return null;
    }

    /**
     * One row's data; the key links the row back to its entry in bookmarkData.
     */
    class RowData {
        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setPageIndex(int idx) {
            pgIndex = idx;
        }

        public int getPageIndex() {
            return pgIndex;
        }

        public void setKey(String k) {
            key = k;
        }

        public String getKey() {
            return key;
        }

        private String key;
        private String description;
        private int pgIndex;
    }

    class CellViewHolder extends RecyclerView.ViewHolder {
        public TextView descriptionView;
        public TextView pageIndexView;

        public CellViewHolder(View v) {
            super(v);
            descriptionView = v.findViewById(R.id.description);
            pageIndexView = v.findViewById(R.id.pageindex);
        }
    }

    /**
     * The adapter holds the same list object as the activity, so removals in the swipe callback
     * show up in getItemCount.
     */
    class CellRecycleViewAdapter extends RecyclerView.Adapter<CellViewHolder> {
        public List<RowData> list;

        public CellRecycleViewAdapter(List<RowData> list) {
            this.list = list;
        }

        @NonNull
        @Override
        public CellViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.cardview, parent, false);
            return new CellViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(CellViewHolder holder, int position) {
            holder.descriptionView.setText(list.get(position).getDescription());
            // The page label uses the same numbering as the default memo text, with a "ページ"
            // prefix.
            holder.pageIndexView.setText("ページ" + getPageNumberString(BookmarkActivity.this, list.get(position).getPageIndex()));

            // The page index is read when the row is bound, and binding again replaces the
            // listener. A click returns that index as "pageIndex" with RESULT_OK and closes the
            // screen.
            int pg = list.get(position).getPageIndex();
            holder.itemView.setOnClickListener(view -> {
                Intent data = new Intent();
                data.putExtra("pageIndex", pg);
                setResult(Activity.RESULT_OK, data);
                finish();
            });
        }

        @Override
        public int getItemCount() {
            return list.size();
        }
    }


}
