package com.zendelix.sdk.api.sync;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.zendelix.sdk.objects.ooi.Waypoint;
import com.zendelix.sdk.objects.ooi.WaypointIcon;
import com.zendelix.sdk.utils.glide.BitmapFetcher;
import com.zendelix.sdk.utils.glide.PluggableBitmapDataLoader;

import java.util.Objects;

/**
 * Lets Glide load waypoint icons ({@link OAWaypointIcon}): the app draws them, so the icon comes
 * from the app's {@link com.zendelix.sdk.utils.glide.PluggableBitmapLoader} by the drawable name
 * {@code ic_waypoint_<icon name>} (e.g. {@code ic_waypoint_flag}), tinted with the icon's colour.
 */
public class WaypointIconLoaderFactory implements ModelLoaderFactory<WaypointIconLoaderFactory.OAWaypointIcon, Bitmap> {

    /** What the app's drawable of an icon is called: this prefix and the icon's name. */
    private static final String DRAWABLE_PREFIX = "ic_waypoint_";

    /**
     * Loader keeps no state, so each call can hand out a new one and teardown has nothing to
     * release.
     */
    @NonNull
    @Override
    public ModelLoader<OAWaypointIcon, Bitmap> build(@NonNull MultiModelLoaderFactory multiFactory) {
        return new Loader();
    }

    @Override
    public void teardown() {
    }

    /**
     * Turns a model into a bitmap from the app's drawables; it holds no fields, so one instance
     * can serve any number of loads.
     */
    private static class Loader implements ModelLoader<OAWaypointIcon, Bitmap> {

        @Override
        public LoadData<Bitmap> buildLoadData(@NonNull final OAWaypointIcon model, final int width, final int height, @NonNull Options options) {
            // The key rests on OAWaypointIcon.equals and hashCode, so icons with the same name and
            // colour share Glide's cached results, and a change of either loads anew.
            return new LoadData<>(new ObjectKey(model), new BitmapFetcher(model.toString(), PluggableBitmapDataLoader.EXECUTOR) {
                @Override
                protected Bitmap loadBitmap() {
                    // Glide asks handles() first, so the name is not null here. Example: a name
                    // whose raw value is flag loads ic_waypoint_flag at the requested width and
                    // height.
                    Bitmap icon = PluggableBitmapDataLoader.loadBitmap(DRAWABLE_PREFIX + model.getIconName().mRawValue, width, height);
                    // No tint when the app has no such drawable (null) or no colour is set.
                    // Color.parseColor throws IllegalArgumentException on a colour it cannot read,
                    // which fails this load.
                    return icon != null && model.getColor() != null ? tint(icon, Color.parseColor(model.getColor())) : icon;
                }
            });
        }

        @Override
        public boolean handles(@NonNull OAWaypointIcon model) {
            // Models without a name are turned down here, which keeps buildLoadData from ever
            // meeting a null name.
            return model.getIconName() != null;
        }

        /** @return a copy of the icon in the colour, its transparency kept */
        private static Bitmap tint(Bitmap icon, int color) {
            // ARGB_8888 keeps the alpha that SRC_IN relies on; the copy has the icon's size.
            Bitmap tinted = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            // SRC_IN paints the colour only where the icon has pixels, scaled by their alpha: a
            // pixel at half opacity becomes the colour at half opacity, and a transparent one
            // stays transparent.
            paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            new Canvas(tinted).drawBitmap(icon, 0f, 0f, paint);
            return tinted;
        }
    }

    /**
     * A waypoint icon by its name, optionally in a colour.
     */
    public static final class OAWaypointIcon {

        private final WaypointIcon.Name iconName;
        private final String color;

        private OAWaypointIcon(Builder builder) {
            iconName = builder.iconName;
            color = builder.color;
        }

        public static Builder builder() {
            return new Builder();
        }

        /** The icon's name; null loads nothing. */
        public WaypointIcon.Name getIconName() {
            return iconName;
        }

        /** The colour ("#RRGGBB" or "#AARRGGBB"), or null for the icon's own colours. */
        public String getColor() {
            return color;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof OAWaypointIcon)) return false;
            OAWaypointIcon that = (OAWaypointIcon) o;
            // equals and hashCode use the same two fields; Glide's cache key depends on them
            // agreeing.
            return iconName == that.iconName && Objects.equals(color, that.color);
        }

        @Override
        public int hashCode() {
            return Objects.hash(iconName, color);
        }

        @Override
        public String toString() {
            return "OAWaypointIcon{" + (iconName != null ? iconName.mRawValue : null) + ", " + color + "}";
        }

        public static final class Builder {

            private WaypointIcon.Name iconName;
            private String color;

            private Builder() {
            }

            /** The icon of the list of waypoint icons. */
            public Builder from(WaypointIcon icon) {
                // A null icon leaves the name null, so Glide's loader turns the model down.
                return iconName(icon != null ? icon.getName() : null);
            }

            /** The icon a waypoint shows. */
            public Builder from(Waypoint waypoint) {
                return from(waypoint != null ? waypoint.getIcon() : null);
            }

            public Builder iconName(WaypointIcon.Name iconName) {
                this.iconName = iconName;
                return this;
            }

            /** @param color "#RRGGBB" or "#AARRGGBB" */
            public Builder color(String color) {
                this.color = color;
                return this;
            }

            public OAWaypointIcon build() {
                return new OAWaypointIcon(this);
            }
        }
    }
}
