/*
 * Describes one map selection (a base map, an optional style, the chosen overlays, two language
 * codes and activity layer names) and turns it into what the map view needs: a local style URL, a
 * layer list, tile URL patterns mapped to royalties, and finished style JSON bytes. getLayers
 * builds the layer list from the base map type and the selected overlays. getTileRoyaltiesByUrl,
 * the typed layer getters, hasDynamicLayers and toStyleJson each rebuild that list on every call,
 * so a raster map registers its tile lists with TileListResolver again each time. buildStyleUrl
 * encodes the selection as query parameters, and fromStyleUrl reads them back against a
 * MapCatalog. equals and hashCode use the same fields, and hashCode also forms the URL path.
 */
package com.zendelix.showcase.map.style;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.zendelix.showcase.R;
import com.zendelix.sdk.objects.project.map.AttributionEntry;
import com.zendelix.sdk.objects.project.map.BaseMap;
import com.zendelix.sdk.objects.project.map.BaseMapOverlay;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;
import com.zendelix.sdk.objects.project.map.MapRasterConfiguration;
import com.zendelix.sdk.objects.project.map.MapRoyalty;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.UriBuilder;
import com.zendelix.showcase.AppConfig;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.dialogs.download.OfflineManager2;
import com.zendelix.showcase.framework.Logger2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import okhttp3.HttpUrl;

/**
 * All fields except activityLayers are fixed at construction, so the URL, equals and hashCode
 * change only through setActivityLayers, and equals and hashCode ignore that field.
 */
public class MapStyleUrl {

    /**
     * Read from a string resource once; createRasterLayers substitutes it for every {project}
     * placeholder in raster template URLs.
     */
    private final String projectId;
    private final BaseMap baseMap;
    private final BaseMapStyle baseMapStyle;
    /**
     * The overlays the user selected, a subset of baseMap.getOverlays(); getLayers matches the two
     * lists by overlay name, while applyOverlayPreferences matches them with contains.
     */
    private final List<BaseMapOverlay> overlays;
    /**
     * equals calls languageCode.equals and fallbackLanguageCode.equals, so both must be non-null
     * on the receiving instance.
     */
    private final String languageCode;
    private final String fallbackLanguageCode;
    /**
     * Sent as the activityLayers query parameter but not part of equals or hashCode, so two
     * instances that differ only here are equal yet build different style URLs.
     */
    private List<String> activityLayers = new ArrayList<>();

    public MapStyleUrl(Context context, String languageCode, String fallbackLanguageCode,
                       BaseMap baseMap, BaseMapStyle baseMapStyle, List<BaseMapOverlay> overlays
    ) {
        this.projectId = context.getString(R.string.app__project_id);
        this.baseMap = baseMap;
        this.baseMapStyle = baseMapStyle;
        this.overlays = CollectionUtils.safeCopy(overlays);
        this.languageCode = languageCode;
        this.fallbackLanguageCode = fallbackLanguageCode;
    }

    /** The names of the base map's activity layers shown on the map. */
    void setActivityLayers(List<String> activityLayers) {
        // Keeps the caller's list reference, so later changes the caller makes to that list appear
        // in the next built URL.
        this.activityLayers = activityLayers;
    }

    public List<String> getActivityLayers() {
        return activityLayers;
    }

    public BaseMap getBaseMap() {
        return baseMap;
    }

    /**
     * Get the BaseMapStyle for this MapStyleUrl,
     * may return null.
     */
    public BaseMapStyle getBaseMapStyle() {
        return baseMapStyle;
    }

    /**
     * Get the BaseMapStyle.Name for this MapStyleUrl,
     * may be null if there is no BaseMapStyle.
     */
    public BaseMapStyle.Name getBaseMapStyleName() {
        return baseMapStyle != null ? baseMapStyle.getStyleName() : null;
    }

    public List<BaseMapOverlay> getOverlays() {
        return overlays;
    }

    public Set<BaseMapOverlay.Name> getOverlayNames() {
        // The LinkedHashSet keeps the order of the overlays list and drops null entries and
        // repeated names; that order carries through getOverlayRawNames into the URL, equals and
        // hashCode.
        Set<BaseMapOverlay.Name> overlayNames = new LinkedHashSet<>();
        for (BaseMapOverlay overlay : getOverlays()) {
            if (overlay != null && overlay.getOverlayName() != null) {
                overlayNames.add(overlay.getOverlayName());
            }
        }
        return overlayNames;
    }

