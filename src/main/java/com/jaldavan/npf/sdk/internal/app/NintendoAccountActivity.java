/*
 * An Activity that forwards its lifecycle callbacks to one AccountHandler, chosen in onCreate from
 * the launching intent's requestCode extra. Sdk is initialised with the application before that
 * handler is built.
 */
package com.jaldavan.npf.sdk.internal.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.jaldavan.npf.sdk.core.AccountHandler;
import com.jaldavan.npf.sdk.core.Sdk;
import com.jaldavan.npf.sdk.core.AlternateAccountHandler;
import com.jaldavan.npf.sdk.core.WebAccountHandler;

/**
 * <h1>ニンテンドーアカウントをやり取りするActivity</h1>
 * WebAccountHandlerまたはAlternateAccountHandlerに処理を委譲する
 */
public class NintendoAccountActivity extends Activity {

    /**
     * WebAccount/AlternateAccountHandlerのハンドラ。
     */
    private AccountHandler handler;

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The handler is set in onCreate, which runs before any result is delivered.
        handler.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // A missing extra reads as 0, so it selects WebAccountHandler, as any value other than 343
        // does.
        final int requestCode = intent.getIntExtra("requestCode", 0);
        if (null == handler) {
            Sdk.Companion.init(getApplication());
            // リクエストコード343のときはAlternateAccountHandlerを使う
            if (requestCode == 343) {
                handler = new AlternateAccountHandler(NintendoAccountActivity.this);
            } else {
                handler = new WebAccountHandler(NintendoAccountActivity.this);
            }
        }
        handler.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // The handler cleans up before the platform's own teardown.
        handler.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        handler.handleNewIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.onResume();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The handler adds its state after the platform's. On recreation this bundle comes back to
        // onCreate and reaches handler.onCreate.
        handler.saveState(outState);
    }
}
