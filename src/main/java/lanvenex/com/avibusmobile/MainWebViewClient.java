/*
 * Keeps links under the base URL inside the WebView and sends all others to external apps. After
 * each page it updates the login and logout buttons, and after the first page it fades out the
 * splash. Load errors go to scheduleReload, which asks OrderRepository for a connection. If there
 * is none, it leaves a ConnectionRetry that reloads the current page when invoked. The
 * reloadPending flag is shared between scheduleReload and ConnectionRetry, so only one retry waits
 * at a time.
 */
package lanvenex.com.avibusmobile;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import app.data.AccountRepository;
import app.data.OrderRepository;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;

public final class MainWebViewClient extends WebViewClient {
    
    private boolean reloadPending;
    private boolean animationStarted;
    private final Activity activity;
    private final String reloadScript;
    private final ViewGroup splashLayout;
    private final Button logoutButton;
    private final ImageButton loginButton;

    /**
     * Both overloads return true in every branch, so the WebView never follows a link by itself:
     * internal links are reloaded through loadUrl and all others go to an external app.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");

        String stringUrl = request.getUrl().toString();
        Intrinsics.checkNotNullExpressionValue(stringUrl, "request.url.toString()");

        if (this.isInternalUrl(stringUrl)) {
            view.loadUrl(stringUrl);
        } else {
            this.openExternally(view, stringUrl);
        }

        return true;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String stringUrl) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(stringUrl, "url");

        if (this.isInternalUrl(stringUrl)) {
            view.loadUrl(stringUrl);
        } else {
            this.openExternally(view, stringUrl);
        }

        return true;
    }

    /**
     * This is a plain string prefix test, so a link that differs from the base URL only in scheme
     * or letter case counts as external.
     */
    private boolean isInternalUrl(String url) {
        String baseUrl = AppActivity.APP_URLS.getBaseUrl();

        return url.startsWith(baseUrl);
    }

    /**
     * While a retry is pending, further errors are ignored. When ensureConnected reports a
     * connection, nothing is reloaded here; only the disconnected case leaves the flag set for
     * ConnectionRetry to clear.
     */
    private void scheduleReload(final WebView view) {
        if (!this.reloadPending) {

            boolean connected = OrderRepository.ensureConnected(this.activity, new ConnectionRetry(view));

            if (connected) {
                this.reloadPending = false;
            } else {
                this.reloadPending = true;
            }
        }
    }

    /**
     * Whatever app is registered for the link's scheme receives the VIEW intent, such as a
     * browser, a dialer or a mail client.
     */
    private void openExternally(WebView view, String stringUrl) {
        try {
            view.getContext().startActivity(new Intent("android.intent.action.VIEW", Uri.parse(stringUrl)));
        } catch (ActivityNotFoundException e) {
            // No installed app opens this link, so the tap does nothing.
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(url, "url");

        super.onPageFinished(view, url);

        CookieManager cookies = CookieManager.getInstance();
        cookies.getCookie(url);
        // The buttons mirror the repository's user on every finished page, so a change of
        // signed-in user shows after the next load.
        if (AccountRepository.INSTANCE.getUser() == null) {
            loginButton.setVisibility(View.VISIBLE);
            logoutButton.setVisibility(View.GONE);
        } else {
            loginButton.setVisibility(View.GONE);
            logoutButton.setVisibility(View.VISIBLE);
        }

        // The flag makes the fade run only for this client's first finished page; later loads
        // leave the splash hidden.
        if (!animationStarted) {
            animationStarted = true;

            Animation fadeOut = AnimationUtils.loadAnimation(this.activity.getBaseContext(), R.anim.splash_fade_out);
            this.splashLayout.startAnimation(fadeOut);

            fadeOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    Intrinsics.checkNotNullParameter(animation, "animation");
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    Intrinsics.checkNotNullParameter(animation, "animation");
                    // Once the fade ends, the splash is hidden for good so it no longer covers the
                    // WebView.
                    MainWebViewClient.this.getSplashLayout().setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    Intrinsics.checkNotNullParameter(animation, "animation");
                }
            });
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        Intrinsics.checkNotNullParameter(error, "error");

        super.onReceivedError(view, request, error);
        // This fires for any failed request, whether the main page or a sub-resource, because the
        // request is not checked before scheduling.
        this.scheduleReload(view);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        Intrinsics.checkNotNullParameter(errorResponse, "errorResponse");

        super.onReceivedHttpError(view, request, errorResponse);
        // 403 responses do not trigger a reload
        if (errorResponse.getStatusCode() != 403) {
            this.scheduleReload(view);
        }
    }

    public final ViewGroup getSplashLayout() {
        return splashLayout;
    }

    public MainWebViewClient(Activity _activity, ViewGroup _splashLayout, Button _logoutButton, ImageButton _loginButton) {
        super();
        Intrinsics.checkNotNullParameter(_activity, "_activity");
        Intrinsics.checkNotNullParameter(_splashLayout, "_splashLayout");
        Intrinsics.checkNotNullParameter(_logoutButton, "_logoutButton");
        Intrinsics.checkNotNullParameter(_loginButton, "_loginButton");

        this.activity = _activity;
        this.splashLayout = _splashLayout;
        this.logoutButton = _logoutButton;
        this.loginButton = _loginButton;
        // Passed to loadUrl, this reloads the current page from its own script instead of
        // returning to the base URL.
        this.reloadScript = "javascript:window.location.reload( true )";
    }


    /**
     * A retry bound to one WebView and given to ensureConnected. Clearing reloadPending before
     * reloading lets a later error schedule a fresh retry.
     */
    final class ConnectionRetry extends Lambda implements Function1 {
        final WebView view;

        ConnectionRetry(WebView view) {
            super(1);
            this.view = view;
        }

        private void reloadOnce(Object value) {
            MainWebViewClient.this.reloadPending = false;
            this.view.loadUrl(MainWebViewClient.this.reloadScript);
        }

        @Override
        public Object invoke(Object value) {
            reloadOnce(value);
            return Unit.INSTANCE;
        }
    }

}
