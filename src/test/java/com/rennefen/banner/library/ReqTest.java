/*
 * Tests Req.getJson directly, without any server. It covers the null result for a missing site id
 * or key, the fields taken from the setters, and the md5 hash over a fixed list of fields plus the
 * key. It also covers where the country code comes from. GermanGeocoder is a Robolectric shadow
 * that only countryPrefersTheGeocoder installs, through its Config.
 */
package com.rennefen.banner.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.telephony.TelephonyManager;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class ReqTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A geocoder that places every coordinate in Germany. */
    @Implements(Geocoder.class)
    public static class GermanGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address address = new Address(Locale.GERMANY);
            address.setCountryCode("de");
            return Collections.singletonList(address);
        }
    }

    @Test
    public void refusesMissingSiteIdOrApiKey() throws Exception {
        // Site id 0 and a null key each count as missing.
        assertNull(new Req().getJson(context, Constants.BANNER, 0, "key"));
        assertNull(new Req().getJson(context, Constants.BANNER, 5, null));
    }

    @Test
    public void carriesSetterValuesAndSignsThemWithTheApiKey() throws Exception {
        Req req = new Req();
        req.setUserID(42);
        req.setSubID(7);
        req.setUserAge(30);
        req.setUserSex(Constants.Sex.F);
        req.setAdId(3);
        req.setOrderId(11);
        req.setPrice(9.5);
        req.setPriceCurrency("EUR");

        JSONObject json = req.getJson(context, "purchase", 5, "secret");

        assertEquals(5, json.getInt("site_id"));
        assertEquals("purchase", json.getString("event"));
        assertEquals(42, json.getInt("user_id"));
        assertEquals(7, json.getInt("sub_id"));
        assertEquals(30, json.getInt("age"));
        assertEquals("F", json.getString("sex"));
        assertEquals(3, json.getInt("ad_id"));
        assertEquals(11, json.getInt("order_id"));
        // The price is sent as text with six decimals, so 9.5 becomes "9.500000".
        assertEquals("9.500000", json.getString("price"));
        assertEquals("EUR", json.getString("currency"));

        // Rebuilds the signed text: the fields in alphabetical order, each as name={value}, with
        // api_key last. The device fields are read back from the JSON, and one that is absent is
        // signed as the text null.
        String signed = "ad_id={3}android_id={" + json.optString("android_id", "null")
                + "}currency={EUR}device_id={" + json.optString("device_id", "null")
                + "}event={purchase}mac={" + json.optString("mac", "null")
                + "}order_id={11}price={9.500000}api_key={secret}";
        byte[] digest = MessageDigest.getInstance("MD5").digest(signed.getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%032x", new BigInteger(1, digest)), json.getString("hash"));
    }

    @Test
    public void countryFallsBackFromPhoneToEmpty() throws Exception {
        // With no SIM or network country set, the country is the empty string.
        assertEquals("", new Req().getJson(context, Constants.BANNER, 5, "key").getString("country"));

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkCountryIso("fr");
        // The network code is used when the SIM has none, and it comes back upper-cased.
        assertEquals("FR", new Req().getJson(context, Constants.BANNER, 5, "key").getString("country"));
        shadowOf(tm).setSimCountryIso("it");
        // Once the SIM has a code, it wins over the network's.
        assertEquals("IT", new Req().getJson(context, Constants.BANNER, 5, "key").getString("country"));
    }

    @Test
    @Config(shadows = GermanGeocoder.class)
    public void countryPrefersTheGeocoder() throws Exception {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimCountryIso("it");
        // The shadow answers for any coordinates, so its country wins over the SIM's.
        assertEquals("DE", new Req().getJson(context, Constants.BANNER, 5, "key").getString("country"));
    }
}
