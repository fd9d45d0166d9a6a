/*
 * Fetches a URL with one blocking HTTP GET and parses the whole body as a JSON array. A status
 * other than 200, a connection or read failure, or a body that is not a JSON array is logged under
 * the INDI_STAR tag and gives null.
 */
package com.zenmelin.indiestar;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;

public class JSONParser {
    private String TAG = "INDI_STAR";

    public JSONArray getJSONFromUrl(String url) {
    	HttpURLConnection conn = null;
    	try
    	{
    		conn = (HttpURLConnection) new URL(url).openConnection();
    		conn.setRequestMethod("GET");
    		int status = conn.getResponseCode();
    		if( status != HttpURLConnection.HTTP_OK )
    		{
    			Log.e(TAG, "JSONParser: " + url + " answered " + status);
    			return null;
    		}
    		InputStream in = conn.getInputStream();
    		ByteArrayOutputStream body = new ByteArrayOutputStream();
    		byte[] buffer = new byte[4096];
    		// read gives -1 at the end of the stream, which ends the loop; the body is gathered in
    		// full before any parsing starts.
    		for (int n; (n = in.read(buffer)) > 0; )
    		{
    			body.write(buffer, 0, n);
    		}
    		in.close();
    		// The bytes are decoded as UTF-8 whatever charset the response declares.
    		return new JSONArray(body.toString("UTF-8"));
    	}
    	catch (IOException e)
    	{
    		Log.e(TAG, "JSONParser: " + url + " can't be reached: " + e);
    	}
    	catch (JSONException e)
    	{
    		Log.e(TAG, "JSONParser: " + url + " sent no JSON array: " + e);
    	}
    	finally
    	{
    		if( conn != null )
    		{
    			// Runs on every exit, the early null return for a bad status included.
    			conn.disconnect();
    		}
    	}
    	return null;
    }
}
