/*
 * Stand-in for the Mapbox Maps SDK (`com.mapbox.mapboxsdk`): the map a MapView delivers. It keeps
 * the camera (moved at once, or at the end of an animation's duration), the zoom and target limits,
 * the markers and which are selected, the style, and calls its listeners on camera moves and on
 * the taps the MapView hands it. Nothing is rendered but a plain background and the marker icons.
 */
package com.mapbox.mapboxsdk.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.android.gestures.RotateGestureDetector;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.location.LocationComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapboxMap {

    /** The SDK's zoom range. */
    private static final double MINIMUM_ZOOM = 0;
    private static final double MAXIMUM_ZOOM = 25.5;
    /** Touch slop around a marker without icon, in logical pixels. */
    private static final float DEFAULT_MARKER_SIZE = 24;

    private final MapView mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final Projection projection;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Marker> selectedMarkers = new ArrayList<>();
    private final List<OnCameraIdleListener> cameraIdleListeners = new CopyOnWriteArrayList<>();
    private final List<OnCameraMoveListener> cameraMoveListeners = new CopyOnWriteArrayList<>();
    private final List<OnCameraMoveStartedListener> cameraMoveStartedListeners = new CopyOnWriteArrayList<>();
    private final List<OnMapClickListener> mapClickListeners = new CopyOnWriteArrayList<>();
    private final List<OnMapLongClickListener> mapLongClickListeners = new CopyOnWriteArrayList<>();
    private final List<OnMoveListener> moveListeners = new CopyOnWriteArrayList<>();
    private final List<OnRotateListener> rotateListeners = new CopyOnWriteArrayList<>();

    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 0, 0, 0, new double[4]);
    private double minZoom = MINIMUM_ZOOM;
    private double maxZoom = MAXIMUM_ZOOM;
    private LatLngBounds targetBounds;
    private boolean debugActive;
    private Style style;
    private long nextMarkerId;
    private OnMarkerClickListener markerClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;
    private LocationComponent locationComponent;
    private Runnable pendingTransition;
    private CancelableCallback pendingCallback;

    MapboxMap(MapView mapView, MapboxMapOptions options) {
        this.mapView = mapView;
        this.projection = new Projection(this, mapView);
        // Only the camera is taken from the options here; the SDK also applies their zoom limits
        // and gesture settings when the map is made.
        if (options != null && options.getCamera() != null) {
            cameraPosition = clamp(CameraUpdateFactory.newCameraPosition(options.getCamera()).getCameraPosition(this));
        }
    }

    // region camera

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Projection getProjection() {
        return projection;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void moveCamera(CameraUpdate update) {
        moveCamera(update, null);
    }

    public void moveCamera(CameraUpdate update, CancelableCallback callback) {
        cancelTransitions();
        applyCamera(update.getCameraPosition(this), true);
        if (callback != null) {
            callback.onFinish();
        }
    }

    /** The camera reaches the new position when the duration is over, unless cancelled before. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        cancelTransitions();
        pendingCallback = callback;
        // Move listeners hear of the move once, when this runs at the end of the duration; the SDK
        // moves the camera and calls them frame by frame while the animation plays.
        pendingTransition = () -> {
            pendingTransition = null;
            pendingCallback = null;
            applyCamera(update.getCameraPosition(this), true);
            if (callback != null) {
                callback.onFinish();
            }
        };
        handler.postDelayed(pendingTransition, Math.max(0, durationMs));
    }

    public void cancelTransitions() {
        if (pendingTransition != null) {
            handler.removeCallbacks(pendingTransition);
            CancelableCallback callback = pendingCallback;
            pendingTransition = null;
            pendingCallback = null;
            if (callback != null) {
                callback.onCancel();
            }
        }
    }

    /**
     * The camera that shows the bounds whole inside the view less the padding (left, top, right,
     * bottom), keeping bearing and tilt (the fit ignores them); null before the view has a size.
     */
    public CameraPosition getCameraForLatLngBounds(LatLngBounds bounds, int[] padding) {
        int[] pad = padding != null ? padding : new int[4];
        double width = mapView.getWidth() - pad[0] - pad[2];
        double height = mapView.getHeight() - pad[1] - pad[3];
        if (mapView.getWidth() <= 0 || mapView.getHeight() <= 0) {
            return null;
        }
        double west = Projection.mercatorX(bounds.getLonWest());
        double east = Projection.mercatorX(bounds.getLonEast());
        double north = Projection.mercatorY(bounds.getLatNorth());
        double south = Projection.mercatorY(bounds.getLatSouth());
        double worldAtZero = projection.worldSize(0);
        double scale = Math.min(Math.max(1, width) / Math.max(1e-12, (east - west) * worldAtZero),
                Math.max(1, height) / Math.max(1e-12, (south - north) * worldAtZero));
        double zoom = Math.max(minZoom, Math.min(maxZoom, Math.log(scale) / Math.log(2)));
        // With the padding given, the target shows at the middle of the padded area.
        double x = (west + east) / 2;
        double y = (north + south) / 2;
        return new CameraPosition.Builder(cameraPosition)
                .target(new LatLng(Projection.latitude(y), Projection.longitude(x)))
                .zoom(zoom)
                .padding(pad[0], pad[1], pad[2], pad[3])
                .build();
    }

    public void setMinZoomPreference(double minZoom) {
        this.minZoom = Math.max(MINIMUM_ZOOM, Math.min(MAXIMUM_ZOOM, minZoom));
        applyCamera(cameraPosition, false);
    }

    public void setMaxZoomPreference(double maxZoom) {
        this.maxZoom = Math.max(MINIMUM_ZOOM, Math.min(MAXIMUM_ZOOM, maxZoom));
        applyCamera(cameraPosition, false);
    }

    public double getMinZoomLevel() {
        return minZoom;
    }

    public double getMaxZoomLevel() {
        return maxZoom;
    }

    /** Keeps the camera target inside the bounds from now on; null lifts the limit. */
    public void setLatLngBoundsForCameraTarget(LatLngBounds bounds) {
        targetBounds = bounds;
        applyCamera(cameraPosition, false);
    }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListeners.add(listener);
    }

    public void addOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListeners.add(listener);
    }

    public void addOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListeners.add(listener);
    }

    public void removeOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListeners.remove(listener);
    }

    /** A drag on the view begins. */
    void onGestureStarted() {
        cancelTransitions();
        for (OnCameraMoveStartedListener listener : cameraMoveStartedListeners) {
            listener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_API_GESTURE);
        }
        for (OnMoveListener listener : moveListeners) {
            listener.onMoveBegin(mapView.getGesturesManager().getMoveGestureDetector());
        }
    }

    /** A drag on the view ends: the move listeners hear of it, then the camera is idle. */
    void onGestureEnded() {
        for (OnMoveListener listener : moveListeners) {
            listener.onMoveEnd(mapView.getGesturesManager().getMoveGestureDetector());
        }
        onCameraIdle();
    }

    public void addOnMoveListener(OnMoveListener listener) {
        moveListeners.add(listener);
    }

    public void removeOnMoveListener(OnMoveListener listener) {
        moveListeners.remove(listener);
    }

    public void addOnRotateListener(OnRotateListener listener) {
        rotateListeners.add(listener);
    }

    public void removeOnRotateListener(OnRotateListener listener) {
        rotateListeners.remove(listener);
    }

    /** A two-finger rotation begins; refused while rotate gestures are off. */
    boolean onRotateBegin(RotateGestureDetector detector) {
        if (!uiSettings.isRotateGesturesEnabled()) {
            return false;
        }
        cancelTransitions();
        for (OnCameraMoveStartedListener listener : cameraMoveStartedListeners) {
            listener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_API_GESTURE);
        }
        for (OnRotateListener listener : rotateListeners) {
            listener.onRotateBegin(detector);
        }
        return true;
    }

    /** The map turns with the fingers: the bearing goes against the screen rotation. */
    void onRotate(RotateGestureDetector detector, float degreesSinceLast) {
        double bearing = ((cameraPosition.bearing - degreesSinceLast) % 360 + 360) % 360;
        applyCamera(new CameraPosition.Builder(cameraPosition).bearing(bearing).build(), false);
        for (OnRotateListener listener : rotateListeners) {
            listener.onRotate(detector);
        }
    }

    void onRotateEnd(RotateGestureDetector detector) {
        for (OnRotateListener listener : rotateListeners) {
            listener.onRotateEnd(detector);
        }
        onCameraIdle();
    }

    /** Sets the camera (clamped to the limits) and tells the move listeners, then the idle ones. */
    void applyCamera(CameraPosition position, boolean idle) {
        CameraPosition clamped = clamp(position);
        if (!clamped.equals(cameraPosition)) {
            cameraPosition = clamped;
            for (OnCameraMoveListener listener : cameraMoveListeners) {
                listener.onCameraMove();
            }
            mapView.onCameraChanged();
        }
        if (idle) {
            onCameraIdle();
        }
    }

    void onCameraIdle() {
        for (OnCameraIdleListener listener : cameraIdleListeners) {
            listener.onCameraIdle();
        }
    }

    /** A drag on the view: the map follows the finger. */
    void scrollBy(float dx, float dy) {
        PointF center = new PointF(projection.centerX(cameraPosition) + dx,
                projection.centerY(cameraPosition) + dy);
        LatLng target = projection.fromScreenLocation(center);
        applyCamera(new CameraPosition.Builder(cameraPosition).target(target).build(), false);
        for (OnMoveListener listener : moveListeners) {
            listener.onMove(mapView.getGesturesManager().getMoveGestureDetector());
        }
    }

    private CameraPosition clamp(CameraPosition position) {
        LatLng target = position.target;
        if (targetBounds != null && !targetBounds.contains(target)) {
            target = new LatLng(
                    Math.max(targetBounds.getLatSouth(), Math.min(targetBounds.getLatNorth(), target.getLatitude())),
                    Math.max(targetBounds.getLonWest(), Math.min(targetBounds.getLonEast(), target.getLongitude())));
        }
        return new CameraPosition.Builder(position)
                .target(target)
                .zoom(Math.max(minZoom, Math.min(maxZoom, position.zoom)))
                .build();
    }

    // endregion

    // region style and debug

    public void setStyle(Style.Builder builder) {
        if (style != null) {
            style.clear();
        }
        Style next = new Style(builder);
        style = next;
        handler.post(() -> {
            if (style == next && !mapView.isDestroyed()) {
                next.onDidFinishLoadingStyle();
                mapView.onDidFinishLoadingStyle();
            }
        });
    }

    /** The style once it has loaded, else null. */
    public Style getStyle() {
        return style != null && style.isFullyLoaded() ? style : null;
    }

    /** Draws the map view as it shows now into a bitmap, handed to the callback on the main thread. */
    public void snapshot(SnapshotReadyCallback callback) {
        handler.post(() -> {
            // mapView.draw also paints the view's children, so an open info window shows in this
            // snapshot; the SDK's snapshot is taken from its rendered map and leaves such views
            // out.
            Bitmap snapshot = Bitmap.createBitmap(Math.max(1, mapView.getWidth()), Math.max(1, mapView.getHeight()), Bitmap.Config.ARGB_8888);
            mapView.draw(new Canvas(snapshot));
            callback.onSnapshotReady(snapshot);
        });
    }

    public void setDebugActive(boolean debugActive) {
        // Only stored here; the SDK draws debug overlays, such as tile borders, over the map while
        // this is on.
        this.debugActive = debugActive;
    }

    public boolean isDebugActive() {
        return debugActive;
    }

    public LocationComponent getLocationComponent() {
        if (locationComponent == null) {
            locationComponent = new LocationComponent(this);
        }
        return locationComponent;
    }

    // endregion

    // region markers

    public Marker addMarker(MarkerOptions options) {
        // A marker added without an icon keeps a null icon here, so MapView.onDraw skips it,
        // though taps still find it within DEFAULT_MARKER_SIZE; the SDK gives such a marker its
        // default marker icon.
        Marker marker = options.getMarker();
        marker.setId(nextMarkerId++);
        markers.add(marker);
        mapView.invalidate();
        return marker;
    }

    public void removeMarker(Marker marker) {
        deselectMarker(marker);
        markers.remove(marker);
        mapView.invalidate();
    }

    /** Removes every marker. */
    public void clear() {
        deselectMarkers();
        markers.clear();
        mapView.invalidate();
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /** Selects the marker alone and shows its info window, if the adapter gives one. */
    public void selectMarker(Marker marker) {
        if (!markers.contains(marker) || selectedMarkers.contains(marker)) {
            return;
        }
        deselectMarkers();
        selectedMarkers.add(marker);
        View infoWindow = infoWindowAdapter != null ? infoWindowAdapter.getInfoWindow(marker) : null;
        if (infoWindow != null) {
            mapView.showInfoWindow(marker, infoWindow);
        }
    }

    public void deselectMarker(Marker marker) {
        if (selectedMarkers.remove(marker)) {
            mapView.hideInfoWindow(marker);
        }
    }

    public void deselectMarkers() {
        for (Marker marker : new ArrayList<>(selectedMarkers)) {
            deselectMarker(marker);
        }
    }

    public List<Marker> getSelectedMarkers() {
        return new ArrayList<>(selectedMarkers);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    void onInfoWindowClick(Marker marker) {
        if (infoWindowClickListener == null || !infoWindowClickListener.onInfoWindowClick(marker)) {
            deselectMarker(marker);
        }
    }

    /** The topmost marker whose icon (anchored at its bottom middle) covers the point, or null. */
    Marker markerAt(PointF point) {
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            PointF anchor = projection.toScreenLocation(marker.getPosition());
            Bitmap bitmap = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
            float size = DEFAULT_MARKER_SIZE * mapView.getPixelRatio();
            float width = bitmap != null ? bitmap.getWidth() : size;
            float height = bitmap != null ? bitmap.getHeight() : size;
            if (point.x >= anchor.x - width / 2 && point.x <= anchor.x + width / 2
                    && point.y >= anchor.y - height && point.y <= anchor.y) {
                return marker;
            }
        }
        return null;
    }

    // endregion

    // region taps

    public void addOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.add(listener);
    }

    public void removeOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.remove(listener);
    }

    public void addOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListeners.add(listener);
    }

    public void removeOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListeners.remove(listener);
    }

    /** A tap: a marker under it gets it first, else the selection is cleared and the map listeners get it. */
    void onTap(PointF point) {
        if (locationComponent != null && locationComponent.onMapTap(point)) {
            return;
        }
        Marker marker = markerAt(point);
        if (marker != null) {
            if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                selectMarker(marker);
            }
            return;
        }
        if (uiSettings.isDeselectMarkersOnTap()) {
            deselectMarkers();
        }
        LatLng latLng = projection.fromScreenLocation(point);
        for (OnMapClickListener listener : mapClickListeners) {
            if (listener.onMapClick(latLng)) {
                return;
            }
        }
    }

    void onLongPress(PointF point) {
        LatLng latLng = projection.fromScreenLocation(point);
        for (OnMapLongClickListener listener : mapLongClickListeners) {
            if (listener.onMapLongClick(latLng)) {
                return;
            }
        }
    }

    // endregion

    void onDestroy() {
        cancelTransitions();
        handler.removeCallbacksAndMessages(null);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_API_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 2;
        int REASON_API_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        boolean onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        boolean onInfoWindowClick(Marker marker);
    }

    public interface OnMoveListener {
        void onMoveBegin(MoveGestureDetector detector);

        void onMove(MoveGestureDetector detector);

        void onMoveEnd(MoveGestureDetector detector);
    }

    public interface OnRotateListener {
        void onRotateBegin(RotateGestureDetector detector);

        void onRotate(RotateGestureDetector detector);

        void onRotateEnd(RotateGestureDetector detector);
    }

    public interface CancelableCallback {
        void onCancel();

        void onFinish();
    }
}
