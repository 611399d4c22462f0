/*
 * Reports named events to a tracking server by posting JSON over HTTP. The constructor reads an
 * API key and site id from the application's manifest meta-data, along with the screen size.
 * Setters fill in user, ad, order and price values, and sendEvent copies them into a Req whose
 * JSON is posted on a background AsyncTask. trackInstall sends an install event once, guarded by a
 * boolean in a private SharedPreferences file. mSiteId and mUserSex are static, so every Tracker
 * in the process shares them, and the last constructor or setter call wins.
 */
package com.rennefen.banner.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.rennefen.banner.library.Constants.Sex;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Tracker
{
    private Context mContext;
    
    private int    mAdId;
    private static int    mSiteId;
    private int    mSubId;
    private int    mScreenWidth;
    private int    mScreenHeight;
    private int    mUserId;
    private int    mUserAge;
    private static Sex    mUserSex;
    private double mPrice;
    private String mCurrency;
    private int    mOrderId;
    private String mApiKey;
    private boolean debug=false;
    
    private int userAge;
    private Sex userSex = Constants.Sex.U;
    
    public Tracker(Context context)
    {
        this.mContext = context;
        ApplicationInfo ai = null;
        try {
            // GET_META_DATA is needed for ai.metaData to be filled. If the package lookup fails,
            // every field keeps its Java default: mApiKey and mCurrency are null and the screen
            // size is 0 by 0.
            ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            // A missing RENNEFEN_API_KEY entry yields null; a missing RENNEFEN_SITE_ID yields 0.
            mApiKey = bundle.getString(Constants.RENNEFEN_API_KEY);
            mSiteId = bundle.getInt(Constants.RENNEFEN_SITE_ID);
            mSubId = 0;
            debug=false;
            mUserAge = 0;
            mUserSex = Sex.U;
            mPrice = 0;
            mOrderId = 0;
            mCurrency = "";
            

            // The screen size is read after the meta-data, so a null bundle also leaves width and
            // height at 0.
            Point size = Utils.getScreenSize(context);
            mScreenWidth = size.x;
            mScreenHeight = size.y;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            // No meta-data at all: nothing is sent.
            e.printStackTrace();
        }
    }
    
    public void setAdId(int adId)
    {
        mAdId = adId;
    }
    
    public void setUserId(int userId)
    {
        mUserId = userId;
    }

    public void setUserSex(Sex sex) {
        mUserSex = sex;
    }
    
    public void setUserAge(int userAge) {
        mUserAge = userAge;
    }
    
    /**
     * The preference file and its key share one name. An install event is sent only when that key
     * is absent. The flag is written as soon as sendEvent returns, and sendEvent only schedules
     * the POST, so later calls skip the event whatever the server answered.
     */
    public void trackInstall(Context ctx) throws JSONException {
        SharedPreferences pref = ctx.getSharedPreferences(Constants.RENNEFEN_TRACKER_FIRST_START, Context.MODE_PRIVATE);
        if (!pref.contains(Constants.RENNEFEN_TRACKER_FIRST_START)&&!pref.getBoolean(Constants.RENNEFEN_TRACKER_FIRST_START, false)) {
            sendEvent(Constants.INSTALL);
            setRennefenTrackerFirstStart(ctx);
        } else if (debug) {
            Log.i(Constants.TAG,"This request has been already sent.");
        }
    }

    /**
     * Copies the current setter values into a request, so later setter calls do not affect events
     * already sent.
     */
    public void sendEvent(String eventName)
    {

        try
        {
            Req req = new Req();
            req.setUserAge(mUserAge);
            req.setUserID(mUserId);
            req.setAdId(mAdId);
            req.setUserSex(mUserSex);
            req.setDebugMode(debug);
            req.setSubID(mSubId);
            req.setPrice(mPrice);
            req.setOrderId(mOrderId);
            req.setPriceCurrency(mCurrency);
            // A null JSON from getJson is dropped by serverConnection without any request being
            // made.
            serverConnection(Constants.TrackUrl, req.getJson(mContext, eventName, mSiteId, mApiKey));

        }

        catch (JSONException ex)
        {
            ex.printStackTrace();
            // Toast.makeText needs a thread with a Looper, such as the main thread, to run this
            // error path.
            Toast.makeText(mContext, ex.toString(), Toast.LENGTH_SHORT).show();
        }

        
    }
    
    public void setSubId(int subId)
    {
        mSubId = subId;
    }
    
    public void setDebug(boolean debug)
    {
        this.debug=debug;
    }
    
    public void setPrice(double price)
    {
        mPrice = price;
    }

    public void setOrderId(int order_id)
    {
        mOrderId = order_id;
    }
    
    public void setPriceCurrency(String currency)
    {
        mCurrency = currency;
    }
    
    private void serverConnection(final String url, final JSONObject json)
    {
        
        if (json == null)
            return;

        // Network I/O runs on an AsyncTask, off the calling thread. url and json are captured when
        // the task is scheduled, but debug is read only when doInBackground runs, so a later
        // setDebug call can change the logging.
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                
                HttpURLConnection httpConnection = null;
                try
                {
                    // getBytes uses the platform default charset, which is UTF-8 on Android.
                    // Content-Length must be the byte count, not the character count, so it is
                    // taken from this array.
                    byte[] jsonBytes = json.toString().getBytes();
                    URL mUrl = new URL(url);
                    httpConnection = (HttpURLConnection)mUrl.openConnection();

                    httpConnection.setDoInput(true);

                    httpConnection.setDoOutput(true);

                    httpConnection.setRequestMethod("POST");

                    httpConnection.setRequestProperty("Content-Type", "application/json"); 

                    httpConnection.setRequestProperty("Content-Length", String.valueOf(jsonBytes.length));

                    httpConnection.connect();
                    OutputStream outputJson=null;
                    try
                    {
                        outputJson = httpConnection.getOutputStream();
                        outputJson.write(jsonBytes);
                    }

                    finally
                    {
                        if(outputJson != null)
                        {
                            // Closing the stream ends the request body before getResponseCode
                            // waits for the reply.
                            outputJson.close();
                        }
                    }

                    // Only a 200 reply is read. Any other status is ignored with no log.
                    int responseCode = httpConnection.getResponseCode();
                    if (responseCode == 200)
                    {

                        InputStream in = httpConnection.getInputStream();
                        InputStreamReader isr = new InputStreamReader(in, "UTF-8");
                        StringBuilder  data = new StringBuilder();
                        int c;
                        // The body is read one char at a time until end of stream and is used only
                        // for debug logging.
                        while((c = isr.read()) != -1) 
                        {
                            data.append((char)c);
                        }
                        if (debug)
                            Log.d("Rennefen Tracker", "Server response is " + data.toString());
                        try
                        {
                            // Parsing only checks that the reply is JSON for the debug log. The
                            // parsed object is not used, and a parse failure is only printed.
                            JSONObject responseJSON = new JSONObject(data.toString());
                            if (debug)
                               Log.d("serverconnection/response", responseJSON.toString());
                        }

                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                
                catch(MalformedURLException e)
                {
                    e.printStackTrace();
                }
                
                catch(IOException e)
                {
                    e.printStackTrace();
                }

                finally
                {
                    // This runs on every path, including after an exception, so the connection is
                    // always released.
                    if (httpConnection != null)
                        httpConnection.disconnect();
                }

                return null;

            }

        }

        .execute();  
    }

/**
 * commit writes synchronously on the calling thread, and its boolean result is ignored. Once true
 * is stored, the contains check in trackInstall stops any further install events.
 */
private void setRennefenTrackerFirstStart(Context ctx) {
    SharedPreferences pref = ctx.getSharedPreferences(Constants.RENNEFEN_TRACKER_FIRST_START, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();
    editor.putBoolean(Constants.RENNEFEN_TRACKER_FIRST_START, true);
    editor.commit();

}




}
