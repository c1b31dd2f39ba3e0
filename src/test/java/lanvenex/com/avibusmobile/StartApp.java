/*
 * Runs one app start through the PortalTest helpers and prints, without asserting, the loaded URL
 * and whether the splash, login and logout views are visible.
 */
package lanvenex.com.avibusmobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;

/**
 * Starts the app: AppActivity under Robolectric, its host here, with the portal stand-in serving.
 * Robolectric renders no page, so this tells the app's WebViewClient that the start page finished
 * loading, as the renderer would, then prints what the screen shows.
 */
public class StartApp extends PortalTest {

    @Test
    public void start() {
        launch();
        String page = loadedUrl();
        finishPage(page);
        // Runs the main-looper tasks that fall due within the next second, delayed ones included,
        // so the views are read only after that work has happened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("Page loaded: " + page);
        System.out.println("Splash: " + (shown(R.id.splashLayout) ? "shown" : "gone"));
        System.out.println("Login button: " + (shown(R.id.loginButton) ? "shown" : "hidden")
                + "; logout button: " + (shown(R.id.logoutButton) ? "shown" : "hidden"));
    }

    /**
     * True only for VISIBLE; INVISIBLE and GONE both count as not shown, so the printed "gone" or
     * "hidden" cannot tell those two apart.
     */
    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
