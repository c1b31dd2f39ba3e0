/*
 * Logout listener that moves the result onto the UI thread, then reloads the base URL when the
 * message is null or shows the message in an error dialog.
 */
package lanvenex.com.avibusmobile;

import kotlin.jvm.internal.Intrinsics;

import app.data.ResultListener;

public final class ResultCallback implements ResultListener {

    final AppActivity activity;

    ResultCallback(AppActivity activity) {
        this.activity = activity;
    }

    private static final void handleResult(String message, AppActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");

        if (message == null) {
            AppActivity.getWebView(activity).loadUrl(AppActivity.APP_URLS.getBaseUrl());
        } else {
            AppActivity.showError(activity, message);
        }
    }

    @Override
    public void onResult(boolean success, String message) {
        // The success flag is ignored; only whether the message is null decides the branch.
        this.activity.runOnUiThread(() -> handleResult(message, this.activity));
    }
}
