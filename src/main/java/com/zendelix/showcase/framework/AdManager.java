package com.zendelix.showcase.framework;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.zendelix.showcase.framework.views.AdMobView;

/**
 * Stand-in for the ad service, which is not rebuilt: no ad network is asked and no ad is ever shown.
 * {@link #loadAd} leaves the ad view empty and hidden.
 */
public final class AdManager {

    /** Where an ad slot sits, which the ad service used to pick the ad unit. */
    public enum AdOrigin {
        EXTERNAL_SMALL,
        EXTERNAL,
        DISCOVER
    }

    private AdManager() {
    }

    /**
     * Loads an ad into the view; with no ad service the view stays empty and hidden.
     *
     * @param condensed whether the slot is in a condensed list
     */
    public static void loadAd(Context context, boolean condensed, AdMobView adMobView) {
        // context and condensed are not read here; every slot goes through the view's load.
        adMobView.load();
    }

    /** Loads an ad into a slot of the fragment's screen. */
    public static void loadAd(Fragment fragment, AdMobView adMobView) {
        // getContext() is null once detached; that null is passed on to the overload, which does
        // not read it.
        loadAd(fragment.getContext(), false, adMobView);
    }

    /** Updates the ad slots once the user is known: a Pro user's slots are cleared. */
    public static void updateAds(Context context, boolean proUser, java.util.List<AdMobView> adMobViews) {
        for (AdMobView adMobView : adMobViews) {
            if (proUser) {
                // A Pro user's slot is reset rather than loaded.
                adMobView.reset();
            } else {
                loadAd(context, false, adMobView);
            }
        }
    }
}
