/*
 * Checks that each WallType makes OfferWebview load the page for its own event. The server echoes
 * the request's event inside an h1, and the events array is indexed by ordinal, so it must follow
 * WallType's declaration order.
 */
package com.rennefen.banner.library;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class OfferWebviewTest {

    @Test
    public void eachWallLoadsThePageForItsOwnEvent() throws Exception {
        StandIn.start();
        StandIn.giveMetaData(StandIn.API_KEY);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] events = { Constants.OFFERWALL, Constants.APPWALL, Constants.INTERSTITIAL };
        for (WallType type : WallType.values()) {
            ShadowWebView wall = shadowOf(new OfferWebview(activity, type));
            StandIn.waitFor(() -> wall.getLastLoadDataWithBaseURL() != null);
            String page = wall.getLastLoadDataWithBaseURL().data;
            assertTrue(page, page.contains("<h1>" + events[type.ordinal()] + "</h1>"));
        }
    }
}
