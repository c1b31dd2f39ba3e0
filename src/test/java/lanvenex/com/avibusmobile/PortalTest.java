/*
 * Shared Robolectric base for the app's tests. It starts the portal stub once per JVM and routes
 * plain HTTP through it as a proxy. It launches AppActivity and supplies what Robolectric leaves
 * out: page-finished events, frames for the drawer's slide, network changes, and waiting on
 * background work. The proxy properties make the app's HttpURLConnection requests reach the stub
 * whatever host BASE_URL names.
 */
package lanvenex.com.avibusmobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Gravity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import portal.PortalStub;

/** Starts the portal stand-in as the JVM's HTTP proxy; the tests then run AppActivity against it. */
@RunWith(RobolectricTestRunner.class)
public abstract class PortalTest {

    static final String BASE_URL = "http://dev.portal.example/";
    /**
     * Static, so one stub serves every test in the JVM; it is started once and never stopped.
     */
    private static PortalStub portal;

    protected AppActivity activity;
    protected WebView webView;

    @Before
    public void startPortal() throws IOException {
        if (portal == null) {
            portal = new PortalStub(Path.of("stubs/portal"), 0);
            // http.proxyHost applies only to http URLs, which BASE_URL uses. The port is read from
            // the stub rather than fixed here.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(portal.port()));
        }
    }

    protected void launch() {
        // setup runs the activity through create, start and resume, so the first page load has
        // already been requested when it returns.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        webView = activity.findViewById(R.id.webView);
    }

    protected String loadedUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** What the renderer does when a page is done: tells the app's WebViewClient. */
    protected void finishPage(String url) {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageFinished(webView, url);
    }

    /** Plays the frames that the drawer's slide needs; Robolectric draws none. */
    protected void settleDrawer() {
        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        // Thirty frames of 50 ms give the slide 1.5 s of clock time to finish.
        for (int i = 0; i < 30; i++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    protected boolean drawerOpen() {
        return ((DrawerLayout) activity.findViewById(R.id.drawerLayout)).isDrawerOpen(Gravity.LEFT);
    }

    /** The network goes away, as far as the app's connectivity checks see. */
    protected static void goOffline() {
        // A null active network makes the app's activeNetworkInfo checks fail, as in
        // ensureConnected.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
    }

    /** A network comes up: the app's checks see it and its waiting callbacks are told. */
    protected static void goOnline() {
        ConnectivityManager manager = connectivity();
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The list is copied first, because callbacks unregister themselves in onAvailable and
        // would otherwise change it mid-loop.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(manager).getNetworkCallbacks())) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        // Idling runs what the callbacks posted to the UI thread, such as the delayed page load.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    protected static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Runs the UI thread until the condition holds; background work posts its results there. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of 20 ms, about 10 s, before the check fails with "timed out".
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
