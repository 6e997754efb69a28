package com.zendelix.showcase.map.style;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.zendelix.sdk.objects.project.map.ActivityLayer;
import com.zendelix.sdk.objects.project.map.BaseMap;
import com.zendelix.sdk.objects.project.map.BaseMapOverlay;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The map the user chose: base map, style and overlays, kept in preferences. Every change is a
 * preference change, which the registered listeners (the maps) hear and rebuild on.
 */
public class MapStyleManager {

    private static final String PREFERENCES_NAME = "map_style";
    private static final String KEY_BASE_MAP = "base_map";
    private static final String KEY_STYLE = "style";
    private static final String KEY_OVERLAYS = "overlays";
    private static final String KEY_ACTIVITY_LAYERS = "activity_layers";

    private static MapStyleManager instance;

    private final Context context;
    private final SharedPreferences preferences;

    private MapStyleManager(Context context) {
        // The singleton holds the application context, so it keeps no Activity alive.
        this.context = context.getApplicationContext();
        preferences = this.context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized MapStyleManager getInstance(Context context) {
        if (instance == null) {
            instance = new MapStyleManager(context);
        }
        return instance;
    }

    /**
     * SharedPreferences holds its listeners weakly, so the caller must keep its own reference or
     * it stops hearing changes.
     */
    public static void registerListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getInstance(context).preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getInstance(context).preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Chooses the catalog's base map of that name in the style (null: the map's first style).
     *
     * @return false when the catalog has no such map or the map no such style
     */
    public boolean applyBaseMap(MapCatalog catalog, String baseMapName, @Nullable BaseMapStyle.Name style) {
        // A null or unknown name finds no map and returns false without writing anything.
        BaseMap baseMap = catalog.findBaseMap(baseMapName);
        if (baseMap == null || (style != null && baseMap.getStyleWithName(style) == null)) {
            return false;
        }
        // The first style is stored by its enum name(), which getStyle reads back with valueOf.
        BaseMapStyle.Name styleName = style != null ? style
                : (baseMap.getStyles().isEmpty() ? null : baseMap.getStyles().get(0).getStyleName());
        // apply() writes to disk in the background; readers in this process see the new values at
        // once.
        preferences.edit()
                .putString(KEY_BASE_MAP, baseMapName)
                .putString(KEY_STYLE, styleName != null ? styleName.name() : null)
                .apply();
        return true;
    }

    /** Shows or hides an overlay of the chosen base map. */
    public void setOverlay(MapCatalog catalog, BaseMapOverlay.Name name, boolean value) {
        // The set returned by getStringSet must not be modified, so it is copied before the add or
        // remove.
        Set<String> overlays = new HashSet<>(preferences.getStringSet(KEY_OVERLAYS, new HashSet<>()));
        // Writes only on a real change, so listeners are not woken for a no-op. Overlay names
        // outlive a change of base map, and getStyle keeps only those the chosen map offers.
        boolean changed = value ? overlays.add(name.name()) : overlays.remove(name.name());
        if (changed) {
            preferences.edit().putStringSet(KEY_OVERLAYS, overlays).apply();
        }
    }

    /** Shows or hides an activity layer of the chosen base map. */
    public void setActivityLayer(String name, boolean value) {
        // Copied for the same reason as the overlay set.
        Set<String> layers = new HashSet<>(preferences.getStringSet(KEY_ACTIVITY_LAYERS, new HashSet<>()));
        boolean changed = value ? layers.add(name) : layers.remove(name);
        if (changed) {
            preferences.edit().putStringSet(KEY_ACTIVITY_LAYERS, layers).apply();
        }
    }

    /** The style with the activity layers of its map that are shown. */
    private MapStyleUrl withActivityLayers(@Nullable MapStyleUrl style) {
        if (style != null) {
            Set<String> chosen = preferences.getStringSet(KEY_ACTIVITY_LAYERS, new HashSet<>());
            List<String> layers = new ArrayList<>();
            // Only layers the map offers are applied, in the map's order; a stored name of another
            // map stays stored but unused.
            for (ActivityLayer layer : style.getBaseMap().getActivityLayers()) {
                if (chosen.contains(layer.getName())) {
                    layers.add(layer.getName());
                }
            }
            // With nothing chosen this sets an empty list, replacing whatever the style held.
            style.setActivityLayers(layers);
        }
        return style;
    }

    /** The chosen map with its overlays; the catalog's default map when none is chosen or it is gone. */
    @Nullable
    MapStyleUrl getStyle(MapCatalog catalog) {
        String baseMapName = preferences.getString(KEY_BASE_MAP, null);
        BaseMap baseMap = baseMapName != null ? catalog.findBaseMap(baseMapName) : null;
        if (baseMap == null) {
            // The default map gets the chosen activity layers but no overlays.
            return withActivityLayers(catalog.styleFor(context));
        }
        String styleName = preferences.getString(KEY_STYLE, null);
        BaseMapStyle style = null;
        if (styleName != null) {
            try {
                // A stored name that is no longer an enum constant makes valueOf throw, and the
                // map is then shown without a style rather than in its first style.
                style = baseMap.getStyleWithName(BaseMapStyle.Name.valueOf(styleName));
            } catch (IllegalArgumentException e) {
                style = null;
            }
        }
        Set<String> chosen = preferences.getStringSet(KEY_OVERLAYS, new HashSet<>());
        List<BaseMapOverlay> overlays = new ArrayList<>();
        for (BaseMapOverlay overlay : baseMap.getOverlays()) {
            // Overlays without a name can never be chosen.
            if (overlay.getOverlayName() != null && chosen.contains(overlay.getOverlayName().name())) {
                overlays.add(overlay);
            }
        }
        return withActivityLayers(new MapStyleUrl(context, Locale.getDefault().getLanguage(),
                context.getString(com.zendelix.showcase.R.string.app__system_language_code), baseMap, style, overlays));
    }
}
