package com.jaldavan.npf.sdk.core;

import android.content.Intent;
import android.os.Bundle;

/**
 * The sign-in flow that NintendoAccountActivity hands each of its lifecycle calls to.
 */
public interface AccountHandler {

    void onCreate(Bundle savedInstanceState);

    void onResume();

    void onDestroy();

    void handleNewIntent(Intent intent);

    void handleActivityResult(int requestCode, int resultCode, Intent data);

    void saveState(Bundle outState);
}
