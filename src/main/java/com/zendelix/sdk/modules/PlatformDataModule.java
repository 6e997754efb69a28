package com.zendelix.sdk.modules;

import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.objects.ooi.WaypointIcon;

import java.util.List;

/**
 * Platform data module of the SDK.
 */
public interface PlatformDataModule {

    /**
     * Loads the waypoint icons in the background.
     *
     * @param listener receives them (null when loading failed); may be null
     */
    void loadWaypointIcons(ResultListener<List<WaypointIcon>> listener);
}
