package com.brinetec.key733dce53.controls;

import android.app.Activity;

import com.google.ads.AdSize;
import com.google.ads.AdView;

/**
 * The banner ad view that free layout and dynamic list screens place between their main area and
 * their footer.
 */
public class MMDAdView extends AdView {

    public MMDAdView(Activity activity, AdSize adSize, String adUnitId) {
        // Only passes the activity, ad size and ad unit ID through to AdView.
        super(activity, adSize, adUnitId);
    }
}
