/*
 * An ImageView that fetches a banner ad from a server, shows it, and keeps refreshing it on a
 * timer. init reads the API key and site id from the app's manifest meta-data, starts network
 * location updates and installs a click handler that opens the banner's link. Attaching to a
 * window calls refresh(1). Its timer calls startTask, which builds the request body through Req
 * and posts it on an AsyncTask; a 200 reply goes to parseResponse, which downloads the image,
 * reschedules refresh with the server's timeout and posts the bitmap to the UI thread. Detaching
 * cancels the task and the timer and removes the location listener.
 */
package com.rennefen.banner.library;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class BannerCtrl extends ImageView {

	/**
	 * One minute in milliseconds (1000 * 60 = 60000); together with minDist of 1 metre it sets the
	 * minimum interval and distance passed to requestLocationUpdates.
	 */
	private static final long minTime = 1000 * 60L;
	private static final float minDist = 1f;

	/**
	 * Static, so every BannerCtrl shares the key and site id last read by any init; null and 0 are
	 * the "missing" values tested by showMetaDataProblem and Req.getJson.
	 */
	private static String mApiKey = null;
	private static int mSiteId = 0;
	private int mBannerId;
	private String mImageUrl;
	private String mLink;
	/**
	 * Seconds between refreshes, taken from the server's "timeout" field; it is 0 until the first
	 * parsed reply, and refresh ignores 0.
	 */
	private int mTimeout;
	private JSONObject mResult = null;
	private Context mContext;
	private Timer tTimer;
	private static boolean debug = false;
	private boolean mState;
	private double price;
	private int userId;
	private int subId;
	private int orderId;
	private int adId;
	/**
	 * Static and shared by all instances; init resets them to Integer.MIN_VALUE and an empty
	 * string.
	 */
	public static int responseCode;
	public static String response;
	Req req;
	private Bitmap mBitmap;
	/**
	 * Created in init on the constructing thread, so runnables posted from the background task run
	 * on that thread, where the view may be touched.
	 */
	private Handler mImageSetUp;
	LocationManager locationManager;
	LocationListener listener;
	Location locationWifi;
	/**
	 * The most recent request task; stopService cancels it and parseResponse checks its cancelled
	 * flag before rescheduling.
	 */
	private AsyncTask<Void, Void, Void> asT;
	TimerTask timerTask;
	/**
	 * Filled from the reply's stageHeight and stageWidth on each parsed response; they stay null
	 * until then.
	 */
	public Integer bannerHeight;
	public Integer bannerWidth;

	/**
	 * Called from the request task's background thread when the server returns banner_id 0, so an
	 * implementation must not touch views directly.
	 */
	public BannerCallback callback;

	public interface BannerCallback {
		void CallBack();
	}

	public BannerCtrl(Context context) {
		super(context);
		init(context);
	}

	public BannerCtrl(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public BannerCtrl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * If the manifest has no meta-data, ai.metaData is null and bundle.getString throws
	 * NullPointerException, which skips the rest of setup (context, handler, location, click
	 * listener) and shows a toast instead.
	 */
	private void init(Context context) {
		req = new Req();
		ApplicationInfo ai = null;
		try {
			ai = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			// A missing key gives null from getString and 0 from getInt, and showMetaDataProblem
			// and Req.getJson test exactly those values.
			mApiKey = bundle.getString(Constants.RENNEFEN_API_KEY);
			mSiteId = bundle.getInt(Constants.RENNEFEN_SITE_ID);
			mContext = context;
			responseCode = Integer.MIN_VALUE;
			response = "";
			mImageSetUp = new Handler();
			mState = false;
			startGps(context);

			try {
				this.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// mLink stays null until the first parsed response, so clicks before then
						// are ignored.
						if (mLink == null)
							return;
						Intent launchBrowser = new Intent(
								Intent.ACTION_VIEW, Uri.parse(mLink));
						mContext.startActivity(launchBrowser);
					}
				});
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			if (debug)
				Log.e(Constants.TAG,
						"Failed to load meta-data, NullPointer: "
								+ e.getMessage());
			showMetaDataProblem(context);
		}
	}

	/**
	 * Shows at most one toast, checking the site id before the key; when both are set, nothing is
	 * shown.
	 */
	private void showMetaDataProblem(Context ctx) {
		if (mSiteId == 0) {
			Toast.makeText(ctx,
					"Problem with RENNEFEN_SITE_ID in AndroidManifest.xml file",
					Toast.LENGTH_LONG).show();

		} else if (mApiKey == null) {
			Toast.makeText(ctx,
					"Problem with RENNEFEN_API_KEY in AndroidManifest.xml file",
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// The first request is scheduled about one second after the view appears.
		refresh(1);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Both calls are needed: stopService ends the pending request and timer, and stopGps
		// unregisters the location listener so the LocationManager no longer holds this view.
		stopService();
		stopGps();
	}

	public void startTask(String eventName) {
		try {
			// Req.getJson returns null when the site id is 0 or the key is null, and
			// serverConnectionPrepare then returns without any request.
			serverConnectionPrepare(Constants.BannerUrl,
					req.getJson(mContext, eventName, mSiteId, mApiKey));
		} catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(mContext, e.toString(), Toast.LENGTH_SHORT).show();
		}

	}
    /**
     * Each call replaces asT with a new task, so stopService can only cancel the latest one.
     */
    private void serverConnectionPrepare(final String _url,
                                         final JSONObject json) {

          if (json == null)
              return;
          asT =  new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                HttpURLConnection httpConnection = null;
                try {
                    // The body is encoded with the platform default charset, and Content-Length is
                    // taken from the same byte array so the header matches what is written.
                    byte[] jsonBytes = json.toString().getBytes();
                    URL mUrl = new URL(_url);
                    httpConnection = (HttpURLConnection) mUrl.openConnection();
                    // for getting response
                    httpConnection.setDoInput(true);
                    // for sending json data to server
                    httpConnection.setDoOutput(true);
                    // set request method
                    httpConnection.setRequestMethod("POST");
                    // headers for sending json data
                    httpConnection.setRequestProperty("Content-Type", "application/json");
                    httpConnection.setRequestProperty("Content-Length", String
                            .valueOf(jsonBytes.length));
                    httpConnection.connect();
                    // send json
                    OutputStream outputJson = null;
                    try {
                        outputJson = httpConnection.getOutputStream();
                        outputJson.write(jsonBytes);

                    } finally {
                        if (outputJson != null)
                            outputJson.close();
                    }

                    // read from server
                    // check response code, 200 if everything is OK
                    int responseCode = httpConnection.getResponseCode();
                    if (debug)
                        Log.d(Constants.TAG, "responseCode " + responseCode);

                    // Only a 200 reply is read; any other code reschedules with mTimeout, which
                    // does nothing before the first successful parse because mTimeout is still 0.
                    if (responseCode == 200) {
                        InputStream in = httpConnection.getInputStream();
                        InputStreamReader isr = new InputStreamReader(in, "UTF-8");
                        StringBuilder data = new StringBuilder();
                        int c;
                        // Reads one character at a time until the stream returns -1.
                        while ((c = isr.read()) != -1)
                            data.append((char) c);

                        if (debug)
                            Log.d(Constants.TAG,
                                    "Server response is " + data.toString());
                        // The connection is closed before parsing; the finally block calls
                        // disconnect again.
                        httpConnection.disconnect();

                        try {
                            JSONObject responseJSON = new JSONObject(
                                    data.toString());
                            parseResponse(responseJSON);

                        } catch (JSONException e) {

                            e.printStackTrace();
                            // A cancelled task (after stopService) must not restart the timer, or
                            // a detached view would keep polling.
                            if (!isCancelled())
                                refresh(mTimeout);
                        }
                    } else if (!isCancelled())
                        refresh(mTimeout);

                } catch (MalformedURLException e) {
                    // Unlike an IOException, a malformed URL does not reschedule, so polling stops
                    // here.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    if (!isCancelled())
                        refresh(mTimeout);
                } finally {
                    if (httpConnection != null)
                        httpConnection.disconnect();
                }
                return null;

            }
        };
		asT.execute();

    }

	private void parseResponse(JSONObject response) throws JSONException {
			// Each field is read with get, which throws JSONException for a missing key; the
			// caller catches that and reschedules.
			bannerHeight=Integer.valueOf(response.get("stageHeight").toString());
			bannerWidth=Integer.valueOf(response.get("stageWidth").toString());

		this.mBannerId = Integer.valueOf(response.get("banner_id").toString());

		// Processing continues after the callback, so the image and link from a banner_id 0 reply
		// are still loaded.
		if(this.mBannerId==0 && callback != null)
		 callback.CallBack();

		this.mImageUrl = response.get("image").toString();
		this.mLink = response.get("link").toString();
		this.mTimeout = Integer.valueOf(response.get("timeout").toString());

			// The image download runs on the task's background thread, before any view is changed.
			this.mBitmap = Utils.getImage(mImageUrl, debug);

		// Rescheduling happens before the image is posted; for example, a timeout of 30 makes the
		// next request fire 30000 ms from now.
		if (!asT.isCancelled())
			refresh(mTimeout);

		// Views may only be changed on the thread that created them, so the display step is posted
		// to mImageSetUp.
		mImageSetUp.post(new Runnable() {

			@Override
			public void run() {
				BannerCtrl.this.setBackgroundColor(Color.WHITE);
				BannerCtrl.this.setImageBitmap(mBitmap);
				BannerCtrl.this.setClickable(true);
				BannerCtrl.this.setVisibility(View.VISIBLE);
			}
		});

	}

	/**
	 * Timeout is in seconds; 0 returns at once and leaves any existing timer alone. The old timer
	 * and task are cancelled first so only one schedule exists. The task calls stopService, which
	 * cancels its own timer, so in effect each schedule fires once and the next round is set up
	 * only when the response path calls refresh again.
	 */
	private void refresh(int timeout) {
		if (timeout == 0)
			return;
		if (tTimer != null){
			tTimer.cancel();
			tTimer = null;
            timerTask.cancel();
        }
		tTimer = new Timer();
		 timerTask = new TimerTask() {
			public void run() {
				stopService();
				if (mResult == null)
					startTask(Constants.BANNER);
			}
		};
		// Example: timeout 5 gives a delay and period of 5000 ms.
		tTimer.schedule(timerTask, timeout * 1000, timeout * 1000);
	}

	/**
	 * cancel(true) may interrupt the running request thread. tTimer is not cleared here, and a
	 * later refresh cancels it again, which a java.util.Timer allows.
	 */
	private void stopService() {
		if (asT != null)
			asT.cancel(true);
		if (tTimer != null)
			tTimer.cancel();
	}

	/**
	 * Only req's copy of each value reaches the request body, and it is used from the next request
	 * on.
	 */
	public void setOrderId(int orderId) {
		this.orderId = orderId;
		req.setOrderId(orderId);
	}

	public void setUserId(int userId) {
		this.userId = userId;
		req.setUserID(userId);
	}

	public void setSubId(int subId) {
		this.subId = subId;
		req.setSubID(subId);
	}

	public void setAdId(int adId) {
		this.adId = adId;
		req.setAdId(adId);
	}

	public void setPrice(double price) {
		this.price = price;
		req.setPrice(price);
	}

	public void setPriceCurrency(String priceCurrency) {
		req.setPriceCurrency(priceCurrency);
	}

	public void setUserSex(Constants.Sex sex) {
		req.setUserSex(sex);
	}

	public void setUserAge(int age) {
		req.setUserAge(age);
	}

	/**
	 * The flag is static, so it turns logging on or off for all BannerCtrl instances; req also
	 * sends it as the "debug" field.
	 */
	public void setDebug(boolean debug) {
		BannerCtrl.debug = debug;
		req.setDebugMode(debug);
	}

	public void startGps(Context ctx) {

		// These location calls need the app's location permission.
		locationManager = (LocationManager) ctx
				.getSystemService(Context.LOCATION_SERVICE);

		// The listener ignores every callback; location is only read through getLastKnownLocation.
		listener = new LocationListener() {
			public void onLocationChanged(Location location) {
			}

			public void onStatusChanged(String provider, int status,
					Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}
		};

		if (isNetworkEnabled()) {
			// Updates are requested only when the network provider is enabled, at most once a
			// minute or per metre moved.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime,
					minDist, listener);
			// May be null when the provider has no fix yet.
			locationWifi = locationManager.getLastKnownLocation(
					LocationManager.NETWORK_PROVIDER);
		}

	}

	private void stopGps() {
		// locationManager is null only if startGps never ran, for example when init stopped on
		// missing meta-data.
		if (locationManager != null)
			locationManager.removeUpdates(listener);
	}
	public boolean isNetworkEnabled() {
		// Requires locationManager, so startGps must have run first.
		return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	public Location getLastCoord() {
		// Providers are tried in order, network then passive; the first non-null location wins,
		// and null is returned when neither has one.
		String[] providers = new String[]{LocationManager.NETWORK_PROVIDER,
				LocationManager.PASSIVE_PROVIDER};
		Location loc = null;
		for (String provider : providers) {
			loc = locationManager.getLastKnownLocation(provider);

			if (loc != null)
				break;
		}
		return loc;
	}

}
