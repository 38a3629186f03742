package com.solsazo.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookshelfTest extends AppTest {

    @Test
    public void startShowsTheShelf() {
        MainActivity activity = startApp();
        for (int id : new int[]{R.id.btn_book1, R.id.btn_book2, R.id.btn_book3}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }
}
