/*
 * Downloads the selected book's full PDF in the background and, once it arrives intact, records
 * its checksum and returns to the first screen. onCreateView picks the target file from the
 * selected book id and runs download off the main thread through a deferred task. The done
 * callback then either shows the error text that download returned, or stores preferences and pops
 * the whole back stack. The body is written to a sibling .part file and renamed, so the target is
 * replaced only after a checksum match and a complete write.
 */
package com.solsazo.reader;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.jdeferred.android.AndroidDeferredManager;
import org.jdeferred.android.DeferredAsyncTask;
import org.json.JSONObject;

/**
 * Downloads the full PDF of the selected book with the service's token. Only a file whose MD5 is
 * the expected one replaces the old, then the bookshelf shows again and opens the book's dialog.
 */
public class FragmentDownload extends SuperFragment {

    /**
     * The full books' file names under files/PDF, by book id 1 to 3, as the bookshelf reads them.
     */
    private static final String[] FULL_PDF = {"ebook_r2.pdf", "ebook_book2.pdf", "ebook_book3.pdf"};

    /**
     * Puts the three values in the arguments bundle, so they survive the fragment being recreated;
     * onCreateView and the background task read them back by these keys.
     */
    public static FragmentDownload newInstance(String isbn, String downloadToken, String md5) {
        FragmentDownload fragment = new FragmentDownload();
        Bundle args = new Bundle();
        args.putString("isbn", isbn);
        args.putString("download_token", downloadToken);
        args.putString("md5", md5);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int fragmentLayout() {
        return R.layout.fragment_download;
    }

    @SuppressLint("StaticFieldLeak")
    @Override
    public void onCreateView(View view) {
        String isbn = getArguments().getString("isbn");
        String md5 = getArguments().getString("md5");
        // getSelectingBookId gives 1 to 3, so subtracting 1 indexes FULL_PDF: book 2 maps to
        // ebook_book2.pdf.
        File target = new File(getActivity().getFilesDir() + "/PDF/" + FULL_PDF[getSelectingBookId() - 1]);

        // download blocks on the network, so it runs in doInBackgroundSafe; done receives its
        // result on the main thread, where views can be changed.
        new AndroidDeferredManager().when(new DeferredAsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackgroundSafe(Void... params) {
                return download(getArguments().getString("download_token"), md5, target);
            }
        }).done(error -> {
            // The progress view is hidden on both outcomes before branching.
            findViewById(R.id.progress).setVisibility(View.GONE);
            // download returns null only on success; any other value is a message for the user.
            if (error != null) {
                ((TextView) findViewById(R.id.message)).setText(error);
                return;
            }
            // The expected md5 is stored under a per-ISBN key only once the file is in place, and
            // shouldOpenDialog is set for the screen shown next to read.
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                    .putString("isbn" + isbn + "-md5", md5)
                    .putBoolean("shouldOpenDialog", true)
                    .apply();
            // Popping with null and POP_BACK_STACK_INCLUSIVE removes every back stack entry, so
            // the screen committed without a back stack entry shows again instead of the
            // registration form.
            requireFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        });
    }

    /**
     * Fetches the file and moves it to target once its MD5 matches. Returns null on success, else
     * the message to show.
     */
    private String download(String token, String md5, File target) {
        HttpURLConnection con = null;
        try {
            // The token is URL-encoded because it travels in the query string.
            con = (HttpURLConnection) new URL(server() + "/api/v1/downloads?download_token="
                    + URLEncoder.encode(token, "UTF-8")).openConnection();
            con.setConnectTimeout(5000);
            // Connecting may take five seconds, but each read may wait thirty, since the body is a
            // whole PDF.
            con.setReadTimeout(30000);
            // Integer division groups statuses by hundreds: 200 to 299 give 2, while 404 gives 4
            // and takes the error branch.
            if (con.getResponseCode() / 100 != 2) {
                JSONObject json = new JSONObject(new String(con.getErrorStream().readAllBytes(), StandardCharsets.UTF_8));
                // The service's error text and the status from status() are joined, for example a
                // message followed by " #404".
                return json.getJSONObject("results").getString("message") + " #" + status(json);
            }
            // The whole body is held in memory so it can be hashed before anything touches the
            // disk.
            byte[] pdf = con.getInputStream().readAllBytes();
            // BigInteger with signum 1 reads the digest as positive, and %032x pads it to 32 hex
            // digits, since a digest starting with zero bytes would otherwise print shorter.
            String sum = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(pdf)));
            if (!sum.equalsIgnoreCase(md5)) {
                // On a mismatch nothing is written and the existing file stays as it was.
                return "ダウンロードしたファイルが壊れています。";
            }
            // Creates files/PDF on the first download.
            target.getParentFile().mkdirs();
            File part = new File(target.getPath() + ".part");
            try (FileOutputStream out = new FileOutputStream(part)) {
                out.write(pdf);
            }
            // renameTo returning false leaves the target untouched and gives the save-failure
            // message.
            return part.renameTo(target) ? null : "ファイルを保存できませんでした。";
        } catch (Exception e) {
            e.printStackTrace();
            return "ダウンロードできませんでした。";
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
