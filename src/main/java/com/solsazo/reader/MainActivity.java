package com.solsazo.reader;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.UUID;

/**
 * The launcher: shows the bookshelf and swaps the screens that the fragments open in its place.
 */
public class MainActivity extends AppCompatActivity implements SuperFragment.Listener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState == null) {
            openFragment(FragmentBookshelf.newInstance(), false);
        }
    }

    @Override
    public void openFragment(Fragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commit();
    }

    /**
     * Back is handed to the fragment shown, which pops itself or, on the bookshelf, closes the app.
     */
    @Override
    public void onBackPressed() {
        Fragment shown = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (shown instanceof SuperFragment) {
            ((SuperFragment) shown).onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * This device's id for the book service: a random UUID made on the first call and kept in the
     * default preferences.
     */
    static synchronized String getUuid(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        String uuid = pref.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            pref.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }
}