    public String getTitle() {
        return baseMap.getTitle();
    }

    public Set<AttributionEntry> getAttributions() {
        // The HashSet merges entries repeated across the base map, the style and the overlays, and
        // does not keep their order.
        Set<com.zendelix.sdk.objects.project.map.AttributionEntry> attributions = new HashSet<>();
        attributions.addAll(baseMap.getAttributions());
        if (baseMapStyle != null) {
            attributions.addAll(baseMapStyle.getAttributions());
        }
        for (BaseMapOverlay overlay : getOverlays()) {
            attributions.addAll(overlay.getAttributions());
        }
        return attributions;
    }

    public StyleFileRef getStyleFile() {
        return StyleFileRef.from(baseMap.getStyleFile());
    }

    /**
     * Dark mode for app purposes, e.g. maps.
     * It returns true for Hybrid style or active night mode.
     */
    public boolean isDarkStyle(Context context) {
        // Example: a HYBRID style is always dark; a SUMMER or WINTER style is dark only while
        // night mode is supported and active; a null or other style is never dark.
        return isNightModeEnabled(context) || getBaseMapStyleName() == BaseMapStyle.Name.HYBRID;
    }

    private boolean isNightModeEnabled(Context context) {
        // Night mode is considered only for SUMMER and WINTER styles, and a missing session
        // manager counts as off. getStyleUrl uses this result for darkStyle, so a HYBRID URL
        // carries darkStyle=false even though isDarkStyle returns true.
        if (getBaseMapStyleName() == BaseMapStyle.Name.SUMMER || getBaseMapStyleName() == BaseMapStyle.Name.WINTER) {
            AppConfig appConfig = OAApplication.getSessionManager(context);
            return appConfig != null && appConfig.isNightModeSupported() && appConfig.isNightModeActive();
        } else {
            return false;
        }
    }

    /**
     * Returns the mode of the layer that displays the base map.
     */
    private StyleJsonWriter.BaseLayerMode getLayerMode() {
        // Result goes to StyleJsonWriter.writeBaseLayers in toStyleJson: NONE when there is no
        // base map or it is raster, HYBRID for the hybrid style, and BASE for every other vector
        // case.
        BaseMap baseMap = getBaseMap();

        if (baseMap == null) {
            return StyleJsonWriter.BaseLayerMode.NONE;
        }
        if (baseMap.getMapType() == BaseMap.MapType.RASTER) {
            return StyleJsonWriter.BaseLayerMode.NONE;
        }
        if (getBaseMapStyleName() == BaseMapStyle.Name.HYBRID) {
            return StyleJsonWriter.BaseLayerMode.HYBRID;
        }

        return StyleJsonWriter.BaseLayerMode.BASE;
    }

    public List<MapLayer> getLayers() {
        // The list order is fixed: base layers first, then one TOP raster layer per selected
        // overlay that has raster configurations, then the hybrid layer last when the mode is
        // HYBRID.
        List<MapLayer> layers = new ArrayList<>();

        BaseMap baseMap = getBaseMap();
        if (baseMap == null) {
            return layers;
        }

        List<BaseMap.Source> sources = baseMap.getSources();

        // Only VECTOR and RASTER add base layers; any other map type leaves the list empty here
        // and goes straight to the overlays.
        switch (baseMap.getMapType()) {
            case VECTOR:
                layers.addAll(toSourceLayers(sources));
                break;

            case RASTER:
                // if there is a base map style list take this one for raster tile
                // else take same from base map
                if (baseMapStyle != null) {
                    layers.addAll(createRasterLayers(this.projectId, baseMapStyle.getRaster(), RasterLayer.RasterPosition.BOTTOM, baseMap));
                } else {
                    layers.addAll(createRasterLayers(this.projectId, baseMap.getRaster(), RasterLayer.RasterPosition.BOTTOM, baseMap));
                }

                // sources must be non-null here; a raster map whose sources list is non-empty also
                // gets a vector layer on top of its raster base layer.
                if (!sources.isEmpty()) {
                    layers.addAll(toSourceLayers(sources));
                }
                break;
        }

        Set<BaseMapOverlay.Name> overlayNames = getOverlayNames();

        // Walks the base map's overlays, not this.overlays, so the added layers follow the base
        // map's order; an overlay is used only if its name is among the selected names and it has
        // at least one raster configuration.
        for (BaseMapOverlay overlay : baseMap.getOverlays()) {
            if (overlay.getRaster() != null && !overlay.getRaster().isEmpty() && overlayNames.contains(
                    overlay.getOverlayName())) {
                layers.addAll(createRasterLayers(this.projectId, overlay.getRaster(), RasterLayer.RasterPosition.TOP, baseMap));
            }
        }

        // Appended after the overlay layers, so it is always the last entry.
        if (getLayerMode() == StyleJsonWriter.BaseLayerMode.HYBRID) {
            layers.add(MapLayer.createHybridLayer());
        }

        return layers;
    }

