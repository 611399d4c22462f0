/*
 * Reads device, network, locale and location details from Android system services, computes MD5
 * hex digests, and downloads banner images as Bitmaps. Most methods are stateless lookups through
 * the given Context. The one shared state is the last known location: getLastKnownLocation stores
 * it and getGPS reads it, so getGPS answers 0, 0 until a call to getLastKnownLocation has found a
 * fix.
 */
package com.rennefen.banner.library;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/**
 * Static helpers that Req, Tracker and BannerCtrl use to describe the device and to fetch banners.
 */
class Utils {

	/**
	 * Stays null until some provider first yields a fix. A later call that finds no fix leaves the
	 * earlier value in place instead of clearing it.
	 */
	private static Location mLastLocation;

	/**
	 * Prefers the SIM's country ISO code and falls back to the network's. If both are empty, the
	 * result is null rather than an empty string.
	 */
	public static String getCountryCodeTel(Context context, boolean debug) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String code = tm.getSimCountryIso();
		if (code == null || code.isEmpty())
			code = tm.getNetworkCountryIso();
		if (debug)
			Log.d(Constants.TAG, "country code from telephony: " + code);
		return code == null || code.isEmpty() ? null : code;
	}

	/**
	 * Reads the digest as an unsigned number (BigInteger signum 1) and pads it to 32 hex digits
	 * with %032x. This keeps leading zero nibbles: a digest starting with byte 0x0a still gives
	 * text starting "0a".
	 */
	public static String md5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					s.getBytes(StandardCharsets.UTF_8));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			// Rethrown unchecked, so callers never have to handle a missing algorithm.
			throw new IllegalStateException(e);
		}
	}

	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	/**
	 * Gives exactly what getImei gives, including "" when the permission is lacking.
	 */
	public static String getDeviceId(Context context) {
		return getImei(context);
	}

	public static String getImei(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// Without the phone permission this throws SecurityException, which becomes "" so
			// callers get an empty value instead of a crash.
			return tm.getImei();
		} catch (SecurityException e) {
			return "";
		}
	}

	public static String getMacAddress(Context context) {
		try {
			// Fetched through the application context. A SecurityException again yields "" rather
			// than propagating.
			WifiManager wm = (WifiManager) context.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			return wm.getConnectionInfo().getMacAddress();
		} catch (SecurityException e) {
			return "";
		}
	}

	public static String getModel() {
		return Build.MODEL;
	}

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}

	public static String getNetworkOperatorName(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getNetworkOperatorName();
	}

	public static String getNetworkName(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// Subtype name of the active network, or "" when there is no active network at all.
		return info == null ? "" : info.getSubtypeName();
	}

	public static String getInetConnectionType(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		// Type name of the active network, such as WIFI or MOBILE, or "" when offline.
		return info == null ? "" : info.getTypeName();
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	public static String getLocale(Context context) {
		// First locale of the resources' configuration, in Locale.toString form such as en_US. It
		// can differ from the JVM default locale that the two methods below read.
		return context.getResources().getConfiguration().getLocales().get(0)
				.toString();
	}

	public static String getLocaleCountry() {
		return Locale.getDefault().getCountry();
	}

	public static String getLocaleLang() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Keeps the first last known location found among the location providers (only the enabled
	 * ones when enabledOnly is set), for getGPS.
	 */
	public static void getLastKnownLocation(boolean enabledOnly, Context context) {
		LocationManager lm = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		try {
			// Providers are tried in the order LocationManager lists them, and the first non-null
			// fix wins even if another provider's fix is newer.
			for (String provider : lm.getProviders(enabledOnly)) {
				Location loc = lm.getLastKnownLocation(provider);
				if (loc != null) {
					mLastLocation = loc;
					return;
				}
			}
		} catch (SecurityException e) {
			// With no location permission this only logs, and getGPS keeps returning whatever was
			// stored before.
			Log.e(Constants.TAG, "No permission to read the location");
		}
	}

	/** The location kept by getLastKnownLocation as {latitude, longitude}; 0, 0 before one is known. */
	public static double[] getGPS(Context context) {
		// Read once into a local so that latitude and longitude both come from the same Location,
		// even if another call replaces the field meanwhile.
		Location loc = mLastLocation;
		if (loc == null)
			return new double[] { 0, 0 };
		return new double[] { loc.getLatitude(), loc.getLongitude() };
	}

	public static Bitmap getImage(String url, boolean debug) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url)
					.openConnection();
			// The finally disconnects whether the stream opens, decoding succeeds or an exception
			// is thrown. BitmapFactory also returns null for bytes that are not an image, so
			// callers must check for null on both paths.
			try (InputStream in = connection.getInputStream()) {
				return BitmapFactory.decodeStream(in);
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			if (debug)
				Log.e(Constants.TAG, "Failed to load image " + url, e);
			return null;
		}
	}

	public static Point getScreenSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// Width and height in pixels, as the Point's x and y.
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}
}
