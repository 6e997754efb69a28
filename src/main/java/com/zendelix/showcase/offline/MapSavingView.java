package com.zendelix.showcase.offline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.zendelix.framework.util.DisplayUtils;
import com.zendelix.showcase.framework.LayoutHelper;

import com.zendelix.showcase.R;

/**
 * Helper view for saving offline maps
 */
@SuppressWarnings({"WeakerAccess"})
public class MapSavingView extends View {

    private Paint paint;
    private int handleRadius;
    private int handlePadding;
    private PorterDuffXfermode clearMode;
    private Rect savingRect;
    private int[] savingRectCoords;
    // Inset bounds: view padding plus handleRadius + handlePadding on every side, so a handle
    // circle drawn at a corner stays inside the view. Touch points are clamped to them.
    private int top, bottom, left, right;
    private Corner touchedCorner;
    private enum Corner {TOP_LEFT, BOTTOM_RIGHT}
    private OnSavingRectChangedListener listener;

    public interface OnSavingRectChangedListener {
        void onSavingRectChanged(Rect rectAbsolute);
    }

    public MapSavingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize(context);
    }

    private void initialize(Context context) {

        int bevel = DisplayUtils.dpToPx(context, 2);
        handleRadius = DisplayUtils.dpToPx(context, 16);
        handlePadding = DisplayUtils.dpToPx(context, 5);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(bevel);

        clearMode = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);

        // disable force dark
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Keeps the system from recoloring the overlay, so the handles stay white, or black in
            // dark mode.
            setForceDarkAllowed(false);

            if (LayoutHelper.isDarkMode(context)) {
                paint.setColor(Color.BLACK);
            }
        }

        resetSavingRect();
    }

    // Runs from initialize(), before any size is known, so the bounds are still 0 here.
    // onSizeChanged replaces the array once the view has a size.
    private void resetSavingRect() {
        savingRect = new Rect();
        savingRectCoords = new int[]{
                left + handleRadius + handlePadding,
                top + handleRadius + handlePadding,
                right - handleRadius - handlePadding,
                bottom - handleRadius - handlePadding
        };
    }

    public void setOnSavingRectChangedListener(OnSavingRectChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // With 16dp + 5dp at density 2 this is 42px: a 1080px-wide view without padding gives left
        // 42 and right 1038.
        int halfStroke = handleRadius + handlePadding;
        this.left = getPaddingLeft() + halfStroke;
        this.top = getPaddingTop() + halfStroke;
        this.right = w - getPaddingRight() - halfStroke;
        this.bottom = h - getPaddingBottom() - halfStroke;

        // A fresh array resets the selection to the full inset area on every size change,
        // discarding any earlier drag.
        savingRectCoords = new int[]{
                left, top, right, bottom
        };
        savingRect.set(left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // savingRect catches up with savingRectCoords here and in notifyListener. nearestCorner and
        // getAbsoluteSavingRect read savingRect, so they see the rectangle as last synced.
        savingRect.set(savingRectCoords[0], savingRectCoords[1], savingRectCoords[2], savingRectCoords[3]);

        canvas.drawColor(ContextCompat.getColor(getContext(), R.color.oa_save_map_shadow));
        // CLEAR punches the selection out of the shadow. The mode must be reset to null before the
        // handles are drawn, or they would be cleared too.
        paint.setXfermode(clearMode);
        canvas.drawRect(savingRect, paint);

        // If the rectangle isn't initialized we don't want to draw anything.
        if (savingRect.width() != 0 && savingRect.height() != 0) {

            paint.setXfermode(null);

            // Upper handle
            canvas.drawCircle(
                    savingRectCoords[0],
                    savingRectCoords[1],
                    handleRadius,
                    paint
            );

            // Lower handle
            canvas.drawCircle(
                    savingRectCoords[2],
                    savingRectCoords[3],
                    handleRadius,
                    paint
            );
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int evX = (int) event.getX();
        int evY = (int) event.getY();

        // if event is out of bounds, take a valid point.
        evX = Math.max(left, Math.min(evX, right));
        // Clamping keeps every corner inside the inset bounds, so a drag past the edge pins the
        // handle at the edge.
        evY = Math.max(top, Math.min(evY, bottom));

        switch (event.getAction()) {

            // start checking, which action should be carried out
            case MotionEvent.ACTION_DOWN:

                // we only want to do something, if the user touched the drag handles, otherwise let the
                // touch event pass through
                if (!isNearHandle(evX, evY)) {
                    // Returning false on ACTION_DOWN means this view gets no further events of the
                    // gesture, so touches away from the handles reach the views below.
                    return false;
                }

                touchedCorner = nearestCorner(evX, evY);

                return true;

            case MotionEvent.ACTION_MOVE:

                // let's say, this is the minimum square edge's length
                int limit = handleRadius + handlePadding;

                // no corner chosen yet, take the nearest one
                if (touchedCorner == null) {
                    // getAction() is not masked, so pointer down/up events fall into default and
                    // clear the corner. The next move then picks the nearest one again.
                    touchedCorner = nearestCorner(evX, evY);
                }

                // Resize the top-left rectangle corner to the current touch position
                if (touchedCorner == Corner.TOP_LEFT) {
                    // Each axis is checked separately. A coordinate only moves if it stays
                    // strictly more than limit short of the opposite corner, so one axis can
                    // follow the finger while the other holds.
                    if (savingRectCoords[2] > evX && Math.abs(savingRectCoords[2] - evX) > limit) {
                        savingRectCoords[0] = evX;
                    }
                    if (savingRectCoords[3] > evY && Math.abs(savingRectCoords[3] - evY) > limit) {
                        savingRectCoords[1] = evY;
                    }

                    // notifyListener refreshes savingRect first, so the reported rectangle
                    // includes this move.
                    notifyListener();
                    invalidate();
                }

                // Resize the bottom-right rectangle corner to the current touch position
                else if (touchedCorner == Corner.BOTTOM_RIGHT) {
                    if (savingRectCoords[0] < evX && Math.abs(savingRectCoords[0] - evX) > limit) {
                        savingRectCoords[2] = evX;
                    }
                    if (savingRectCoords[1] < evY && Math.abs(savingRectCoords[1] - evY) > limit) {
                        savingRectCoords[3] = evY;
                    }

                    notifyListener();
                    invalidate();
                }

                return true;

            // reset the whole algorithm for the next touch event
            default:
                // Covers ACTION_UP, ACTION_CANCEL and anything else. It still returns true so the
                // view keeps receiving events.
                touchedCorner = null;
                return true;
        }
    }

    private void notifyListener() {
        savingRect.set(savingRectCoords[0], savingRectCoords[1], savingRectCoords[2], savingRectCoords[3]);
        if (listener != null) {
            listener.onSavingRectChanged(getAbsoluteSavingRect());
        }
    }

    /**
     * Check, if movements will be started.
     *
     * @param evX current x position
     * @param evY current y position
     * @return true/false if movements are allowed
     */
    private boolean isNearHandle(int evX, int evY) {

        double distUpper = Math.sqrt(Math.pow(evX - savingRectCoords[0], 2)
                + Math.pow(evY - savingRectCoords[1], 2));

        double distLower = Math.sqrt(Math.pow(evX - savingRectCoords[2], 2)
                + Math.pow(evY - savingRectCoords[3], 2));

        // give the handles a more generous touch area
        double epsilon = handleRadius * 1.8;

        return distUpper <= epsilon || distLower <= epsilon;
    }

    /**
     * Get the nearest corner.
     *
     * @param evX current x position
     * @param evY current y position
     * @return corner enum
     */
    private Corner nearestCorner(int evX, int evY) {

        double distLeftTop = Math.sqrt(Math.pow(evX - savingRect.left, 2)
                + Math.pow(evY - savingRect.top, 2));

        double distBottomRight = Math.sqrt(Math.pow(evX - savingRect.right, 2)
                + Math.pow(evY - savingRect.bottom, 2));

        // Equal distances resolve to TOP_LEFT.
        return distLeftTop <= distBottomRight ? Corner.TOP_LEFT : Corner.BOTTOM_RIGHT;
    }

    protected Rect getAbsoluteSavingRect() {

        Rect viewInWindow = new Rect();
        // getGlobalVisibleRect gives the visible part of this view in window coordinates. The
        // selection is offset by its top-left corner.
        getGlobalVisibleRect(viewInWindow);

        Rect screenRect = new Rect();
        screenRect.top = viewInWindow.top + savingRect.top;
        screenRect.left = viewInWindow.left + savingRect.left;
        screenRect.bottom = screenRect.top + savingRect.height();
        screenRect.right = screenRect.left + savingRect.width();

        return screenRect;
    }
}
