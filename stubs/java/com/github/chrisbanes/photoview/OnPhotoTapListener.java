/*
 * Stand-in for PhotoView (`com.github.chrisbanes.photoview`, not served by Maven Central): the tap
 * callback.
 */
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {

    /** x and y are the tap's place relative to the view, from 0 to 1. */
    void onPhotoTap(ImageView view, float x, float y);
}
