/*
 * Checks that the store's purchases-updated broadcast re-checks purchases. After each broadcast,
 * q.purchases must equal what BillingStore holds: first the one product added, then nothing once
 * the store is reset.
 */
package com.jaldavan.npf.sdk.internal.impl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.billing.BillingStore;

@RunWith(RobolectricTestRunner.class)
public class PromoCodeReceiverTest {

    private static void purchasesUpdated() {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.android.vending.billing.PURCHASES_UPDATED")
                        .setPackage(RuntimeEnvironment.getApplication().getPackageName()));
        // Idling runs the receiver before the caller reads q.purchases.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void purchasesUpdatedRechecksWithTheStore() {
        BillingStore.addPurchase(false, "promo.item");
        purchasesUpdated();
        assertEquals(Collections.singletonList("promo.item"), q.purchases);

        BillingStore.reset();
        purchasesUpdated();
        assertEquals(Collections.emptyList(), q.purchases);
    }
}
