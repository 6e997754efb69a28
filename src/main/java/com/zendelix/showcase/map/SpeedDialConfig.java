package com.zendelix.showcase.map;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.zendelix.framework.util.DisplayUtils;

import com.zendelix.showcase.R;

/**
 * Settings for the map speed dial. Boxed fields use null for "not set"; the int arrays and
 * anchorId use -1.
 */
public class SpeedDialConfig {
    public final boolean enabled;
    /**
     * Both arrays have four slots, but only margins 0, 1 and 3 and offsets 1 and 3 have setters. Config
     * and builder share the same array references, so setters on a builder from toBuilder() also
     * change the config's arrays.
     */
    public final int[] margins;
    public final int[] offsets;
    public final Integer labelResId;
    public final Boolean expanded;
    public final Integer visibility;
    public final Boolean animated;
    public final Boolean clickable;
    public final Boolean closeOnClick;
    public final int anchorId;
    public final Integer menuResId;

    private SpeedDialConfig(SpeedDialConfigBuilder builder) {
        this.enabled = builder.enabled;
        this.margins = builder.margins;
        this.offsets = builder.offsets;
        this.labelResId = builder.labelResId;
        this.expanded = builder.expanded;
        this.visibility = builder.visibility;
        this.animated = builder.animated;
        this.clickable = builder.clickable;
        this.closeOnClick = builder.closeOnClick;
        this.anchorId = builder.anchorId;
        this.menuResId = builder.menuResId;
    }

    public SpeedDialConfigBuilder toBuilder() {
        return new SpeedDialConfigBuilder(this);
    }

    /**
     * Offset 1 takes the status bar height, or 0 when getStatusBarHeight returns -1. Everything
     * else keeps the builder defaults, so the dial stays disabled and GONE.
     */
    public static SpeedDialConfig createDefault(Activity activity) {
        int topInset = DisplayUtils.getStatusBarHeight((Context) activity);
        return SpeedDialConfig.builder()
                .setSecondOffset(topInset == -1 ? 0 : topInset)
                .setMenuResId(R.menu.map_additional_options_speed_dial_menu)
                .build();
    }

    /**
     * Creates a new builder with default values.
     *
     * @return config builder
     */
    public static SpeedDialConfigBuilder builder() {
        return new SpeedDialConfigBuilder();
    }

    public static final class SpeedDialConfigBuilder {
        private boolean enabled;
        private int[] margins;
        private int[] offsets;
        private Integer labelResId;
        private Boolean expanded;
        private Integer visibility;
        private Boolean animated;
        private Boolean clickable;
        private Boolean closeOnClick;
        private int anchorId;
        private Integer menuResId;

        public SpeedDialConfigBuilder() {
            this.enabled = false;
            this.margins = new int[] {-1, -1, -1, -1};
            this.offsets = new int[] {-1, -1, -1, -1};
            this.anchorId = -1;
            this.labelResId = null;
            this.animated = null;
            this.expanded = null;
            // Hidden unless setVisibility is called, unlike the other optional fields, which stay
            // null.
            this.visibility = View.GONE;
            this.clickable = null;
            this.closeOnClick = null;
            this.menuResId = null;
        }

        public SpeedDialConfigBuilder(SpeedDialConfig config) {
            this.enabled = config.enabled;
            // The same arrays are reused, not copied.
            this.margins = config.margins;
            this.offsets = config.offsets;
            this.labelResId = config.labelResId;
            this.expanded = config.expanded;
            this.visibility = config.visibility;
            this.animated = config.animated;
            this.clickable = config.clickable;
            this.closeOnClick = config.closeOnClick;
            this.anchorId = config.anchorId;
            this.menuResId = config.menuResId;
        }

        public SpeedDialConfigBuilder setEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public SpeedDialConfigBuilder setFirstMargin(int margin) {
            margins[0] = margin;
            return this;
        }

        public SpeedDialConfigBuilder setSecondMargin(int margin) {
            margins[1] = margin;
            return this;
        }

        public SpeedDialConfigBuilder setFourthMargin(int margin) {
            margins[3] = margin;
            return this;
        }

        public SpeedDialConfigBuilder setSecondOffset(int offset) {
            offsets[1] = offset;
            return this;
        }

        /** Offset 3: the room the dial leaves for a floating action button beside it. */
        public SpeedDialConfigBuilder setFabOffset(int offset) {
            offsets[3] = offset;
            return this;
        }

        public SpeedDialConfigBuilder setAnchorId(int anchorId) {
            this.anchorId = anchorId;
            return this;
        }

        /**
         * Label resource id.
         *
         * @param labelResId label resource id
         *
         * @return config builder
         */
        public SpeedDialConfigBuilder setLabelResId(int labelResId) {
            this.labelResId = labelResId;
            return this;
        }

        /**
         * Initial expanded state?
         *
         * Default value: <code>false</code>
         *
         * @param expanded is expanded?
         *
         * @return config builder
         */
        public SpeedDialConfigBuilder setExpanded(boolean expanded) {
            this.expanded = expanded;
            return this;
        }

        public boolean isExpanded() {
            // An unset (null) value counts as not expanded.
            return expanded != null && expanded;
        }

        /**
         * Initial visibility status.
         *
         * Default value: <code>View.GONE</code>
         *
         * @param visibility visibility
         *
         * @return config builder
         */
        public SpeedDialConfigBuilder setVisibility(int visibility) {
            this.visibility = visibility;
            return this;
        }

        /**
         * Should be animated?
         *
         * @param animated is animated?
         *
         * @return config builder
         */
        public SpeedDialConfigBuilder setAnimated(boolean animated) {
            this.animated = animated;
            return this;
        }

        /**
         * Should be clickable?
         *
         * @param clickable is clickable?
         *
         * @return config builder
         */
        public SpeedDialConfigBuilder setClickable(boolean clickable) {
            this.clickable = clickable;
            return this;
        }

        /**
         * Should be close on action callback execution?
         *
         * @param closeOnClick auto-close on callback execution?
         *
         * @return config builder
         */
        public SpeedDialConfigBuilder setCloseOnClick(boolean closeOnClick) {
            this.closeOnClick = closeOnClick;
            return this;
        }


        /**
         * Menu resource id.
         *
         * Default value: <code>(null)</code>
         *
         * @param menuResId menu resource id
         *
         * @return config builder
         */
        public SpeedDialConfigBuilder setMenuResId(Integer menuResId) {
            this.menuResId = menuResId;
            return this;
        }

        /**
         * Creates a speed dial view config from current settings.
         *
         * @return config instance
         */
        public SpeedDialConfig build() {
            return new SpeedDialConfig(this);
        }

        public int getFirstMargin() {
            return margins[0];
        }

        public int getSecondMargin() {
            return margins[1];
        }

        public int getFourthMargin() {
            return margins[3];
        }

        public int getSecondOffset() {
            return offsets[1];
        }

        /**
         * Returns what is left of margin 1 after subtracting the status bar height, never
         * negative. Example: margin 100 with status bar 24 gives 76, status bar 120 gives 0, and
         * an unset margin (-1) gives 0.
         */
        public int computeTopInset(Activity activity) {
            final int rightMargin = margins[1];

            if (rightMargin == -1) {
                return 0;
            }

            int topInset = DisplayUtils.getStatusBarHeight((Context) activity);
            // A -1 from getStatusBarHeight is treated as no status bar.
            if (topInset == -1) {
                topInset = 0;
            }

            return topInset <= rightMargin ? rightMargin - topInset : 0;
        }
    }
}