    public Set<String> getTileUrlPatterns() {
        // The keys are regex-like pattern strings produced by toTileUrlPattern, not plain URLs.
        return getTileRoyaltiesByUrl().keySet();
    }

    public Map<String, List<MapRoyalty>> getTileRoyaltiesByUrl() {
        // Keys are tile URL patterns and values the royalty lists that apply to them. A later
        // layer or source whose pattern repeats an earlier key overwrites that key's list.
        Map<String, List<MapRoyalty>> royalties = new HashMap<>();

        BaseMap baseMap = getBaseMap();
        if (baseMap == null) {
            return royalties;
        }

        for (MapLayer layer : getLayers()) {
            if (layer.getKind() == MapLayer.LayerKind.VECTOR) {
                // Vector royalties come from the style when its list is non-empty, else from the
                // base map, else the list stays empty.
                List<MapRoyalty> list = new ArrayList<>();
                /*
                 * if there is a baseMapStyle
                 *     if there is a rights list for baseMapStyle take them
                 *     else look for rights list on baseMap
                 *
                 */
                if (baseMapStyle != null && baseMapStyle.getMapRoyalties() != null && !baseMapStyle.getMapRoyalties().isEmpty()) {
                    list.addAll(baseMapStyle.getMapRoyalties());
                } else if (baseMap.getMapRoyalties() != null && !baseMap.getMapRoyalties().isEmpty()) {
                    list.addAll(baseMap.getMapRoyalties());
                }
                List<String> tokens = ((VectorLayer) layer).getSourceTokens();
                String builtSourceIdentifier = UriBuilder.joinTokens("_", tokens);
                if (builtSourceIdentifier.isEmpty()) {
                    continue;
                }
                String urlTemplate = String.format(Locale.ENGLISH, "http://tileserver/map/v1/pbf/%s/{z}/{x}/{y}/t.pbf", builtSourceIdentifier);
                royalties.put(toTileUrlPattern(urlTemplate), list);

            } else if (layer.getKind() == MapLayer.LayerKind.RASTER) {
                for (RasterLayer.RasterSource source : ((RasterLayer) layer).getSources()) {
                    List<String> templateUrls = source.getTemplateUrls();

                    if (templateUrls != null && !templateUrls.isEmpty()) {
                        // Stays null unless a raster configuration with the same name as this
                        // source has a non-empty royalty list.
                        List<MapRoyalty> relevantTileRoyalties = null;

                        /*
                          if there is a baseMapStyle
                          - check compare TileService name and Source identifier
                              - if found take these rights
                              - if not, check rights for whole baseMapStyle
                                  - if not found check rights for whole baseMap
                          else look for rights list Source identifier at baseMap
                         */
                        List<MapRasterConfiguration> configurationList = baseMapStyle != null ? baseMapStyle.getRaster() : baseMap.getRaster();
                        // This list comes from the style when one exists, else from the base map,
                        // the same choice getLayers makes for raster base layers. Overlay sources
                        // are also looked up here, not in the overlay's own configurations, so a
                        // name with no match falls back to the parent royalties below.
                        if (source.getName() != null && configurationList != null) {
                            // No break: when several configurations share the source name, the
                            // last one with a non-empty royalty list wins.
                            for (MapRasterConfiguration conf : configurationList) {
                                if (conf != null && conf.getName() != null) {
                                    if (conf.getName().equals(source.getName())) {
                                        if (conf.getMapRoyalties() != null && !conf.getMapRoyalties().isEmpty()) {
                                            relevantTileRoyalties = conf.getMapRoyalties();
                                        } // else take Rights from parent object
                                    } // else pass, get whole Rights list from parent object
                                }
                            }
                        }
                        // Fallback order: the matched configuration, then the style's royalties,
                        // then the base map's; if all are empty, the list stays empty and is still
                        // stored.
                        List<MapRoyalty> mapRoyalties = new ArrayList<>();
                        if (relevantTileRoyalties != null && !relevantTileRoyalties.isEmpty()) {
                            mapRoyalties.addAll(relevantTileRoyalties);
                        } else {
                            if (baseMapStyle != null && baseMapStyle.getMapRoyalties() != null && !baseMapStyle.getMapRoyalties().isEmpty()) {
                                mapRoyalties.addAll(baseMapStyle.getMapRoyalties());
                            } else if (baseMap.getMapRoyalties() != null && !baseMap.getMapRoyalties().isEmpty()) {
                                mapRoyalties.addAll(baseMap.getMapRoyalties());
                            }
                        }

                        for (String templateUrl : templateUrls) {
                            // Every template URL of the source maps to the same list instance.
                            royalties.put(toTileUrlPattern(templateUrl), mapRoyalties);
                        }
                    }
                }
            }
        }

        return royalties;
    }

