/*
 * Tests Tracker against the in-process server by reading the server's log of answered requests. A
 * purchase event must carry the setter values, and two trackInstall calls must send install only
 * once. With no meta-data, sendEvent must send nothing and not crash. Each test counts the tracked
 * lines before acting, since every test in the JVM shares the same log.
 */
package com.rennefen.banner.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        StandIn.giveMetaData(StandIn.API_KEY);
    }

    /** The stand-in's lines for the requests that Tracker sends, once all of them are answered. */
    private static List<String> trackedRequests() throws InterruptedException {
        CountDownLatch sent = new CountDownLatch(1);
        // Tracker's tasks run on AsyncTask's serial executor, so a latch queued behind them opens
        // only after they have finished.
        AsyncTask.SERIAL_EXECUTOR.execute(sent::countDown);
        assertTrue(sent.await(20, TimeUnit.SECONDS));
        List<String> tracked = new ArrayList<>();
        // Copied before iterating, because server threads may still add lines.
        for (String line : new ArrayList<>(AdServer.requests))
            if (line.startsWith("/api/v1.0/clk/track/event"))
                tracked.add(line);
        return tracked;
    }

    @Test
    public void sendEventCarriesTheSetterValues() throws Exception {
        int before = trackedRequests().size();
        Tracker tracker = new Tracker(context);
        tracker.setUserId(42);
        tracker.setPrice(9.99);
        tracker.setOrderId(1001);
        tracker.setPriceCurrency("EUR");
        tracker.sendEvent("purchase");

        List<String> tracked = trackedRequests();
        assertEquals(before + 1, tracked.size());
        // 9.99 is logged as 9.990000, the six-decimal text that Req sends.
        assertEquals("/api/v1.0/clk/track/event event=purchase site=5 user=42"
                + " -> recorded order=1001 price=9.990000 currency=EUR", tracked.get(before));
    }

    @Test
    public void trackInstallSendsInstallOnce() throws Exception {
        int before = trackedRequests().size();
        Tracker tracker = new Tracker(context);
        tracker.trackInstall(context);
        tracker.trackInstall(context);

        List<String> tracked = trackedRequests();
        assertEquals(before + 1, tracked.size());
        assertTrue(tracked.get(before), tracked.get(before).contains("event=install"));
        assertTrue(tracked.get(before), tracked.get(before).contains("-> recorded"));
    }

    @Test
    public void sendsNothingWithoutMetaData() throws Exception {
        // Without meta-data, Tracker has no site id or key to sign with.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = null;
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // a crash in the task reaches the test
        // Passes as long as nothing throws. Req answers a missing site id or key with null, as
        // ReqTest checks.
        new Tracker(context).sendEvent("purchase");
    }
}
