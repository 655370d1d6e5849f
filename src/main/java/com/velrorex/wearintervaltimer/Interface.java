/*
 * Bridges the phone activity and the in-app billing helper. gplayInitIAB must run before the other
 * calls, and gplayDestroyIAB nulls the helper, so none may follow it. A purchase answers through a
 * listener: a theme item becomes a face unlock, a pack item becomes buyPack and an unpaid result
 * becomes cancelBuy. A restore replays every owned item into the activity.
 */
package com.velrorex.wearintervaltimer;

import com.android.vending.billing.IabHelper;

/**
 * Billing helper of the phone app: starts purchases and restores through the in-app billing
 * helper and calls back into the activity with what was bought.
 */
public class Interface {

    WearIntervalTimerActivity context;
    IabHelper iabHelper;

    public void gplayInitIAB() {
        iabHelper = new IabHelper(context);
    }

    public void gplayIABBuyItem(String item) {
        iabHelper.launchPurchaseFlow(item, new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(String sku, boolean paid) {
                if (!paid) {
                    context.cancelBuy();
                } else if (sku.startsWith("theme.")) {
                    int face = Integer.parseInt(sku.substring("theme.".length()));
                    // faces above 8 are on the second store page, where button numbers are 6 lower
                    int button = face > 8 ? face - 6 : face;
                    // For "theme.10" the button is 4, so the id looked up is btn_buy_4.
                    int buttonRId = context.getResources().getIdentifier("btn_buy_" + button, "id", context.getPackageName());
                    context.unlockFace(button, buttonRId);
                } else if (sku.startsWith("pack.")) {
                    context.buyPack();
                }
            }
        });
    }

    public void gplayRestorePurchase() {
        for (String sku : iabHelper.queryOwnedItems()) {
            if (sku.startsWith("theme.")) {
                // A restore passes the face number itself, not the page's button number as a
                // purchase does.
                context.restoreUnlockedFace(Integer.parseInt(sku.substring("theme.".length())));
            } else if (sku.startsWith("pack.")) {
                context.restorePack(Integer.parseInt(sku.substring("pack.".length())));
            }
        }
    }

    public void gplayDestroyIAB() {
        iabHelper.dispose();
        iabHelper = null;
    }
}