    private SeasonalStyle getSeasonalStyle() {
        // WINTER maps to WINTER and HYBRID to OVERLAY; SUMMER, any other name and a missing style
        // all map to SUMMER.
        if (getBaseMapStyleName() == BaseMapStyle.Name.WINTER) {
            return SeasonalStyle.WINTER;
        } else if (getBaseMapStyleName() == BaseMapStyle.Name.HYBRID) {
            return SeasonalStyle.OVERLAY;
        } else {
            return SeasonalStyle.SUMMER;
        }
    }

    private static String removePlaceholders(String input) {
        return input
                .replaceAll("(?i)[?&]?\\w+=\\{\\w+\\}", "")
                .replaceAll("(?i)/(?!\\{[xyz]\\})\\{\\w+\\}", "");
    }

    private static String toTileUrlPattern(String templateUrl) {
        // The replacement literal holds four backslashes, which replaceAll reduces to two, so each
        // {x}, {y} or {z} becomes the text \\d+. Other characters such as dots and question marks
        // are not escaped.
        return removePlaceholders(templateUrl).replaceAll("\\{[xyz]\\}", "\\\\\\\\d+");
    }

    /**
     * All sources are described together and returned as one vector layer, never one layer per
     * source.
     */
    private static List<MapLayer> toSourceLayers(List<BaseMap.Source> sources) {
        List<MapLayer> result = new ArrayList<>();

        String mapDescription = MapLayer.describeSources(sources);
        result.add(MapLayer.createVectorLayer(mapDescription));

        return result;
    }

