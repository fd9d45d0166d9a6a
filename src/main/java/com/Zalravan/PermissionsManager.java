/*
 * Connects Android runtime permissions to Unity by sending every answer as a string to the Unity
 * object "AndroidNative_Manager" through UnitySendMessage. Check_Permission and
 * ShouldShowRequestPermissionRationale answer at once from static code. Request_Permission instead
 * stores the permission in a static field and starts this class as an activity. onCreate reads
 * that field and asks the system only when the permission is not yet granted, and
 * onRequestPermissionsResult reports Success, Denied or DontAskAgain before finishing. Because the
 * permission passes through the static field, Request_Permission must run before the activity is
 * created, and a second request overwrites it.
 */
package com.Zalravan;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

/**
 * The Class PermissionsManager.
 */
public class PermissionsManager extends Activity
{
	/**
	 * The Enum PERMISSION_RESULT
	 */
	private enum PERMISSION_RESULT
	{
		/**
		 * Unity receives these constants by their name() as the message payload, so renaming one
		 * changes the string the Unity side must match.
		 */
		Success,
		Denied,
		DontAskAgain
	}

	/////////////////////////////////////////////////////////////////////////////////////
	// Statics..
	/////////////////////////////////////////////////////////////////////////////////////
	/* Current Permission */
	private static String current_permission;

	/* Code for when user's response about permission dialog*/
	static final int PERMISSION_REQUEST_CODE = 8889;
	
	
	/////////////////////////////////////////////////////////////////////////////////////
	// Member Functions..
	/////////////////////////////////////////////////////////////////////////////////////
	/**
	* Check Permission (ex : android.Manifest.permission.READ_CONTACTS )
	*/
	public static void Check_Permission(String permission)
	{
		int permissionCheck;
		// API 23 (M) and later use checkSelfPermission, and older versions use
		// checkCallingOrSelfPermission; both go through the application context of Unity's current
		// activity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
		{
			permissionCheck = UnityPlayer.currentActivity.getApplicationContext().checkSelfPermission(permission);
		}
		else
		{
			permissionCheck = UnityPlayer.currentActivity.getApplicationContext().checkCallingOrSelfPermission(permission);
		}
			
		// Only GRANTED and DENIED send a message; any other value falls to default and Unity
		// receives no Result_Check_Permission callback.
		switch(permissionCheck)
		{
		case PackageManager.PERMISSION_GRANTED:
			Log.d("com.Zalravan.Permissions", "Check_Permission : PERMISSION_GRANTED");
			UnityPlayer.UnitySendMessage("AndroidNative_Manager", "Result_Check_Permission", "PERMISSION_GRANTED");
			break;
		case PackageManager.PERMISSION_DENIED:
			Log.d("com.Zalravan.Permissions", "Check_Permission : PERMISSION_DENIED");
			UnityPlayer.UnitySendMessage("AndroidNative_Manager", "Result_Check_Permission", "PERMISSION_DENIED");
			break;
		default:
			break;
		}
	}
	
	/**
	* Check Whether You Can Ask Again Or Not
	*/
	public static void ShouldShowRequestPermissionRationale(String permission)
	{
		// The answer goes to Unity as the literal string "true" or "false" in
		// Result_Check_CanWeAskAgain, not as a boolean.
		if(ActivityCompat.shouldShowRequestPermissionRationale(UnityPlayer.currentActivity, permission) == true)
		{
			Log.d("com.Zalravan.Permissions", "ShouldShowRequestPermissionRationale : true");
			UnityPlayer.UnitySendMessage("AndroidNative_Manager", "Result_Check_CanWeAskAgain", "true");
		}
		else
		{
			Log.d("com.Zalravan.Permissions", "ShouldShowRequestPermissionRationale : false");
			UnityPlayer.UnitySendMessage("AndroidNative_Manager", "Result_Check_CanWeAskAgain", "false");
		}
	 }
	
