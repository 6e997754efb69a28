package com.zendelix.showcase.map.style;

import android.content.Context;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.project.map.BaseMap;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;
import com.zendelix.sdk.objects.project.map.PayFeature;
import com.zendelix.showcase.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The project's base maps (res/raw/map_catalog.json) and the map styles made from them; the maps'
 * sources name the path networks that routes along them are planned on.
 */
public class MapCatalog {

    private final List<BaseMap> baseMaps;

    MapCatalog(List<BaseMap> baseMaps) {
        this.baseMaps = baseMaps;
    }

    /** Reads the catalog that ships with the app; an unreadable one holds no maps. */
    public static MapCatalog load(Context context) {
        try (InputStream in = context.getResources().openRawResource(R.raw.map_catalog)) {
            return new MapCatalog(ObjectMappers.getSharedMapper().readValue(in, new TypeReference<List<BaseMap>>() {}));
        } catch (IOException e) {
            e.printStackTrace();
            return new MapCatalog(Collections.emptyList());
        }
    }

    /** The base maps, as the layer list shows them. */
    public List<BaseMap> getLayers() {
        return baseMaps;
    }

    /** The pay feature of that name (a base map's {@link BaseMap#getPayFeature()}); null for none. */
    public PayFeature resolvePayFeature(String name) {
        return name != null ? ObjectMappers.getSharedMapper().convertValue(Collections.singletonMap("name", name), PayFeature.class) : null;
    }

    /**
     * Exact, case-sensitive match, where the first map of that name wins. A null name or an
     * unknown one gives null.
     */
    public BaseMap findBaseMap(String name) {
        for (BaseMap baseMap : baseMaps) {
            if (baseMap.getName().equals(name)) {
                return baseMap;
            }
        }
        return null;
    }

    /**
     * Null when the catalog has no base map of that name, or the map no such style. A null style
     * name takes the map without a style.
     */
    public MapStyleUrl getMapStyleUrl(Context context, String name, BaseMapStyle.Name styleName) {
        BaseMap baseMap = name != null ? findBaseMap(name) : null;
        if (baseMap == null) {
            return null;
        }
        BaseMapStyle style = styleName != null ? baseMap.getStyleWithName(styleName) : null;
        // A named style the map lacks is a miss; it does not fall back to the map without a style.
        if (styleName != null && style == null) {
            return null;
        }
        // Passes no overlays: only MapStyleManager.getStyle adds the user's chosen ones.
        return new MapStyleUrl(context, Locale.getDefault().getLanguage(),
                context.getString(R.string.app__system_language_code), baseMap, style, Collections.emptyList());
    }

    /** The map shown by default: the catalog's first base map in its first style. */
    public MapStyleUrl styleFor(Context context) {
        // An empty catalog, such as after load() failed, has no default map.
        if (baseMaps.isEmpty()) {
            return null;
        }
        BaseMap baseMap = baseMaps.get(0);
        // A base map without styles gives a null style name, which getMapStyleUrl takes as the map
        // without a style.
        return getMapStyleUrl(context, baseMap.getName(), baseMap.getStyles().isEmpty() ? null : baseMap.getStyles().get(0).getStyleName());
    }

    /** The map the user chose (see {@link MapStyleManager}), else the default one. */
    public MapStyleUrl getStyle(Context context) {
        return MapStyleManager.getInstance(context).getStyle(this);
    }

    /** The sources of all base maps, each once. */
    public Set<String> getRoutingSources() {
        // LinkedHashSet drops repeated sources while keeping the order in which maps and sources
        // are first met.
        Set<String> sources = new LinkedHashSet<>();
        for (BaseMap baseMap : baseMaps) {
            for (BaseMap.Source source : baseMap.getSources()) {
                sources.add(source.mRawValue);
            }
        }
        return sources;
    }
}
