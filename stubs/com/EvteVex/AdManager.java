/*
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad. The screens call it as
 * they would call the real one.
 */
package com.EvteVex;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdManager {
    private AdManager() {
    }

    /** Shows the screen's ad in the layout; with no ad service there is none, so the layout is hidden. */
    static void showAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null)
            adLayout.setVisibility(View.GONE);
    }

    /** Asks the ad service for fresh ads; with no ad service there is nothing to ask. */
    static void refresh() {
    }
}
