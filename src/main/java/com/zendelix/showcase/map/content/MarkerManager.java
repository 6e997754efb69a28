package com.zendelix.showcase.map.content;

import android.content.Context;
import android.graphics.PointF;

import androidx.annotation.Nullable;

import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Projection;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import androidx.fragment.app.Fragment;
import com.zendelix.showcase.map.marker.MarkerFactory;
import com.zendelix.showcase.map.style.MapStyleUrl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The content snippets the map shows, by id. Changes go through a {@link Transaction}; a map gets
 * the content with {@link #apply}, and taps are matched to the content by screen distance.
 */
public class MarkerManager {

    /** How far from a snippet's point a tap still hits it, in dp. */
    private static final float TOUCH_RADIUS_DP = 24f;

    /**
     * Markers are drawn in the order the ids were first added. Replacing a snippet under the same
     * id keeps its place.
     */
    private final Map<String, OoiSnippet> snippets = new LinkedHashMap<>();
    /**
     * The version is kept per map, so several maps can each show a different state.
     */
    private final Map<MapboxMap, Integer> appliedVersions = new LinkedHashMap<>();
    private final Map<MapboxMap, List<Marker>> drawnMarkers = new LinkedHashMap<>();
    /**
     * Every commit raises the version, even one that changes nothing, so the next UPDATE redraws.
     */
    private int version;

    @Nullable
    public OoiSnippet getSnippet(@Nullable String id) {
        return id != null ? snippets.get(id) : null;
    }

    public List<OoiSnippet> getSnippets() {
        return new ArrayList<>(snippets.values());
    }

    public Transaction beginTransaction() {
        return new Transaction();
    }

    /**
     * Hands the content to the map: LOAD for a map that has just loaded its style (it shows none
     * yet), UPDATE for one that shows an older state: each snippet with a point is a marker at it.
     * Returns whether the map had to change.
     */
    public boolean apply(Fragment fragment, MapStyleUrl style, MapboxMap mapboxMap, MarkerAction.Type type) {
        Integer applied = appliedVersions.get(mapboxMap);
        // Only UPDATE may skip. LOAD redraws even at the current version, since a newly loaded map
        // shows no markers yet.
        if (type == MarkerAction.Type.UPDATE && applied != null && applied == version) {
            return false;
        }
        appliedVersions.put(mapboxMap, version);
        // The old markers go before the new ones are drawn, so a map never shows two markers for
        // one snippet.
        List<Marker> previous = drawnMarkers.remove(mapboxMap);
        if (previous != null) {
            for (Marker marker : previous) {
                mapboxMap.removeMarker(marker);
            }
        }
        // One icon serves every marker drawn by this call.
        Icon icon = IconFactory.getInstance(fragment.requireContext()).fromBitmap(MarkerFactory.createCircleBitmap(fragment.requireContext()));
        List<Marker> markers = new ArrayList<>();
        for (OoiSnippet snippet : snippets.values()) {
            if (snippet.getPoint() != null) {
                markers.add(mapboxMap.addMarker(new MarkerOptions()
                        .position(new LatLng(snippet.getPoint().getLatitude(), snippet.getPoint().getLongitude()))
                        .icon(icon)
                        .title(snippet.getTitle())));
            }
        }
        drawnMarkers.put(mapboxMap, markers);
        return true;
    }

    /** The snippets whose points lie within the touch radius of the tapped point, nearest first. */
    public TapResult findAt(MapboxMap mapboxMap, LatLng point) {
        Projection projection = mapboxMap.getProjection();
        PointF tap = projection.toScreenLocation(point);
        // The radius is converted to pixels with the system density. E.g. 24 dp at density 2.0 is
        // 48 px.
        float radius = TOUCH_RADIUS_DP * android.content.res.Resources.getSystem().getDisplayMetrics().density;
        List<OoiSnippet> hits = new ArrayList<>();
        List<Double> distances = new ArrayList<>();
        for (OoiSnippet snippet : snippets.values()) {
            if (snippet.getPoint() == null) {
                continue;
            }
            PointF position = projection.toScreenLocation(new LatLng(snippet.getPoint().getLatitude(), snippet.getPoint().getLongitude()));
            double distance = Math.hypot(position.x - tap.x, position.y - tap.y);
            if (distance <= radius) {
                int index = 0;
                // Inserting in place keeps the hits sorted by distance. The <= puts equal
                // distances after the earlier ones, so ties keep the content order.
                while (index < distances.size() && distances.get(index) <= distance) {
                    index++;
                }
                hits.add(index, snippet);
                distances.add(index, distance);
            }
        }
        return new TapResult(hits, null);
    }

    /**
     * A set of changes that takes effect on commit, all at once.
     */
    public class Transaction {

        private boolean clear;
        private final Map<String, OoiSnippet> added = new LinkedHashMap<>();
        private final List<String> removed = new ArrayList<>();

        public Transaction clear() {
            // Changes made before clear() are dropped, so only the calls after it count.
            clear = true;
            added.clear();
            removed.clear();
            return this;
        }

        public Transaction add(OoiSnippet snippet) {
            // Snippets without an id are ignored, since the content is keyed by id. An add undoes
            // an earlier remove of the same id, and a remove undoes an add, so the last call wins.
            if (snippet != null && snippet.getId() != null) {
                removed.remove(snippet.getId());
                added.put(snippet.getId(), snippet);
            }
            return this;
        }

        public Transaction remove(String id) {
            added.remove(id);
            removed.add(id);
            return this;
        }

        /** The reason names the caller, for the log. */
        public void commit(@Nullable Context context, String reason) {
            // The order is clear, then remove, then add, so snippets added in this transaction
            // survive its clear and its removes.
            if (clear) {
                snippets.clear();
            }
            for (String id : removed) {
                snippets.remove(id);
            }
            snippets.putAll(added);
            version++;
        }
    }
}