    private static List<MapLayer> createRasterLayers(String projectId, List<MapRasterConfiguration> configurations, RasterLayer.RasterPosition position,
                                                     BaseMap baseMap) {
        // Returns exactly one raster layer at the given position, holding one source per usable
        // configuration; if every configuration is skipped, the layer is still created with no
        // sources.
        List<RasterLayer.RasterSource> sources = new ArrayList<>();
        List<MapLayer> result = new ArrayList<>();

        int minZoom = baseMap.getMinZoom();
        int maxZoom = baseMap.getMaxZoom();

        for (MapRasterConfiguration configuration : configurations) {

            String tileListUrl = configuration.getTilelistUrl();
            // HttpUrl.parse returns null for a string it cannot parse, so an invalid tile list URL
            // skips both the registration and the tileList parameter below.
            HttpUrl tileListMetadataUrl = tileListUrl != null ? HttpUrl.parse(tileListUrl) : null;
            if (tileListMetadataUrl != null) {
                // A side effect of building layers: every call to getLayers on a raster map or
                // with raster overlays registers these tile lists again.
                TileListResolver.register(tileListMetadataUrl, configuration.getName(), configuration.getBounds());
            }

            List<String> templateUrls = new ArrayList<>();

            // split("") yields one entry per character, so "abc" gives the subdomains a, b and c.
            // A null value gives the single subdomain 0, and a blank value trims to an empty
            // string whose lone empty entry is removed below.
            String[] subdomainsArray = configuration.getSubdomains() != null ? configuration.getSubdomains().trim().split("") : new String[]{"0"};
            List<String> subdomains = new ArrayList<>(Arrays.asList(subdomainsArray));

            // remove empty strings left by the split
            for (Iterator<String> it = subdomains.iterator(); it.hasNext(); ) {
                String t = it.next();
                if (t.isEmpty()) {
                    it.remove();
                }
            }
            CollectionUtils.removeNulls(subdomains);
            // Ensures the loop below runs at least once, so {s} becomes 0 when no usable subdomain
            // is left.
            if (subdomains.isEmpty()) {
                subdomains.add("0");
            }
            // Builds subdomains times templates URLs with the subdomain as the outer loop: two
            // subdomains a and b with templates t1 and t2 give a-t1, a-t2, b-t1, b-t2.
            for (String subdomain : subdomains) {
                for (String templateUrl : configuration.getTemplateUrls()) {
                    String urlTemplate = templateUrl.replace("{project}", projectId).replace("{s}", subdomain);
                    // Runs after {project} and {s} are filled in, so any remaining /{name} path
                    // placeholders and name={value} query placeholders are removed, while {x}, {y}
                    // and {z} stay for the map client.
                    urlTemplate = removePlaceholders(urlTemplate);
                    if (tileListMetadataUrl != null) {
                        String sep = "?";
                        if (urlTemplate.contains(sep)) {
                            sep = "&";
                        }
                        urlTemplate = urlTemplate.concat(sep).concat("tileList=").concat(configuration.getName());
                    }
                    templateUrls.add(urlTemplate);
                }
            }

            // A configuration without template URLs yields no source; it is logged and skipped
            // instead of failing the whole layer.
            if (templateUrls.isEmpty()) {
                Logger2.log("BaseMap", "parseMapConfiguration: invalid raster map configuration in " + baseMap.getTitle());
                continue;
            }

            // minZoom and maxZoom keep the base map range. Each source gets the intersection
            // of the base map range with its own configuration only.
            // Example: base 0-18, first 5-16, second 0-20 gives the sources 5-16 and 0-18.
            int configurationMinZoom = configuration.getMinZoom();
            int configurationMaxZoom = configuration.getMaxZoom();

            if (configurationMinZoom < minZoom) {
                configurationMinZoom = minZoom;
            }
            if (configurationMaxZoom > maxZoom) {
                configurationMaxZoom = maxZoom;
            }

            // The raw tile list string is passed even when it failed to parse above.
            RasterLayer.RasterSource source = MapLayer.createRasterSource(configuration.getName(), configurationMinZoom, configurationMaxZoom, templateUrls, tileListUrl);
            sources.add(source);
        }

        result.add(MapLayer.createRasterLayer(position, sources));

        return result;
    }

    public List<VectorLayer> getVectorLayers() {
        List<VectorLayer> vectorLayers = new ArrayList<>();
        // Rebuilds the full layer list and keeps only the VectorLayer instances; the raster and
        // offline getters below do the same for their types.
        for (MapLayer baseMapLayer : getLayers()) {
            if (baseMapLayer instanceof VectorLayer) {
                vectorLayers.add((VectorLayer) baseMapLayer);
            }
        }
        return vectorLayers;
    }

    public List<RasterLayer> getRasterLayers() {
        List<RasterLayer> rasterLayers = new ArrayList<>();
        for (MapLayer baseMapLayer : getLayers()) {
            if (baseMapLayer instanceof RasterLayer) {
                rasterLayers.add((RasterLayer) baseMapLayer);
            }
        }
        return rasterLayers;
    }

    public List<OfflineLayer> getOfflineLayers() {
        List<OfflineLayer> offlineLayers = new ArrayList<>();
        for (MapLayer baseMapLayer : getLayers()) {
            if (baseMapLayer instanceof OfflineLayer) {
                offlineLayers.add((OfflineLayer) baseMapLayer);
            }
        }
        return offlineLayers;
    }

