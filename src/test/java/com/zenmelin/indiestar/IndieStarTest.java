/*
 * Tests IndieStar's static calls, and the IndieStarView activity they start, under Robolectric
 * against one AdServer shared by the whole class. Before each test the plugin's URLs are pointed
 * at that server and the close handlers are cleared. A fresh activity then becomes
 * UnityPlayer.currentActivity, and the game is started with one handler registered, so a test sees
 * exactly one handler unless it adds more. Outcomes are read from messages logged under the
 * "Unity" tag, from the intents the activity started, and from the view's WebView, which is
 * reached by reflection.
 */
package com.zenmelin.indiestar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.unity3d.player.UnityPlayer;

import adserver.AdServer;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IndieStarTest {
    private static final String GAME = "com.example.game";
    private static final String OTHER = "com.example.other";
    /**
     * The message a handler registered as IndieStarManager/OnClosed is expected to receive when a
     * view closes or a call finds no listing; each handler gets the form
     * object.method(Popup_Closed).
     */
    private static final String CLOSED = "IndieStarManager.OnClosed(Popup_Closed)";
    private static AdServer server;
    private Activity unity;

    @BeforeClass
    public static void startAdServer() throws Exception {
        server = new AdServer();
        // OTHER has only a notice_pop entry, while GAME has one at each of the three listing
        // paths. Any other aid, such as com.example.lonely, gets "[]".
        server.addEntry("/ad/notice_pop/AOS", OTHER, "{\"id\":1}");
        server.addEntry("/ad/notice_pop/AOS", GAME, "{\"id\":2}");
        server.addEntry("/ad/moregamesimple/AOS", GAME, "{\"id\":3}");
        server.addEntry("/notice/notice_banner/AOS", GAME, "{\"id\":4}");
        server.start();
    }

    @AfterClass
    public static void stopAdServer() {
        server.stop();
    }

    @Before
    public void startGame() {
        // Repeated before every test because unreachableOrFailingServerClosesThePopup points the
        // static URLs at a stopped server.
        pointAt(server);
        // closeHandlers is static and registering adds to it, as the two-handler tests show, so
        // without clearing, handlers from earlier tests would add messages to the exact lists
        // asserted.
        IndieStar.closeHandlers.clear();
        startUnity();
        IndieStar.Start("app", GAME);
        IndieStar.RegisterCloseHandler("IndieStarManager", "OnClosed");
    }

    private static void pointAt(AdServer adServer) {
        IndieStar.admin_server_url = "http://127.0.0.1:" + adServer.getPort();
        IndieStar.server_url = "127.0.0.1:" + adServer.getPort();
    }

    private void startUnity() {
        unity = Robolectric.buildActivity(Activity.class).setup().get();
        // Called again after setQualifiers, so that the new activity picks up the changed
        // orientation or locale.
        UnityPlayer.currentActivity = unity;
    }

    private static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        // Keeps every "Unity" message in order, so the assertions compare whole sequences,
        // duplicates and order included.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    private IndieStarView openStartedView() {
        Intent started = shadowOf(unity).getNextStartedActivity();
        // Fails with a NullPointerException if the last call started nothing, and with an
        // assertion failure if it started any class other than IndieStarView.
        assertEquals(IndieStarView.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(IndieStarView.class, started).setup().get();
    }

    private static WebView webViewOf(IndieStarView view) throws Exception {
        Field field = IndieStarView.class.getDeclaredField("webView");
        field.setAccessible(true);
        return (WebView) field.get(view);
    }

    private static String loadedUrl(IndieStarView view) throws Exception {
        return shadowOf(webViewOf(view)).getLastLoadedUrl();
    }

    private static JavaScriptInterface pageOf(IndieStarView view) throws Exception {
        // The cast fails if the view registered something else under the name "Android".
        return (JavaScriptInterface) shadowOf(webViewOf(view)).getJavascriptInterface("Android");
    }

    private String web(String path) {
        return "http://" + IndieStar.server_url + path;
    }

    @Test
    public void popupOpensTheAdInTheDisplaysOrientation() throws Exception {
        IndieStar.Popup(unity);
        // Robolectric's default configuration is portrait. The view is expected to load the page
        // at server_url with the aid and the orientation, not the JSON listing path.
        assertEquals(web("/ad/AOS?aid=" + GAME + "&orientation=portrait"), loadedUrl(openStartedView()));

        // Switches the configuration to landscape; the activity is rebuilt so that Popup reads the
        // new orientation.
        RuntimeEnvironment.setQualifiers("land");
        startUnity();
        IndieStar.Popup(unity);
        assertEquals(web("/ad/AOS?aid=" + GAME + "&orientation=landscape"), loadedUrl(openStartedView()));
    }

    @Test
    public void popupWithoutEntriesForTheGameClosesEachHandler() {
        IndieStar.RegisterCloseHandler("Menu", "OnAdDone");
        // No listing exists for this package, so AdServer answers "[]". Every handler is then
        // expected to be closed, in the order registered, with no view started.
        IndieStar.Start("app", "com.example.lonely");
        IndieStar.Popup(unity);
        assertEquals(Arrays.asList(CLOSED, "Menu.OnAdDone(Popup_Closed)"), unityMessages());
        assertNull(shadowOf(unity).getNextStartedActivity());
    }

    @Test
    public void dontShowTodayClosesTheNextPopup() throws Exception {
        IndieStar.Popup(unity);
        IndieStarView view = openStartedView();
        // Closing with dontShowToday true finishes the view and sends CLOSED. The next Popup is
        // expected to send CLOSED again at once without opening a view.
        pageOf(view).IndieStarClose(true);
        assertTrue(view.isFinishing());
        IndieStar.Popup(unity);
        assertEquals(Arrays.asList(CLOSED, CLOSED), unityMessages());
        assertNull(shadowOf(unity).getNextStartedActivity());
    }

    @Test
    public void moreGamesOpenWithEntriesAndCloseWithout() throws Exception {
        IndieStar.MoreGame(unity);
        assertEquals(web("/moreGame/AOS?aid=" + GAME + "&orientation=portrait"), loadedUrl(openStartedView()));
        IndieStar.MoreGameSimple(unity);
        assertEquals(web("/moreGameSimple/AOS?aid=" + GAME + "&orientation=portrait"), loadedUrl(openStartedView()));

        // OTHER has only a notice_pop entry, so both more-games calls are expected to close
        // instead of opening a view.
        IndieStar.Start("app", OTHER);
        IndieStar.MoreGame(unity);
        IndieStar.MoreGameSimple(unity);
        assertEquals(Arrays.asList(CLOSED, CLOSED), unityMessages());
        assertNull(shadowOf(unity).getNextStartedActivity());
    }

    @Test
    public void coverFlowOpensTheNotices() throws Exception {
        IndieStar.CoverFlow(unity);
        assertEquals(web("/notice/AOS?aid=" + GAME + "&orientation=portrait"), loadedUrl(openStartedView()));
    }

    @Test
    public void gameNoticeCarriesTheLocalesLanguage() throws Exception {
        // Each pair gives a Robolectric locale qualifier and the lang value expected in the URLs.
        // For example, the qualifier "zh-rCN" should come out as "zh-CN".
        for (String[] locale : new String[][] {{"ko", "ko"}, {"zh-rCN", "zh-CN"}}) {
            RuntimeEnvironment.setQualifiers(locale[0]);
            startUnity();
            IndieStar.GameNoticePopup(unity);
            String listing = null;
            // The logs of earlier loop passes are still present, so the last "contents_url:" line
            // is kept as this pass's listing URL. If none is found, endsWith throws a
            // NullPointerException.
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("INDI_STAR")) {
                listing = item.msg.startsWith("contents_url:") ? item.msg : listing;
            }
            // The listing URL carries lang as well. AdServer matches listings on path and aid
            // only, so the extra parameter does not affect the listing served.
            assertTrue(listing.endsWith("/notice/notice_banner/AOS?aid=" + GAME + "&lang=" + locale[1]));
            assertEquals(web("/notice/AOS?aid=" + GAME + "&lang=" + locale[1] + "&orientation=portrait"),
                    loadedUrl(openStartedView()));
        }
    }

    @Test
    public void gameShareOffersTheUrlAsText() {
        IndieStar.GameShare(unity, "http://example.com/town");
        Intent chooser = shadowOf(unity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("http://example.com/town", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sharePointsAreEarnedByClicksAndConsumed() throws Exception {
        String link = IndieStar.GetShareUrl(unity, GAME, "123456");
        // The expected key is the MD5 of the advertising ID, "_" and the package name, formatted
        // with %032x. The format pads to 32 hex digits, because BigInteger drops leading zero
        // digits. The test relies on the advertising ID being the same on each call.
        String adId = AdvertisingIdClient.getAdvertisingIdInfo(unity).getId();
        byte[] digest = MessageDigest.getInstance("MD5").digest((adId + "_" + GAME).getBytes(StandardCharsets.UTF_8));
        String key = String.format("%032x", new BigInteger(1, digest));
        assertEquals("http://share.adserver.example/share/click/AOS?key=" + key, link);

        // Two clicks through the local server. They count only because GetShareUrl's request
        // already opened an account for the key; a click on an unknown key is refused.
        String click = link.replace("http://share.adserver.example", IndieStar.admin_server_url);
        new JSONParser().getJSONFromUrl(click);
        new JSONParser().getJSONFromUrl(click);
        // Two clicks today, two points held and two in total. After one point is spent only the
        // middle figure drops, to 1.
        assertEquals("2,2,2", IndieStar.GetBalance(key));
        assertEquals(1, IndieStar.Consume(key, 1));
        assertEquals("2,1,2", IndieStar.GetBalance(key));
        // Spending 2 of the 1 point held is refused, which is reported as -1.
        assertEquals(-1, IndieStar.Consume(key, 2));
        assertEquals("", IndieStar.GetBalance("unknown"));
    }

    @Test
    public void backClosesTheView() {
        IndieStar.RegisterCloseHandler("Menu", "OnAdDone");
        IndieStar.CoverFlow(unity);
        IndieStarView view = openStartedView();
        // Back is expected to finish the view and to close every handler in the order registered.
        view.onBackPressed();
        assertTrue(view.isFinishing());
        assertEquals(Arrays.asList(CLOSED, "Menu.OnAdDone(Popup_Closed)"), unityMessages());
    }

    @Test
    public void pageToastsLinksToTheStoreAndCloses() throws Exception {
        IndieStar.Popup(unity);
        IndieStarView view = openStartedView();
        JavaScriptInterface page = pageOf(view);
        page.toastMessage("Thanks!");
        assertEquals("Thanks!", ShadowToast.getTextOfLatestToast());

        String market = "https://play.example/details?id=" + OTHER;
        // When no activity resolves the store URL, linkToMarket is expected to open the given URL
        // with "&referrer=from=" and the package added, as an intent with no component.
        page.linkToMarket(market);
        Intent browser = shadowOf(view).getNextStartedActivity();
        assertEquals(market + "&referrer=from=" + GAME, browser.getDataString());
        assertNull(browser.getComponent());

        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.name = "com.android.vending.Store";
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.applicationInfo = new ApplicationInfo();
        store.activityInfo.applicationInfo.packageName = "com.android.vending";
        String storeUrl = market + "&referrer=SUPERSTAR_" + GAME;
        // Makes the URL with the SUPERSTAR_ referrer resolve to the com.android.vending package.
        // linkToMarket is then expected to use that URL and to name that package on the intent.
        shadowOf(view.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)), store);
        page.linkToMarket(market);
        Intent toStore = shadowOf(view).getNextStartedActivity();
        assertEquals(storeUrl, toStore.getDataString());
        assertEquals("com.android.vending", toStore.getComponent().getPackageName());

        // Closing with false also finishes the view and sends one CLOSED, but the next Popup still
        // opens a view; openStartedView fails if it does not.
        page.IndieStarClose(false);
        assertTrue(view.isFinishing());
        assertEquals(Arrays.asList(CLOSED), unityMessages());
        IndieStar.Popup(unity);
        openStartedView();
    }

    @Test
    public void webClientShowsTheSpinnerUntilThePageLoads() throws Exception {
        IndieStar.CoverFlow(unity);
        IndieStarView view = openStartedView();
        WebView webView = webViewOf(view);
        // The first child of the content frame is the layout the view set, which holds either the
        // WebView or the spinner.
        ViewGroup layout = (ViewGroup) ((ViewGroup) view.findViewById(android.R.id.content)).getChildAt(0);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, webView.getUrl(), null);
        // A second onPageStarted must not add a second spinner: the layout keeps exactly one
        // child.
        client.onPageStarted(webView, webView.getUrl(), null);
        assertEquals(1, layout.getChildCount());
        assertTrue(layout.getChildAt(0) instanceof ProgressBar);
        client.onPageFinished(webView, webView.getUrl());
        assertEquals(1, layout.getChildCount());
        assertSame(webView, layout.getChildAt(0));
    }

    @Test
    public void onlyTheAdServersLinksStayInTheView() throws Exception {
        IndieStar.CoverFlow(unity);
        IndieStarView view = openStartedView();
        WebView webView = webViewOf(view);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Links on server_url are loaded in the same WebView. Other hosts are handed to a started
        // activity, and the WebView's URL stays unchanged. Both cases return true.
        assertTrue(client.shouldOverrideUrlLoading(webView, web("/notice/2")));
        assertEquals(web("/notice/2"), loadedUrl(view));
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://example.com/news"));
        assertEquals(web("/notice/2"), loadedUrl(view));
        assertEquals("http://example.com/news", shadowOf(view).getNextStartedActivity().getDataString());
    }

    @Test
    public void unreachableOrFailingServerClosesThePopup() throws Exception {
        // AdServer answers 404 for an unknown path, which getJSONFromUrl turns into null.
        assertNull(new JSONParser().getJSONFromUrl(IndieStar.admin_server_url + "/no/such/AOS"));
        AdServer stopped = new AdServer();
        stopped.start();
        // After stop, nothing answers on that port, so the listing request fails to connect. Popup
        // is expected to close the handler and start nothing.
        stopped.stop();
        pointAt(stopped);
        IndieStar.Popup(unity);
        assertEquals(Arrays.asList(CLOSED), unityMessages());
        assertNull(shadowOf(unity).getNextStartedActivity());
    }
}
