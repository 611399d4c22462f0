/*
 * Tests BannerCtrl end to end against the in-process ad server that StandIn starts. It covers
 * showing and clicking a banner, refreshing after the server was unreachable, the no-banner
 * callback, the toast for missing meta-data, and how long the location listener lives. setUp
 * builds a fresh Activity with a FrameLayout as its content for each test. A banner only loads
 * once it is added to that layout, and each test that adds one removes it again at the end.
 */
package com.rennefen.banner.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.AdServer;

@RunWith(RobolectricTestRunner.class)
public class BannerCtrlTest {

    private Activity activity;
    private FrameLayout content;

    @Before
    public void setUp() throws Exception {
        // start returns at once after its first run, so the server and proxy properties are set up
        // once per JVM.
        StandIn.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = new FrameLayout(activity);
        activity.setContentView(content);
    }

    @Test
    public void showsTheBannerAndOpensItsLinkOnClick() throws Exception {
        StandIn.giveMetaData(StandIn.API_KEY);
        BannerCtrl banner = new BannerCtrl(activity);
        banner.setUserId(42);
        banner.setSubId(7);
        new OfferWebview(activity); // a wall's request leaves the banner's user alone
        banner.performClick(); // no link yet: nothing opens
        assertNull(shadowOf(activity).getNextStartedActivity());
        content.addView(banner);

        StandIn.waitFor(() -> banner.getDrawable() != null);

        Bitmap bitmap = ((BitmapDrawable) banner.getDrawable()).getBitmap();
        // The server draws its image at the width and height the request names, so 320 by 50 is
        // exactly the size the banner asked for.
        assertEquals(320, bitmap.getWidth());
        assertEquals(50, bitmap.getHeight());
        assertEquals(Integer.valueOf(320), banner.bannerWidth);
        assertEquals(Integer.valueOf(50), banner.bannerHeight);

        banner.performClick();
        Intent click = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, click.getAction());
        // The link joins site 5 from the meta-data and ad 1, which the server answers when ad_id
        // is 0. It also carries user 42 and sub id 7 from the setters, untouched by the wall built
        // earlier.
        assertEquals("http://cpactions.com/stub/click?site_id=5&ad_id=1&user_id=42&sub_id=7",
                click.getDataString());
        content.removeView(banner);
    }

    private static long bannersServed() {
        // Copied before streaming, because server threads may add lines while the count runs.
        return new ArrayList<>(AdServer.requests).stream().filter(line -> line.endsWith("-> banner 1")).count();
    }

    @Test
    public void refreshesAgainAfterAFailedRefresh() throws Exception {
        StandIn.giveMetaData(StandIn.API_KEY);
        // Every banner answer from now on tells the banner to refresh after 1 second instead of
        // 30.
        AdServer.timeout = 1;
        BannerCtrl banner = new BannerCtrl(activity);
        content.addView(banner);
        StandIn.waitFor(() -> banner.getDrawable() != null);

        // The server can't be reached for a refresh or two, then it is back.
        String port = System.getProperty("http.proxyPort");
        // Binds a free port and closes it again, so the proxy now points at a port where nothing
        // listens and connections fail.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        // With the one-second refresh, 2.5 seconds lets the banner try and fail a time or two.
        Thread.sleep(2500);
        // Counted after the outage, so only a banner served once the proxy is restored can raise
        // the total above it.
        long served = bannersServed();
        System.setProperty("http.proxyPort", port);
        StandIn.waitFor(() -> bannersServed() > served);
        content.removeView(banner);
        // Back to the server's default for the tests that follow.
        AdServer.timeout = 30;
    }

    @Test
    public void callsTheCallbackWhenTheServerHasNoBanner() throws Exception {
        // With a key the server doesn't take, every hash mismatches and the server answers
        // banner_id 0.
        StandIn.giveMetaData("a-key-the-server-does-not-take");
        BannerCtrl banner = new BannerCtrl(activity);
        AtomicBoolean noBanner = new AtomicBoolean();
        banner.callback = () -> noBanner.set(true);
        content.addView(banner);

        StandIn.waitFor(noBanner::get);
        assertEquals(null, banner.getDrawable());
        content.removeView(banner);
    }

    @Test
    public void namesTheMissingSiteIdInAToast() throws Exception {
        // A new app process starts with the site id and key that BannerCtrl keeps statically unset.
        Field siteId = BannerCtrl.class.getDeclaredField("mSiteId");
        siteId.setAccessible(true);
        siteId.setInt(null, 0);
        Field apiKey = BannerCtrl.class.getDeclaredField("mApiKey");
        apiKey.setAccessible(true);
        apiKey.set(null, null);
        // No meta-data is given in this test, so the constructor finds no site id and shows the
        // toast.
        new BannerCtrl(activity);

        assertEquals("Problem with RENNEFEN_SITE_ID in AndroidManifest.xml file",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detachingEndsTheLocationUpdates() throws Exception {
        StandIn.giveMetaData(StandIn.API_KEY);
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // An enabled provider gives the banner something to request updates from once it is
        // attached.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        BannerCtrl banner = new BannerCtrl(activity);
        content.addView(banner);
        assertFalse(shadowOf(lm).getRequestLocationUpdateListeners().isEmpty());

        content.removeView(banner);
        // Detaching has to unregister every listener the banner added.
        assertTrue(shadowOf(lm).getRequestLocationUpdateListeners().isEmpty());
    }
}
