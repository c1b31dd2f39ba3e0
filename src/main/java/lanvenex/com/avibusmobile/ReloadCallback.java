/*
 * Listener for the password recovery fragment: on completion it reloads the activity's WebView at
 * the current base URL.
 */
package lanvenex.com.avibusmobile;

import app.data.RecoveryCompletionListener;

public final class ReloadCallback implements RecoveryCompletionListener {
    final AppActivity activity;

    ReloadCallback(AppActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onComplete() {
        AppActivity.getWebView(this.activity).loadUrl(AppActivity.APP_URLS.getBaseUrl());
    }
}
