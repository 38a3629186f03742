/*
 * Shows a shelf of three books and drives what happens when one is tapped. Each button's image
 * comes from stored preferences (ISBN, registration flag, serial number) and from whether the full
 * PDF is in the app's files "PDF" folder. A tap stores the book number under "kSelectingBook" and
 * starts openBookDialog, a chain of background steps: copy the sample PDF from assets, call the
 * health-check endpoint, then post to the terminals endpoint if the book is registered. The reply
 * leads to a download screen, a stop state, or a dialog chosen by showBookDialog. Clicks inside
 * that dialog reach onButtonClick, which opens the reader, unregisters the device (stopRegist) or
 * registers it again (RegistAgain).
 */
package com.solsazo.reader;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.jdeferred.DonePipe;
import org.jdeferred.Promise;
import org.jdeferred.android.AndroidDeferredManager;
import org.jdeferred.android.DeferredAsyncTask;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses findViewById, showDialog, currentDialog, mListener, server() and httpPost without defining
 * them here. The preference keys "book0N-isbn" and "isbn<isbn>-reg", "-serial" and "-md5" are the
 * state every method below reads or writes.
 */
public class FragmentBookshelf extends SuperFragment {

    /**
     * Takes no arguments, so the new fragment carries no bundle; all of its state comes from
     * shared preferences.
     */
    public static FragmentBookshelf newInstance() {
        return new FragmentBookshelf();
    }

    public FragmentBookshelf() {
        // Required empty public constructor
    }

    /**
     * Progress spinner. It is hidden at creation and shown while openBookDialog's chain runs. It
     * is hidden again by showBookDialog, by the chain's fail handler, or by the 4xx stop path.
     */
    ProgressBar bar;

    @Override
    public void onCreateView(View view) {
        bar = (ProgressBar) findViewById(R.id.progress);
        bar.setVisibility(View.GONE);

        // The book number is written before openBookDialog runs because the whole chain reads the
        // ISBN through getSelectingBookId(). apply updates the in-memory preferences at once, so
        // the next read already sees the new number.
        findViewById(R.id.btn_book1).setOnClickListener(v -> {
            PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                    .edit().putInt("kSelectingBook", 1).apply();
            openBookDialog();
        });

        findViewById(R.id.btn_book2).setOnClickListener(v -> {
            PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                    .edit().putInt("kSelectingBook", 2).apply();
            openBookDialog();
        });

        findViewById(R.id.btn_book3).setOnClickListener(v -> {
            PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                    .edit().putInt("kSelectingBook", 3).apply();
            openBookDialog();
        });
    }

    @Override
    public int fragmentLayout() {
        return R.layout.fragment_bookshelf;
    }

    @Override
    public void init(Bundle savedInstanceState) {
    }