	/**
	* Request Permission
	*/
	public static void Request_Permission(String permission)
	{
		// Set Permission...
		PermissionsManager.current_permission = permission;
		
		Log.d("com.Zalravan.Permissions", "Request_Permission : " + PermissionsManager.current_permission);
		
		// Start our manager for asking permission...
		Intent intent = new Intent(UnityPlayer.currentActivity, PermissionsManager.class);
		// Returns as soon as the activity is launched; the outcome reaches Unity later through
		// onRequestPermissionsResult, not from this call.
		UnityPlayer.currentActivity.startActivity(intent);
	}
	
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	Log.d("com.Zalravan.Permissions", "onCreate");
    	
        super.onCreate(savedInstanceState);
        
        int permissionCheck;
		// Same version split as Check_Permission, but it reads the permission from
		// current_permission, which Request_Permission set just before starting this activity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
		{
			permissionCheck = UnityPlayer.currentActivity.getApplicationContext().checkSelfPermission(current_permission);
		}
		else
		{
			permissionCheck = UnityPlayer.currentActivity.getApplicationContext().checkCallingOrSelfPermission(current_permission);
		}
        
        Log.d("com.Zalravan.Permissions", "Request_Permission : 2");
        
        // The system dialog is shown only for a missing permission; its answer comes back with the
        // request code 8889 that onRequestPermissionsResult matches.
        if(permissionCheck != PackageManager.PERMISSION_GRANTED) 
        {
        	String[] permission = {current_permission};
        	 
			ActivityCompat.requestPermissions(PermissionsManager.this, permission, PERMISSION_REQUEST_CODE);       
		} 
        else 
        {
			// On this path the activity finishes without sending Result_Request_Permission, so
			// Unity gets no message when the permission was already held.
			Log.d("com.Zalravan.Permissions", "Request_Permission : 3");
			
			// If your have permission, finish directly...
			this.finish();
		}
    }
    
    /* (non-Javadoc)
     * @see android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback#onRequestPermissionsResult(int, java.lang.String[], int[])
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
    {
    	// If request is cancelled, the arrays are empty; fall back to the requested permission.
    	String requestedPermission = permissions.length > 0 ? permissions[0] : current_permission;
    	
    	Log.d("com.Zalravan.Permissions", "onRequestPermissionsResult : " + requestCode);
    	Log.d("com.Zalravan.Permissions", "onRequestPermissionsResult : " + requestedPermission);
    	
    	// Only PERMISSION_REQUEST_CODE is handled; any other request code sends nothing and leaves
    	// the activity open.
    	switch (requestCode) 
		{
    		case PERMISSION_REQUEST_CODE:
            {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                	// The grant test comes before the rationale test because
                	// shouldShowRequestPermissionRationale is also false for a granted permission,
                	// so reversing them would report a grant as DontAskAgain; empty grantResults,
                	// as on a cancel, fall through to the rationale test.
                	Log.d("com.Zalravan.Permissions", "onRequestPermissionsResult : result : " + PERMISSION_RESULT.Success.name());
                	
                	// Send message to unity...
                	UnityPlayer.UnitySendMessage("AndroidNative_Manager", "Result_Request_Permission", PERMISSION_RESULT.Success.name());
                }    
                else  if (!ActivityCompat.shouldShowRequestPermissionRationale(UnityPlayer.currentActivity, requestedPermission)) 
			    {
					Log.d("com.Zalravan.Permissions", "onRequestPermissionsResult : result : " + PERMISSION_RESULT.DontAskAgain.name());
					
					// Denied with "Don't ask again": ShouldShowRequestPermissionRationale is false,
					// so requesting again doesn't work.
					UnityPlayer.UnitySendMessage("AndroidNative_Manager", "Result_Request_Permission", PERMISSION_RESULT.DontAskAgain.name());
				} 
                else
                {
                	// Reached when the rationale call returns true, meaning the user refused this
                	// time but the permission can still be requested again.
                	Log.d("com.Zalravan.Permissions", "onRequestPermissionsResult : result : " + PERMISSION_RESULT.Denied.name());
                	
                	// Send message to unity...
                	UnityPlayer.UnitySendMessage("AndroidNative_Manager", "Result_Request_Permission", PERMISSION_RESULT.Denied.name());
                }
                
                // Each of the three branches sends exactly one result before this, so the activity
                // closes only after Unity has been told.
                this.finish();
                
                return;
            }
		}
    }
}
