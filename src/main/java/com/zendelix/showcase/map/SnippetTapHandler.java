package com.zendelix.showcase.map;

import android.content.Context;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.showcase.map.content.MarkerManager;
import com.zendelix.showcase.map.content.TapResult;

/**
 * Moving a snippet on the map: a long press on a snippet offers it to the listener; when the
 * listener leaves it (returns false) the snippet is picked up, and the next tap puts it down there
 * and reports the drag. A long press elsewhere drops a picked-up snippet where it was.
 */
class SnippetTapHandler {

    interface TapListener {
        /** @return true when the long press was used up, false to pick the snippet up */
        boolean onSnippetLongPressed(OoiSnippet snippet, LatLng location);

        void onSnippetDragged(OoiSnippet snippet, LatLng location, LatLng initialLocation);
    }

    private final MapboxMap mapboxMap;
    private final MapBoxFragment.MapInteraction mapInteraction;
    private final TapListener listener;

    private OoiSnippet pickedUp;
    private LatLng pickedUpFrom;

    SnippetTapHandler(Context context, MapboxMap mapboxMap, MapView mapView,
            MapBoxFragment.MapInteraction mapInteraction, TapListener listener) {
        this.mapboxMap = mapboxMap;
        this.mapInteraction = mapInteraction;
        this.listener = listener;
        mapboxMap.addOnMapLongClickListener(this::onLongPress);
    }

    /** @return true when the tap put a picked-up snippet down */
    boolean handleTap(MarkerManager markerManager, LatLng point) {
        if (pickedUp == null) {
            return false;
        }
        OoiSnippet snippet = pickedUp;
        LatLng origin = pickedUpFrom;
        pickedUp = null;
        pickedUpFrom = null;
        listener.onSnippetDragged(snippet, point, origin);
        return true;
    }

    private boolean onLongPress(LatLng point) {
        if (pickedUp != null) {
            pickedUp = null;
            pickedUpFrom = null;
            return true;
        }
        MarkerManager markerManager = mapInteraction.getMarkerManager();
        TapResult result = markerManager != null ? markerManager.findAt(mapboxMap, point) : null;
        OoiSnippet snippet = result != null ? result.getSnippet() : null;
        if (snippet == null || snippet.getPoint() == null) {
            return false;
        }
        if (!listener.onSnippetLongPressed(snippet, point)) {
            pickedUp = snippet;
            pickedUpFrom = new LatLng(snippet.getPoint().getLatitude(), snippet.getPoint().getLongitude());
            mapInteraction.showSnippetMarker(snippet);
        }
        return true;
    }
}
