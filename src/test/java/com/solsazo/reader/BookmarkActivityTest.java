/*
 * Drives BookmarkActivity under Robolectric against three bookmarks stored under book.pdf. It
 * checks the order and page labels, the tap result, swipe-to-delete, swipe-to-edit, cancel and
 * back, and stored text that is not JSON. Touches go to the list as raw MotionEvents, each
 * followed by a frame, so SwipeController's drag, settle and tap path runs through
 * ItemTouchHelper.
 */
package com.solsazo.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BookmarkActivityTest extends AppTest {
    BookmarkActivity activity;
    RecyclerView list;

    @Before
    public void storeBookmarks() {
        // The keys are stored out of order, so the first test shows the list sorted by key, newest
        // first: 3000, 2000, 1000. commit writes before the activity reads.
        prefs.edit().putString("book.pdf", "{\"1000\":{\"pageIdx\":1,\"reference\":\"表紙\"},"
                + "\"3000\":{\"pageIdx\":8,\"reference\":\"第1章\"},\"2000\":{\"pageIdx\":3,\"reference\":\"目次\"}}").commit();
    }

    void open() {
        // The prefName extra book.pdf makes the activity read these bookmarks.
        activity = Robolectric.buildActivity(BookmarkActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), BookmarkActivity.class).putExtra("prefName", "book.pdf")).setup().get();
        list = activity.findViewById(R.id.listview);
        // One frame lays out and draws the rows before any check.
        frame();
    }

    /**
     * One frame: the looper runs for 16 ms and the list is drawn, as the phone does.
     */
    void frame() {
        // The draw runs the list's item decorations, through which ItemTouchHelper calls
        // SwipeController.onChildDraw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    void touch(int action, long downTime, float x, float y) {
        // Every event of one gesture shares its downTime; the event time is the current uptime.
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
        frame();
    }

    /**
     * Swipes the row by a dozen steps of step px, lets it settle, then taps at x on the row.
     */
    void swipeAndTap(int row, int step, float x) {
        // y is the row's vertical middle.
        float y = list.getChildAt(row).getTop() + list.getChildAt(row).getHeight() / 2f;
        // Starting mid-list leaves room to move either way.
        float start = list.getWidth() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, start, y);
        // Twelve steps of 20 px move the finger 240 px; at density 1 the button is 100 px wide, so
        // the row opens.
        for (int i = 1; i <= 12; i++) {
            touch(MotionEvent.ACTION_MOVE, down, start + i * step, y);
        }
        touch(MotionEvent.ACTION_UP, down, start + 12 * step, y);
        // A second lets ItemTouchHelper's return animation finish, so clearView restores the open
        // offset before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        frame();
        // The tap is a new gesture with its own downTime.
        down = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, down, x, y);
        touch(MotionEvent.ACTION_UP, down, x, y);
    }

    String row(int position) {
        TextView memo = list.getChildAt(position).findViewById(R.id.description);
        TextView page = list.getChildAt(position).findViewById(R.id.pageindex);
        return memo.getText() + "/" + page.getText();
    }

    @Test
    public void listsNewestFirstWithPageLabels() {
        open();
        assertEquals(3, list.getChildCount());
        // Row 0 is key 3000 with pageIdx 8, labelled 1; pageIdx 3 and 1 get the labels ⅲ and ⅰ.
        assertEquals("第1章/ページ1", row(0));
        assertEquals("目次/ページⅲ", row(1));
        assertEquals("表紙/ページⅰ", row(2));
    }

    @Test
    public void tapReturnsThePage() {
        open();
        // The second row is key 2000 with pageIdx 3, returned unchanged as the result.
        list.getChildAt(1).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(3, shadowOf(activity).getResultIntent().getIntExtra("pageIndex", 0));
    }

    @Test
    public void swipeLeftDeletes() throws Exception {
        open();
        // A swipe left, then a tap 10 px inside the right edge, hits row 0's delete button,
        // removing key 3000.
        swipeAndTap(0, -20, list.getWidth() - 10);
        assertEquals(2, activity.adapter.getItemCount());
        assertFalse(new JSONObject(prefs.getString("book.pdf", "")).has("3000"));
        assertTrue(new JSONObject(prefs.getString("book.pdf", "")).has("2000"));
    }

    void edit(int row, String memo, int button) {
        // A swipe right, then a tap 10 px from the left edge, hits the edit button, which opens
        // the memo dialog.
        swipeAndTap(row, 20, 10);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(memo);
        dialog.getButton(button).performClick();
        frame();
    }

    @Test
    public void swipeRightEditsTheMemo() throws Exception {
        open();
        // Negative leaves the memo unchanged; positive saves the new text.
        edit(1, "索引", AlertDialog.BUTTON_NEGATIVE);
        assertEquals("目次/ページⅲ", row(1));
        edit(1, "索引", AlertDialog.BUTTON_POSITIVE);
        assertEquals("索引/ページⅲ", row(1));
        // An empty memo falls back to the page label, both on screen and in storage.
        edit(1, "", AlertDialog.BUTTON_POSITIVE);
        assertEquals("ページⅲ/ページⅲ", row(1));
        assertEquals("ページⅲ", new JSONObject(prefs.getString("book.pdf", "")).getJSONObject("2000").getString("reference"));
    }

    @Test
    public void cancelAndBackReturnNothing() {
        open();
        // The cancel button finishes with RESULT_CANCELED and no page.
        activity.findViewById(R.id.rc_cancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // A fresh activity checks back the same way.
        open();
        activity.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void storedTextThatIsNotJsonIsAnEmptyList() {
        // Text that is not JSON gives an empty list instead of a crash.
        prefs.edit().putString("book.pdf", "しおり").commit();
        open();
        assertEquals(0, activity.adapter.getItemCount());
    }
}
