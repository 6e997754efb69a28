/*
 * Combines a floating action button that turns with the compass bearing and an outer image that
 * turns with the map rotation and sits over the button's content area. Any map rotation that is
 * not a multiple of 360 shrinks the button to 75%, and a rotation back to north restores it; the
 * scaledDown flag keeps either animation from restarting on repeated calls.
 */
package com.zendelix.showcase.map;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.zendelix.framework.util.DisplayUtils;

import com.zendelix.showcase.R;

public class FabCompass extends FrameLayout {

    private ImageView outerImage;
    private FloatingActionButton fab;
    /**
     * Reused by every getContentRect call.
     */
    private Rect fabBounds;
    private boolean scaledDown;

    public FabCompass(@NonNull Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initView(context);
    }

    private void initView(@NonNull final Context context) {
        fabBounds = new Rect();
        scaledDown = false;

        inflate(context, R.layout.view_fab_compass, this);
        fab = findViewById(R.id.fab);
        outerImage = findViewById(R.id.image_view_outer);
        // Stays hidden until the first setMapRotation call positions it over the button.
        outerImage.setVisibility(GONE);

        // To be able to determine sizes correctly, the view must be rendered once
        fab.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Runs once: the image becomes 24dp narrower and shorter than the measured button
                // and is raised by 6dp, then the listener removes itself. A 56dp button gets a
                // 32dp image.
                ViewGroup.LayoutParams params = outerImage.getLayoutParams();
                params.width = fab.getWidth() - DisplayUtils.dpToPx(context, 24);
                params.height = fab.getHeight() - DisplayUtils.dpToPx(context, 24);
                outerImage.setLayoutParams(params);
                outerImage.setTranslationY(-DisplayUtils.dpToPx(context, 6));
                fab.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    private void scaleDown() {
        if (scaledDown) {
            return;
        }
        scaledDown = true;
        fab.animate().scaleX(0.75f).scaleY(0.75f).start();
    }

    private void scaleUp() {
        if (!scaledDown) {
            return;
        }
        scaledDown = false;
        fab.animate().scaleX(1.0f).scaleY(1.0f).start();
    }

    public boolean isScaledDown() {
        return scaledDown;
    }

    public void setCompassRotation(int bearing) {
        fab.setRotation(bearing);
    }

    public void setMapRotation(int rotation) {
        updateOuterImageLayout();
        outerImage.setRotation(rotation);
        // Math.abs lets negative angles count: -360 and 720 both give 0 and restore full size,
        // while 90 or -45 shrink it.
        if (Math.abs(rotation) % 360 == 0) {
            scaleUp();
        } else {
            scaleDown();
        }
    }

    private void updateOuterImageLayout() {
        // The left and top of the button's content rect become the image's start and top margins.
        fab.getContentRect(fabBounds);
        MarginLayoutParams outerImageParams = (MarginLayoutParams) outerImage.getLayoutParams();
        outerImageParams.setMarginStart(fabBounds.left);
        outerImageParams.topMargin = fabBounds.top;
        outerImage.setLayoutParams(outerImageParams);
        outerImage.setVisibility(VISIBLE);
    }

    @Override
    public void setBackgroundTintList(ColorStateList list) {
        fab.setBackgroundTintList(list);
    }
}
