package com.zendelix.showcase.data.loaders;

import android.os.Bundle;

import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.objects.platformdata.OutdoorQualificationCountry;
import com.zendelix.showcase.framework.BaseFragment;
import com.zendelix.showcase.framework.geo.FragmentUtils;

import java.util.List;

/**
 * Loads the platform's outdoor qualifications for a screen and hands them on while the screen is
 * still attached (null when loading failed). The list is the same for every screen, so it is kept
 * in memory once loaded and only a reload asks the server again.
 */
public final class LoginResultBroker {

    /**
     * Static, so one list for all screens for as long as the process lives.
     */
    private static List<OutdoorQualificationCountry> qualifications;

    private LoginResultBroker() {
    }

    /**
     * @param arguments the screen's arguments (the platform's list does not depend on them)
     */
    public static void fetchQualifications(BaseFragment fragment, Bundle arguments,
                                           ResultListener<List<OutdoorQualificationCountry>> listener) {
        fetchQualifications(fragment, arguments, false, listener);
    }

    /**
     * @param reload whether to ask the server even when the list is already loaded
     */
    public static void fetchQualifications(BaseFragment fragment, Bundle arguments, boolean reload,
                                           ResultListener<List<OutdoorQualificationCountry>> listener) {
        // Read once, so the check and the delivered list are the same even if a load ends
        // meanwhile.
        final List<OutdoorQualificationCountry> loaded = qualifications;

        // A loaded list is handed on at once, without checking that the screen is attached.
        if (!reload && loaded != null) {
            listener.onResult(loaded);
            return;
        }

        fragment.oa().platformData().loadOutdoorQualifications().async(result -> {
            // A failed load gives null and keeps the earlier list, so a failed reload does not
            // drop it.
            if (result != null) {
                qualifications = result;
            }

            // Once the screen has detached the result is dropped, and the listener is never
            // called.
            if (FragmentUtils.isAttached(fragment)) {
                listener.onResult(result);
            }
        });
    }
}