    @Override
    public void onResume() {
        super.onResume();

        // The button images are recomputed on every resume, so registration flags or PDF files
        // written by other screens show up when the user returns.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Check status book 1.
        {
            // If no ISBN is stored, the keys become "isbn-reg" and "isbn-serial", which normally
            // resolve to their defaults (false and "").
            String isbn = sharedPreferences.getString("book01-isbn", "");

            boolean registered = sharedPreferences.getBoolean("isbn" + isbn + "-reg", false);
            String serialnumber = sharedPreferences.getString("isbn" + isbn + "-serial", "");

            boolean bExist = isBookExist("ebook_r2.pdf");
            ImageButton btn = (ImageButton) findViewById(R.id.btn_book1);
            // State table: registered with serial "X" and the file present gives the ninsyou
            // image. No flag, no serial and no file gives the sample image. The file present
            // without both flag and serial gives the stop image. Anything else, such as a serial
            // with no file, falls back to the sample image.
            if (registered && !serialnumber.equals("") && bExist) {
                // Certification ok.
                btn.setBackgroundResource(R.drawable.bookshelf_book_ninsyou);
            } else if (!registered && serialnumber.equals("") && !bExist) {
                // Sample.
                btn.setBackgroundResource(R.drawable.bookshelf_book_sample);
            } else if (bExist) {
                // Stop.
                btn.setBackgroundResource(R.drawable.bookshelf_book_stop);
            } else {
                // Sample.
                btn.setBackgroundResource(R.drawable.bookshelf_book_sample);
            }
        }

        // Check status book 2.
        {
            String isbn = sharedPreferences.getString("book02-isbn", "");

            boolean registered = sharedPreferences.getBoolean("isbn" + isbn + "-reg", false);
            String serialnumber = sharedPreferences.getString("isbn" + isbn + "-serial", "");

            // Same state table as book 1, but it tests the full PDF of book 2 and uses the book2
            // images.
            boolean bExist = isBookExist("ebook_book2.pdf");
            ImageButton btn = (ImageButton) findViewById(R.id.btn_book2);
            if (registered && !serialnumber.equals("") && bExist) {
                // Certification ok.
                btn.setBackgroundResource(R.drawable.bookshelf_book2_ninsyou);
            } else if (!registered && serialnumber.equals("") && !bExist) {
                // Sample.
                btn.setBackgroundResource(R.drawable.bookshelf_book2_sample);
            } else if (bExist) {
                // Stop.
                btn.setBackgroundResource(R.drawable.bookshelf_book2_stop);
            } else {
                // Sample.
                btn.setBackgroundResource(R.drawable.bookshelf_book2_sample);
            }
        }

        // Check status book 3.
        {
            String isbn = sharedPreferences.getString("book03-isbn", "");

            boolean registered = sharedPreferences.getBoolean("isbn" + isbn + "-reg", false);
            String serialnumber = sharedPreferences.getString("isbn" + isbn + "-serial", "");

            // Same state table again, for book 3's full PDF and the book3 images.
            boolean bExist = isBookExist("ebook_book3.pdf");
            ImageButton btn = (ImageButton) findViewById(R.id.btn_book3);
            if (registered && !serialnumber.equals("") && bExist) {
                // Certification ok.
                btn.setBackgroundResource(R.drawable.bookshelf_book3_ninsyou);
            } else if (!registered && serialnumber.equals("") && !bExist) {
                // Sample.
                btn.setBackgroundResource(R.drawable.bookshelf_book3_sample);
            } else if (bExist) {
                // Stop.
                btn.setBackgroundResource(R.drawable.bookshelf_book3_stop);
            } else {
                // Sample.
                btn.setBackgroundResource(R.drawable.bookshelf_book3_sample);
            }
        }

        // The dialog opens for whatever book number is stored. The flag is then cleared so the
        // dialog opens only once per setting of the flag.
        if (sharedPreferences.getBoolean("shouldOpenDialog", false)) {
            openBookDialog();
            sharedPreferences.edit().putBoolean("shouldOpenDialog", false).apply();
        }
    }

    /**
     * True from the start of openBookDialog's chain until its done or fail handler runs. Extra
     * taps made during the network work return early instead of starting a second chain.
     */
    private boolean waitingBookDialog = false;

