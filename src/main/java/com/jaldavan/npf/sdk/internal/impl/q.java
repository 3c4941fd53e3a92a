package com.jaldavan.npf.sdk.internal.impl;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import stubs.billing.BillingStore;

/**
 * The re-check of the user's purchases with the store, which is how a promo code redeemed in the
 * store reaches the app.
 */
public final class q {

    /**
     * The product ids that the store answered at the last re-check.
     */
    public static volatile List<String> purchases = Collections.emptyList();

    /**
     * Asks the store for the user's purchases and keeps its answer.
     *
     * @param subscriptions true re-checks subscriptions, false one-time products
     * @param callback      given the store's answer; may be null
     */
    public static void a(final boolean subscriptions, final Consumer<List<String>> callback) {
        purchases = BillingStore.queryPurchases(subscriptions);
        if (null != callback) {
            callback.accept(purchases);
        }
    }
}
