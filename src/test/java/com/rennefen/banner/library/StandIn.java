package com.rennefen.banner.library;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubs.AdServer;

/** The stand-in ad server of stubs/, started in-process, and the app's side of a test against it. */
final class StandIn {
    static final String API_KEY = "test-key";
    private static boolean started;

    /** Starts the stand-in for site 5 and API_KEY on a free port and sends http requests through it. */
    static synchronized void start() throws IOException {
        // There is one server per JVM, so later calls keep the first port and the shared requests
        // list. The method is synchronized so two callers can't both start one.
        if (started)
            return;
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The site and key the server checks must match giveMetaData: site 5, and API_KEY unless a
        // test means to be refused.
        AdServer.main(new String[] { String.valueOf(port), "5", API_KEY });
        // The library's URLs name another host, and these proxy settings send its http requests
        // here instead.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(port));
        started = true;
    }

    /** Gives the app the meta-data that its AndroidManifest.xml would: site 5 and apiKey. */
    static void giveMetaData(String apiKey) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putInt(Constants.RENNEFEN_SITE_ID, 5);
        metaData.putString(Constants.RENNEFEN_API_KEY, apiKey);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
    }

    /** Runs the main looper until done holds; fails after 20 seconds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
            // This runs what background work has posted to the main looper, such as a loaded
            // drawable.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
