package com.zendelix.showcase.framework;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.StringRes;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.zendelix.framework.util.ScreenMetrics;
import com.zendelix.showcase.R;

/**
 * Layout decisions that depend on orientation, multi-window mode, screen width and dark mode, the
 * widths of the side pane and the content beside it, snackbars, and small views built in code
 * (dividers, separators, buttons, labels).
 */
public class LayoutHelper {

    /** Share of the screen width that a side pane (or a sheet in landscape) takes. */
    private static final float PANE_WIDTH_FRACTION = 0.4f;

    /** Smallest screen width (dp) from which on a screen counts as large (tablets). */
    private static final int LARGE_SCREEN_MIN_WIDTH_DP = 600;

    /** Share of the screen width the padding of centred content takes on each side in two-pane layouts. */
    private static final int HORIZONTAL_PADDING_DIVISOR = 10;

    private LayoutHelper() {
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * True while the activity shares the screen with another app (multi-window, API 24+).
     */
    public static boolean isSplitScreen(Activity activity) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode();
    }

    /**
     * The width of a side pane in pixels, e.g. 768 px on a 1920 px wide screen.
     */
    public static int getFractionWidth(Context context) {
        // The result is rounded, not truncated.
        return Math.round(ScreenMetrics.from(context).width() * PANE_WIDTH_FRACTION);
    }

    /**
     * Keeps the system's force-dark (API 29+) off the view, so customer colours stay as they are.
     * Does nothing for a null view, e.g. a layout without an app bar.
     */
    public static void applyForceDark(View view) {
        if (view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            view.setForceDarkAllowed(false);
        }
    }

