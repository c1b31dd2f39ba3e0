/*
 * Hosts the web portal in a WebView, with a native side drawer, login and logout buttons, and a
 * fragment container layered over it. onCreate copies the portal address, domain and pass prefix
 * from string resources into static fields. AppUrls and the other classes read those fields back
 * through getters. Drawer buttons load pages under the base URL, open the offline order list, or
 * hand off to the phone, mail or page script. The first load waits on OrderRepository's
 * connectivity check, and page scripts reach the printer through the orderPrint bridge.
 */
package lanvenex.com.avibusmobile;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import app.data.AccountRepository;
import app.data.OrderRepository;
import app.data.RecoveryCompletionListener;

import app.orders.OrderListFragment;
import app.orders.PasswordRecoveryFragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public final class AppActivity extends AppCompatActivity {

    private ImageButton menuButton;
    private ImageButton loginButton;
    private Button logoutButton;
    private WebView webView;
    private Button offlineTicketButton;
    private ViewGroup splashLayout;
    private DrawerLayout drawerLayout;
    private Button mainPageButton;
    private Button aboutPageButton;
    private Button toPassengersPageButton;
    private Button conditionsPageButton;
    private Button contactsPageButton;
    private Button phonePageButton;
    private Button emailPageButton;
    private Button chatPageButton;
    private FrameLayout fragmentContainer;
    /**
     * These are defaults only until onCreate overwrites all three from string resources; the
     * getters, and through them APP_URLS, return whatever is current at call time.
     */
    private static String domainName = "dev.portal.example";
    private static String baseUrl = "http://dev.portal.example/";
    private static String passPrefix = "depot";

    /**
     * Registered in onCreate as the page object orderPrint; only methods marked
     * JavascriptInterface can be called from page script.
     */
    public static final class OrderPrintBridge {
                @JavascriptInterface
                public final void postMessage(String message) {
                    // A null message is dropped with no print and no delay; any other string is
                    // passed to the printer unchanged.
                    if (message == null) return;

                    // Print the order after a 10-second delay
                    Handler h = new Handler();
                    h.postDelayed(() -> {
                            // Each call schedules its own job, so two messages within the delay
                            // produce two separate print requests in posting order.
                            AccountRepository.INSTANCE.sendToPrinter(message, new PrintCallback());
                    }, 10 * 1000);
                }
    }

    @Override
    public void onBackPressed() {
        // Steps run in strict priority and each one consumes the press: first a fragment in the
        // container, then the open drawer, then WebView history, and only when all are exhausted
        // the exit confirmation.
        if (getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) != null) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
            // For the offline order list, a visible PDF view is hidden first, so back closes the
            // document before it removes the list.
            if (fragment instanceof OrderListFragment) {
                OrderListFragment frag = (OrderListFragment) fragment;
                if (frag.getPdfView() != null) {
                    if (frag.getPdfView().getVisibility() != View.GONE) {
                        frag.getPdfView().setVisibility(View.GONE);
                        return;
                    }
                }
            }

            // Any other fragment, or the list once its PDF is hidden, goes to default handling,
            // which pops the transaction added with addToBackStack.
            super.onBackPressed();
            return;
        }
        if (this.drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            this.drawerLayout.closeDrawer(Gravity.LEFT);
            return;
        }
        if (this.webView.canGoBack()) {
            this.webView.goBack();
            return;
        }

        OrderRepository.INSTANCE.confirmExit(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This must run before anything reads the URLs, because MainWebViewClient, the page
        // handlers and APP_URLS all read these statics and the first load happens further down.
        baseUrl = getString(R.string.source_link);
        domainName = getString(R.string.domain_name);
        passPrefix = getString(R.string.pass_prefix);


        // The theme is applied before super.onCreate and setContentView so that the inflated
        // layout uses it.
        setTheme(R.style.AppTheme);

        super.onCreate(savedInstanceState);

        AccountRepository.INSTANCE.init(this);

        CookieManager cookies = CookieManager.getInstance();
        // The cookie is set on the domain before any page loads, so the first request already
        // carries it.
        cookies.setCookie(domainName, "mode=native_menu; path=/");

        setContentView(R.layout.activity_main);

        // UI init
        this.menuButton = findViewById(R.id.menuButton);
        this.loginButton = findViewById(R.id.loginButton);
        this.logoutButton = findViewById(R.id.logoutButton);
        this.fragmentContainer = findViewById(R.id.fragmentContainer);

        this.webView = findViewById(R.id.webView);
        this.drawerLayout = findViewById(R.id.drawerLayout);
        this.splashLayout = findViewById(R.id.splashLayout);
        // The splash covers the screen until MainWebViewClient fades it out after the first page
        // finishes.
        this.splashLayout.setVisibility(View.VISIBLE);

        webView.setWebViewClient(
            new MainWebViewClient(
                this,
                this.splashLayout,
                this.logoutButton,
                this.loginButton
            )
        );

        // This is registered before the first load because an added interface only appears in
        // pages loaded after it.
        this.webView.addJavascriptInterface(new OrderPrintBridge(), "orderPrint");

        WebSettings webSettings = this.webView.getSettings();
        // JavaScript must be enabled for the orderPrint bridge and for the script that openChat
        // injects to run.
        webSettings.setJavaScriptEnabled(true);

        webSettings.setDomStorageEnabled(true);

        // This starts the connectivity-gated load; the first page is loaded from the recovery
        // listener rather than directly here.
        this.loadWhenConnected();

        AccountRepository.INSTANCE.attachWebView(webView);

        this.menuButton.setOnClickListener(view -> toggleDrawer(this, view));
        this.loginButton.setOnClickListener(view -> openLoginFragment(this, view));
        this.logoutButton.setOnClickListener(view -> logout(this, view));

        // bindButtons must follow setContentView because it looks up the drawer buttons by id.
        bindButtons();
    }

    /**
     * The view argument is unused; only the left drawer is toggled.
     */
    private static final void toggleDrawer(AppActivity activity, View view) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        if (activity.drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            activity.drawerLayout.closeDrawer(Gravity.LEFT);
        } else {
            activity.drawerLayout.openDrawer(Gravity.LEFT);
        }
    }

    /**
     * The recovery fragment is added on top of whatever the container holds, not in place of it,
     * and is put on the back stack so back removes it. ReloadCallback loads the base URL once
     * recovery completes.
     */
    private static final void openLoginFragment(AppActivity activity, View view) {
        Intrinsics.checkNotNullParameter(activity, "activity");

        PasswordRecoveryFragment fragment = new PasswordRecoveryFragment();
        fragment.setCompletionListener(new ReloadCallback(activity));

        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        Intrinsics.checkNotNullExpressionValue(fragmentTransaction, "supportFragmentManager.beginTransaction()");

        fragmentTransaction.add(
           R.id.fragmentContainer,
          fragment
        );
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    public static final String getDomainName() {
        return domainName;
    }

    public static final String getBaseUrl() {
        return baseUrl;
    }

    public static final String getPassPrefix() {
        return passPrefix;
    }

    /**
     * These static accessors let the callback classes reach the private WebView and dialog of a
     * given activity.
     */
    public static final WebView getWebView(AppActivity activity) {
        return activity.webView;
    }

    public static final void showError(AppActivity activity, String message) {
        activity.showErrorDialog(message);
    }

    /**
     * The result arrives in ResultCallback, which reloads the base URL when the message is null
     * and otherwise shows the message in a dialog.
     */
    private static final void logout(AppActivity activity, View view) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        AccountRepository.INSTANCE.logout(new ResultCallback(activity));
    }

    private final void bindButtons() {
        this.offlineTicketButton = this.findViewById(R.id.offlineTicketButton);
        this.mainPageButton = this.findViewById(R.id.mainPageButton);
        this.aboutPageButton = this.findViewById(R.id.aboutPageButton);
        this.toPassengersPageButton = this.findViewById(R.id.toPassengersPageButton);
        this.conditionsPageButton = this.findViewById(R.id.\u0441onditionsPageButton);
        this.contactsPageButton = this.findViewById(R.id.contactsPageButton);
        this.phonePageButton = this.findViewById(R.id.phonePageButton);
        this.emailPageButton = this.findViewById(R.id.emailPageButton);
        this.chatPageButton = this.findViewById(R.id.chatPageButton);

        offlineTicketButton.setOnClickListener(view -> showOfflineTicket(this, view));
        mainPageButton.setOnClickListener(view -> openMainPage(this, view));
        aboutPageButton.setOnClickListener(view -> openAboutPage(this, view));
        toPassengersPageButton.setOnClickListener(view -> openPassengersPage(this, view));
        conditionsPageButton.setOnClickListener(view -> openConditionsPage(this, view));
        contactsPageButton.setOnClickListener(view -> openContactsPage(this, view));
        phonePageButton.setOnClickListener(view -> callPhone(this, view));
        emailPageButton.setOnClickListener(view -> sendEmail(this, view));
        chatPageButton.setOnClickListener(view -> openChat(this, view));
    }

    /**
     * ensureConnected returns whether a connection exists. When it does, a listener is registered
     * that loads the base URL once recovery completes, posted to the UI thread. When it does not,
     * nothing more happens here; ConnectedCallback reruns this whole method each time the
     * repository invokes it.
     */
    private final void loadWhenConnected() {
        boolean connected = OrderRepository.ensureConnected(
                this,
                new ConnectedCallback()
        );

        if (connected) {
            AccountRepository.INSTANCE.registerRecoveryListener(new RecoveryCompletionListener() {
                @Override
                public void onComplete() {
                    AppActivity.this.runOnUiThread(() -> {
                        AppActivity.this.webView.loadUrl(AppActivity.APP_URLS.getBaseUrl());
                    });
                }
            });
        }
    }

    /**
     * Opens the offline order list over the WebView. It is added and put on the back stack so
     * onBackPressed can unwind it.
     */
    private static final void showOfflineTicket(AppActivity activity, View view) {
        Intrinsics.checkNotNullParameter(activity, "activity");

        // isNavigationAllowed always returns true, so this guard never stops the handler; the same
        // holds for every page handler below.
        if (!activity.isNavigationAllowed()) {
            return;
        }

        OrderListFragment fragment = new OrderListFragment();
        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
        Intrinsics.checkNotNullExpressionValue(fragmentTransaction, "supportFragmentManager.beginTransaction()");

        fragmentTransaction.add(
                R.id.fragmentContainer,
                fragment
        );
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        activity.closeDrawer();
    }

    /**
     * Each page handler follows one pattern: guard, load baseUrl with a fixed path appended
     * directly, then close the drawer. Because nothing is inserted between them, baseUrl must end
     * with a slash for the paths to form valid addresses.
     */
    private static final void openMainPage(AppActivity activity, View view) {
        Intrinsics.checkNotNullParameter(activity, "activity");

        if (!activity.isNavigationAllowed()) {
            return;
        }

        activity.webView.loadUrl(AppActivity.baseUrl);
        activity.closeDrawer();
    }

    private static final void openAboutPage(AppActivity activity, View view) {
        Intrinsics.checkNotNullParameter(activity, "activity");

        if (!activity.isNavigationAllowed()) {
            return;
        }

        activity.webView.loadUrl(AppActivity.baseUrl + "about");
        activity.closeDrawer();
    }

    private static final void openPassengersPage(AppActivity activity, View view) {
        Intrinsics.checkNotNullParameter(activity, "activity");

        if (!activity.isNavigationAllowed()) {
            return;
        }

        activity.webView.loadUrl(AppActivity.baseUrl + "passengers");
        activity.closeDrawer();
    }

    private static final void openConditionsPage(AppActivity activity, View view) {
        Intrinsics.checkNotNullParameter(activity, "activity");

        if (!activity.isNavigationAllowed()) {
            return;
        }

        activity.webView.loadUrl(AppActivity.baseUrl + "disclaimer");
        activity.closeDrawer();
    }

    private static final void openContactsPage(AppActivity activity, View view) {
        Intrinsics.checkNotNullParameter(activity, "activity");

        if (!activity.isNavigationAllowed()) {
            return;
        }

        activity.webView.loadUrl(AppActivity.baseUrl + "contacts");
        activity.closeDrawer();
    }

    /**
     * Without CALL_PHONE, only the permission request is made, with code 1000; nothing is dialled
     * and the drawer stays open. With the permission, the fixed number is called at once rather
     * than shown in a dialer.
     */
    private static final void callPhone(AppActivity activity, View view) {
        Intrinsics.checkNotNullParameter(activity, "activity");

        if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), "android.permission.CALL_PHONE") != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{"android.permission.CALL_PHONE"}, 1000);
        } else {
            activity.startActivity(new Intent("android.intent.action.CALL", Uri.parse("tel:75550000000")));
            activity.closeDrawer();
        }
    }

    /**
     * The dialog has a fixed title and button label and shows the message as given; the neutral
     * button only dismisses it.
     */
    private final void showErrorDialog(String message) {
        AlertDialog dialog = new AlertDialog.Builder(this).create();

        Intrinsics.checkNotNullExpressionValue(dialog, "Builder(this).create()");
        dialog.setTitle("Ошибка");
        dialog.setMessage(message);
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Принять", (dialogInterface, which) -> dialogInterface.dismiss());
        dialog.show();
    }

    /**
     * The mail app starts only when some activity resolves the SENDTO intent; otherwise the tap is
     * ignored and the drawer stays open.
     */
    private static final void sendEmail(AppActivity activity, View view) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intent emailIntent = new Intent("android.intent.action.SENDTO");

        emailIntent.setData(Uri.parse("mailto:support@portal.example"));
        if (emailIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(emailIntent);
            activity.closeDrawer();
        }
    }

    /**
     * The script clicks the first page element carrying both classes. This handler has no
     * navigation guard, and the drawer closes even when no such element exists and the script
     * throws.
     */
    private static final void openChat(AppActivity activity, View view) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        activity.webView.evaluateJavascript("document.getElementsByClassName('with-icon with-icon_on')[0].click()", null);
        activity.closeDrawer();
    }

    private final void closeDrawer() {
        this.drawerLayout.closeDrawer(Gravity.LEFT);
    }

    private final boolean isNavigationAllowed() {
        return true;
    }

    /**
     * Holds no state of its own and only reads the static fields through their getters; the
     * private constructor leaves APP_URLS as the only instance.
     */
    public static final class AppUrls {
        private AppUrls() {
        }

        public final String getDomain() {
            return AppActivity.getDomainName();
        }

        public final String getBaseUrl() { return AppActivity.getBaseUrl(); }

        public final String getPassPrefix() { return AppActivity.getPassPrefix(); }
    }

    /**
     * This callback is handed to ensureConnected. Its argument is ignored; each call reruns
     * loadWhenConnected and returns Unit as Function1 requires.
     */
    final class ConnectedCallback extends Lambda implements Function1 {
        ConnectedCallback() {
            super(1);
        }

        private void handleConnected(Object value) {
            loadWhenConnected();
        }

        @Override
        public Object invoke(Object value) {
            handleConnected(value);
            return Unit.INSTANCE;
        }
    }

    /**
     * Although it is declared last, static initializers run in textual order, so the three string
     * fields are already set when this instance is created, and it reads them live on each call.
     */
    public static final AppActivity.AppUrls APP_URLS = new AppActivity.AppUrls();
}
