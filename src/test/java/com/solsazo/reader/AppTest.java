package com.solsazo.reader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.solsazo.reader.stubs.ReaderService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * What the app's tests share: the book service stand-in reached through reader.server, the
 * preferences and files/PDF, and waiting on the main looper for the background chains.
 */
abstract class AppTest {
    HttpServer service;
    String serviceUrl;
    SharedPreferences prefs;
    ActivityController<MainActivity> app;
    Dialog lastDialog;

    @Before
    public void startService() throws IOException {
        service = ReaderService.start(0);
        serviceUrl = "http://127.0.0.1:" + service.getAddress().getPort();
        System.setProperty("reader.server", serviceUrl);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopService() {
        service.stop(0);
        System.clearProperty("reader.server");
    }

    MainActivity startApp() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        return app.get();
    }

    File pdf(String name) {
        return new File(RuntimeEnvironment.getApplication().getFilesDir() + "/PDF/" + name);
    }

    File putPdf(String name) throws IOException {
        File file = pdf(name);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    /**
     * Idles the main looper until the condition holds, for up to ten seconds.
     */
    void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Waits for a dialog that this test has not had yet and returns it.
     */
    Dialog awaitDialog() throws InterruptedException {
        Dialog before = lastDialog;
        idleUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        lastDialog = ShadowDialog.getLatestDialog();
        return lastDialog;
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