    @Override
    public void onButtonClick(View v, int id) {
        if (R.layout.dialog_bookshelf == id) {
            if (v.getId() == R.id.dialog_btn1) {
                // pdf stays null if the selection is not 1, 2 or 3. The reader then gets a path
                // ending in "/PDF/null".
                String pdf = null;
                if (getSelectingBookId() == 1) {
                    pdf = "sample_r2.pdf";
                } else if (getSelectingBookId() == 2) {
                    pdf = "book2_sample_r2.pdf";
                } else if (getSelectingBookId() == 3) {
                    pdf = "jintai_r4_sample.pdf";
                }
                Intent intent = new Intent(getActivity(), ReaderWithControllerActivity.class);
                // The reader receives an absolute path under the "fileName" extra. The sample was
                // copied there by openBookDialog's first step.
                intent.putExtra("fileName", new File(getActivity().getFilesDir() + "/PDF/" + pdf).getAbsolutePath());
                startActivity(intent);
            } else if (v.getId() == R.id.dialog_btn2) {
                // In the sample dialog, the second button moves to FragmentReady through the host
                // listener, and only when a listener is attached.
                if (mListener != null) {
                    mListener.openFragment(FragmentReady.newInstance(), true);
                }
            }
        } else if (R.layout.dialog_bookshelf2 == id) {
            if (v.getId() == R.id.dialog_btn1) {
                String pdf = null;

                // In the registered dialog, the first button opens the full book rather than the
                // sample, using the same path layout.
                if (getSelectingBookId() == 1) {
                    pdf = "ebook_r2.pdf";
                } else if (getSelectingBookId() == 2) {
                    pdf = "ebook_book2.pdf";
                } else if (getSelectingBookId() == 3) {
                    pdf = "ebook_book3.pdf";
                }

                Intent intent = new Intent(getActivity(), ReaderWithControllerActivity.class);
                intent.putExtra("fileName", new File(getActivity().getFilesDir() + "/PDF/" + pdf).getAbsolutePath());
                startActivity(intent);
            } else if (v.getId() == R.id.dialog_btn2) {

                // The second button opens a confirmation dialog. Its first button, handled below,
                // calls stopRegist.
                showDialog(R.layout.dialog_unlock);
            }
        } else if (R.layout.dialog_bookshelf3 == id) {
            if (v.getId() == R.id.dialog_btn1) {
                String pdf = null;

                // In the stop dialog, the first button still opens the sample, so a stopped book
                // can be previewed.
                if (getSelectingBookId() == 1) {
                    pdf = "sample_r2.pdf";
                } else if (getSelectingBookId() == 2) {
                    pdf = "book2_sample_r2.pdf";
                } else if (getSelectingBookId() == 3) {
                    pdf = "jintai_r4_sample.pdf";
                }

                Intent intent = new Intent(getActivity(), ReaderWithControllerActivity.class);
                intent.putExtra("fileName", new File(getActivity().getFilesDir() + "/PDF/" + pdf).getAbsolutePath());
                startActivity(intent);
            } else if (v.getId() == R.id.dialog_btn2) {

                // The stop dialog's second button tries to register this device again for the
                // selected book.
                RegistAgain();

            }
        } else if (R.layout.dialog_unlock == id) {
            if (v.getId() == R.id.dialog_btn1) {//解除

                // Confirmed unlock: tells the server to release this device for the selected book.
                stopRegist();

            } else if (v.getId() == R.id.dialog_btn2) {
            }
        } else if (R.layout.dialog_failure2 == id) {
            // Any click in the failure2 dialog moves on to failure4, shown with the flag set to
            // false.
            showDialog(R.layout.dialog_failure4, false);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void stopRegist() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The key is built from the selection, so selection 2 reads "book02-isbn". The serial is
        // then looked up by that ISBN.
        final String isbn = sharedPreferences.getString("book0" + getSelectingBookId() + "-isbn", "");
        final String serialnumber = sharedPreferences.getString("isbn" + isbn + "-serial", "");

        AndroidDeferredManager manager = new AndroidDeferredManager();
        Promise<String, Throwable, Void> promise = manager.when(new DeferredAsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackgroundSafe(Void... params) {

                return httpPost(server() + "/api/v1/serial_numbers/unlock",
                        "isbn=" + isbn + "&serial_number=" + serialnumber + "&uuid=" + MainActivity.getUuid(getActivity()));
            }
        });

        promise.done(result -> {
            try {
                JSONObject json = new JSONObject(result);
                // Clearing the flag here means the next onResume and showBookDialog treat the book
                // as not registered.
                sharedPreferences.edit().putBoolean("isbn" + isbn + "-reg", false).apply();

                int id = 0;
                int drawable = 0;
                if (getSelectingBookId() == 1) {
                    id = R.id.btn_book1;
                    drawable = R.drawable.bookshelf_book_stop;
                } else if (getSelectingBookId() == 2) {
                    id = R.id.btn_book2;
                    drawable = R.drawable.bookshelf_book2_stop;
                } else if (getSelectingBookId() == 3) {
                    id = R.id.btn_book3;
                    drawable = R.drawable.bookshelf_book3_stop;
                }

                ImageButton btn = (ImageButton) findViewById(id);
                btn.setBackgroundResource(drawable);

                int status;
                // Status source, for example {"results":{"status":200}} gives 200, and
                // {"status":404,"results":{}} gives 404. A missing "results" object throws
                // JSONException and lands in the catch below.
                if (json.getJSONObject("results").has("status")) {
                    status = json.getJSONObject("results").getInt("status");
                } else {
                    status = json.getInt("status");
                }

                // Integer division maps the whole 200–299 range to 2. For example, 204/100 == 2,
                // while 403/100 == 4.
                if (status / 100 == 2) {
                    showDialog(R.layout.dialog_stop);
                } else {
                    // Shows the server's message with the status appended, such as "message #403".
                    // A missing "message" throws into the catch.
                    new AlertDialog.Builder(getActivity())
                            .setTitle("error")
                            .setMessage(json.getJSONObject("results").getString("message") + " #" + status)
                            .setPositiveButton("OK", (dialog, whichButton) -> {
                                dialog.dismiss();
                            })
                            .create()
                            .show();
                }
            } catch (JSONException e) {
                // Parse failures are shown raw in an error dialog, with the exception message as
                // its text.
                e.printStackTrace();
                new AlertDialog.Builder(getActivity()).setTitle("error").setMessage(e.getMessage())
                        .setPositiveButton("OK", (dialog, whichButton) -> dialog.dismiss()).create().show();
            }
        });
    }

