/*
 * Builds the JSON body that BannerCtrl and OfferWebview post to the server. Setters store per-user
 * and purchase values. getJson gathers device, network, locale and screen details through Utils,
 * adds an md5 hash over selected fields plus the API key, and chooses a country code, preferring
 * the one from reverse geocoding the last location over the one from telephony. It logs and
 * returns null when the site id is 0 or the key is null.
 */
package com.rennefen.banner.library;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class Req {
	protected boolean _debug = false;
	public int responseCode;
	protected String mCountryCodeTel;
	protected String mCountryCodeGeo;
	protected Constants.Sex mTargetSex;
	protected String mScreenWidth;
	protected String mScreenHeight;
	protected String mCurrency;
	protected int mOrderId;
	protected double mPrice;
	protected int mAdId;

	private int mUserId;
	private int mSubId;
	private int mUserAge;

	public Req() {
		mUserId = 0;
		mSubId = 0;
		mUserAge = 0;
		mAdId = 0;
		_debug = false;
		responseCode = Integer.MIN_VALUE;
		mCurrency = "";
		mOrderId = 0;
		mPrice = 0.0;
		mTargetSex = Constants.Sex.U;
	}

	/**
	 * Each call also overwrites the telephony country and screen fields. The geocoded country
	 * keeps its earlier value when geocoding finds nothing.
	 */
	protected JSONObject getJson(Context context, String eventName, int SITE_ID,
			String API_KEY) throws JSONException {
		if (SITE_ID == 0) {
			Log.e(Constants.TAG, "SITE_ID can not be 0");
			return null;
		}
		if (API_KEY == null) {
			Log.e(Constants.TAG, "API_KEY can not be 0");
			return null;
		}

		mCountryCodeTel = Utils.getCountryCodeTel(context, _debug);
		getScreenSize(context);

		// Fields are joined in a fixed order as name={value}, ending with the API key. The price
		// uses Locale.US "%f", so 2.5 becomes "2.500000" with a dot whatever the device locale;
		// the "price" field below uses the same format.
		String hash = Utils.md5(
					  "ad_id={" + mAdId + "}"+
                      "android_id={" + Utils.getAndroidId(context) + "}"+
                      "currency={" + mCurrency + "}"+
                      "device_id={" + Utils.getDeviceId(context) + "}" +
                      "event={" + eventName + "}"+
                      "mac={" + Utils.getMacAddress(context) + "}"+
                      "order_id={" + mOrderId + "}"+
                      "price={" + String.format(Locale.US, "%f", mPrice) + "}"+
                      "api_key={" + API_KEY + "}");

		JSONObject result = new JSONObject();
		result.put("site_id", SITE_ID);
		result.put("phone_model", Utils.getModel());
		result.put("hash", hash);
		result.put("device_id", Utils.getImei(context));
		result.put("operator", Utils.getNetworkOperatorName(context));
		result.put("network_name", Utils.getNetworkName(context));
		result.put("mac", Utils.getMacAddress(context));

	 	result.put("os", Constants.ANDROID);
		result.put("osversion", Utils.getOsVersion());
		result.put("android_id", Utils.getAndroidId(context));

		result.put("inet_type", Utils.getInetConnectionType(context));
		result.put("width", mScreenWidth);
		result.put("height", mScreenHeight);
		result.put("SDK", Constants.SDK_VERSION);
		result.put("manufacturer", Utils.getManufacturer());
		result.put("price", String.format(Locale.US, "%f", mPrice));
		result.put("currency", mCurrency);
		result.put("order_id", mOrderId);
		result.put("user_id", mUserId);
		result.put("sub_id", mSubId);
		result.put("ad_id", mAdId);
		result.put("age", mUserAge);
		result.put("sex", mTargetSex.toString());
		result.put("debug", _debug);
		
		result.put("locale", Utils.getLocale(context));
		result.put("locale_country", Utils.getLocaleCountry());
		result.put("locale_lang", Utils.getLocaleLang());

		result.put("event", eventName);

		geoCoding(context);

		// Geocoded country wins, then telephony, then an empty string; for example, geo null and
		// telephony "de" send "DE".
		if (mCountryCodeGeo == null && mCountryCodeTel == null)
			result.put("country", "");
		else if (mCountryCodeGeo != null)
			result.put("country", mCountryCodeGeo.toUpperCase());
		else
			result.put("country", mCountryCodeTel.toUpperCase());

		if (_debug)
			Log.d(Constants.TAG, result.toString());
		return result;

	}

	/**
	 * Uses the first of at most one address; on IOException the trace is printed and the country
	 * keeps its previous value.
	 */
	private void geoCoding(Context ctx) {

		Utils.getLastKnownLocation(true, ctx);
		double[] coordinates = Utils.getGPS(ctx);

		Double mLat = coordinates[0];
		Double mLong = coordinates[1];
		if (mLat != null && mLong != null) {
			Geocoder geoCoder = new Geocoder(ctx, Locale.getDefault());
			try {
				List<Address> addresses = geoCoder.getFromLocation(mLat, mLong,
						1);
				if (addresses.size() > 0) {
					Address add = addresses.get(0);
					mCountryCodeGeo = add.getCountryCode();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * The measured pixel sizes are overwritten, so the body always reports a width of 320 and a
	 * height of 50.
	 */
	private void getScreenSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		mScreenWidth = String.valueOf(metrics.widthPixels);
		mScreenHeight = String.valueOf(metrics.heightPixels);
		
		mScreenWidth = "320";
		mScreenHeight = "50";
	}

	public void setSubID(int subId) {
		mSubId = subId;
	}

	/**
	 * Sent in the body as "debug"; it also makes getJson log the whole body.
	 */
	public void setDebugMode(boolean debug) {
		this._debug = debug;
	}

	public void setPrice(double price) {
		mPrice = price;
	}

	public void setOrderId(int order_id) {
		mOrderId = order_id;
	}

	public void setPriceCurrency(String currency) {
		mCurrency = currency;
	}

	public void setUserSex(Constants.Sex sex) {
		mTargetSex = sex;
	}

	public void setUserID(int user_id) {
		mUserId = user_id;
	}

	public void setUserAge(int age) {
		mUserAge = age;
	}

	public void setAdId(int ad_id) {
		mAdId = ad_id;
	}

}
