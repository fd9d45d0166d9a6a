package com.zenmelin.indiestar;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.util.List;

public class JavaScriptInterface {
    private Context context;
    private String TAG = "INDI_STAR";

    public JavaScriptInterface(Context context) {
        this.context = context;
    }

    @JavascriptInterface
    public void toastMessage(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
    
    @JavascriptInterface
    public void linkToMarket(String url) {
        Log.d(TAG, "linkToMarket, "+url.toString());

		Intent marketLaunch = new Intent(Intent.ACTION_VIEW); 

		// The url must already carry a query, since the referrer is appended with "&".
		marketLaunch.setData(Uri.parse(url+"&referrer=SUPERSTAR_"+IndieStar.package_name)); 

		boolean marketFound = false;  

		final List<ResolveInfo> otherApps = context.getPackageManager().queryIntentActivities(marketLaunch, 0);

		for ( final ResolveInfo otherApp : otherApps ) {
			// Only the Play Store's activity is targeted. Other handlers of the link are ignored.
			if (otherApp.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
				
				final ActivityInfo otherAppActivity = otherApp.activityInfo;
				final ComponentName componentName = new ComponentName(
						otherAppActivity.applicationInfo.packageName,
						otherAppActivity.name
						);
				// make sure it does NOT open in the stack of your activity
				marketLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// task reparenting if needed
				marketLaunch.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				// if the Google Play was already open in a search result
				//  this make sure it still go to the app page you requested
				marketLaunch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// this make sure only the Google Play app is allowed to
				// intercept the intent
				marketLaunch.setComponent(componentName);
				context.startActivity(marketLaunch);
				marketFound = true;
				break;


			}
		}

		// if GP not present on device, open web browser
		if (!marketFound) {
			Intent webIntent = new Intent(Intent.ACTION_VIEW, 
					Uri.parse(url+(url.contains("?") ? "&" : "?")+"referrer=from="+IndieStar.package_name));
			context.startActivity(webIntent);
		}
    }
    
    @JavascriptInterface
    public void IndieStarClose(boolean isDontShowToday) {
    	Log.d(TAG, "Indiestar close: donShowToday:"+isDontShowToday);
    	// The context must be an IndieStarView, or the cast below throws.
    	Activity curActivity = (Activity)context;
    	if( isDontShowToday ) {
    		((IndieStarView)curActivity).setDontShowToday();
    	}
    	// The activity finishes before handlers are notified, as in onBackPressed.
    	curActivity.finish();
        for (CloseHandler handler : IndieStar.closeHandlers)
        {
        	UnityPlayer.UnitySendMessage(handler.gameObject, handler.method, "Popup_Closed");
        }
    }
    
}
