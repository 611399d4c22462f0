/*
 * A WebView that asks the server for a wall page and shows the HTML it returns. Construction reads
 * the API key and site id from the manifest meta-data, enables JavaScript, builds the request body
 * through Req for the event matching the WallType, and posts it on a SendTask. onPostExecute then
 * loads the reply on the UI thread. When the meta-data cannot be read, a toast names the manifest
 * key to check and no request is made. The static fields are shared by all instances and reset on
 * each construction.
 */
package com.rennefen.banner.library;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class OfferWebview extends WebView {
    private final static String TAG = "OfferWebview";
    /**
     * Static, so the key and id last read by any instance are the ones all instances use.
     */
    private static String mApiKey = null;
    private static int mSiteId = 0;

    private static String mUserId;
    private static String mSubId;
    private static boolean debug = false;
    public static int responseCode;
    public static String response;
    private Context mContext;

    /**
     * Defaults to the offer wall.
     */
    public OfferWebview(Activity act) {
        super(act);
        init(act, WallType.OFFER_WALL);

    }

    private void init(Activity act, WallType type) {

        String url = null;
        String event = null;
        // All three wall types post to the same endpoint and differ only in the event name; a type
        // not listed leaves url and event null.
        switch (type) {
            case OFFER_WALL:
                url = Constants.OfferWallUrl;
                event = Constants.OFFERWALL;
                break;
            case APP_WALL:
                url = Constants.OfferWallUrl;
                event = Constants.APPWALL;
                break;
            case INTERSTITIAL:
                url = Constants.OfferWallUrl;
                event = Constants.INTERSTITIAL;
                break;
            default:
                break;
        }

        ApplicationInfo ai = null;
        try {
            ai = act.getPackageManager().getApplicationInfo(
                    act.getPackageName(), PackageManager.GET_META_DATA);
            // A missing meta-data Bundle makes getString throw NullPointerException, handled
            // below; a missing key yields null or 0.
            Bundle bundle = ai.metaData;
            mApiKey = bundle.getString(Constants.RENNEFEN_API_KEY);
            mSiteId = bundle.getInt(Constants.RENNEFEN_SITE_ID);
            mContext = act;
            mUserId = "";
            mSubId = "";
            // Logging is reset to off on every construction.
            debug = false;
            responseCode = Integer.MIN_VALUE;
            response = "";
            WebSettings webSettings = this.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // The request starts from the constructor, so the page appears as soon as the reply
            // arrives.
            getSiteLink(url, event);
        } catch (PackageManager.NameNotFoundException e) {

            Log.e(Constants.TAG,
                    "Failed to load meta-data, NameNotFound: " + e.getMessage());
            showMetaDataProblem(act);
        } catch (NullPointerException e) {
            Log.e(Constants.TAG,
                    "Failed to load meta-data, NullPointer: " + e.getMessage());
            showMetaDataProblem(act);
        }
    }


    /**
     * Shows at most one toast, checking the site id before the key.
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

    public OfferWebview(Activity act, WallType type) {
        super(act);
        init(act, type);

    }


    public void getSiteLink(String link,String eventName) {
        Log.d(TAG, "link : " + link + " eventName=" + eventName);

        try {
            // A fresh Req carries only its default values, so user, order, price and similar
            // fields are sent as zero or empty.
            Req req = new Req();

            serverConnectionPrepare(link,
                    req.getJson(mContext, eventName, mSiteId, mApiKey));
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    private void serverConnectionPrepare(final String _url,
                                         final JSONObject json) {

        // getJson returns null when the site id is 0 or the key is null, and then no request is
        // sent.
        if (json == null)
            return;
        SendTask sendTask = new SendTask(_url, json);
        sendTask.execute();
    }

    /**
     * doInBackground returns the reply body or null; onPostExecute receives it on the UI thread,
     * where the WebView may be changed.
     */
    class SendTask extends AsyncTask<Void, String, String> {
        String _url;
        JSONObject _json;

        public SendTask(String url, JSONObject json) {
            _url = url;
            _json = json;
        }

        @Override
        protected String doInBackground(Void... params) {

            HttpURLConnection httpConnection = null;
            try {
                // The body uses the platform default charset, and Content-Length is computed from
                // the same bytes.
                byte[] jsonBytes = _json.toString().getBytes();
                URL mUrl = new URL(_url);
                httpConnection = (HttpURLConnection) mUrl.openConnection();
                // for getting response
                httpConnection.setDoInput(true);
                // for sending json data to server
                httpConnection.setDoOutput(true);
                // set request method
                httpConnection.setRequestMethod("POST");
                // headers for sending json data
                httpConnection.setRequestProperty("Content-Type",
                        "application/json");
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

                // Only a 200 reply is read; any other code falls through to return null, so
                // nothing is loaded.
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

                    // Returning inside the try still runs the finally block, which disconnects.
                    return data.toString();

                }

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (httpConnection != null)
                    httpConnection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
			// null means an error or a non-200 reply; the view then keeps whatever it showed
			// before.
			if(result != null) {
				// The empty base and history URLs leave the page with no origin; the reply is
				// treated as UTF-8 HTML.
				OfferWebview.this.loadDataWithBaseURL("", result, "text/html", "UTF-8", "");
			}
        }

    }
}
