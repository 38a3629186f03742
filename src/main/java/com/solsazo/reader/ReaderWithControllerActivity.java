/*
 * Opens the PDF file named by the fileName extra with PdfRenderer and shows one page at a time as
 * a bitmap. Its buttons step through the pages, bookmark the current page and pick a bookmark from
 * BookmarkActivity. pageIndex is the 0-based page shown and is changed only by showPage. Bookmarks
 * store it 1-based in preferences under the file's name, and the bookmark screen's result is
 * turned back to 0-based. The descriptor and renderer opened in onCreate are closed in onDestroy.
 */
package com.solsazo.reader;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the PDF named by the "fileName" extra one page at a time. The controller turns the pages,
 * bookmarks the page shown and opens the bookmark list, kept under the file's name.
 */
public class ReaderWithControllerActivity extends AppCompatActivity {
    /**
     * Request code matched in onActivityResult to recognise the bookmark list's answer.
     */
    private static final int REQUEST_BOOKMARK = 1;

    /**
     * Kept open for as long as the renderer reads from it, and closed after it.
     */
    private ParcelFileDescriptor descriptor;
    private PdfRenderer renderer;
    /**
     * The file's name without its directory: the preferences key for this book's bookmarks, also
     * passed to BookmarkActivity as prefName.
     */
    private String prefName;
    /**
     * 0-based index of the page shown.
     */
    private int pageIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader);

        File file = new File(getIntent().getStringExtra("fileName"));
        prefName = file.getName();
        // If opening fails, a message is shown and the activity finishes; the return keeps
        // listeners from being set on a null renderer.
        try {
            descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "ファイルを開けませんでした。", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Out-of-range steps are ignored by showPage, so prev on page 0 or next on the last page
        // does nothing.
        findViewById(R.id.btn_prev).setOnClickListener(v -> showPage(pageIndex - 1));
        findViewById(R.id.btn_next).setOnClickListener(v -> showPage(pageIndex + 1));
        findViewById(R.id.btn_bookmark).setOnClickListener(v -> addBookmark());
        // The same prefName lets the list read the bookmarks this activity writes.
        findViewById(R.id.btn_bookmarks).setOnClickListener(v -> startActivityForResult(
                new Intent(this, BookmarkActivity.class).putExtra("prefName", prefName), REQUEST_BOOKMARK));

        showPage(0);
    }

    /**
     * Renders the page at index, counted from 0; one outside the file is ignored.
     */
    private void showPage(int index) {
        // A file with no pages fails this guard for index 0 and shows nothing.
        if (index < 0 || index >= renderer.getPageCount()) {
            return;
        }
        // Set only after the guard, so a rejected index leaves the current page.
        pageIndex = index;
        // try-with-resources closes the page, because PdfRenderer allows only one open page at a
        // time.
        try (PdfRenderer.Page page = renderer.openPage(index)) {
            Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
            // Null clip and transform render the whole page onto the whole bitmap.
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            ((ImageView) findViewById(R.id.page)).setImageBitmap(bitmap);
        }
        ((TextView) findViewById(R.id.page_label)).setText((index + 1) + " / " + renderer.getPageCount());
    }

    /**
     * Adds the page shown to the bookmarks, keyed by the time, with its page label as the memo.
     */
    private void addBookmark() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // A missing key gives "{}", so the first bookmark starts from an empty object; stored
            // text that is not JSON throws and nothing is saved.
            JSONObject bookmarks = new JSONObject(pref.getString(prefName, "{}"));
            JSONObject bookmark = new JSONObject();
            // Stored 1-based: page index 2 is saved as 3.
            bookmark.put("pageIdx", pageIndex + 1);
            bookmark.put("reference", "ページ" + BookmarkActivity.getPageNumberString(this, pageIndex + 1));
            // Keyed by the current time in milliseconds; a second bookmark in the same millisecond
            // replaces the first.
            bookmarks.put(String.valueOf(System.currentTimeMillis()), bookmark);
            pref.edit().putString(prefName, bookmarks.toString()).apply();
            Toast.makeText(this, "しおりを追加しました。", Toast.LENGTH_SHORT).show();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled list, or one returning no data, leaves the page as it is.
        if (requestCode == REQUEST_BOOKMARK && resultCode == RESULT_OK && data != null) {
            // The list returns the stored 1-based page, so 3 shows index 2; a missing extra
            // defaults to 1, the first page.
            showPage(data.getIntExtra("pageIndex", 1) - 1);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closed before its descriptor; both are null-checked because a failed open finishes
        // before they are set.
        if (renderer != null) {
            renderer.close();
        }
        try {
            if (descriptor != null) {
                descriptor.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
