package com.jaldavan.npf.sdk.core;

import android.app.Activity;
import android.content.Intent;

/**
 * Sign-in with the same page opened for a result under request code 343: the result it returns is
 * the activity's result.
 */
public class AlternateAccountHandler extends WebAccountHandler {

    private static final int RequestCode = 343;

    public AlternateAccountHandler(final Activity activity) {
        super(activity);
    }

    @Override
    protected void openPage(final Intent page) {
        activity.startActivityForResult(page, RequestCode);
    }

    @Override
    public void handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == RequestCode) {
            finish(resultCode, data);
        }
    }
}
