package stubs.billing;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the app store's billing service, which is not rebuilt here. It holds no purchase
 * (the user has not paid) unless a test's own call gives it one, and answers a purchases query
 * with the product ids it holds.
 */
public final class BillingStore {

    private static final List<String> products = new ArrayList<>();
    private static final List<String> subscriptions = new ArrayList<>();

    public static synchronized List<String> queryPurchases(final boolean subscription) {
        return new ArrayList<>(subscription ? subscriptions : products);
    }

    /**
     * For tests only: the user has bought the given product or subscription.
     */
    public static synchronized void addPurchase(final boolean subscription, final String productId) {
        (subscription ? subscriptions : products).add(productId);
    }

    /**
     * For tests only: the user has bought nothing.
     */
    public static synchronized void reset() {
        products.clear();
        subscriptions.clear();
    }
}
