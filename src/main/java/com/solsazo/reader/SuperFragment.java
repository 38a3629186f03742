package com.solsazo.reader;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the app's screens: inflates fragmentLayout(), then calls init and onCreateView(View).
 * It shows the dialogs whose buttons come back through onButtonClick, and talks to the book service.
 */
public abstract class SuperFragment extends Fragment {

    /**
     * Sample PDFs of earlier versions, deleted from files/PDF whenever a book is opened.
     */
    static final String[] OLD_PDF_LIST = {"sample.pdf", "sample_r1.pdf", "book2_sample.pdf", "jintai_r3_sample.pdf"};

    /**
     * Puts a fragment in the place of the one shown; the hosting activity implements it.
     */
    public interface Listener {
        void openFragment(Fragment fragment, boolean addToBackStack);
    }

    protected Listener mListener;

    /**
     * The dialog that showDialog opened last.
     */
    protected Dialog currentDialog;

    private View rootView;

    public abstract int fragmentLayout();

    public abstract void onCreateView(View view);

    public void init(Bundle savedInstanceState) {
    }

    /**
     * A click on dialog_btn1, dialog_btn2 or dialog_close of the dialog shown from layout.
     */
    public void onButtonClick(View v, int layout) {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mListener = context instanceof Listener ? (Listener) context : null;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(fragmentLayout(), container, false);
        init(savedInstanceState);
        onCreateView(rootView);
        return rootView;
    }

    public View findViewById(int id) {
        return rootView.findViewById(id);
    }

    public void showDialog(int layout) {
        showDialog(layout, true);
    }

    /**
     * Shows the layout as currentDialog. Its buttons dismiss it, then go to onButtonClick.
     */
    public void showDialog(int layout, boolean cancelable) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.setCancelable(cancelable);
        for (int id : new int[]{R.id.dialog_btn1, R.id.dialog_btn2, R.id.dialog_close}) {
            View button = dialog.findViewById(id);
            if (button != null) {
                button.setOnClickListener(v -> {
                    dialog.dismiss();
                    onButtonClick(v, layout);
                });
            }
        }
        currentDialog = dialog;
        dialog.show();
    }

    /**
     * The book chosen last on the shelf, 1 to 3.
     */
    public int getSelectingBookId() {
        return PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("kSelectingBook", 1);
    }

    /**
     * The book service's base URL: the system property reader.server, else the real service.
     */
    static String server() {
        return System.getProperty("reader.server", "https://reader-service.example");
    }

    /**
     * The status of a service answer: results.status when present, else the top-level status.
     */
    static int status(JSONObject json) throws JSONException {
        JSONObject results = json.getJSONObject("results");
        return results.has("status") ? results.getInt("status") : json.getInt("status");
    }

    /**
     * Posts the form params to url and returns the answer's body, that of a 4xx too. An answer
     * without a body, or no answer, gives "". It blocks, so callers run it in the background.
     */
    public String httpPost(String url, String params) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setConnectTimeout(5000);
            con.setReadTimeout(5000);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = con.getOutputStream()) {
                out.write(params.getBytes(StandardCharsets.UTF_8));
            }
            InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
            return in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * Back on this screen: it leaves the back stack and the screen under it shows again.
     */
    public void onBackPressed() {
        requireFragmentManager().popBackStack();
    }
}
