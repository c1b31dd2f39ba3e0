package lanvenex.com.avibusmobile;

import kotlin.jvm.internal.Intrinsics;

import app.data.ResultListener;

public final class ResultCallback implements ResultListener {

    final AppActivity activity;

    ResultCallback(AppActivity activity) {
        this.activity = activity;
    }

    private static final void handleResult(String message, AppActivity this$0) {
        Intrinsics.checkNotNullParameter(this$0, "this$0");

        if (message == null) {
            this$0.getWebView(this$0).loadUrl(AppActivity.APP_URLS.getBaseUrl());
        } else {
            this$0.showError(this$0, message);
        }
    }

    @Override
    public void onResult(boolean success, String message) {
        this.activity.runOnUiThread(() -> handleResult(message, this.activity));
    }
}
