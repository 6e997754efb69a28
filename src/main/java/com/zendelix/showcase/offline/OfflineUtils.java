/*
 * Manages Mapbox offline regions and the offline map records linked to them in the SDK repository.
 * Each region stores a JSON blob as metadata, and readRegionMetadata parses it; an "offline_map"
 * object inside that blob links the region to an OfflineMap. The delete paths list the regions,
 * pick the matching ones inside an OAX block and hand them to deleteRegions. deleteRegions either
 * asks SaveOfflineService to cancel an active download or deletes the region and removes this
 * device from the linked map. checkForUpdates runs fetchRegions, which creates records for regions
 * that lack one, and then updateRegions, which compares stored layers and tile patterns with the
 * catalog, deletes changed regions and notifies the user; the static inProgress flag blocks
 * overlapping checks.
 */
package com.zendelix.showcase.offline;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;
import com.zendelix.showcase.R;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.ResultListener;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.sync.OfflineMapsRepository;
import com.zendelix.sdk.api.sync.RepositoryManager;
import com.zendelix.sdk.objects.BoundingBox;
import com.zendelix.sdk.objects.offlinemap.OfflineMap;
import com.zendelix.sdk.objects.ooi.Meta;
import com.zendelix.sdk.objects.ooi.RelatedOoi;
import com.zendelix.sdk.objects.ooi.Timestamp;
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData;
import com.zendelix.sdk.objects.project.map.BaseMap;
import com.zendelix.sdk.objects.project.map.BaseMapOverlay;
import com.zendelix.sdk.objects.project.map.BaseMapStyle;
import com.zendelix.sdk.utils.BundleUtils;
import com.zendelix.sdk.utils.TimestampUtils;
import com.zendelix.sdk.utils.parcelable.ooi.BoundingBoxWrapper;
import com.zendelix.showcase.IntentFactory;
import com.zendelix.showcase.framework.Logger2;
import com.zendelix.showcase.geo.BoundingBoxConverter;
import com.zendelix.showcase.map.style.MapCache;
import com.zendelix.showcase.map.style.MapCatalog;
import com.zendelix.showcase.map.style.MapStyleUrl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;

public class OfflineUtils {

    /**
     * Delete callback that discards both the success and the error outcome, for callers that do
     * not react to a region deletion.
     */
    public static class NoOpDeleteCallback implements OfflineRegion.OfflineRegionDeleteCallback {
        @Override
        public void onDelete() {
            // ignore
        }

        @Override
        public void onError(String error) {
            // ignore
        }
    }

    /**
     * Deletes every offline region whose metadata holds an offline map with the same id as the
     * given map; a null map does nothing. The matching runs in an OAX block, and each match goes
     * to deleteRegions together with the map id, so the device entry can be removed from the
     * record afterwards.
     */
    public static void deleteRegionsOfMap(Context context, OfflineMap offlineMap) {
        if (offlineMap == null) {
            return;
        }

        OfflineManager.getInstance(context).listOfflineRegions(new ListRegionsCallback() {

            @Override
            public void onList(OfflineRegion[] offlineRegions) {
                // A listing error also arrives here as null through ListRegionsCallback.onError,
                // so an error and an empty store both end silently.
                if (offlineRegions == null || offlineRegions.length == 0) {
                    return;
                }

                // The null listener discards the block's result; nothing waits for the deletions
                // to finish.
                new OAX(context).util().block(() -> collectMatchingRegions(offlineRegions, offlineMap, context)).async(null);
            }

            private static void collectMatchingRegions(OfflineRegion[] offlineRegions, OfflineMap offlineMap, Context context) {
                List<Pair<OfflineRegion, String>> regionsToDelete = new ArrayList<>();

                for (OfflineRegion offlineRegion : offlineRegions) {
                    JsonNode jsonNode = readRegionMetadata(offlineRegion);
                    // path() returns a missing node rather than null, so only the isObject check
                    // filters out regions without an offline map object.
                    JsonNode offlineMapNode = jsonNode != null ? jsonNode.path("offline_map") : null;
                    OfflineMap metaOfflineMap = (offlineMapNode != null && offlineMapNode.isObject())
                        ? ObjectMappers.getSharedValidatingMapper().convertValue(offlineMapNode, OfflineMap.class) : null;
                    if (metaOfflineMap != null && metaOfflineMap.getId().equals(offlineMap.getId())) {
                        // The matched id is kept beside the region so DeleteDeviceCallback can
                        // later remove this device from that map record.
                        regionsToDelete.add(new Pair<>(offlineRegion, metaOfflineMap.getId()));
                    }
                }

                deleteRegions(context, regionsToDelete);
            }
        });
    }

