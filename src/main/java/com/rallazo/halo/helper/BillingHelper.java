/*
 * Wraps in-app billing for the app's product IDs. Each static call builds a new BillingProcessor
 * from the given context, uses it once to check or restore a purchase, and keeps no processor
 * between calls.
 */
package com.rallazo.halo.helper;

import android.content.Context;

import com.anjlab.android.iab.v3.BillingProcessor;

public class BillingHelper {

    // don't change this!!!
    public static final String FULL_VERSION = "com.rallazo.halo.full_version";

    /**
     * Donation product IDs, passed as the item argument to isPurchased in the same way as
     * FULL_VERSION.
     */
    public static final String DONATION_BEER = "com.rallazo.halo.donation_beer";
    public static final String DONATION_PIZZA = "com.rallazo.halo.donation_pizza";
    public static final String DONATION_BURGER = "com.rallazo.halo.donation_burger";
    public static final String DONATION_MEAL = "com.rallazo.halo.donation_meal";
    public static final String DONATION_BIGGER_MEAL = "com.rallazo.halo.donation_bigger_meal";

    public static boolean isPurchased(Context context, String item) {
        return getBillingProcessor(context).isPurchased(item);
    }

    public static void restore(Context c) {
        getBillingProcessor(c).loadOwnedPurchasesFromGoogle();
    }

    /**
     * A new processor is created on every call, so restore and isPurchased never share an
     * instance.
     */
    private static BillingProcessor getBillingProcessor(Context c) {
        return new BillingProcessor(c, "YOUR_PLAY_LICENSE_KEY", null);
    }
}
