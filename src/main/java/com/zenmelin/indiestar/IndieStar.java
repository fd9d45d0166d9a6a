/*
 * Static entry points that Unity calls to show server-driven ad, more-games and notice pages, and
 * to support sharing and point queries. Most show methods fetch a JSON array from the admin server
 * with JSONParser. When the array is non-empty, and for Popup and GameNoticePopup only when
 * shouldOpenPop allows it, they set IndieStarView's static URL and shouldCheckOpenPop and then
 * start IndieStarView. Otherwise they send "Popup_Closed" to every registered CloseHandler. Start
 * should run first, because the popup URLs carry package_name as aid. closeHandlers is shared with
 * IndieStarView and JavaScriptInterface, which notify the same list when a page closes.
 */
package com.zenmelin.indiestar;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class IndieStar {
    public static String server_url = "web.adserver.example";
    /**
     * Unlike server_url this includes the scheme and is used as is for the JSON endpoints.
     */
    public static String admin_server_url = "http://api.adserver.example";
    
    public static String app_id = "test_app_id";
    public static String package_name = "test_package_id";
    public static String version = "2.48";
    /**
     * Static and never cleared, so it outlives a single popup; each registered pair receives one
     * message per close.
     */
    public static List<CloseHandler> closeHandlers = new ArrayList<CloseHandler>();
    
    private String TAG = "INDI_STAR";
    
    public static void RegisterCloseHandler(String class_name, String method_name)
    {
    	// Duplicates are not filtered, so registering the same object and method twice delivers
    	// "Popup_Closed" twice.
    	closeHandlers.add(new CloseHandler(class_name, method_name));
    }
    
    /**
     * Overwrites the test defaults for app_id and package_name; version stays fixed.
     */
    public static void Start(String app_id, String package_name)
    {
    	Log.v("INDI_STAR","Start ver."+version);
    	Log.v("INDI_STAR","Start with parameter - app_id:" + app_id + " package_name:" + package_name);
    	IndieStar.app_id = app_id;
    	IndieStar.package_name = package_name;
    }
    
    public static void Popup(Context mContext) {
    	Log.v("INDI_STAR","Popup");
    	// 팝업 실행
    	String contentsUrl = admin_server_url+"/ad/notice_pop/AOS?aid=" + package_name; 
    	Log.v("INDI_STAR","contents_url:" + contentsUrl);

		JSONParser p = new JSONParser();
		JSONArray c = p.getJSONFromUrl(contentsUrl);
		
		// A null or empty array means there is no banner, and every handler is told the popup
		// closed so the Unity side stops waiting for it.
		if( c == null || !(c instanceof JSONArray) || c.length() <= 0 )
		{
	        Log.v("SUPERSTAR_SDK", "no Popup AD banner is available at this moment. doing nothing is intended behavior");
	        for (CloseHandler handler : closeHandlers)
	        {
	        	UnityPlayer.UnitySendMessage(handler.gameObject, handler.method, "Popup_Closed");
	        }
	        return ;
		}
			
    	Log.v("INDI_STAR","IndieStarStart");
    	Log.v("INDI_STAR","shouldOpenPop:" + shouldOpenPop(mContext));
    	// False when today's date was saved through IndieStarView.setDontShowToday, so a user who
    	// chose that option sees no popup until the date changes.
    	if (!shouldOpenPop(mContext))
    	{
    		Log.v("INDI_STAR","skip open pop");
            for (CloseHandler handler : closeHandlers)
            {
            	UnityPlayer.UnitySendMessage(handler.gameObject, handler.method, "Popup_Closed");
            }
    		return;
    	}

    	Log.v("INDI_STAR","open pop");
    	// Must be set before startActivity because IndieStarView.onCreate reads this static field
    	// and appends "&orientation=" to it, which relies on the query string already present
    	// here.
    	IndieStarView.URL = "http://"+server_url+"/ad/AOS?aid=" + package_name;
		IndieStarView.shouldCheckOpenPop = true; // 이 때만 오늘만 그만보기 test

        Intent indiestarView = new Intent(mContext, IndieStarView.class);
        // The context passed in need not be an Activity, and Android requires
        // FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity context.
        indiestarView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(indiestarView);
    }
    
    /**
     * Checks the moregamesimple endpoint for availability but opens the moreGame page, and it has
     * no daily gate.
     */
    public static void MoreGame(Context mContext) {
    
    	Log.v("INDI_STAR","MoreGame");
    	String contentsUrl= admin_server_url+"/ad/moregamesimple/AOS?aid=" + package_name; 
    	Log.v("INDI_STAR","contents_url:" + contentsUrl);

		JSONParser p = new JSONParser();
		JSONArray c = p.getJSONFromUrl(contentsUrl);
		
		if( c != null && c instanceof JSONArray && c.length() > 0 )
		{
	        Log.v("SUPERSTAR_SDK", "more game banner available:" + c.length());
			IndieStarView.URL = "http://"+server_url+"/moreGame/AOS?aid=" + package_name;
			IndieStarView.shouldCheckOpenPop = false; 
			
	        Intent indiestarView = new Intent(mContext, IndieStarView.class);
	        indiestarView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        mContext.startActivity(indiestarView);
		}
	
		// no games currently available, send closed signal immediately..
    	else 
    	{
            Log.v("SUPERSTAR_SDK", "no more games banner is available at this moment. doing nothing is intended behavior");
            for (CloseHandler handler : closeHandlers)
            {
            	UnityPlayer.UnitySendMessage(handler.gameObject, handler.method, "Popup_Closed");
            }
        }
    }
    
    
    public static void MoreGameSimple(Context mContext) {
    	Log.v("INDI_STAR","MoreGameSimple");
    	String contentsUrl= admin_server_url+"/ad/moregamesimple/AOS?aid=" + package_name; 
    	Log.v("INDI_STAR","contents_url"+contentsUrl);
    	
    	JSONParser p = new JSONParser();
    	JSONArray c = p.getJSONFromUrl(contentsUrl);
    	
		// Uses the same availability endpoint as MoreGame; only the page path opened in
		// IndieStarView differs.
		if( c.length() > 0)
		{
	    	Log.v("INDI_STAR","IndieStarStart");
			IndieStarView.URL = "http://"+server_url+"/moreGameSimple/AOS?aid=" + package_name;
			IndieStarView.shouldCheckOpenPop = false; 
			
	        Intent indiestarView = new Intent(mContext, IndieStarView.class);
	        indiestarView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        mContext.startActivity(indiestarView);
		}
    	else
    	{
            Log.v("SUPERSTAR_SDK", "no more games banner is available at this moment. doing nothing is intended behavior");
            for (CloseHandler handler : closeHandlers)
            {
            	UnityPlayer.UnitySendMessage(handler.gameObject, handler.method, "Popup_Closed");
            }
        }
    }
    
    
    
    /**
     * Opens the notice page directly, with no server availability check and no daily gate, so no
     * close message is sent unless the page itself closes.
     */
    public static void CoverFlow(Context mContext) {
    	Log.d("INDI_STAR","IndieStarStart");
		IndieStarView.URL = "http://"+server_url+"/notice/AOS?aid=" + package_name;
	
		IndieStarView.shouldCheckOpenPop = false;

        Intent indiestarView = new Intent(mContext, IndieStarView.class);
        indiestarView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(indiestarView);
    }
    
    public static void GameNoticePopup(Context mContext) {
    	Log.v("INDI_STAR","GameNoticePopup");

        String lang = mContext.getResources().getConfiguration().locale.getLanguage();
        String country = mContext.getResources().getConfiguration().locale.getCountry(); 
        
    	String contentsUrl= admin_server_url+"/notice/notice_banner/AOS?aid=" + package_name + "&lang=" + lang;
        // Only zh, es and pt get the country appended: for example, language "pt" with country
        // "BR" sends "&lang=pt-BR", while "en" sends just "&lang=en".
        if( lang.equals("zh") || lang.equals("es") || lang.equals("pt") )
            contentsUrl = contentsUrl + "-" + country;
    		
    	Log.v("INDI_STAR","contents_url:" + contentsUrl);

		JSONParser p = new JSONParser();
		JSONArray c = p.getJSONFromUrl(contentsUrl);
		
		if( c == null || !(c instanceof JSONArray) || c.length() <= 0 )
		{
	        Log.v("SUPERSTAR_SDK", "no Popup GameNotice banner is available at this moment. doing nothing is intended behavior");
	        for (CloseHandler handler : closeHandlers)
	        {
	        	UnityPlayer.UnitySendMessage(handler.gameObject, handler.method, "Popup_Closed");
	        }
	        return ;
		}
			
    	Log.v("INDI_STAR","IndieStarStart");

    	Log.v("INDI_STAR","shouldOpenPop:" + shouldOpenPop(mContext));
    	if (!shouldOpenPop(mContext))
    	{
    		Log.v("INDI_STAR","skip open pop");
            for (CloseHandler handler : closeHandlers)
            {
            	UnityPlayer.UnitySendMessage(handler.gameObject, handler.method, "Popup_Closed");
            }
    		return;
    	}

    	Log.v("INDI_STAR","open pop");
    	// Applies the same language and country rule to the page URL, so the page and the
    	// availability check use the same locale string.
    	IndieStarView.URL = "http://" + server_url+"/notice/AOS?aid=" + package_name + "&lang=" + lang;
        if( lang.equals("zh") || lang.equals("es") || lang.equals("pt") )
            IndieStarView.URL = IndieStarView.URL + "-" + country;

    	IndieStarView.shouldCheckOpenPop = true; // 이 때만 오늘만 그만보기 test

        Intent indiestarView = new Intent(mContext, IndieStarView.class);
        indiestarView.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(indiestarView);
    }
    
    public static void GameShare( Context mContext, String strUrl )
    {
    	Intent shareIntent = new Intent(Intent.ACTION_SEND);
    	// Both the send intent and the chooser get NEW_TASK because mContext may not be an
    	// Activity.
    	shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
    	shareIntent.setType("text/plain");

    	shareIntent.putExtra(Intent.EXTRA_TEXT, strUrl);

    	Intent new_intent = Intent.createChooser(shareIntent, "공유");
    	new_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    	mContext.startActivity(new_intent);

    }
    
    public static String GetShareUrl(Context mContext, String aos_pack_name, String ios_apple_id)
    {

    	// Null when Play Services cannot provide an ID; string concatenation then gives "null_"
    	// plus the package name, so the key is still built.
    	String strADID = IndieStar.getAdvertisingId(mContext);	
    	// The key is the MD5 hex of "adid_package", so the same device and package always produce
    	// the same key and share URL.
    	String strKey = IndieStar.getEncMD5(strADID + "_" + aos_pack_name);

        String lang = mContext.getResources().getConfiguration().locale.getLanguage();
        String country = mContext.getResources().getConfiguration().locale.getCountry(); 
    	String contentsUrl= admin_server_url + "/share/share_url/AOS?key=" + strKey + "&adid=" + strADID + "&aos_pack_name=" + aos_pack_name + "&ios_apple_id=" + ios_apple_id + "&language=" + lang;
       if( lang.equals("zh") || lang.equals("es") || lang.equals("pt") )
            contentsUrl = contentsUrl + "-" + country;
    		
    	JSONParser p = new JSONParser();
    	// The server response is discarded; the returned URL is built locally from the key
    	// whatever the server answered.
    	p.getJSONFromUrl(contentsUrl);
    	String strUrl = "http://share.adserver.example/share/click/AOS?key=" + strKey;
        return strUrl;
    }
    
    /**
     * Returns current_point when the response code is 1000, and -1 for any other code or a JSON
     * error.
     */
    public static int Consume(String strKey, int iNum)
    {
    	int iResult = 0;
    	String strContentsUrl= admin_server_url+"/share/consume/AOS?key=" + strKey + "&num=" + iNum;
		JSONParser p = new JSONParser();
		JSONArray c = p.getJSONFromUrl(strContentsUrl);
    	try
		{
    		if(c.getJSONObject(0).getInt("code") == 1000)
    		{
    			iResult = c.getJSONObject(0).getInt("current_point");	
    		}
    		else
    		{
    			iResult = -1;
    		}
    		
		} 
    	catch (JSONException e) 
    	{
			e.printStackTrace();
			iResult = -1;
		}

    	return iResult;
    }
    
    public static String GetBalance(String strKey)
    {
    	String strContentsUrl= admin_server_url+"/share/balance/AOS?key=" + strKey;
		JSONParser p = new JSONParser();
		JSONArray c = p.getJSONFromUrl(strContentsUrl);
		String strResult = "";
    	try
		{
    		if(c.getJSONObject(0).getInt("code") == 1000)
    		{
    			// Builds "today,current_point,total"; for example, 3, 120 and 500 become
    			// "3,120,500". Any other code or a JSON error leaves the empty string.
    			strResult = c.getJSONObject(0).getInt("today") + "," + c.getJSONObject(0).getInt("current_point") + "," + c.getJSONObject(0).getInt("total");
    			Log.v("Result",strResult);
    		}
    		
		} 
    	catch (JSONException e) 
    	{
			e.printStackTrace();
		}

    	return strResult;    	
    }

    
    /**
     * Compares the stored OPEN_DATE with today's date in the same yyyyMMdd form that
     * setDontShowToday writes. The default "" never matches, so the popup opens until a date is
     * stored. The stored date stops matching at local midnight.
     */
    public static boolean shouldOpenPop(Context mContext) {
    	Date cDate = new Date();
    	String fDate = new SimpleDateFormat("yyyyMMdd").format(cDate);
        String openDate = mContext.getSharedPreferences("INDIESTAR_PREF", Context.MODE_PRIVATE).getString("OPEN_DATE", "");
    	Log.v("indiestar","openDate:"+openDate+" fDate:"+fDate);

        if( openDate.equals(fDate) ) {
            return false;
        }
    	return true;
    }
    
    public static String getEncMD5(String str) {
    	String MD5 = "";
    	try{
    		MessageDigest md = MessageDigest.getInstance("MD5");
    	    // getBytes uses the platform default charset, so non-ASCII input hashes according to
    	    // that charset.
    	    md.update(str.getBytes());
    	    byte byteData[] = md.digest();
    	    StringBuffer sb = new StringBuffer();
    	    for(int i = 0 ; i < byteData.length ; i++){
    	    	// Adding 0x100 puts each byte in 256 to 511, whose hex is always three digits, and
    	    	// substring(1) keeps a zero-padded pair. For example, 0x0a becomes 266, then
    	    	// "10a", then "0a"; 16 bytes give 32 characters.
    	    	sb.append(Integer.toString((byteData[i]&0xff) + 0x100, 16).substring(1));
    	    }
    	    MD5 = sb.toString();
    	    
    	}catch(NoSuchAlgorithmException e){
    	    e.printStackTrace(); 
    	    // Callers receive null rather than a hash if MD5 is unavailable.
    	    MD5 = null; 
    	}
    	
    	return MD5;
    }

    public static String getAdvertisingId(Context mContext) {
        AdvertisingIdClient.Info idInfo = null;
        try {
            idInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String advertId = null;
        try{
            // idInfo stays null after any of the caught exceptions; the resulting
            // NullPointerException is caught, so the method returns null instead of throwing.
            advertId = idInfo.getId();
        }catch (NullPointerException e){
            e.printStackTrace();
        }

        return advertId;
    }
}
