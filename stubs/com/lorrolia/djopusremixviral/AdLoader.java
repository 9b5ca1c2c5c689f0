package com.lorrolia.djopusremixviral;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service that fills the content ad slot. It serves no ads: the slot is
 * emptied and hidden.
 */
public final class AdLoader {
    private AdLoader() {
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        adLayout.removeAllViews();
        adLayout.setVisibility(View.GONE);
    }
}
