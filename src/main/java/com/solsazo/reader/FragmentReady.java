/*
 * Sends the typed ISBN and serial number, with this device's UUID, to the book service; on
 * acceptance it records the registration and opens the download screen. The post runs in the
 * background through httpPost, and the body is parsed on the main thread. A non-2xx status shows
 * the service's message, and a body that is not the expected JSON shows a connection error. The
 * answer's download_token and md5 are handed on to FragmentDownload.
 */
package com.solsazo.reader;

import android.annotation.SuppressLint;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.net.URLEncoder;

import org.jdeferred.android.AndroidDeferredManager;
import org.jdeferred.android.DeferredAsyncTask;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registration of the selected book on this device: the typed ISBN and serial number go to the
 * book service. Only its acceptance stores the registration, then the full book is downloaded.
 */
public class FragmentReady extends SuperFragment {

    public static FragmentReady newInstance() {
        return new FragmentReady();
    }

    @Override
    public int fragmentLayout() {
        return R.layout.fragment_ready;
    }

    @Override
    public void onCreateView(View view) {
        // Both fields are trimmed so surrounding spaces do not reach the service; an empty field
        // is still sent.
        findViewById(R.id.btn_regist).setOnClickListener(v -> regist(
                ((EditText) findViewById(R.id.edit_isbn)).getText().toString().trim(),
                ((EditText) findViewById(R.id.edit_serial)).getText().toString().trim()));
    }

    @SuppressLint("StaticFieldLeak")
    private void regist(String isbn, String serialnumber) {
        TextView message = (TextView) findViewById(R.id.message);
        // Clears the previous message so an old error does not stay beside a new attempt.
        message.setText("");

        new AndroidDeferredManager().when(new DeferredAsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackgroundSafe(Void... params) throws Exception {
                // Typed values are URL-encoded for the form body; the UUID is appended without
                // encoding.
                return httpPost(server() + "/api/v1/terminals",
                        "isbn=" + URLEncoder.encode(isbn, "UTF-8") + "&serial_number=" + URLEncoder.encode(serialnumber, "UTF-8")
                                + "&uuid=" + MainActivity.getUuid(getActivity()));
            }
        }).done(result -> {
            // httpPost returns "" when there is no answer, and new JSONObject("") throws
            // JSONException, so that case ends in the catch below.
            try {
                JSONObject json = new JSONObject(result);
                JSONObject results = json.getJSONObject("results");
                int status = status(json);
                // Statuses are grouped by hundreds: 201 passes, while 400 shows the service's
                // message with " #400".
                if (status / 100 != 2) {
                    message.setText(results.getString("message") + " #" + status);
                    return;
                }
                // The ISBN is tied to the selected slot, for example book02-isbn for book 2, and
                // the serial and registered flag are keyed by the ISBN itself.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                        .putString("book0" + getSelectingBookId() + "-isbn", isbn)
                        .putString("isbn" + isbn + "-serial", serialnumber)
                        .putBoolean("isbn" + isbn + "-reg", true)
                        .apply();
                // Adding to the back stack keeps this form under the download screen, which pops
                // the whole stack when it is done.
                mListener.openFragment(FragmentDownload.newInstance(isbn, results.getString("download_token"), results.getString("md5")), true);
            } catch (JSONException e) {
                message.setText("サーバーに接続できませんでした。");
            }
        });
    }
}
