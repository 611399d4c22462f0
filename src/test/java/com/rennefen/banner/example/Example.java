/*
 * Drives the library the way a host app would, as one Robolectric test that prints what happens
 * instead of asserting it. It fakes the manifest meta-data, attaches a configured BannerCtrl and
 * waits for its image, clicks it, and loads every wall type. It then tracks an install twice and a
 * purchase once. The helper await pumps the main looper until a condition holds and turns 20
 * seconds without one into an AssertionError.
 */
package com.rennefen.banner.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.widget.LinearLayout;

import com.rennefen.banner.library.BannerCtrl;
import com.rennefen.banner.library.Constants;
import com.rennefen.banner.library.OfferWebview;
import com.rennefen.banner.library.Tracker;
import com.rennefen.banner.library.WallType;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The README's example: a host app, run under Robolectric, that shows a banner, opens the three
 * walls and tracks its install and a purchase, against the stand-in ad server of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // What the app's AndroidManifest.xml gives as <meta-data>.
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putInt("RENNEFEN_SITE_ID", 5);
        metaData.putString("RENNEFEN_API_KEY", "example-key");
        // Put in place before any library object is built, so that they find the site id and key
        // when they read them.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        activity.setContentView(layout);

        BannerCtrl banner = new BannerCtrl(activity);
        banner.setUserId(42);
        banner.setSubId(7);
        banner.setUserSex(Constants.Sex.F);
        banner.setUserAge(30);
        // Runs when the server answers without a banner to show; here it only prints.
        banner.callback = () -> System.out.println("no banner");
        // Attaching the view is what starts the banner's request. await then idles the looper
        // until the downloaded image has been set.
        layout.addView(banner);
        await(() -> banner.getDrawable() != null);
        Bitmap bitmap = ((BitmapDrawable) banner.getDrawable()).getBitmap();
        System.out.println("banner bitmap: " + bitmap.getWidth() + "x" + bitmap.getHeight()
                + ", stage: " + banner.bannerWidth + "x" + banner.bannerHeight);
        // The click starts an ACTION_VIEW intent for the banner's link. Robolectric records it
        // instead of launching it.
        banner.performClick();
        Intent click = shadowOf(activity).getNextStartedActivity();
        System.out.println("click starts: " + click.getAction() + " " + click.getDataString());

        for (WallType type : WallType.values()) {
            // Each wall loads its HTML through loadDataWithBaseURL, so the shadow's last call
            // holds the page once the request has been answered.
            ShadowWebView wall = shadowOf(new OfferWebview(activity, type));
            await(() -> wall.getLastLoadDataWithBaseURL() != null);
            System.out.println(type + " page: " + wall.getLastLoadDataWithBaseURL().data);
        }

        Tracker tracker = new Tracker(activity);
        tracker.setUserId(42);
        tracker.trackInstall(activity);
        // The second call sends nothing, because an install is only tracked once, as TrackerTest
        // checks.
        tracker.trackInstall(activity);
        tracker.setPrice(9.99);
        tracker.setOrderId(1001);
        tracker.setPriceCurrency("EUR");
        tracker.sendEvent("purchase");
        // Tracker's requests run one after another on AsyncTask's serial executor.
        CountDownLatch sent = new CountDownLatch(1);
        // A no-op queued behind the tracker's tasks, so the latch opens only after they have run.
        // Unlike await, this gives up after 20 seconds without failing.
        AsyncTask.SERIAL_EXECUTOR.execute(sent::countDown);
        sent.await(20, TimeUnit.SECONDS);
        System.out.println("tracker requests done");
        // Detaching the banner ends its location updates, as BannerCtrlTest checks.
        layout.removeView(banner);
    }

    /**
     * Checks before the deadline, so a condition that already holds returns at once. Between
     * checks it sleeps 50 ms and idles the main looper so results posted from background work get
     * delivered.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                throw new AssertionError("no answer: is stubs/AdServer.java running, and the proxy set?");
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
