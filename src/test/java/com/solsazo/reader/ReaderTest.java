/*
 * Robolectric tests of ReaderWithControllerActivity on sample_r2.pdf, which openSample copies from
 * the app's assets into the PDF location before each test and then opens through the fileName
 * extra. Tests press the previous, next, bookmark and bookmark-list buttons, then read the page
 * label, shown as page / total, and the JSON the reader stores in shared preferences under the
 * PDF's file name.
 */
package com.solsazo.reader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest extends AppTest {
    ReaderWithControllerActivity reader;

    @Before
    public void openSample() throws Exception {
        File file = putPdf("sample_r2.pdf");
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("sample_r2.pdf")) {
            // REPLACE_EXISTING lets the asset overwrite a file already at that path, which
            // Files.copy would otherwise refuse with FileAlreadyExistsException.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        reader = Robolectric.buildActivity(ReaderWithControllerActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ReaderWithControllerActivity.class).putExtra("fileName", file.getAbsolutePath())).setup().get();
    }

    String page() {
        return ((TextView) reader.findViewById(R.id.page_label)).getText().toString();
    }

    void click(int id, int times) {
        for (int i = 0; i < times; i++) {
            reader.findViewById(id).performClick();
        }
    }

    @Test
    public void turnsPagesWithinTheFile() {
        Bitmap shown = ((BitmapDrawable) ((ImageView) reader.findViewById(R.id.page)).getDrawable()).getBitmap();
        assertEquals(420, shown.getWidth());
        assertEquals(Color.WHITE, shown.getPixel(10, 10));
        assertEquals("1 / 5", page());
        click(R.id.btn_prev, 1);
        assertEquals("1 / 5", page());
        // Previous on page 1 stays on 1, and six nexts from page 1 stop at 5 / 5, so turning is
        // clamped to the file's pages.
        click(R.id.btn_next, 6);
        assertEquals("5 / 5", page());
        click(R.id.btn_prev, 1);
        assertEquals("4 / 5", page());
    }

    @Test
    public void bookmarksThePageShown() throws Exception {
        long before = System.currentTimeMillis();
        click(R.id.btn_next, 2);
        click(R.id.btn_bookmark, 1);
        // One entry is expected, keyed by the bookmark time in milliseconds and holding pageIdx 3
        // for the page labelled 3 / 5 after two nexts.
        JSONObject bookmarks = new JSONObject(prefs.getString("sample_r2.pdf", "{}"));
        String key = bookmarks.keys().next();
        assertEquals(1, bookmarks.length());
        assertEquals(true, Long.parseLong(key) >= before);
        assertEquals(3, bookmarks.getJSONObject(key).getInt("pageIdx"));
        assertEquals("ページⅲ", bookmarks.getJSONObject(key).getString("reference"));
    }

    @Test
    public void showsThePagePickedInTheBookmarkList() {
        prefs.edit().putString("sample_r2.pdf", "{\"1\":{\"pageIdx\":4,\"reference\":\"図\"}}").commit();
        click(R.id.btn_bookmarks, 1);
        // The list is started for a result; the test builds BookmarkActivity from that intent
        // itself, clicks the first row and hands its result back through receiveResult, so pageIdx
        // 4 must show as 4 / 5.
        Intent request = shadowOf(reader).getNextStartedActivityForResult().intent;
        BookmarkActivity list = Robolectric.buildActivity(BookmarkActivity.class, request).setup().get();
        ((androidx.recyclerview.widget.RecyclerView) list.findViewById(R.id.listview)).getChildAt(0).performClick();
        shadowOf(reader).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals("4 / 5", page());
    }
}
