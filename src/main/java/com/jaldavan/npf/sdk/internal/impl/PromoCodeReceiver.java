/*
 * Broadcast receiver that ignores the intent's contents, logs each delivery under its tag, and
 * then makes one fixed call with false and null.
 */
package com.jaldavan.npf.sdk.internal.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PromoCodeReceiver extends BroadcastReceiver {

    static String Tag = "PromoCodeReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        com.jaldavan.npf.sdk.internal.e.l.a(Tag, "PromoCodeReceiver#onReceive");
        q.a(false, null);
    }

}