    private Set<String> getOverlayRawNames() {
        // Raw overlay names in the order of the overlays list; this order decides the URL's
        // overlays parameter, equals and hashCode.
        Set<String> names = new LinkedHashSet<>();
        for (BaseMapOverlay.Name overlayName : getOverlayNames()) {
            names.add(overlayName.mRawValue);
        }
        return names;
    }

    // region Style Url

    public String getStyleUrl(Context context) {
        // The online URL: offlineStyle is false, and darkStyle follows night mode only, not the
        // hybrid rule in isDarkStyle.
        return this.buildStyleUrl(false, this.isNightModeEnabled(context));
    }

    private String buildStyleUrl(boolean isOfflineUrl, boolean isDarkStyle) {
        // The path is this instance's hashCode, so equal selections give the same path; the query
        // carries the selection itself.
        return "https://local.mapstyle.example".concat("/").concat(Integer.toString(this.hashCode())).
                concat("?").concat(this.buildQueryString(isOfflineUrl, isDarkStyle));
    }

    private String buildQueryString(boolean isOfflineUrl, boolean isDarkStyle) {
        UriBuilder builder = new UriBuilder();
        // Writes everything fromStyleUrl reads back, plus activityLayers, offlineStyle and
        // darkStyle, which fromStyleUrl does not restore. A missing style is sent as an empty
        // baseMapStyleName.
        builder.appendPath(Integer.toString(this.hashCode())).
                appendQueryParameter("languageCode", languageCode).
                appendQueryParameter("fallbackLanguageCode", fallbackLanguageCode).
                appendQueryParameter("baseMapName", baseMap.getName()).
                appendQueryParameter("baseMapStyleName", this.baseMapStyle != null ? this.baseMapStyle.getStyleName().mRawValue : "").
                appendQueryParameter("overlays", UriBuilder.joinTokens(",", this.getOverlayRawNames())).
                appendQueryParameter("activityLayers", UriBuilder.joinTokens(",", activityLayers)).
                appendQueryParameter("offlineStyle", Boolean.toString(isOfflineUrl)).
                appendQueryParameter("darkStyle", Boolean.toString(isDarkStyle));

        return builder.createQuery();
    }


    /** The style the map loads: the offline variant while offline mode is on and the map has one. */
    public com.mapbox.mapboxsdk.maps.Style.Builder createStyle(Context context) {
        // Uses the offline URL only while offline mode is active and the map allows offline use;
        // otherwise, or when getOfflineStyleUrl returns null, it falls back to the online URL.
        String offlineUrl = com.zendelix.showcase.offline.OfflineModeManager.isOfflineModeActive(context) ? getOfflineStyleUrl() : null;
        return new com.mapbox.mapboxsdk.maps.Style.Builder().fromUri(offlineUrl != null ? offlineUrl : getStyleUrl(context));
    }

    /** The base map is drawn from raster tiles. */
    public boolean isRaster() {
        return baseMap != null && baseMap.getMapType() == BaseMap.MapType.RASTER;
    }

    /** The map is one kept on the device, without a tile server. */
    public boolean isOffline() {
        // True when the rebuilt layer list holds at least one OfflineLayer.
        return !getOfflineLayers().isEmpty();
    }

    public String getOfflineStyleUrl() {
        // Null when the map cannot be used offline; an offline URL always carries darkStyle=false.
        return this.isAvailableForOffline2() ? this.buildStyleUrl(true, false) : null;
    }

    /**
     * Empty body; nothing is applied when the map becomes ready.
     */
    public void onMapReady(MapboxMap mapboxMap, Context context) {

    }

    // endregion

    // region StyleJson

