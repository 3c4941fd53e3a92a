package com.jaldavan.npf.sdk.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Sign-in through the web: the browser shows the sign-in page that the launching intent carries
 * as its data, and the page's redirect comes back to the same activity as a new intent.
 */
public class WebAccountHandler implements AccountHandler {

    private static final String PageOpenKey = "pageOpen";

    protected final Activity activity;

    /**
     * The sign-in page has been opened; kept across recreation by saveState.
     */
    private boolean pageOpen;

    /**
     * The activity has been resumed since the page was opened, so the next resume is the user's return.
     */
    private boolean resumed;

    public WebAccountHandler(final Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        if (null != savedInstanceState && savedInstanceState.getBoolean(PageOpenKey)) {
            pageOpen = true;
            return;
        }
        final Uri page = activity.getIntent().getData();
        if (null == page) {
            finish(Activity.RESULT_CANCELED, null);
            return;
        }
        openPage(new Intent(Intent.ACTION_VIEW, page));
        pageOpen = true;
    }

    /**
     * Opens the sign-in page in the browser.
     */
    protected void openPage(final Intent page) {
        activity.startActivity(page);
    }

    @Override
    public void onResume() {
        if (activity.isFinishing()) {
            return;
        }
        // Back from the page with no redirect: the user did not sign in.
        if (resumed) {
            finish(Activity.RESULT_CANCELED, null);
            return;
        }
        resumed = pageOpen;
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void handleNewIntent(final Intent intent) {
        final Intent result = new Intent();
        result.setData(intent.getData());
        finish(Activity.RESULT_OK, result);
    }

    @Override
    public void handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
    }

    @Override
    public void saveState(final Bundle outState) {
        outState.putBoolean(PageOpenKey, pageOpen);
    }

    protected void finish(final int resultCode, final Intent data) {
        activity.setResult(resultCode, data);
        activity.finish();
    }
}
