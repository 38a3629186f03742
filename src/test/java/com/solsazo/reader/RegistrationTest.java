/*
 * Robolectric tests of registering a book and downloading its full PDF from the service named by
 * the reader.server property. A refused registration must store no keys. download seeds book 1 as
 * registered, with an ebook_r2.pdf holding "old", and opens FragmentDownload with token T-1 and an
 * expected MD5, so each test can check whether the file was replaced. serveBook starts a local
 * server handing out FULL_BOOK, so the MD5 check can pass or fail.
 */
package com.solsazo.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends AppTest {
    /**
     * Starts with the PDF header; its MD5, worked out at test time, is the checksum the successful
     * download must store.
     */
    static final byte[] FULL_BOOK = "%PDF-1.4 full book".getBytes();

    String message(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.message)).getText().toString();
    }

    @Test
    public void refusedRegistrationStoresNothing() throws Exception {
        MainActivity activity = startApp();
        activity.findViewById(R.id.btn_book1).performClick();
        awaitDialog().findViewById(R.id.dialog_btn2).performClick();
        idleUntil(() -> activity.findViewById(R.id.btn_regist) != null);
        ((EditText) activity.findViewById(R.id.edit_isbn)).setText("9784000000001");
        ((EditText) activity.findViewById(R.id.edit_serial)).setText("AB-12");
        activity.findViewById(R.id.btn_regist).performClick();

        idleUntil(() -> !message(activity).isEmpty());
        // The refusal is shown as the service's message followed by # and the status.
        assertEquals("serial number AB-12 is not registered for ISBN 9784000000001 #403", message(activity));
        assertFalse(prefs.contains("book01-isbn"));
        assertFalse(prefs.contains("isbn9784000000001-reg"));
    }

    MainActivity download(String md5) throws Exception {
        prefs.edit().putInt("kSelectingBook", 1).putString("book01-isbn", "111").putString("isbn111-serial", "S")
                .putBoolean("isbn111-reg", true).commit();
        // The file first holds the three bytes "old", so a kept file can be told from a replaced
        // one.
        Files.write(putPdf("ebook_r2.pdf").toPath(), "old".getBytes());
        MainActivity activity = startApp();
        activity.openFragment(FragmentDownload.newInstance("111", "T-1", md5), true);
        // Runs the pending transaction at once, so the download fragment is in place when the test
        // starts waiting on its message.
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity;
    }

    @Test
    public void refusedDownloadKeepsTheOldFile() throws Exception {
        MainActivity activity = download("0");
        idleUntil(() -> message(activity).contains("#"));
        assertEquals("download token T-1 was not issued #403", message(activity));
        assertEquals("old", new String(Files.readAllBytes(pdf("ebook_r2.pdf").toPath())));
    }

    /**
     * The licence server never issues a token: this test's own server, on this machine, serves the book.
     */
    HttpServer serveBook() throws Exception {
        // Port 0 lets the system pick a free port, read back below for the property; only the
        // exact query download_token=T-1 gets 200, any other gets 403, and FULL_BOOK is sent
        // either way.
        HttpServer books = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        books.createContext("/api/v1/downloads", exchange -> {
            boolean issued = "download_token=T-1".equals(exchange.getRequestURI().getQuery());
            exchange.sendResponseHeaders(issued ? 200 : 403, FULL_BOOK.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(FULL_BOOK);
            }
        });
        books.start();
        System.setProperty("reader.server", "http://127.0.0.1:" + books.getAddress().getPort());
        return books;
    }

    @Test
    public void downloadStoresTheCheckedBookAndOpensItsDialog() throws Exception {
        HttpServer books = serveBook();
        // BigInteger(1, ...) reads the digest as positive and %032x pads it to 32 hex digits, so a
        // digest starting with byte 0x0a gives a string starting 0a.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(FULL_BOOK)));
        MainActivity activity = download(md5);
        assertEquals("登録解除", text(awaitDialog(), R.id.dialog_btn2));
        books.stop(0);

        assertArrayEquals(FULL_BOOK, Files.readAllBytes(pdf("ebook_r2.pdf").toPath()));
        assertEquals(md5, prefs.getString("isbn111-md5", ""));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof FragmentBookshelf);
    }

    @Test
    public void wrongMd5KeepsTheOldFile() throws Exception {
        HttpServer books = serveBook();
        // The served bytes do not hash to this value, so the file must stay "old" and no md5 key
        // may be written.
        MainActivity activity = download("0123456789abcdef0123456789abcdef");
        idleUntil(() -> message(activity).startsWith("ダウンロードしたファイル"));
        books.stop(0);
        assertEquals("old", new String(Files.readAllBytes(pdf("ebook_r2.pdf").toPath())));
        assertFalse(prefs.contains("isbn111-md5"));
    }
}
