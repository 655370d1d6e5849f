// Stand-in for the Google Play in-app billing helper: Google Play and its store are not here. It
// answers unpaid: a purchase fails as not paid and a restore finds nothing owned, unless a test's
// own call to markPaid says otherwise. No store screen opens, so no activity result is handled.
package com.android.vending.billing;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(String sku, boolean paid);
    }

    private final List<String> paid = new ArrayList<String>();

    public IabHelper(Context context) {
    }

    /** For a test's own call only: purchases of this item go through and it is listed as owned. */
    public void markPaid(String sku) {
        paid.add(sku);
    }

    public void launchPurchaseFlow(String sku, OnIabPurchaseFinishedListener listener) {
        // Answers at once, within this call; the Play helper reports only after the store screen
        // returns.
        listener.onIabPurchaseFinished(sku, paid.contains(sku));
    }

    public List<String> queryOwnedItems() {
        return new ArrayList<String>(paid);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        paid.clear();
    }
}
