/*
 * Robolectric tests of the bookshelf screen: each test seeds shared preferences and PDF files,
 * starts MainActivity, then taps one of the three book buttons and checks button pictures, the
 * dialog shown, the progress view, stored preferences or the intent started. register writes the
 * keys a registered book is looked up by, and tap clicks a button and waits for the next dialog.
 * background and picture turn a drawable back into the resource id it was inflated from, so
 * pictures compare with R.drawable ids.
 */
package com.solsazo.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BookshelfTest extends AppTest {

    static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    static int picture(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /**
     * Book 1 with ISBN 111 gives book01-isbn=111, isbn111-serial=S-111 and isbn111-reg=true; the
     * book number follows a literal 0 in the first key.
     */
    void register(int book, String isbn) {
        prefs.edit().putString("book0" + book + "-isbn", isbn).putString("isbn" + isbn + "-serial", "S-" + isbn)
                .putBoolean("isbn" + isbn + "-reg", true).commit();
    }

    Dialog tap(MainActivity activity, int book) throws InterruptedException {
        activity.findViewById(book).performClick();
        return awaitDialog();
    }

    @Test
    public void startShowsTheShelfAndBackClosesTheApp() {
        MainActivity activity = startApp();
        for (int id : new int[]{R.id.btn_book1, R.id.btn_book2, R.id.btn_book3}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());

        // Back is acted on when the key comes up after a tracked down, so both events are sent
        // before the activity is expected to be finishing.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void picturesFollowTheStateOnEveryResume() throws Exception {
        // Book 1 is registered with its full PDF, book 2 has its full PDF but no registration, and
        // book 3 is registered without a PDF; the three expected backgrounds follow from these
        // states.
        register(1, "111");
        putPdf("ebook_r2.pdf");
        putPdf("ebook_book2.pdf");
        register(3, "333");
        MainActivity activity = startApp();
        assertEquals(R.drawable.bookshelf_book_ninsyou, background(activity.findViewById(R.id.btn_book1)));
        assertEquals(R.drawable.bookshelf_book2_stop, background(activity.findViewById(R.id.btn_book2)));
        assertEquals(R.drawable.bookshelf_book3_sample, background(activity.findViewById(R.id.btn_book3)));

        // Deleting the full PDF and passing through pause and resume must turn book 1 back to the
        // sample picture, so the pictures are worked out again on resume, not only at start.
        pdf("ebook_r2.pdf").delete();
        app.pause().resume();
        assertEquals(R.drawable.bookshelf_book_sample, background(activity.findViewById(R.id.btn_book1)));
    }

    @Test
    public void tapCopiesTheSampleAndShowsTheSampleDialogOnce() throws Exception {
        // An old-style PDF is put in place first; the tap must remove it and leave a non-empty
        // book2_sample_r2.pdf.
        putPdf(SuperFragment.OLD_PDF_LIST[0]);
        MainActivity activity = startApp();
        activity.findViewById(R.id.btn_book2).performClick();
        // A second click while the copy runs must not open a second dialog: exactly one dialog is
        // expected to have been shown.
        activity.findViewById(R.id.btn_book2).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
        Dialog dialog = awaitDialog();

        assertEquals(2, prefs.getInt("kSelectingBook", 0));
        assertFalse(pdf(SuperFragment.OLD_PDF_LIST[0]).exists());
        assertTrue(pdf("book2_sample_r2.pdf").length() > 0);
        assertEquals("登録する", text(dialog, R.id.dialog_btn2));
        assertEquals(R.drawable.bookshelf_dialog_header_txt2, picture((ImageView) dialog.findViewById(R.id.book_title)));
        assertEquals(R.drawable.bookshelf_dialog_img2, picture((ImageView) dialog.findViewById(R.id.book_cover)));
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void failedCopyLetsTheShelfBeTappedAgain() throws Exception {
        // The returned path stays in place for the first tap, which only has to end with the
        // progress hidden; once it is deleted, a later tap must produce sample_r2.pdf, so a failed
        // copy must not leave the shelf blocked.
        File folder = putPdf("");
        MainActivity activity = startApp();
        activity.findViewById(R.id.btn_book1).performClick();
        idleUntil(() -> activity.findViewById(R.id.progress).getVisibility() == View.GONE);

        folder.delete();
        tap(activity, R.id.btn_book1);
        assertTrue(pdf("sample_r2.pdf").exists());
    }

    @Test
    public void refusedTerminalRevokesTheRegistration() throws Exception {
        register(1, "111");
        putPdf("ebook_r2.pdf");
        MainActivity activity = startApp();
        Dialog failure = tap(activity, R.id.btn_book1);

        // The default is true, so this passes only when the flag is stored as false, not when it
        // is removed.
        assertFalse(prefs.getBoolean("isbn111-reg", true));
        assertEquals(R.drawable.bookshelf_book_stop, background(activity.findViewById(R.id.btn_book1)));
        closeLeadsToTheSecondFailure(failure);
    }

    /**
     * dialog_failure2, whose close button leads on to dialog_failure4.
     */
    void closeLeadsToTheSecondFailure(Dialog failure) throws InterruptedException {
        assertEquals("この端末の登録を確認できませんでした。", text(failure, R.id.message));
        failure.findViewById(R.id.dialog_close).performClick();
        assertTrue(text(awaitDialog(), R.id.message).startsWith("全文は読めません"));
    }

    @Test
    public void readSampleOpensTheReaderOnTheSample() throws Exception {
        MainActivity activity = startApp();
        // Book 3 with nothing stored shows the sample dialog; its first button must start the
        // reader with the sample's absolute path in the fileName extra.
        tap(activity, R.id.btn_book3).findViewById(R.id.dialog_btn1).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReaderWithControllerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(pdf("jintai_r4_sample.pdf").getAbsolutePath(), intent.getStringExtra("fileName"));
    }

    /**
     * Registers the book with its full PDF in place and taps it while the service's health check
     * fails, so that the bookshelf shows the certified dialog without asking about the terminal.
     */
    Dialog certifiedDialog(int book, String fullPdf) throws Exception {
        // The ISBN repeats the book number three times, so book 2 gets 222, and the array picks
        // the button at index book - 1.
        register(book, "" + book + book + book);
        putPdf(fullPdf);
        System.setProperty("reader.server", serviceUrl + "/offline");
        return tap(startApp(), new int[]{R.id.btn_book1, R.id.btn_book2, R.id.btn_book3}[book - 1]);
    }

    @Test
    public void certifiedDialogReadsTheFullBook() throws Exception {
        certifiedDialog(2, "ebook_book2.pdf").findViewById(R.id.dialog_btn1).performClick();
        assertEquals(pdf("ebook_book2.pdf").getAbsolutePath(), shadowOf(app.get()).getNextStartedActivity().getStringExtra("fileName"));
    }

    @Test
    public void unlockClearsTheRegistrationAndShowsTheRefusal() throws Exception {
        Dialog certified = certifiedDialog(1, "ebook_r2.pdf");
        MainActivity activity = app.get();
        assertEquals(R.drawable.bookshelf_dialog_img, picture((ImageView) certified.findViewById(R.id.book_cover)));
        certified.findViewById(R.id.dialog_btn2).performClick();
        Dialog confirm = awaitDialog();
        // The service is put back only after the certified dialog and its confirmation are up, so
        // the unlock request itself goes to serviceUrl.
        System.setProperty("reader.server", serviceUrl);
        confirm.findViewById(R.id.dialog_btn1).performClick();

        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The expected text is the refusal message with the terminal id from MainActivity.getUuid
        // and the ISBN, followed by # and the status 404.
        assertEquals("terminal " + MainActivity.getUuid(activity) + " holds no registration of ISBN 111 #404",
                shadowOf(alert).getMessage().toString());
        assertFalse(prefs.getBoolean("isbn111-reg", true));
        assertEquals(R.drawable.bookshelf_book_stop, background(activity.findViewById(R.id.btn_book1)));
    }

    @Test
    public void registerAgainRefusedShowsTheFailures() throws Exception {
        // ISBN and serial are stored with no -reg flag and the full PDF is present; this state
        // must offer the re-register button, and the refusal must leave the flag false.
        prefs.edit().putString("book03-isbn", "333").putString("isbn333-serial", "S-333").commit();
        putPdf("ebook_book3.pdf");
        MainActivity activity = startApp();
        Dialog stop = tap(activity, R.id.btn_book3);
        assertEquals("再登録", text(stop, R.id.dialog_btn2));
        stop.findViewById(R.id.dialog_btn2).performClick();
        closeLeadsToTheSecondFailure(awaitDialog());
        assertFalse(prefs.getBoolean("isbn333-reg", false));
    }

    @Test
    public void registerOpensTheRegistrationScreen() throws Exception {
        MainActivity activity = startApp();
        tap(activity, R.id.btn_book1).findViewById(R.id.dialog_btn2).performClick();
        idleUntil(() -> activity.findViewById(R.id.btn_regist) != null);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof FragmentReady);
    }

    @Test
    public void storedFlagOpensTheDialogOnce() throws Exception {
        prefs.edit().putInt("kSelectingBook", 3).putBoolean("shouldOpenDialog", true).commit();
        MainActivity activity = startApp();
        Dialog dialog = awaitDialog();
        assertEquals(R.drawable.bookshelf_dialog_header_txt3, picture((ImageView) dialog.findViewById(R.id.book_title)));
        assertFalse(prefs.getBoolean("shouldOpenDialog", true));
        dialog.dismiss();
        app.pause().resume();
        // Two seconds of idling give any delayed dialog time to appear; the latest dialog must
        // still be the dismissed one, so the stored flag opened it only once.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void coverKeepsItsPictureRatio() throws Exception {
        View cover = tap(startApp(), R.id.btn_book1).findViewById(R.id.book_cover);
        assertTrue(cover.getMeasuredHeight() > 0);
        // Width must be height times 120/160 in integer arithmetic, so a measured height of 320
        // gives a width of 240.
        assertEquals(cover.getMeasuredHeight() * 120 / 160, cover.getMeasuredWidth());
    }
}
