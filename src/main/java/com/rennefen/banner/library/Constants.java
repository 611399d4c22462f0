/*
 * Shared constants: the server endpoints, the event names that Req.getJson sends as "event", the
 * manifest meta-data keys read by BannerCtrl and OfferWebview, the log tag and the SDK version
 * string.
 */
package com.rennefen.banner.library;

public class Constants {

	/**
	 * Req starts with U, and the chosen name is sent as the "sex" field.
	 */
	public enum Sex{
		F,M,U
	};
	public static final String TrackUrl = "http://cpactions.com/api/v1.0/clk/track/event";
	public static final String BannerUrl="http://cpactions.com/api/v1.0/clk/sdk/display";
	public static final String OfferWallUrl="http://cpactions.com/api/v1.0/clk/sdk/offerwall";
	public static final String ANDROID="android";
	public static final String TAG="com.rennefen.banner.library";
	public static final String INSTALL="install";
	public static final String OFFERWALL="offerwall";
	public static final String APPWALL="appwall";
	public static final String INTERSTITIAL="interstitial";
	public static final String BANNER="banner";
	public static final String SDK_VERSION="android.v2";
	public static final String RENNEFEN_API_KEY = "RENNEFEN_API_KEY";
	public static final String RENNEFEN_SITE_ID = "RENNEFEN_SITE_ID";
	public static final int newValue=0;
	public static final String RENNEFEN_TRACKER_FIRST_START="RENNEFEN_TRACKER_FIRST_START";
}
