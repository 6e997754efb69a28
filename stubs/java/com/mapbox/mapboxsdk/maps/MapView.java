/*
 * Stand-in for the Mapbox Maps SDK (`com.mapbox.mapboxsdk`): the view that shows the map. No
 * renderer: it draws a plain background and the markers' icons, turns taps, long presses and drags
 * into the map's taps and camera moves, shows the selected marker's info window, and delivers the
 * map to getMapAsync once it has been laid out (at once when it already has been).
 */
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.mapbox.android.gestures.AndroidGesturesManager;
import com.mapbox.android.gestures.RotateGestureDetector;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MapView extends FrameLayout {

    private static final int BACKGROUND_COLOR = Color.rgb(0xEE, 0xEB, 0xE3);
    private static final String STATE_CAMERA = "mapbox_cameraPosition";

    private final MapboxMap mapboxMap;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> mapReadyCallbacks = new ArrayList<>();
    private final List<OnDidFinishLoadingStyleListener> styleListeners = new CopyOnWriteArrayList<>();
    private final Map<Marker, View> infoWindows = new HashMap<>();
    private final GestureDetector gestureDetector;
    private final AndroidGesturesManager gesturesManager;
    private final float pixelRatio;

    private boolean ready;
    private boolean destroyed;
    private boolean scrolling;
    private int maximumFps;

    public MapView(Context context) {
        this(context, (MapboxMapOptions) null);
    }

    public MapView(Context context, MapboxMapOptions options) {
        super(context);
        pixelRatio = context.getResources().getDisplayMetrics().density;
        mapboxMap = new MapboxMap(this, options);
        setWillNotDraw(false);
        setBackgroundColor(BACKGROUND_COLOR);
        // Only single taps, long presses and one-finger drags are read here; the SDK's map also
        // zooms on pinch and double tap and keeps the camera moving after a quick drag, none of
        // which this stub does.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                mapboxMap.onTap(new PointF(e.getX(), e.getY()));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                mapboxMap.onLongPress(new PointF(e.getX(), e.getY()));
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!mapboxMap.getUiSettings().isScrollGesturesEnabled()) {
                    return false;
                }
                if (!scrolling) {
                    scrolling = true;
                    mapboxMap.onGestureStarted();
                }
                mapboxMap.scrollBy(distanceX, distanceY);
                return true;
            }
        });
    }

    /** Two-finger rotations go to the map; drags stay with the plain detector above. */
    {
        gesturesManager = new AndroidGesturesManager(getContext());
        gesturesManager.setRotateGestureListener(new RotateGestureDetector.SimpleOnRotateGestureListener() {
            @Override
            public boolean onRotateBegin(RotateGestureDetector detector) {
                return mapboxMap.onRotateBegin(detector);
            }

            @Override
            public boolean onRotate(RotateGestureDetector detector, float degreesSinceLast, float degreesSinceFirst) {
                mapboxMap.onRotate(detector, degreesSinceLast);
                return true;
            }

            @Override
            public void onRotateEnd(RotateGestureDetector detector, float velocityX, float velocityY, float angularVelocity) {
                mapboxMap.onRotateEnd(detector);
            }
        });
    }

    AndroidGesturesManager getGesturesManager() {
        return gesturesManager;
    }

    // region lifecycle

    /** Takes back the camera a saved state holds. */
    public void onCreate(Bundle savedInstanceState) {
        CameraPosition saved = savedInstanceState != null ? readCamera(savedInstanceState.getDoubleArray(STATE_CAMERA)) : null;
        if (saved != null) {
            mapboxMap.applyCamera(saved, false);
        }
    }

    private static CameraPosition readCamera(double[] values) {
        return values == null ? null : new CameraPosition.Builder()
                .target(new LatLng(values[0], values[1])).zoom(values[2]).tilt(values[3]).bearing(values[4])
                .build();
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        outState.putDoubleArray(STATE_CAMERA, new double[]{camera.target.getLatitude(),
                camera.target.getLongitude(), camera.zoom, camera.tilt, camera.bearing});
    }

    /**
     * This and the other lifecycle calls up to onLowMemory do nothing here, as nothing renders; in
     * the SDK they start, pause, stop and trim its renderer, so the host must still forward them.
     */
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        destroyed = true;
        mapReadyCallbacks.clear();
        styleListeners.clear();
        handler.removeCallbacksAndMessages(null);
        mapboxMap.onDestroy();
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    public void setMaximumFps(int maximumFps) {
        // Only stored: nothing here draws frame by frame, while the SDK caps its render rate with
        // this value.
        this.maximumFps = maximumFps;
    }

    // endregion

    // region map delivery and style

    public void getMapAsync(OnMapReadyCallback callback) {
        if (ready) {
            callback.onMapReady(mapboxMap);
        } else {
            mapReadyCallbacks.add(callback);
        }
    }

    public void addOnDidFinishLoadingStyleListener(OnDidFinishLoadingStyleListener listener) {
        styleListeners.add(listener);
    }

    public void removeOnDidFinishLoadingStyleListener(OnDidFinishLoadingStyleListener listener) {
        styleListeners.remove(listener);
    }

    void onDidFinishLoadingStyle() {
        for (OnDidFinishLoadingStyleListener listener : styleListeners) {
            listener.onDidFinishLoadingStyle();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (!ready && w > 0 && h > 0) {
            handler.post(this::deliverMap);
        }
        onCameraChanged();
    }

    private void deliverMap() {
        if (ready || destroyed) {
            return;
        }
        ready = true;
        List<OnMapReadyCallback> callbacks = new ArrayList<>(mapReadyCallbacks);
        mapReadyCallbacks.clear();
        for (OnMapReadyCallback callback : callbacks) {
            callback.onMapReady(mapboxMap);
        }
    }

    // endregion

    // region drawing and touches

    float getPixelRatio() {
        return pixelRatio;
    }

    void onCameraChanged() {
        for (Map.Entry<Marker, View> entry : infoWindows.entrySet()) {
            placeInfoWindow(entry.getKey(), entry.getValue());
        }
        invalidate();
    }

    void showInfoWindow(Marker marker, View infoWindow) {
        hideInfoWindow(marker);
        infoWindows.put(marker, infoWindow);
        infoWindow.setOnClickListener(v -> mapboxMap.onInfoWindowClick(marker));
        addView(infoWindow, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        placeInfoWindow(marker, infoWindow);
    }

    void hideInfoWindow(Marker marker) {
        View infoWindow = infoWindows.remove(marker);
        if (infoWindow != null) {
            removeView(infoWindow);
        }
    }

    /** Above the marker's icon, centred on it. */
    private void placeInfoWindow(Marker marker, View infoWindow) {
        if (infoWindow.getWidth() == 0) {
            infoWindow.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        }
        PointF anchor = mapboxMap.getProjection().toScreenLocation(marker.getPosition());
        Bitmap icon = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
        int iconHeight = icon != null ? icon.getHeight() : 0;
        infoWindow.setX(anchor.x - infoWindow.getMeasuredWidth() / 2f);
        infoWindow.setY(anchor.y - iconHeight - infoWindow.getMeasuredHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Marker marker : mapboxMap.getMarkers()) {
            Bitmap icon = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
            LatLng position = marker.getPosition();
            if (icon != null && position != null) {
                PointF anchor = mapboxMap.getProjection().toScreenLocation(position);
                canvas.drawBitmap(icon, anchor.x - icon.getWidth() / 2f, anchor.y - icon.getHeight(), null);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!ready) {
            return false;
        }
        gesturesManager.onTouchEvent(event);
        boolean handled = gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scrolling) {
            scrolling = false;
            mapboxMap.onGestureEnded();
        }
        return handled;
    }

    // endregion

    public interface OnDidFinishLoadingStyleListener {
        void onDidFinishLoadingStyle();
    }
}