    /**
     * Entry point of the update check, which runs fetchRegions first and then, once fetchRegions
     * reports back, runUpdateCheck. A call made while a check is running returns without ever
     * calling its resultListener. The two counts decide in updateRegions whether the map cache is
     * refreshed or the leftover regions are purged.
     */
    public static void checkForUpdates(Context context, MapCatalog mapCatalog, int oldOfflineRegionCount, int currentOfflineRegionCount, ResultListener<Void> resultListener) {
        if (inProgress) {
            return;
        }
        inProgress = true;

        fetchRegions(context, mapCatalog, v -> runUpdateCheck(context, mapCatalog, oldOfflineRegionCount, currentOfflineRegionCount, resultListener, v));
    }

    /**
     * Parses the raw metadata bytes as a JSON tree with the shared mapper. Returns null when no
     * metadata is stored or the bytes are not valid JSON, and every caller treats null as a region
     * it cannot interpret.
     */
    public static JsonNode readRegionMetadata(OfflineRegion offlineRegion) {
        byte[] regionMetadata = offlineRegion.getMetadata();
        if (regionMetadata == null) {
            return null;
        }

        try {
            return ObjectMappers.getSharedMapper().readTree(regionMetadata);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Builds the Bundle that resolveRegion passes to the repository's newItem. It holds the base
     * map type, name, zoom range, raw source values, the optional style and overlay names, the
     * single bounding box and an optional related object. A null maxZoom falls back to the base
     * map's own maximum, while passing 14 stores 14 whatever the base map allows.
     */
    static Bundle buildMapBundle(MapStyleUrl mapStyleUrl, String title, BoundingBox boundingBox, Integer maxZoom, RelatedOoi relatedOoi) {
        Bundle mapBundle = new Bundle();
        mapBundle.putString("title", title);
        mapBundle.putSerializable("map_type", mapStyleUrl.getBaseMap().getMapType());
        mapBundle.putString("map_name", mapStyleUrl.getBaseMap().getName());
        mapBundle.putInt("min_zoom", mapStyleUrl.getBaseMap().getMinZoom());
        mapBundle.putInt("max_zoom", maxZoom != null ? maxZoom : mapStyleUrl.getBaseMap().getMaxZoom());
        List<BaseMap.Source> sources = mapStyleUrl.getBaseMap().getSources();
        String[] sourceStrings = new String[sources.size()];
        for (int i = 0; i < sources.size(); i++) {
            sourceStrings[i] = sources.get(i).mRawValue;
        }
        mapBundle.putStringArray("sources", sourceStrings);
        // The style and overlay keys are written only when present, so whoever reads the bundle
        // must accept their absence.
        if (mapStyleUrl.getBaseMapStyle() != null) {
            mapBundle.putSerializable("style_name", mapStyleUrl.getBaseMapStyle().getStyleName());
        }
        List<BaseMapOverlay> overlays = mapStyleUrl.getOverlays();
        if (overlays != null && !overlays.isEmpty()) {
            String[] overlayNames = new String[overlays.size()];
            for (int i = 0; i < overlays.size(); i++) {
                overlayNames[i] = overlays.get(i).getOverlayName().mRawValue;
            }
            mapBundle.putStringArray("overlay_names", overlayNames);
        }
        // The one box is stored as a one-element list of parcelable wrappers under bounding_boxes.
        ArrayList<BoundingBoxWrapper> boundingBoxWrappers = new ArrayList<>();
        boundingBoxWrappers.add(new BoundingBoxWrapper(boundingBox));
        mapBundle.putParcelableArrayList("bounding_boxes", boundingBoxWrappers);

        if (relatedOoi != null) {
            BundleUtils.put(mapBundle, "related_object", relatedOoi);
        }

        return mapBundle;
    }

    /**
     * Static and unsynchronized; it is true from the start of checkForUpdates until
     * finishUpdateCheck runs.
     */
    private static boolean inProgress;

    /**
     * Returns upToDateSnippets in their order, swapping in the snippet with the same id from
     * snippets where one exists; entries of snippets whose id does not appear in upToDateSnippets
     * are dropped. For example, up-to-date [A, B, C] and snippets [B', D] give [A, B', C].
     */
    public static List<OoiSnippet> mergeSnippets(List<OoiSnippet> upToDateSnippets, List<OoiSnippet> snippets) {
        // Offline map snippets lose their local offline map id and get a new modification timestamp
        Map<String, OoiSnippet> snippetsMap = new HashMap<>(snippets.size());
        for (OoiSnippet snippet : snippets) {
            // Only OTHER snippets can carry offline map data, and the cast relies on every OTHER
            // snippet being an OtherSnippet.
            if (snippet.getType() == OoiType.OTHER) {
                OtherSnippet otherSnippet = (OtherSnippet) snippet;
                if (otherSnippet.getData() != null && otherSnippet.getData().getType() == OtherSnippetData.Type.OFFLINE_MAP) {
                    OfflineMapSnippetData offlineMapSnippetData = (OfflineMapSnippetData) otherSnippet.getData();
                    // A missing meta or timestamp is created fresh so that lastModifiedAt can
                    // always be set; existing fields are carried over through newBuilder.
                    Meta.Builder metaBuilder = (otherSnippet.getMeta() != null) ? otherSnippet.getMeta().newBuilder() : Meta.builder();
                    Timestamp.Builder timestampBuilder = (otherSnippet.getMeta() != null && otherSnippet.getMeta().getTimestamp() != null)
                        ? otherSnippet.getMeta().getTimestamp().newBuilder() : Timestamp.builder();

                    // Every other field of the snippet, its data and its meta is copied by the
                    // newBuilder calls.
                    OtherSnippet newOtherSnippet = otherSnippet.newBuilder()
                        .data(offlineMapSnippetData.newBuilder().localOfflineMapId(null).build())
                        .meta(metaBuilder.timestamp(timestampBuilder.lastModifiedAt(TimestampUtils.iso8601Timestamp()).build()).build())
                        .build();

                    snippetsMap.put(newOtherSnippet.getId(), newOtherSnippet);
                    continue;
                }
            }

            // When an id repeats in snippets, the later snippet replaces the earlier one in the
            // map.
            snippetsMap.put(snippet.getId(), snippet);
        }

        // Now merge the given snippet ids with the updated ones
        List<OoiSnippet> mergedSnippets = new ArrayList<>();
        for (OoiSnippet snippet : upToDateSnippets) {
            OoiSnippet updatedSnippet = snippetsMap.get(snippet.getId());
            mergedSnippets.add(updatedSnippet != null ? updatedSnippet : snippet);
        }

        return mergedSnippets;
    }

    /**
     * Treats a region as downloaded when Mapbox reports it complete or when at least 99.5% of the
     * required resources are done, so 995 of 1000 passes and 994 does not. The counts are held as
     * doubles so the division is not integer division. With a required count of 0 and nothing
     * completed, 0.0/0.0 is NaN and the result is false.
     */
    public static boolean isDownloadComplete(OfflineRegionStatus regionStatus) {
        if (regionStatus.isComplete()) {
            return true;
        }

        double completedResourceCount = regionStatus.getCompletedResourceCount();
        double requiredResourceCount = regionStatus.getRequiredResourceCount();

        return completedResourceCount / requiredResourceCount >= 0.995;
    }

    /**
     * After a region is deleted, loads the linked offline map record and removes this device's
     * unique id from its device set, saving the record only when the id was present. A null mapId
     * means the region had no linked map, so nothing is done; delete errors are ignored.
     */
    public static class DeleteDeviceCallback implements OfflineRegion.OfflineRegionDeleteCallback {
        private final OAX oax;
        private final OfflineMapsRepository offlineMaps;
        private final String mapId;

        DeleteDeviceCallback(Context context, String mapId) {
            oax = new OAX(context);
            offlineMaps = RepositoryManager.instance(context).getOfflineMaps();
            this.mapId = mapId;
        }

        @Override
        public void onDelete() {
            if (mapId == null) {
                return;
            }

            offlineMaps.load(mapId).async(this::removeDevice);
        }

        private void removeDevice(OfflineMap offlineMap) {
            if (offlineMap == null) {
                return;
            }

            Set<String> currentDevices = offlineMap.getDevices();
            // The set returned by getDevices is modified in place before the copy is built. remove
            // returns false when this device is not listed, and then no update is sent.
            boolean changed = currentDevices.remove(oax.util().uniqueDeviceId());
            if (changed) {
                offlineMaps.update(offlineMap.newBuilder().devices(currentDevices).build()).async(null);
            }
        }

        @Override
        public void onError(String error) {
            // ignore
        }
    }

    /**
     * Deletes the regions whose Mapbox region id, as a decimal string, is in mapIds, with no
     * catalog check. An empty list does nothing, while null passes through and selects every
     * region.
     */
    public static void deleteRegionsByIds(Context context, List<String> mapIds) {
        selectRegionsToDelete(context, null, false, mapIds);
    }

    /**
     * Shared selection for deletions: null mapIds means all regions, and an empty list returns at
     * once. With checkDisabled and a catalog, a region is kept when its style still allows the
     * offline download override. Every other region, including one whose metadata cannot be read,
     * is queued for deletion.
     */
    private static void selectRegionsToDelete(Context context, MapCatalog mapCatalog, boolean checkDisabled, List<String> mapIds) {
        if (mapIds != null && mapIds.isEmpty()) {
            return;
        }

        OfflineManager.getInstance(context).listOfflineRegions(new ListRegionsCallback() {

            @Override
            public void onList(OfflineRegion[] offlineRegions) {
                if (offlineRegions == null || offlineRegions.length == 0) {
                    return;
                }

                new OAX(context).util().block(() -> collectRegionsToDelete(offlineRegions, mapIds, checkDisabled, mapCatalog, context)).async(null);
            }

            private static void collectRegionsToDelete(OfflineRegion[] offlineRegions, List<String> mapIds, boolean checkDisabled, MapCatalog mapCatalog, Context context) {
                List<Pair<OfflineRegion, String>> regionsToDelete = new ArrayList<>();

                for (OfflineRegion offlineRegion : offlineRegions) {
                    // We can use the region id for saved offline maps
                    String regionId = Long.toString(offlineRegion.getID());
                    // Filtering by id comes before metadata parsing, so regions that are excluded
                    // are never parsed.
                    if (mapIds != null && !mapIds.contains(regionId)) {
                        continue;
                    }

                    JsonNode jsonNode = readRegionMetadata(offlineRegion);
                    JsonNode offlineMapNode = jsonNode != null ? jsonNode.path("offline_map") : null;
                    OfflineMap offlineMap = (offlineMapNode != null && offlineMapNode.isObject())
                        ? ObjectMappers.getSharedValidatingMapper().convertValue(offlineMapNode, OfflineMap.class) : null;
                    // A region survives only when its style is found in the catalog and
                    // allowsOfflineDownloadOverride is true; a missing map config or a style
                    // absent from the catalog leads to deletion.
                    if (checkDisabled && mapCatalog != null) {
                        if (offlineMap != null && offlineMap.getMapConfig() != null) {
                            MapStyleUrl mapStyleUrl = mapCatalog.getMapStyleUrl(context, offlineMap.getMapConfig().getName(),
                                offlineMap.getMapConfig().getStyle());
                            if (mapStyleUrl != null && mapStyleUrl.allowsOfflineDownloadOverride()) {
                                continue;
                            }
                        }
                    }

                    // Regions without a readable offline map are still deleted, paired with a null
                    // id so that DeleteDeviceCallback skips the repository.
                    String offlineMapId = (offlineMap != null) ? offlineMap.getId() : null;
                    regionsToDelete.add(new Pair<>(offlineRegion, offlineMapId));
                }

                deleteRegions(context, regionsToDelete);
            }
        });
    }

    /**
     * Checks each region's download state first. A region that is still downloading while
     * SaveOfflineService runs is handed to the service with a cancel_if_matching intent; any other
     * region is deleted directly and DeleteDeviceCallback updates the map record. If the status
     * query fails, the error is ignored and the region stays in place.
     */
    private static void deleteRegions(Context context, List<Pair<OfflineRegion, String>> regionsAndMapIds) {
        for (Pair<OfflineRegion, String> regionsAndMapId : regionsAndMapIds) {
            OfflineRegion region = regionsAndMapId.getFirst();
            String mapId = regionsAndMapId.getSecond();

            region.getStatus(new OfflineRegion.OfflineRegionStatusCallback() {
                @Override
                public void onStatus(OfflineRegionStatus status) {
                    if (status.getDownloadState() == OfflineRegion.STATE_ACTIVE && SaveOfflineService.isRunning()) {
                        // Let the running service cancel the download
                        Intent intent = new Intent(context, SaveOfflineService.class);
                        intent.putExtra("cancel_if_matching", true);
                        // The id is sent as a one-element long array under region_id.
                        intent.putExtra("region_id", new long[] {region.getID()});
                        context.startService(intent);
                    } else {
                        // No download running
                        region.delete(new DeleteDeviceCallback(context, mapId));
                    }
                }

                @Override
                public void onError(String s) {
                    // ignore
                }
            });
        }
    }

    /**
     * Second step of checkForUpdates, run once fetchRegions reports back; the Void parameter only
     * makes the method fit the listener signature.
     */
    private static void runUpdateCheck(Context context, MapCatalog mapCatalog, int oldOfflineRegionCount, int currentOfflineRegionCount, ResultListener<Void> listener, Void nothing) {
        updateRegions(context, mapCatalog, oldOfflineRegionCount, currentOfflineRegionCount, result -> finishUpdateCheck(listener, result));
    }

    private static void finishUpdateCheck(ResultListener<Void> listener, Void nothing) {
        // The flag is cleared before the listener is called, so the listener may start a new
        // check.
        inProgress = false;
        listener.onResult(null);
    }

    /**
     * Creation step: resolveRegion classifies every stored region inside an OAX block. Each region
     * without an offline_map entry whose style is in the catalog becomes a new OfflineMap saved
     * through the repository. The listener is called after an empty or failed listing, or after
     * the saves have been started, and the elapsed milliseconds are logged.
     */
    private static void fetchRegions(Context context, MapCatalog mapCatalog, ResultListener<Void> listener) {
        final long ts = System.currentTimeMillis();
        final OAX oax = new OAX(context);
        OfflineManager.getInstance(context).listOfflineRegions(new ListRegionsCallback() {

            @Override
            public void onList(OfflineRegion[] offlineRegions) {
                if (offlineRegions == null || offlineRegions.length == 0) {
                    listener.onResult(null);
                    return;
                }

                oax.util().block(() -> {
                    List<OfflineMap> newOfflineMaps = new ArrayList<>();
                    for (OfflineRegion offlineRegion : offlineRegions) {
                        Pair<RegionState, OfflineMap> regionState = resolveRegion(context, mapCatalog, offlineRegion);
                        if (regionState.getFirst() == RegionState.NEW) {
                            newOfflineMaps.add(regionState.getSecond());
                        }
                    }
                    return newOfflineMaps;
                }).async(newOfflineMaps -> {
                    // A null result from the block is treated like an empty list; the saves are
                    // started with no listener, so the listener below can run before they finish.
                    if (newOfflineMaps != null) {
                        OfflineMapsRepository offlineMaps = RepositoryManager.instance(context).getOfflineMaps();
                        for (OfflineMap offlineMap : newOfflineMaps) {
                            BaseRequest<OfflineMap> request = offlineMaps.update(offlineMap);
                            if (request != null) {
                                request.async(null);
                            }
                        }
                    }
                    Logger2.debug("OfflineUtils", "Migrating pre-fetched regions took " + (System.currentTimeMillis() - ts));
                    listener.onResult(null);
                });
            }
        });
    }

    /**
     * Outcome of resolveRegion: NEW when a map record must be created, INVALID for unreadable
     * metadata or an unknown style, UP_TO_DATE for a region already linked to a map whose style is
     * in the catalog.
     */
    enum RegionState {
        NEW,
        INVALID,
        UP_TO_DATE
    }

    /**
     * Classifies a region by its metadata. A region with an offline_map entry is only checked
     * against the catalog. A region in the flat layout (base_map_identifier,
     * base_map_variant_identifier, title, ooi_id) gets a new OfflineMap built through
     * buildMapBundle from its own bounds, with the current device added to its device set.
     */
    static Pair<RegionState, OfflineMap> resolveRegion(Context context, MapCatalog mapCatalog, OfflineRegion offlineRegion) {
        JsonNode readValue = readRegionMetadata(offlineRegion);
        if (readValue == null) {
            return new Pair<>(RegionState.INVALID, null);
        }

        // Regions that already carry a full offline map
        JsonNode offlineMapNode = readValue.path("offline_map");
        if (!readValue.path("offline_map").isMissingNode()) {
            OfflineMap offlineMap = ObjectMappers.getSharedValidatingMapper().convertValue(offlineMapNode, OfflineMap.class);
            if (offlineMap == null || offlineMap.getMapConfig() == null) {
                return new Pair<>(RegionState.INVALID, null);
            }

            MapStyleUrl mapStyleUrl = mapCatalog.getMapStyleUrl(context, offlineMap.getMapConfig().getName(), offlineMap.getMapConfig().getStyle());
            if (mapStyleUrl == null) {
                // An unknown style still returns the parsed map, flagged INVALID; fetchRegions
                // acts only on NEW, so the map is ignored there.
                return new Pair<>(RegionState.INVALID, offlineMap);
            }
            return new Pair<>(RegionState.UP_TO_DATE, offlineMap);
        }

        MapStyleUrl mapStyleUrl = mapCatalog.getMapStyleUrl(context, readValue.path("base_map_identifier").textValue(),
            BaseMapStyle.Name.from(readValue.path("base_map_variant_identifier").textValue()));
        if (mapStyleUrl == null) {
            return new Pair<>(RegionState.INVALID, null);
        }

        String mapName = readValue.path("title").textValue();
        String relatedOoiId = readValue.path("ooi_id").textValue();
        // maxZoom is null, so the base map's maximum is used; a related object of type OTHER is
        // attached only when ooi_id is present.
        Bundle mapBundle = buildMapBundle(mapStyleUrl, mapName, BoundingBoxConverter.toBoundingBox(offlineRegion.getDefinition().getBounds()), null,
            (relatedOoiId != null) ? RelatedOoi.builder().id(relatedOoiId).type(OoiType.OTHER).build() : null);

        OfflineMap offlineMap = RepositoryManager.instance(context).getOfflineMaps().newItem(mapBundle);
        Set<String> devices = offlineMap.getDevices();
        devices.add(new OAX(context).util().uniqueDeviceId());

        return new Pair<>(RegionState.NEW, offlineMap.newBuilder().devices(devices).build());
    }

    /**
     * Second phase of the update check. A change in the region count refreshes the map cache. When
     * no regions remain and both the destination app and DMS flags are off, the SDK cache is
     * cleared and the leftover regions are deleted, without waiting for the deletions. Otherwise
     * the stored layers and tile patterns of each region are compared with the catalog in an OAX
     * block.
     */
    private static void updateRegions(Context context, MapCatalog mapCatalog, int oldOfflineRegionCount, int currentOfflineRegionCount, ResultListener<Void> listener) {
        OAX oax = new OAX(context);

        if (oldOfflineRegionCount != currentOfflineRegionCount) {
            MapCache.getInstance(context).refresh();
            if (currentOfflineRegionCount <= 0 && !context.getResources().getBoolean(R.bool.destination_app__enabled)
                    && !context.getResources().getBoolean(R.bool.dms__enabled)) {
                // Clear the cache and remove the remaining regions
                oax.clearCache();
                selectRegionsToDelete(context, mapCatalog, true, null);
                listener.onResult(null);
                return;
            }
        }

        // The same condition applies when the count has not changed: with nothing stored and both
        // flags off, there is nothing to compare.
        if (currentOfflineRegionCount <= 0 && !context.getResources().getBoolean(R.bool.destination_app__enabled)
                && !context.getResources().getBoolean(R.bool.dms__enabled)) {
            // No offline regions, nothing to check
            listener.onResult(null);
            return;
        }

        // Find the regions whose raster sources changed
        final long ts = System.currentTimeMillis();
        OfflineManager.getInstance(context).listOfflineRegions(
            new ListRegionsCallback() {

                @Override
                public void onList(OfflineRegion[] offlineRegions) {
                    if (offlineRegions == null || offlineRegions.length == 0) {
                        listener.onResult(null);
                        return;
                    }

                    oax.util().block(() -> collectMapChanges(context, offlineRegions, mapCatalog)).async(changedMapIds ->
                        reportUpdateResults(ts, context, listener, changedMapIds));
                }

                // Returns, as strings, the Mapbox region ids of regions whose saved "sources"
                // layer objects or "sources_regex" patterns no longer equal the catalog's layers
                // and tile URL patterns. Regions lacking offline_map, sources or sources_regex, or
                // whose style is unknown, are skipped. When the base source list also differs from
                // the stored map config, the record's sources are replaced with the catalog's.
                private List<String> collectMapChanges(Context context, OfflineRegion[] offlineRegions, MapCatalog mapCatalog) {
                    OfflineMapsRepository repository = RepositoryManager.instance(context).getOfflineMaps();

                    List<String> changedMapIds = new ArrayList<>();

                    for (OfflineRegion region : offlineRegions) {
                        JsonNode jsonNode = readRegionMetadata(region);
                        if (jsonNode == null) {
                            continue;
                        }

                        ObjectMapper mapper = ObjectMappers.getSharedValidatingMapper();

                        JsonNode offlineMapNode = jsonNode.path("offline_map");
                        JsonNode layerNode = jsonNode.path("sources");
                        JsonNode sourcesRegexNode = jsonNode.path("sources_regex");
                        if (!offlineMapNode.isObject() || !layerNode.isArray() || !sourcesRegexNode.isArray()) {
                            // Cannot handle this map, it might be an old one
                            continue;
                        }

                        OfflineMap migratedOfflineMap = mapper.convertValue(offlineMapNode, OfflineMap.class);
                        if (migratedOfflineMap == null || migratedOfflineMap.getMapConfig() == null) {
                            continue;
                        }

                        Set<ObjectNode> rasterLayers = new HashSet<>();
                        // Entries that are not objects are dropped, and order is ignored because
                        // both sides are compared as sets.
                        for (JsonNode layer : layerNode) {
                            if (layer.isObject()) {
                                rasterLayers.add((ObjectNode) layer);
                            }
                        }

                        Set<String> sourcesRegex = new HashSet<>();
                        for (JsonNode source : sourcesRegexNode) {
                            if (source.isTextual()) {
                                sourcesRegex.add(source.textValue());
                            }
                        }

                        MapStyleUrl mapStyleUrl = mapCatalog.getMapStyleUrl(context, migratedOfflineMap.getMapConfig().getName(), migratedOfflineMap.getMapConfig().getStyle());
                        if (mapStyleUrl == null) {
                            continue;
                        }

                        // Catalog layers are converted to ObjectNode through JSON so that they
                        // compare by content with the stored ones.
                        Set<ObjectNode> loadedSources = new HashSet<>(ObjectMappers.getSharedMapper().convertValue(mapStyleUrl.getLayers(), new TypeReference<List<ObjectNode>>() {}));
                        // A region is flagged when either the layers or the tile URL patterns
                        // differ from the catalog.
                        if (!rasterLayers.equals(loadedSources) || !sourcesRegex.equals(mapStyleUrl.getTileUrlPatterns())) {
                            // The region id is recorded even when the record's sources stay the
                            // same, because the deletion that follows works on region ids.
                            changedMapIds.add(Long.toString(region.getID()));

                            Set<String> currentSourceIds = new HashSet<>();
                            for (BaseMap.Source source : mapStyleUrl.getBaseMap().getSources()) {
                                currentSourceIds.add(source.mRawValue);
                            }
                            // Source ids are compared as sets, so stored [a, b] and catalog [b, a]
                            // are equal and no update is sent.
                            if (!currentSourceIds.equals(new HashSet<>(migratedOfflineMap.getMapConfig().getSources()))) {
                                BaseRequest<OfflineMap> updateRequest = repository.update(
                                    migratedOfflineMap.newBuilder()
                                        .mapConfig(migratedOfflineMap.getMapConfig().newBuilder()
                                            .sources(new ArrayList<>(currentSourceIds)).build())
                                        .build());
                                if (updateRequest != null) {
                                    updateRequest.async(null);
                                }
                            }
                        }
                    }
                    return changedMapIds;
                }

                // Logs the elapsed time, deletes the changed regions by id and posts an
                // auto-cancelling alert that opens the offline maps screen. The listener is called
                // whether or not anything changed, without waiting for the deletions.
                private static void reportUpdateResults(long ts, Context context, ResultListener<Void> listener, List<String> changedMapIds) {
                    Logger2.debug("OfflineUtils", "Checking for changed raster maps took " + (System.currentTimeMillis() - ts));
                    if (!changedMapIds.isEmpty()) {
                        deleteRegionsByIds(context, changedMapIds);

                        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                            context.getString(R.string.notification_channel_alerts_id))
                                .setSmallIcon(2131231440);
                        builder.setContentTitle(context.getString(R.string.alert_offline_map_update_title));
                        builder.setContentText(context.getString(R.string.alert_offline_map_update));

                        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.alert_offline_map_update)));

                        // Request code 11 with FLAG_UPDATE_CURRENT reuses one pending intent
                        // across checks; newer Android versions require the explicit
                        // FLAG_IMMUTABLE.
                        builder.setContentIntent(
                            PendingIntent.getActivity(context, 11,
                                IntentFactory
                                    .createOfflineMapsIntent(context)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                        )
                            .setAutoCancel(true);

                        // Posting under the same id replaces an earlier alert of this kind instead
                        // of stacking a second one.
                        NotificationManagerCompat.from(context).notify(11, builder.build());
                    }
                    listener.onResult(null);
                }
            }
        );
    }

    /**
     * Base callback for listing regions: subclasses override onList, and an error is forwarded as
     * onList(null), so each subclass handles errors and empty results in one branch.
     */
    public static class ListRegionsCallback implements OfflineManager.ListOfflineRegionsCallback {
        @Override
        public void onList(OfflineRegion[] offlineRegions) {
            // do nothing, override this
        }

        @Override
        public void onError(String error) {
            onList(null);
        }
    }

}
