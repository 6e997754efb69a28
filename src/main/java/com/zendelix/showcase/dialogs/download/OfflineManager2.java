package com.zendelix.showcase.dialogs.download;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.zendelix.sdk.objects.ooi.MapContentOption;
import com.zendelix.sdk.objects.project.map.BaseMapOverlay;
import com.zendelix.showcase.map.style.MapCatalog;
import com.zendelix.showcase.map.style.MapStyleManager;
import com.zendelix.showcase.map.style.MapStyleUrl;

import java.util.HashSet;
import java.util.Set;

/**
 * What the map shows besides the base map, kept in the app's preferences: the nearby content
 * chosen in the filter bar and the overlays that the app draws itself.
 */
public final class OfflineManager2 {

    private final SharedPreferences preferences;

    private OfflineManager2(Context context) {
        // All three settings classes share this preferences file. New instances read and write the
        // same values.
        preferences = context.getSharedPreferences("map_content_settings", Context.MODE_PRIVATE);
    }

    public static OfflineManager2 getInstance(Application application) {
        return new OfflineManager2(application);
    }

    public NearbyFilters nearbyFilters() {
        return new NearbyFilters();
    }

    /** The nearby content categories that are switched on, by category id. */
    public final class NearbyFilters {

        public boolean isSelected(MapContentOption option) {
            // An option without a category is never selected.
            return option.getCategory() != null
                    && preferences.getStringSet("nearby_filters", new HashSet<>()).contains(option.getCategory().getId());
        }

        /** Switches the option on or off and returns whether it is on now. */
        public boolean toggle(MapContentOption option) {
            if (option.getCategory() == null) {
                return false;
            }
            // Copied, because the set returned by getStringSet must not be changed in place.
            Set<String> selected = new HashSet<>(preferences.getStringSet("nearby_filters", new HashSet<>()));
            // remove answers true when the id was on, so the option is now off. For example, with
            // {"a"} toggling "a" gives {} and false.
            boolean active = !selected.remove(option.getCategory().getId());
            if (active) {
                selected.add(option.getCategory().getId());
            }
            // apply updates the values in memory at once and writes to disk later.
            preferences.edit().putStringSet("nearby_filters", selected).apply();
            return active;
        }
    }

    /** Whether the map shows the content of the user's My Map. */
    public static final class OfflineManagerProvider {

        private final SharedPreferences preferences;
        private final Context context;

        private OfflineManagerProvider(Context context) {
            preferences = context.getSharedPreferences("map_content_settings", Context.MODE_PRIVATE);
            this.context = context;
        }

        public static OfflineManagerProvider get(Application application) {
            return new OfflineManagerProvider(application);
        }

        public boolean isEnabled() {
            // My Map is off until it is switched on.
            return preferences.getBoolean("my_map_enabled", false);
        }

        public void setEnabled(boolean enabled) {
            preferences.edit().putBoolean("my_map_enabled", enabled).apply();
        }

        /** My Map content is on the map now. */
        public boolean isAvailable() {
            return isEnabled();
        }

        /** Whether the map shows the buddies whose beacons the user follows: the base map's buddy beacon overlay. */
        public boolean isShowBuddiesOnMap() {
            // The catalog is read again on every call, and the overlay is read from the current
            // style. No style means no buddies.
            MapStyleUrl style = MapCatalog.load(context).getStyle(context);
            return style != null && style.getOverlayNames().contains(BaseMapOverlay.Name.BUDDY_BEACON);
        }

        public void setShowBuddiesOnMap(boolean show) {
            // The overlay is switched in the style, not in these preferences.
            MapStyleManager.getInstance(context).setOverlay(MapCatalog.load(context), BaseMapOverlay.Name.BUDDY_BEACON, show);
        }
    }

    /** The overlays that the app draws itself (webcams, images, alerts, avalanche info). */
    public static final class OverlaySettings {

        private final SharedPreferences preferences;

        private OverlaySettings(Context context) {
            preferences = context.getSharedPreferences("map_content_settings", Context.MODE_PRIVATE);
        }

        public static OverlaySettings getInstance(Context context) {
            // The application context is used, so no screen is held by the settings.
            return new OverlaySettings(context.getApplicationContext());
        }

        public void setWebcamsEnabled(boolean enabled) {
            preferences.edit().putBoolean("overlay_webcams", enabled).apply();
        }

        public void setImagesEnabled(boolean enabled) {
            preferences.edit().putBoolean("overlay_images", enabled).apply();
        }

        public void setAlertsEnabled(boolean enabled) {
            preferences.edit().putBoolean("overlay_alerts", enabled).apply();
        }

        public void setAvalancheInfoEnabled(boolean enabled) {
            preferences.edit().putBoolean("overlay_avalanche_info", enabled).apply();
        }
    }
}
