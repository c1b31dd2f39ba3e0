/*
 * Robolectric tests of AppActivity's portal screen, run against the portal stub that PortalTest
 * starts. They cover start-up with and without a network, drawer navigation, contact actions, link
 * routing, session-driven login and logout buttons, reloading after load errors, and the exit
 * dialog. Each test launches a fresh activity and acts through views or the WebViewClient
 * directly. It reads results from the shadow WebView's last loaded URL, the activities started, or
 * the latest dialog. finishPage supplies the page-finished events that Robolectric's WebView never
 * sends.
 */
package lanvenex.com.avibusmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class AppActivityTest extends PortalTest {

    @Test
    public void startSetsTheMenuCookieLoadsTheStartPageAndDropsTheSplash() {
        launch();
        // The menu cookie must already be set when setup returns, before any page has finished.
        assertTrue(CookieManager.getInstance().getCookie("dev.portal.example").contains("mode=native_menu"));
        assertEquals(BASE_URL, loadedUrl());
        View splash = activity.findViewById(R.id.splashLayout);
        assertEquals(View.VISIBLE, splash.getVisibility());
        // The splash stays until the start page finishes, then leaves within the following second
        // of looper time.
        finishPage(BASE_URL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void startWithoutNetworkLoadsTheStartPageWhenItComes() {
        goOffline();
        launch();
        // With no network the start page is not requested at all; goOnline fires the waiting
        // network callback, and that callback loads it.
        assertNull(loadedUrl());
        goOnline();
        assertEquals(BASE_URL, loadedUrl());
    }

    @Test
    public void menuButtonTogglesTheDrawerAndPageButtonsLoadTheirPages() {
        launch();
        activity.findViewById(R.id.menuButton).performClick();
        settleDrawer();
        assertTrue(drawerOpen());
        activity.findViewById(R.id.menuButton).performClick();
        settleDrawer();
        assertFalse(drawerOpen());

        // Loading about:blank before each tap makes every assertion see that button's own load.
        // Reopening the drawer each round also checks that every button closes it.
        Map<Integer, String> pages = Map.of(R.id.mainPageButton, BASE_URL, R.id.aboutPageButton, BASE_URL + "about",
                R.id.toPassengersPageButton, BASE_URL + "passengers", R.id.\u0441onditionsPageButton, BASE_URL + "disclaimer",
                R.id.contactsPageButton, BASE_URL + "contacts");
        for (Map.Entry<Integer, String> page : pages.entrySet()) {
            webView.loadUrl("about:blank");
            activity.findViewById(R.id.menuButton).performClick();
            settleDrawer();
            activity.findViewById(page.getKey()).performClick();
            settleDrawer();
            assertEquals(page.getValue(), loadedUrl());
            assertFalse(drawerOpen());
        }
    }

    @Test
    public void phoneAsksForThePermissionThenCallsAndMailAndChatOpen() {
        launch();
        activity.findViewById(R.id.phonePageButton).performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The first tap only requests CALL_PHONE. Robolectric records the request as a started
        // activity, and it is taken here so that the next started activity is the call itself.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.findViewById(R.id.phonePageButton).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:75550000000", call.getDataString());

        ComponentName mail = new ComponentName("mail.example", "mail.example.Compose");
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addDataScheme("mailto");
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        // A composer activity with a mailto SENDTO filter is registered so that the mail intent
        // resolves.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mail, mailto);
        activity.findViewById(R.id.emailPageButton).performClick();
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:support@portal.example", email.getDataString());

        activity.findViewById(R.id.chatPageButton).performClick();
        // Chat starts no activity; the button runs JavaScript in the page that contains
        // with-icon_on.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("with-icon_on"));
    }

    @Test
    public void portalLinksStayInTheWebViewOthersGoOutside() {
        launch();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A portal link is reported as handled, yet it loads in the WebView itself and starts
        // nothing outside.
        assertTrue(client.shouldOverrideUrlLoading(webView, request(BASE_URL + "trips")));
        assertEquals(BASE_URL + "trips", loadedUrl());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Any other URL becomes an ACTION_VIEW intent, and the WebView keeps the page it had.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://maps.example/stop")));
        Intent outside = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://maps.example/stop", outside.getDataString());
        assertEquals(BASE_URL + "trips", loadedUrl());
        // checkActivities makes startActivity throw when no handler exists. The client must still
        // report the URL as handled rather than fail.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, request("no-such-app:open")));
    }

    @Test
    public void loginAndLogoutFollowTheSessionAndLogoutReloads() throws InterruptedException {
        launch();
        View login = activity.findViewById(R.id.loginButton);
        View logout = activity.findViewById(R.id.logoutButton);
        finishPage(BASE_URL);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals(View.GONE, logout.getVisibility());

        // A session cookie alone changes nothing visible; the buttons follow it only once a page
        // finishes.
        CookieManager.getInstance().setCookie(BASE_URL, "session=ivanova; path=/");
        webView.loadUrl(BASE_URL + "account");
        finishPage(BASE_URL + "account");
        assertEquals(View.GONE, login.getVisibility());
        assertEquals(View.VISIBLE, logout.getVisibility());

        logout.performClick();
        // Logout finishes on a worker thread, so the test waits for the start page reload it
        // triggers.
        waitFor(() -> BASE_URL.equals(loadedUrl()));
        finishPage(BASE_URL);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals(View.GONE, logout.getVisibility());
    }

    @Test
    public void refusedLogoutShowsThePortalsMessage() throws InterruptedException {
        launch();
        webView.loadUrl(BASE_URL + "account");
        activity.findViewById(R.id.logoutButton).performClick();
        // Without a session the portal refuses. Its message becomes the dialog text, and the page
        // stays where it was.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Сессия не найдена", dialogMessage());
        assertEquals(BASE_URL + "account", loadedUrl());
    }

    @Test
    public void loadErrorsOtherThan403ReloadWhenTheNetworkReturns() {
        launch();
        goOffline();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A 403 is not retried: going online loads nothing new, and the last URL is still the
        // start page from launch.
        client.onReceivedHttpError(webView, request(BASE_URL), response(403));
        goOnline();
        assertEquals(BASE_URL, loadedUrl());

        goOffline();
        // A 502 loads nothing while offline. The page reloads through JavaScript once a network
        // callback fires.
        client.onReceivedHttpError(webView, request(BASE_URL), response(502));
        assertEquals(BASE_URL, loadedUrl());
        goOnline();
        assertEquals("javascript:window.location.reload( true )", loadedUrl());
    }

    @Test
    public void backWithNothingLeftAsksBeforeExit() {
        launch();
        // Back with no page history shows the exit dialog instead of finishing; only its positive
        // button finishes the activity.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    private static WebResourceRequest request(String url) {
        // Every method of the proxy returns the parsed URL, so only getUrl gives a meaningful
        // answer.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    private static WebResourceResponse response(int status) {
        // Empty HTML body with the given status, for onReceivedHttpError.
        return new WebResourceResponse("text/html", "utf-8", status, "Error", Map.of(), new ByteArrayInputStream(new byte[0]));
    }
}