    public byte[] toStyleJson(Context context, ObjectNode styleJson, boolean offline, boolean prettyPrint) {
        // Returns null for a missing node, for offline output on a map not available offline, for
        // a missing base map, or when serialization fails; otherwise returns the UTF-8 JSON bytes.
        if (styleJson == null) {
            return null;
        }

        if (offline && !this.isAvailableForOffline2()) {
            return null;
        }

        BaseMap baseMap = this.getBaseMap();
        if (baseMap == null) {
            return null;
        }
        StyleJsonWriter.BaseLayerMode baseLayerMode = getLayerMode();
        if (baseLayerMode == null) {
            return null;
        }
        List<MapLayer> layers = getLayers();
        // Copies both overlay lists so removing offline-unavailable overlays below leaves the base
        // map's list and this object's list untouched.
        List<BaseMapOverlay> baseMapOverlays = new ArrayList<>(baseMap.getOverlays());
        List<BaseMapOverlay> styleUrlOverlays = new ArrayList<>(getOverlays());

        if (offline) {
            for (Iterator<BaseMapOverlay> it = baseMapOverlays.iterator(); it.hasNext(); ) {
                BaseMapOverlay overlay = it.next();
                if (!overlay.isAvailableForOffline()) {
                    it.remove();
                }
            }
            for (Iterator<BaseMapOverlay> it = styleUrlOverlays.iterator(); it.hasNext(); ) {
                BaseMapOverlay overlay = it.next();
                if (!overlay.isAvailableForOffline()) {
                    it.remove();
                }
            }
        }

        // The given node is passed to each writer in turn: base layers, seasonal style, language
        // codes, then the layer list, and the result is serialized from that node.
        StyleJsonWriter.writeBaseLayers(
                styleJson,
                this.getBaseMapStyleName(),
                baseMapOverlays,
                styleUrlOverlays,
                baseLayerMode
        );

        SeasonalStyle.apply(styleJson, this.getSeasonalStyle());

        // we need to pick our languageCodes and pass to source
        SourceJsonWriter.writeLanguageCodes(styleJson, languageCode, fallbackLanguageCode);
        MapLayer.writeLayers(styleJson, layers);

        // Compaction runs only when prettyPrint is set and the output is for online use; offline
        // output is serialized without it.
        if (prettyPrint && !offline) {
            styleJson = StyleJsonCompactor.compact(styleJson);
        }
        ObjectMapper mapper = new ObjectMapper();
        byte[] result = null;
        try {
            result = mapper.writeValueAsBytes(styleJson);
        } catch (JsonProcessingException e) {
            // A serialization failure is printed and the method returns null.
            e.printStackTrace();
        }
        return result;
    }

    // endregion

    // region helpers

    public boolean hasDynamicLayers() {
        // Any raster base map always reports true, because createRasterLayers always adds one
        // layer; a vector map reports true only with a selected raster overlay or an offline
        // layer.
        return !this.getRasterLayers().isEmpty() || !this.getOfflineLayers().isEmpty();
    }

    public void applyOverlayPreferences(Application context, MapboxMap mapboxMap) {
        BaseMap baseMap = this.getBaseMap();
        // Nothing happens without a map instance; the map itself is not otherwise used, and the
        // settings are written to the app's overlay preferences.
        if (mapboxMap != null) {
            for (BaseMapOverlay overlay : baseMap.getOverlays()) {
                // Only programmatic overlays are mirrored. Each is enabled when it is in the
                // selected list, which contains checks with BaseMapOverlay equality, and disabled
                // otherwise. Overlay names without a case here are left alone.
                if (overlay.getOverlayType() == BaseMapOverlay.Type.PROGRAMMATIC) {
                    // enable / disable layers according to settings
                    boolean isDisplayed = this.getOverlays().contains(overlay);
                    switch (overlay.getOverlayName()) {
                        case WEBCAM:
                            OfflineManager2.OverlaySettings.getInstance(context).setWebcamsEnabled(isDisplayed);
                            break;

                        case IMAGES:
                            OfflineManager2.OverlaySettings.getInstance(context).setImagesEnabled(isDisplayed);
                            break;

                        case ALERTS:
                            OfflineManager2.OverlaySettings.getInstance(context).setAlertsEnabled(isDisplayed);
                            break;

                        case AVALANCHE_INFO:
                            OfflineManager2.OverlaySettings.getInstance(context).setAvalancheInfoEnabled(isDisplayed);
                            break;
                    }
                }
            }
        }
    }

    public boolean isAvailableForOffline2() {
        boolean isAvailable = false;
        BaseMap baseMap = this.getBaseMap();
        BaseMapStyle baseMapStyle = this.getBaseMapStyle();
        // Available when the base map allows offline use and the style, if there is one, does too;
        // a missing base map makes this part false.
        isAvailable = baseMap != null && baseMap.isAvailableForOffline()
                && (baseMapStyle == null || baseMapStyle.isAvailableForOffline());

        // The download override alone is enough to make the map available offline.
        return isAvailable || this.allowsOfflineDownloadOverride();
    }

