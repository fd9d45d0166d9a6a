/*
 * Runs the plugin's calls in one Robolectric test, in the order the game makes them. First a local
 * AdServer is given listings for this package and started, both IndieStar URLs are pointed at its
 * port, and a fresh activity becomes UnityPlayer.currentActivity, all before IndieStar.Start. Each
 * view call is followed by openView, which closes the page again. The share link is then clicked
 * once through the local server, and the camera permission flow ends with a granted answer.
 */
package com.galtetix.town;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;

import com.Zalravan.PermissionsManager;
import com.unity3d.player.UnityPlayer;
import com.zenmelin.indiestar.IndieStar;
import com.zenmelin.indiestar.IndieStarView;
import com.zenmelin.indiestar.JSONParser;
import com.zenmelin.indiestar.JavaScriptInterface;

import adserver.AdServer;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the Unity game's part: calls the plugin as the game's scripts do, against the ad server stand-in,
 * and prints each call, what it returned and what Unity receives (log tag "Unity"). Asserts nothing.
 * Run: mvn -B -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    private static final String GAME = "com.galtetix.town";
    private static final String CAMERA = Manifest.permission.CAMERA;
    private Activity unity;

    @Test
    public void play() throws Exception {
        AdServer server = new AdServer();
        // AdServer keys listings by path and aid, so these must name GAME, the package passed to
        // Start. A path or aid with no entries is answered with an empty array.
        server.addEntry("/ad/notice_pop/AOS", GAME, "{\"id\":1}");
        server.addEntry("/ad/moregamesimple/AOS", GAME, "{\"id\":2}");
        server.addEntry("/ad/moregamesimple/AOS", GAME, "{\"id\":3}");
        server.addEntry("/notice/notice_banner/AOS", GAME, "{\"id\":4}");
        server.start();
        IndieStar.admin_server_url = "http://127.0.0.1:" + server.getPort();
        IndieStar.server_url = "127.0.0.1:" + server.getPort();
        unity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = unity;
        // Sends all android.util.Log output to standard output, so the messages Unity receives and
        // the plugin's own logs appear between the printed calls.
        ShadowLog.stream = System.out;

        print("IndieStar.Start(\"town\", \"" + GAME + "\")");
        IndieStar.Start("town", GAME);
        print("IndieStar.RegisterCloseHandler(\"IndieStarManager\", \"OnClosed\")");
        IndieStar.RegisterCloseHandler("IndieStarManager", "OnClosed");
        print("IndieStar.Popup(activity)");
        IndieStar.Popup(unity);
        // Going by IndieStarTest, closing the popup with dontShowToday true makes a later Popup
        // close at once instead of opening a view.
        openView(true);
        print("IndieStar.MoreGame(activity)");
        IndieStar.MoreGame(unity);
        openView(false);
        print("IndieStar.MoreGameSimple(activity)");
        IndieStar.MoreGameSimple(unity);
        openView(false);
        print("IndieStar.CoverFlow(activity)");
        IndieStar.CoverFlow(unity);
        openView(false);
        print("IndieStar.GameNoticePopup(activity)");
        IndieStar.GameNoticePopup(unity);
        openView(false);

        String storeUrl = "https://play.google.com/store/apps/details?id=" + GAME;
        print("IndieStar.GameShare(activity, \"" + storeUrl + "\")");
        IndieStar.GameShare(unity, storeUrl);
        Intent chooser = shadowOf(unity).getNextStartedActivity();
        // GameShare starts a chooser whose EXTRA_INTENT holds the send intent that carries the
        // text.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        print("  started " + chooser.getAction() + " around " + send.getAction() + " of \""
                + send.getStringExtra(Intent.EXTRA_TEXT) + "\"");

        print("IndieStar.GetShareUrl(activity, \"" + GAME + "\", \"0\")");
        String link = IndieStar.GetShareUrl(unity, GAME, "0");
        print("  = " + link);
        // The link's host is not the local server, so it is swapped for admin_server_url to make
        // the click reach AdServer. The click counts only because the key already has an account
        // there, which AdServer opens only on a share_url request.
        String click = link.replace("http://share.adserver.example", IndieStar.admin_server_url);
        print("  a friend clicks " + click + ": " + new JSONParser().getJSONFromUrl(click));
        String key = Uri.parse(link).getQueryParameter("key");
        // With one click today, the balance is expected to read "1,1,1" and then "1,0,1" after one
        // point is spent. Going by IndieStarTest, the middle figure is the number of points held.
        print("IndieStar.GetBalance(key) = \"" + IndieStar.GetBalance(key) + "\"");
        print("IndieStar.Consume(key, 1) = " + IndieStar.Consume(key, 1));
        print("IndieStar.GetBalance(key) = \"" + IndieStar.GetBalance(key) + "\"");

        print("PermissionsManager.Check_Permission(CAMERA)");
        // CAMERA is not granted yet, so PermissionsManagerTest expects PERMISSION_DENIED here, and
        // CanWeAskAgain(false) for the next call because no rationale was set.
        PermissionsManager.Check_Permission(CAMERA);
        print("PermissionsManager.ShouldShowRequestPermissionRationale(CAMERA)");
        PermissionsManager.ShouldShowRequestPermissionRationale(CAMERA);
        print("PermissionsManager.Request_Permission(CAMERA)");
        PermissionsManager.Request_Permission(CAMERA);
        Intent started = shadowOf(unity).getNextStartedActivity();
        // Robolectric records the started intent but does not launch it, so the activity is built
        // from that intent.
        PermissionsManager manager = Robolectric.buildActivity(PermissionsManager.class, started).setup().get();
        print("  the user answers the permission dialog: granted");
        // The permission is granted first so that the activity's state matches the granted answer
        // delivered next.
        shadowOf(unity.getApplication()).grantPermissions(CAMERA);
        manager.onRequestPermissionsResult(8889, new String[] {CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        // Stopped only after the final share requests have been answered.
        server.stop();
    }

    /** Opens the IndieStarView that the last call started, if any, and plays its page: IndieStarClose(dontShowToday). */
    private void openView(boolean dontShowToday) throws Exception {
        Intent started = shadowOf(unity).getNextStartedActivity();
        // A call that found no listing starts nothing.
        if (started == null) {
            print("  nothing opened");
            return;
        }
        IndieStarView view = Robolectric.buildActivity(IndieStarView.class, started).setup().get();
        // The private field webView is read by reflection; renaming it breaks this helper and
        // IndieStarTest's webViewOf.
        Field field = IndieStarView.class.getDeclaredField("webView");
        field.setAccessible(true);
        WebView webView = (WebView) field.get(view);
        print("  IndieStarView loads " + shadowOf(webView).getLastLoadedUrl());
        // Robolectric's WebView runs no script, so the bridge the view added under the name
        // "Android" is called directly, as the page would call it.
        print("  the page calls Android.IndieStarClose(" + dontShowToday + ")");
        ((JavaScriptInterface) shadowOf(webView).getJavascriptInterface("Android")).IndieStarClose(dontShowToday);
    }

    private static void print(String line) {
        System.out.println(line);
    }
}