    /**
     * True while the app shows its dark theme (system night mode).
     */
    public static boolean isDarkMode(Context context) {
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * True on tablets: the smallest screen width is 600 dp or more.
     */
    public static boolean isLargeScreen(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= LARGE_SCREEN_MIN_WIDTH_DP;
    }

    /**
     * True while the layout has two panes: content in a side pane of {@link #getFractionWidth} beside
     * the map, i.e. in landscape and not sharing the screen with another app. False without activity.
     */
    public static boolean needsSidePadding(Activity activity) {
        return activity != null && isLandscape(activity) && !isSplitScreen(activity);
    }

    /**
     * The width in pixels left for the content beside the side pane.
     */
    public static int getContentWidth(Context context) {
        // e.g. 1920 − 768 = 1152 px.
        return ScreenMetrics.from(context).width() - getFractionWidth(context);
    }

    /**
     * The padding on each side of content that spans the screen: a tenth of the screen width in
     * two-pane layouts (e.g. 192 px on a 1920 px wide screen), none otherwise.
     */
    public static int getHorizontalPadding(Activity activity) {
        // Integer division truncates, e.g. 1925 / 10 = 192.
        return needsSidePadding(activity) ? ScreenMetrics.from(activity).width() / HORIZONTAL_PADDING_DIVISOR : 0;
    }

    /**
     * Moves the view's content out from under the side pane while the layout has two panes.
     */
    public static void setSidePadding(Activity activity, View view) {
        // The padding goes on exactly when the layout has two panes.
        setSidePadding(activity, view, !needsSidePadding(activity));
    }

    /**
     * @param noPadding true to take the side padding away (e.g. while a map sheet covers the screen)
     */
    public static void setSidePadding(Activity activity, View view, boolean noPadding) {
        if (activity == null || view == null) {
            return;
        }
        // The start padding is set to the pane width, not added to the padding that was there.
        int start = noPadding ? 0 : getFractionWidth(activity);
        // Relative padding puts the space on the right in RTL layouts. Top, end and bottom stay as
        // they were.
        view.setPaddingRelative(start, view.getPaddingTop(), view.getPaddingEnd(), view.getPaddingBottom());
    }

    /** Gives the view the whole width of its parent. */
    public static void setFullWidth(View view, int gravity) {
        setWidth(view, ViewGroup.LayoutParams.MATCH_PARENT, gravity);
    }

    /** Gives the view the side pane's width ({@link #getFractionWidth}). */
    public static void setFractionWidth(View view, int gravity) {
        setWidth(view, getFractionWidth(view.getContext()), gravity);
    }

    /** Gives the view the width beside the side pane ({@link #getContentWidth}). */
    public static void setRemainingWidth(View view, int gravity) {
        setWidth(view, getContentWidth(view.getContext()), gravity);
    }

    private static void setWidth(View view, int width, int gravity) {
        if (view == null) {
            return;
        }
        // A view without layout params (not added yet) gets FrameLayout params, full height.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        params.width = width;
        // Gravity is set only for these three parent types; with other params only the width
        // changes.
        if (params instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) params).gravity = gravity;
        } else if (params instanceof CoordinatorLayout.LayoutParams) {
            ((CoordinatorLayout.LayoutParams) params).gravity = gravity;
        } else if (params instanceof LinearLayout.LayoutParams) {
            ((LinearLayout.LayoutParams) params).gravity = gravity;
        }
        // Setting the params again makes the view lay out anew after they were changed in place.
        view.setLayoutParams(params);
    }

    /**
     * Makes a full-screen image two thirds as tall as the screen is wide, at most as tall as the
     * screen (e.g. 720 px on a 1080 px wide phone).
     */
    public static void setImageHeightToScreen(View view) {
        if (view == null) {
            return;
        }
        ScreenMetrics metrics = ScreenMetrics.from(view.getContext());
        // Integer math: 1080 * 2 / 3 = 720. In landscape, e.g. 2400 × 1080, 1600 is capped to
        // 1080.
        int height = Math.min(metrics.width() * 2 / 3, metrics.height());
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        }
        params.height = height;
        view.setLayoutParams(params);
    }

    /**
     * Sets how an app bar child scrolls (AppBarLayout.LayoutParams SCROLL_FLAG_*; 0 pins it). Does
     * nothing for a view outside an app bar.
     */
    public static void setScrollFlags(View view, int scrollFlags) {
        // Also false when the view has no layout params.
        if (view != null && view.getLayoutParams() instanceof AppBarLayout.LayoutParams) {
            AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) view.getLayoutParams();
            params.setScrollFlags(scrollFlags);
            // Setting the params again applies the new flags.
            view.setLayoutParams(params);
        }
    }

    /**
     * Whether the map's buttons follow the map's background colour; in dark mode they keep the dark
     * theme's colours.
     */
    public static boolean useTintedButtons(Context context) {
        return !isDarkMode(context);
    }

    // region snackbars

    /**
     * Colours the snackbar's message and action.
     */
    public static void setSnackbarTextColors(Snackbar snackbar, @ColorRes int textColor, @ColorRes int actionColor) {
        if (snackbar == null) {
            return;
        }
        Context context = snackbar.getContext();
        // The message view is looked up by Material's id; if it is not there the colour is left
        // alone.
        TextView text = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        if (text != null) {
            text.setTextColor(ContextCompat.getColor(context, textColor));
        }
        snackbar.setActionTextColor(ContextCompat.getColor(context, actionColor));
    }

    /**
     * Lets the snackbar's message take up to {@code maxLines} lines.
     */
    public static void setMaxLines(Snackbar snackbar, int maxLines) {
        if (snackbar == null) {
            return;
        }
        TextView text = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        if (text != null) {
            text.setMaxLines(maxLines);
        }
    }

    /**
     * A snackbar with a spinning progress indicator before the message, e.g. while a sync runs,
     * shown.
     *
     * @param indefinite true to keep it until dismissed, false for a long snackbar
     */
    public static Snackbar makeProgressSnackbar(Context context, View view, String message, boolean indefinite) {
        Snackbar snackbar = Snackbar.make(view, message, indefinite ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG);
        // The parent of the message is the snackbar's content row, so the spinner sits beside the
        // message.
        ViewGroup content = (ViewGroup) snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text).getParent();
        ProgressBar progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        progress.setId(R.id.framework_snackbar_progress);
        // 24 dp in pixels, e.g. 72 px at density 3.
        int size = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, context.getResources().getDisplayMetrics()));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.gravity = Gravity.CENTER_VERTICAL;
        // Index 0 puts the spinner before the message.
        content.addView(progress, 0, params);
        // The snackbar is already shown when it is returned.
        snackbar.show();
        return snackbar;
    }

    /**
     * Changes the message and the duration of a snackbar (e.g. one from {@link #makeProgressSnackbar})
     * and shows it again.
     */
    public static void updateSnackbar(Snackbar snackbar, String message, boolean indefinite) {
        snackbar.setText(message);
        snackbar.setDuration(indefinite ? Snackbar.LENGTH_INDEFINITE : Snackbar.LENGTH_LONG);
        // show() on a snackbar already shown applies the new duration.
        snackbar.show();
    }

    /**
     * The snackbar of a state that lasts (e.g. the recorder's "GPS signal weak"): shown until
     * dismissed, red for an error, lifted above a bottom inset of {@code insetHeight} pixels. It is
     * not shown yet.
     */
    public static Snackbar createStatusSnackbar(Context context, View view, String message, boolean isError, int insetHeight) {
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_INDEFINITE);
        // Creating and updating share one code path, so both look the same.
        updateStatusSnackbar(snackbar, message, isError, insetHeight);
        return snackbar;
    }

    public static void updateStatusSnackbar(Snackbar snackbar, String message, boolean isError, int insetHeight) {
        snackbar.setText(message);
        snackbar.setBackgroundTint(isError ? ContextCompat.getColor(snackbar.getContext(), R.color.framework_status_error)
                : ContextCompat.getColor(snackbar.getContext(), R.color.framework_status_info));
        // White text on both the error and the info background.
        snackbar.setTextColor(Color.WHITE);
        View view = snackbar.getView();
        // The inset replaces the bottom padding; the other sides keep theirs.
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), insetHeight);
    }

    // endregion

    // region views built in code

    /**
     * Adds a one-pixel divider line at the end of the container.
     *
     * @return the divider
     */
    public static View addDivider(Context context, ViewGroup container) {
        View divider = new View(context);
        divider.setBackgroundColor(ContextCompat.getColor(context, R.color.framework_divider));
        // The height comes from the divider dimension; the same margin goes above and below.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                context.getResources().getDimensionPixelSize(R.dimen.framework_divider_height));
        int margin = context.getResources().getDimensionPixelSize(R.dimen.framework_content_margin);
        params.setMargins(0, margin, 0, margin);
        // The margins apply when the container is a LinearLayout.
        container.addView(divider, params);
        return divider;
    }

    public static void addViewWithParams(ViewGroup container, View view, ViewGroup.LayoutParams params) {
        container.addView(view, params);
    }

    /** A horizontal row for labels and buttons (e.g. the actions under a map snippet). */
    public static LinearLayout createHorizontalLayout(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        // The layout params are set up front, so adding the row with plain addView keeps full
        // width and wrapped height.
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    /** A row that puts its buttons at its end, padded like the content. */
    public static LinearLayout createButtonContainer(Context context) {
        LinearLayout layout = createHorizontalLayout(context);
        // Replaces the vertical centring of createHorizontalLayout with end plus centre.
        layout.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        int margin = context.getResources().getDimensionPixelSize(R.dimen.framework_content_margin);
        layout.setPadding(margin, 0, margin, 0);
        return layout;
    }

    /** A borderless text button with the text of the resource. */
    public static Button createButton(Context context, @StringRes int text) {
        // The third argument is a style attribute, so the button takes the theme's borderless
        // style.
        Button button = new Button(context, null, android.R.attr.borderlessButtonStyle);
        button.setText(text);
        return button;
    }

    /** A one-pixel vertical line between two entries of a row. */
    public static View createVerticalSeparator(Context context) {
        View separator = new View(context);
        separator.setBackgroundColor(ContextCompat.getColor(context, R.color.framework_divider));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                context.getResources().getDimensionPixelSize(R.dimen.framework_divider_height), ViewGroup.LayoutParams.MATCH_PARENT);
        // The small margin, not the content margin, keeps the line clear of the row's top and
        // bottom edges.
        int margin = context.getResources().getDimensionPixelSize(R.dimen.framework_small_margin);
        params.setMargins(0, margin, 0, margin);
        separator.setLayoutParams(params);
        return separator;
    }

    /** A clickable label in the accent colour with the text of the resource. */
    public static TextView createLabelViewFromResource(Context context, @StringRes int text) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextColor(ContextCompat.getColor(context, R.color.customer_colors__group_b));
        int margin = context.getResources().getDimensionPixelSize(R.dimen.framework_content_margin);
        // Vertical padding is half the margin, e.g. 16 px sides and 8 px top and bottom.
        label.setPadding(margin, margin / 2, margin, margin / 2);
        label.setGravity(Gravity.CENTER);
        // The label is clickable but gets no listener here; the caller sets it.
        label.setClickable(true);
        return label;
    }

    // endregion

    // region Detail page sections

    /**
     * Adds a header with the description below it; the view shows only once the description has
     * text. With topSeparator the line above it shows too.
     */
    public static com.zendelix.showcase.content.verbose.views.HeaderDescriptionView addDescriptionHeader(Context context, ViewGroup container, @StringRes int header, String description, boolean topSeparator) {
        com.zendelix.showcase.content.verbose.views.HeaderDescriptionView view = new com.zendelix.showcase.content.verbose.views.HeaderDescriptionView(context);
        // The header, separator and description are set before the view is added.
        view.setHeader(header);
        view.setTopSeparatorEnabled(topSeparator);
        view.setDescription(description);
        container.addView(view);
        return view;
    }

    /** A header with its description text and no separator above. */
    public static com.zendelix.showcase.content.verbose.views.HeaderDescriptionView addHeaderWithText(Context context, ViewGroup container, @StringRes int header, String description) {
        return addDescriptionHeader(context, container, header, description, false);
    }

    /** A header over the entries of a list (such as recommended books), one a line; no description when there are none. */
    public static com.zendelix.showcase.content.verbose.views.HeaderDescriptionView addHeaderWithText(Context context, ViewGroup container, @StringRes int header, java.util.List<String> entries) {
        return addHeaderWithText(context, container, header, joinLines(entries));
    }

    /** Like addDescriptionHeader, with the entries of a list as the description, one a line. */
    public static com.zendelix.showcase.content.verbose.views.HeaderDescriptionView addDescriptionHeader(Context context, ViewGroup container, @StringRes int header, java.util.List<String> entries, boolean topSeparator) {
        return addDescriptionHeader(context, container, header, joinLines(entries), topSeparator);
    }

    private static String joinLines(java.util.List<String> entries) {
        // A null or empty list gives null, not "", so the view gets no description.
        return entries == null || entries.isEmpty() ? null : android.text.TextUtils.join("\n", entries);
    }

    /** Like addDescriptionHeader, with the header given as text. */
    public static com.zendelix.showcase.content.verbose.views.HeaderDescriptionView addHeaderAndDescription(Context context, ViewGroup container, String header, String description, boolean topSeparator) {
        com.zendelix.showcase.content.verbose.views.HeaderDescriptionView view = new com.zendelix.showcase.content.verbose.views.HeaderDescriptionView(context);
        view.setHeader(header);
        view.setTopSeparatorEnabled(topSeparator);
        view.setDescription(description);
        container.addView(view);
        return view;
    }

    /** A header with its description on the given background colour. */
    public static com.zendelix.showcase.content.verbose.views.HeaderDescriptionView addHeaderWithDescription(Context context, ViewGroup container, @StringRes int header, String description, @ColorRes int background) {
        com.zendelix.showcase.content.verbose.views.HeaderDescriptionView view = addHeaderWithText(context, container, header, description);
        // The header is added by addHeaderWithText first; the colour is set afterwards on the view
        // it returns.
        view.setBackgroundColor(ContextCompat.getColor(context, background));
        return view;
    }

    /** Adds a row with the icon and the text of the resources. */
    public static TextView addSelectionButtonFromResource(Context context, ViewGroup container, @StringRes int text, @androidx.annotation.DrawableRes int icon) {
        TextView row = new TextView(context);
        row.setText(text);
        // The icon goes at the start, which is the right in RTL layouts.
        row.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0);
        int margin = context.getResources().getDimensionPixelSize(R.dimen.framework_content_margin);
        // The gap between icon and text is the content margin.
        row.setCompoundDrawablePadding(margin);
        row.setPadding(margin, margin / 2, margin, margin / 2);
        row.setGravity(Gravity.CENTER_VERTICAL);
        container.addView(row);
        return row;
    }

    /** Adds the ad slot of a detail page for the object and asks it to load. */
    public static com.zendelix.showcase.framework.views.AdMobView addAdMobView(androidx.fragment.app.Fragment fragment, ViewGroup container, com.zendelix.sdk.objects.ooi.verbose.OoiDetailed detailed) {
        com.zendelix.showcase.framework.views.AdMobView adView = new com.zendelix.showcase.framework.views.AdMobView(fragment.requireContext(), AdManager.AdOrigin.EXTERNAL_SMALL, false);
        container.addView(adView);
        // The ad view is added to the container before it is asked to load.
        adView.load();
        return adView;
    }

    // endregion
}