    public boolean allowsOfflineDownloadOverride() {
        boolean allowOverride = false;
        BaseMap baseMap = this.getBaseMap();
        BaseMapStyle baseMapStyle = this.getBaseMapStyle();
        // Same rule as availability: the base map must allow the override, and so must the style
        // when one is set.
        allowOverride = baseMap != null && baseMap.allowOfflineDownloadOverride()
                && (baseMapStyle == null || baseMapStyle.allowOfflineDownloadOverride());
        return allowOverride;
    }

    // endregion

    // region boilerplate

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MapStyleUrl that = (MapStyleUrl) o;
        // A missing style compares as an empty name, so two instances without a style match on
        // this field.
        String styleName = this.baseMapStyle != null ? this.baseMapStyle.getStyleName().mRawValue : "";
        String thatStyleName = that.baseMapStyle != null ? that.baseMapStyle.getStyleName().mRawValue : "";
        // Overlay names are compared as one ordered comma-joined string, so the same overlays
        // selected in a different order are not equal; activityLayers are not compared.
        return languageCode.equals(that.languageCode)
                && fallbackLanguageCode.equals(that.fallbackLanguageCode)
                && baseMap.getName().equals(that.baseMap.getName())
                && styleName.equals(thatStyleName)
                && TextUtils.join(",", getOverlayRawNames()).equals(TextUtils.join(",", that.getOverlayRawNames()));
    }

    @Override
    public int hashCode() {
        String styleName = this.baseMapStyle != null ? this.baseMapStyle.getStyleName().mRawValue : "";
        // Hashes the same fields equals compares, in the same form, so equal instances get equal
        // hashes and therefore the same style URL path.
        return Objects.hash(languageCode, fallbackLanguageCode, baseMap.getName(), styleName, TextUtils.join(",", getOverlayRawNames()));
    }

    // endregion

    public static MapStyleUrl fromStyleUrl(Context context, MapCatalog mapCatalog, String styleUrl) {
        // Only URLs with the local style prefix that buildStyleUrl produces are accepted; any
        // other string or null gives null.
        if (styleUrl == null || !styleUrl.startsWith("https://local.mapstyle.example")) {
            return null;
        }

        Uri uri = Uri.parse(styleUrl);

        String languageCode = uri.getQueryParameter("languageCode");
        String fallbackLanguageCode = uri.getQueryParameter("fallbackLanguageCode");
        String baseMapNameString = uri.getQueryParameter("baseMapName");
        // The two language codes and the base map name are required, and an unknown base map name
        // also gives null.
        if (languageCode == null || fallbackLanguageCode == null || baseMapNameString == null) {
            return null;
        }

        BaseMap baseMap = mapCatalog.findBaseMap(baseMapNameString);
        if (baseMap == null) {
            return null;
        }

        String baseMapStyleNameString = uri.getQueryParameter("baseMapStyleName");
        String overlaysString = uri.getQueryParameter("overlays");
        // Example: overlays=b,a becomes the set {a, b}; a missing parameter gives an empty set,
        // and an empty value gives a set holding only the empty string, which matches no overlay.
        Set<String> overlayRawNames = new HashSet<>(Arrays.asList(overlaysString != null ? overlaysString.split(",") : new String[]{}));

        BaseMapStyle baseMapStyle = baseMap.getStyleWithName(BaseMapStyle.Name.from(baseMapStyleNameString));
        List<BaseMapOverlay> overlays = new ArrayList<>();
        // Overlays are taken from the base map in its own order and unknown names are dropped, so
        // overlays=b,a against base map overlays a, b, c yields [a, b]. Activity layers are not
        // restored.
        for (BaseMapOverlay overlay : baseMap.getOverlays()) {
            if (overlayRawNames.contains(overlay.getOverlayName().mRawValue)) {
                overlays.add(overlay);
            }
        }

        return new MapStyleUrl(context, languageCode, fallbackLanguageCode, baseMap, baseMapStyle, overlays);
    }
}
