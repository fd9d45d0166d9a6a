/*
 * Shows the page that IndieStar selected in a WebView, in a window sized to 90% of the screen. The
 * page is exposed to the "Android" JavaScript bridge, and IndieStarWebClient swaps a loading
 * spinner for the WebView. The activity closes through the back key or the page's close call, and
 * both notify every CloseHandler. setDontShowToday stores today's date, which
 * IndieStar.shouldOpenPop later reads.
 */
package com.zenmelin.indiestar;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.Date;

public class IndieStarView extends Activity {
    public static boolean isPortrait;
    /**
     * Read once in onCreate, which appends "&orientation=...", so any value set here must already
     * contain a query string.
     */
    public static String URL = "http://web.adserver.example/ad";
    private WebView webView;
    public static boolean shouldCheckOpenPop = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must precede setContentView, because window features cannot be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        int ScWidth = 0;
        int ScHeight = 0;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        isPortrait = false;
        ScWidth = (int) (metrics.widthPixels * 0.9);
        ScHeight = (int) (metrics.heightPixels * 0.9);
        // Both branches compute the same 90% size and only isPortrait differs; for example,
        // 1080x1920 gives a 972x1728 window with isPortrait true.
        if( metrics.widthPixels < metrics.heightPixels ) {
        	ScWidth = (int) (metrics.widthPixels * 0.9);
        	ScHeight = (int) (metrics.heightPixels * 0.9);
        	isPortrait = true;
        }
        
        RelativeLayout rl = new RelativeLayout(this);
        rl.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        rl.setLayoutParams(params);
        
    	RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT); 


        webView = new WebView(this);
        webView.setLayoutParams(webViewParams);
        // The client adds the WebView to rl only when a page finishes, so rl shows just the
        // spinner while loading.
        webView.setWebViewClient(new IndieStarWebClient(rl));
    	webView.setHorizontalScrollBarEnabled(false);
    	webView.setVerticalScrollBarEnabled(false);

        WebSettings set = webView.getSettings();
        set.setJavaScriptEnabled(true);
        set.setBuiltInZoomControls(true);
        // Page scripts can call JavaScriptInterface's annotated methods as window.Android,
        // including IndieStarClose, which closes this activity.
        webView.addJavascriptInterface(new JavaScriptInterface(this), "Android");

        webView.loadUrl( URL + "&orientation=" + (isPortrait?"portrait":"landscape") );

        setContentView(rl);
        // Called after setContentView to shrink the window to the computed 90% size.
        getWindow().setLayout(ScWidth, ScHeight);
    }
    
    @Override
    public void onBackPressed() {
    	// Finishes and notifies every handler, the same as the page's close call, so Unity hears
    	// about the close either way.
    	finish();
        for (CloseHandler handler : IndieStar.closeHandlers)
        {
        	UnityPlayer.UnitySendMessage(handler.gameObject, handler.method, "Popup_Closed");
        }
    }
    
    public void setDontShowToday() {
    	SharedPreferences pref = getSharedPreferences("INDIESTAR_PREF", MODE_PRIVATE);
    	SharedPreferences.Editor editor = pref.edit();
    	// 오늘 날짜를 저장해서 오늘은 팝업을 다시 열지 않음
    	Date cDate = new Date();
    	// Uses the same yyyyMMdd format as shouldOpenPop, so the strings match for the rest of the
    	// day; commit writes synchronously before the activity finishes.
    	String fDate = new SimpleDateFormat("yyyyMMdd").format(cDate);
    	Log.v("setDontShowToday",fDate);
    	editor.putString("OPEN_DATE", fDate);
        editor.commit();    	
    }
}