    @SuppressLint("StaticFieldLeak")
    private void RegistAgain() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        final String isbn = sharedPreferences.getString("book0" + getSelectingBookId() + "-isbn", "");
        final String serialnumber = sharedPreferences.getString("isbn" + isbn + "-serial", "");

        AndroidDeferredManager manager = new AndroidDeferredManager();
        Promise<String, Throwable, Void> promise = manager.when(new DeferredAsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackgroundSafe(Void... params) throws Exception {

                return httpPost(server() + "/api/v1/terminals",
                        "isbn=" + isbn + "&serial_number=" + serialnumber + "&uuid=" + MainActivity.getUuid(getActivity()));
            }
        });

        promise.done(result -> {

            try {

                JSONObject json = new JSONObject(result);

                int status;
                // Same status lookup as stopRegist: results.status is preferred, then the
                // top-level status.
                if (json.getJSONObject("results").has("status")) {
                    status = json.getJSONObject("results").getInt("status");
                } else {
                    status = json.getInt("status");
                }


                if (status / 100 == 2) {

                    // This flag, together with the stored serial and the full PDF, is what makes
                    // onResume and showBookDialog choose the registered state.
                    sharedPreferences.edit().putBoolean("isbn" + isbn + "-reg", true).apply();

                    int id = 0;
                    int drawable = 0;
                    if (getSelectingBookId() == 1) {
                        id = R.id.btn_book1;
                        drawable = R.drawable.bookshelf_book_ninsyou;
                    } else if (getSelectingBookId() == 2) {
                        id = R.id.btn_book2;
                        drawable = R.drawable.bookshelf_book2_ninsyou;
                    } else if (getSelectingBookId() == 3) {
                        id = R.id.btn_book3;
                        drawable = R.drawable.bookshelf_book3_ninsyou;
                    }

                    ImageButton btn = (ImageButton) findViewById(id);
                    btn.setBackgroundResource(drawable);

                    showDialog(R.layout.dialog_success);

                } else {
                    // error.
                    showDialog(R.layout.dialog_failure2);
                    // Relies on currentDialog being the failure2 dialog that showDialog just
                    // opened. Closing it then leads to failure4 instead of the default close
                    // behaviour.
                    currentDialog.findViewById(R.id.dialog_close).setOnClickListener(v -> {
                        currentDialog.dismiss();
                        // 閉じる
                        showDialog(R.layout.dialog_failure4, false);
                    });
                }
            } catch (JSONException e) {
                // A parse failure shows failure2 without the close handler above.
                showDialog(R.layout.dialog_failure2);
            }
        });
    }

    /**
     * Looks only in the app's files "PDF" folder. File.exists also returns true if a directory has
     * that name.
     */
    private boolean isBookExist(String fileName) {
        File file = new File(getActivity().getFilesDir() + "/PDF/" + fileName);
        return file.exists();
    }

    @SuppressLint("StaticFieldLeak")
    private void openBookDialog() {
        // Re-entry guard. The flag is cleared in done or fail, so a chain in progress blocks new
        // taps.
        if (waitingBookDialog) {
            return;
        }

        waitingBookDialog = true;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // ISBN and serial are read once, on the UI thread, before any task starts. Every later
        // step uses these captured values.
        final String isbn = sharedPreferences.getString("book0" + getSelectingBookId() + "-isbn", "");
        final String serialnumber = sharedPreferences.getString("isbn" + isbn + "-serial", "");

        bar.setVisibility(View.VISIBLE);

        AndroidDeferredManager manager = new AndroidDeferredManager();

        manager.when(new DeferredAsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackgroundSafe(Void... params) throws Exception {

                // The first step prepares the sample PDF for the selected book, picked the same
                // way onButtonClick picks the sample.
                String fileName = null;
                if (getSelectingBookId() == 1) {
                    fileName = "sample_r2.pdf";
                } else if (getSelectingBookId() == 2) {
                    fileName = "book2_sample_r2.pdf";
                } else if (getSelectingBookId() == 3) {
                    fileName = "jintai_r4_sample.pdf";
                }

                String target = getActivity().getFilesDir() + "/PDF/" + fileName;

                // Remove old pdf.
                {

                    // Deletes any file named in OLD_PDF_LIST that is present in the PDF folder,
                    // each time a book is opened.
                    for (int i = 0; i < SuperFragment.OLD_PDF_LIST.length; i++) {
                        if (isBookExist(SuperFragment.OLD_PDF_LIST[i])) {
                            new File(getActivity().getFilesDir() + "/PDF/" + SuperFragment.OLD_PDF_LIST[i]).delete();
                        }
                    }

                }

                // The sample is copied from assets only when it is not already in the PDF folder.
                boolean bExist = isBookExist(fileName);
                if (bExist) {
                    return "true";
                }

                // copyAssets either returns true or throws. A throw rejects this step's promise,
                // and the fail handler at the end runs.
                if (!copyAssets(getActivity().getAssets(), fileName, target)) {
                    return "false";
                }

                return "true";
            }
        })
                .then((DonePipe<String, String, Throwable, Void>) result -> {
                    DeferredAsyncTask<Void, Void, String> task = new DeferredAsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackgroundSafe(Void... params) throws Exception {
                            // checkHealthly does blocking network I/O, so it runs in
                            // doInBackgroundSafe rather than in the pipe callback.
                            if (checkHealthly()) {
                                return "fine";
                            }

                            return "failure";
                        }
                    };
                    task.execute();
                    return task.promise();
                })
                .then((DonePipe<String, String, Throwable, Void>) checkResult -> {
                    DeferredAsyncTask<Void, Void, String> task = new DeferredAsyncTask<Void, Void, String>() {
                        @Override
                        protected String doInBackgroundSafe(Void... params) throws Exception {
                            // "failure" from the health check, or a book not registered, skips the
                            // network call. The done handler then shows showBookDialog.
                            if (checkResult.equals("failure")) {
                                return "failure";
                            }

                            boolean registered = sharedPreferences.getBoolean("isbn" + isbn + "-reg", false);
                            if (!registered) {
                                return "failure";
                            }

                            // Returns the raw response body, which the done handler parses as
                            // JSON.
                            return httpPost(server() + "/api/v1/terminals",
                                    "isbn=" + isbn + "&serial_number=" + serialnumber + "&uuid=" + MainActivity.getUuid(getActivity()));
                        }
                    };
                    task.execute();
                    return task.promise();
                })
                .done(result -> {
                    // The guard is reset before any branch, so every outcome below allows a later
                    // tap.
                    waitingBookDialog = false;
                    if (result.equals("failure")) {
                        showBookDialog();
                        return;
                    }

                    try {

                        JSONObject json = new JSONObject(result);

                        // A missing "results" object throws, and the catch at the end falls back
                        // to showBookDialog.
                        JSONObject results = json.getJSONObject("results");

                        int status;
                        if (json.getJSONObject("results").has("status")) {
                            status = json.getJSONObject("results").getInt("status");
                        } else {
                            status = json.getInt("status");
                        }

                        // success
                        if (status / 100 == 2) {

                            // ダウンロードページに遷移
                            String md5 = sharedPreferences.getString("isbn" + isbn + "-md5", "");
                            //ダウンロード遷移
                            if (!md5.equals("") && !md5.equals(results.getString("md5"))) {
                                // Reached only when an md5 is stored and differs from the
                                // server's. For example, stored "a" and server "b" opens
                                // FragmentDownload. An empty stored md5, or an equal one, goes to
                                // showBookDialog instead.
                                mListener.openFragment(FragmentDownload.newInstance(isbn, results.getString("download_token"), results.getString("md5")), true);
                            } else {
                                showBookDialog();
                            }

                        } else if (status / 100 == 4) {

                            // A 4xx for a book the preferences already mark as unregistered just
                            // shows the normal dialog. Otherwise the book is marked unregistered
                            // and shown stopped.
                            if (sharedPreferences.getBoolean("isbn" + isbn + "-reg", false) == false) {

                                showBookDialog();

                            } else {

                                // 書棚の画像を変える。
                                sharedPreferences.edit().putBoolean("isbn" + isbn + "-reg", false).apply();
                                if (getSelectingBookId() == 1) {
                                    ImageButton btn = (ImageButton) findViewById(R.id.btn_book1);
                                    btn.setBackgroundResource(R.drawable.bookshelf_book_stop);
                                } else if (getSelectingBookId() == 2) {
                                    ImageButton btn = (ImageButton) findViewById(R.id.btn_book2);
                                    btn.setBackgroundResource(R.drawable.bookshelf_book2_stop);
                                } else if (getSelectingBookId() == 3) {
                                    ImageButton btn = (ImageButton) findViewById(R.id.btn_book3);
                                    btn.setBackgroundResource(R.drawable.bookshelf_book3_stop);
                                }

                                // Same failure flow as RegistAgain: failure2, whose close button
                                // leads on to failure4.
                                showDialog(R.layout.dialog_failure2);
                                currentDialog.findViewById(R.id.dialog_close).setOnClickListener(v -> {
                                    currentDialog.dismiss();
                                    // 閉じる
                                    showDialog(R.layout.dialog_failure4, false);
                                });

                                // Hide progressbar.
                                bar.setVisibility(View.GONE);

                            }
                        } else {

                            // Statuses other than 2xx or 4xx, such as 500, show the dialog for the
                            // stored state.
                            showBookDialog();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Any missing field in a 2xx reply, such as "md5" or "download_token",
                        // also ends up here.
                        showBookDialog();
                    }
                })
                .fail(e -> {
                    // A failed step ends the chain here: the shelf can be tapped again.
                    waitingBookDialog = false;
                    // The bar is hidden here because showBookDialog, which would otherwise hide
                    // it, is not called on failure.
                    bar.setVisibility(View.GONE);
                });
    }

    /**
     * Hides the spinner and picks the header image, cover and full PDF name for the selection. It
     * then picks the dialog layout with the same state table used in onResume. For example,
     * registered with a serial and the file present gives dialog_bookshelf2.
     */
    private void showBookDialog() {
        bar.setVisibility(View.GONE);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        int title = 0;
        int cover = 0;
        String fileName = null;

        final String isbn = sharedPreferences.getString("book0" + getSelectingBookId() + "-isbn", "");
        boolean registered = sharedPreferences.getBoolean("isbn" + isbn + "-reg", false);
        String serialnumber = sharedPreferences.getString("isbn" + isbn + "-serial", "");

        if (getSelectingBookId() == 1) {
            title = R.drawable.bookshelf_dialog_header_txt;
            cover = R.drawable.bookshelf_dialog_img;
            fileName = "ebook_r2.pdf";
        } else if (getSelectingBookId() == 2) {
            title = R.drawable.bookshelf_dialog_header_txt2;
            cover = R.drawable.bookshelf_dialog_img2;
            fileName = "ebook_book2.pdf";
        } else if (getSelectingBookId() == 3) {
            title = R.drawable.bookshelf_dialog_header_txt3;
            cover = R.drawable.bookshelf_dialog_img3;
            fileName = "ebook_book3.pdf";
        }

        // fileName stays null if the selection is not 1, 2 or 3. In that case the check looks for
        // "/PDF/null".
        boolean bExist = isBookExist(fileName);
        if (registered && !serialnumber.equals("") && bExist) {
            // Certification ok.
            showDialog(R.layout.dialog_bookshelf2);
        } else if (!registered && serialnumber.equals("") && !bExist) {
            // Sample.
            showDialog(R.layout.dialog_bookshelf);
        } else if (bExist) {
            // Stop.
            showDialog(R.layout.dialog_bookshelf3);
        } else {
            // Sample.
            showDialog(R.layout.dialog_bookshelf);
        }

        // Assumes each of the three layouts has book_title and book_cover views, and that
        // currentDialog is the dialog just shown.
        ImageView imgTitle = currentDialog.findViewById(R.id.book_title);
        ImageView imgCover = currentDialog.findViewById(R.id.book_cover);
        imgTitle.setImageResource(title);
        imgCover.setImageResource(cover);

    }

    /**
     * Sends a GET to the health-check endpoint with Basic authentication and returns true only
     * when the body is JSON with "state" equal to "fine". A non-2xx status leaves the body empty.
     * Parsing "" then throws and the method returns false, as it does for any network exception.
     */
    final boolean checkHealthly() {
        HttpURLConnection con = null;
        StringBuilder result = new StringBuilder();

        try {

            URL url = new URL(server() + "/api/v1/healthcheck");
            con = (HttpURLConnection) url.openConnection();

            String user = "USERNAME";
            String pass = "PASSWORD";
            // The header value is "Basic " plus the Base64 of user and password joined by a colon.
            // NO_WRAP keeps the encoded text free of line breaks, so the header stays on one line.
            con.setRequestProperty("Authorization",
                    "Basic " + Base64.encodeToString((user + ":" + pass).getBytes(), Base64.NO_WRAP));

            // Connect and read are each limited to 2000 ms, so an unreachable server fails the
            // check instead of holding the chain indefinitely.
            con.setConnectTimeout(2000);
            con.setReadTimeout(2000);
            con.connect();


            int status = con.getResponseCode();

            // success: 2xx
            if (status / 100 == 2) {
                // The body is read only for 2xx responses. Lines are appended without their line
                // breaks, which does not affect JSON parsing.
                InputStream in = con.getInputStream();
                InputStreamReader inReader = new InputStreamReader(in, "UTF-8");
                BufferedReader bufReader = new BufferedReader(inReader);
                String line = null;
                while ((line = bufReader.readLine()) != null) {
                    result.append(line);
                }
                bufReader.close();
                inReader.close();
                in.close();
            }

            // Create JSONObject.
            try {
                JSONObject json = new JSONObject(result.toString());
                // A body without "state", or with any other value, falls through to the final
                // return false.
                if (json.has("state")) {
                    String state = json.getString("state");
                    if (state.equals("fine")) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Disconnects in all cases, including after an early return true.
            if (con != null) {
                con.disconnect();
            }
        }

        return false;
    }

    /**
     * Makes sure the PDF folder exists, then streams the asset into target in 1024-byte chunks. It
     * returns true on success and rethrows any IOException from opening, reading or writing.
     */
    private boolean copyAssets(AssetManager assetManager, String fileName, String target) throws IOException {
        // Check folder.
        if (!new File(getActivity().getFilesDir() + "/PDF").exists()) {
            new File(getActivity().getFilesDir() + "/PDF").mkdirs();
        }

        // Creates an empty target file first. The FileOutputStream below opens and truncates it
        // anyway.
        new File(target).createNewFile();

        byte[] buffer = new byte[1024];
        int length;

        try (OutputStream outStream = new FileOutputStream(target);
             InputStream inStream = assetManager.open(fileName)) {
            // read returns -1 at the end of the asset, which ends the loop.
            while ((length = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, length);
            }
            outStream.flush();
        } catch (IOException e) {
            // No partial file is left to pass for the sample on the next open.
            new File(target).delete();
            // Rethrowing rejects the background step, so openBookDialog's fail handler resets the
            // guard and hides the bar.
            throw e;
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Back from the shelf closes the hosting activity after the superclass handling.
        getActivity().finish();
    }
}
