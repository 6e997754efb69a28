package com.zendelix.showcase.framework;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.zendelix.framework.util.DisplayUtils;

import com.zendelix.showcase.R;

/**
 * Object holding configuration data for a divider.
 * This object is parcelable. Instances are created with {@link #builder()}.
 */
public class DividerConfig implements Parcelable {

    /**
     * Holds pixel values once built. Only the constructors assign these fields and nothing changes
     * them after construction.
     */
    private final int insetPx;
    private final boolean showTop;
    private final int startOffsetPx;
    private final int gravity;
    private final int endMargin;

    private final int widthPx;
    private final int color;
    /**
     * LinearLayoutManager orientation of the list whose rows get the divider: VERTICAL lists get
     * horizontal lines below the rows, HORIZONTAL lists vertical lines after the items.
     */
    private final int orientation;
    /** Whether the line is drawn; when not, only its space is kept. */
    private final boolean enabled;


    @Override
    public int describeContents() {
        return 0;
    }

    public int getInsetPx() {
        return insetPx;
    }

    public boolean isShowTop() {
        return showTop;
    }

    public int getStartOffsetPx() {
        return startOffsetPx;
    }

    public int getGravity() {
        return gravity;
    }

    public int getEndMargin() {
        return endMargin;
    }

    public int getWidthPx() {
        return widthPx;
    }

    public int getColor() {
        return color;
    }

    public int getOrientation() {
        return orientation;
    }

    public boolean isEnabled() {
        return enabled;
    }


    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The write order must match the read order in DividerConfig(Parcel). A Parcel stores no
        // field names, so swapping two lines on one side shifts every later value.
        dest.writeInt(this.insetPx);
        // The boolean travels as a single byte, 1 or 0. The reader treats any nonzero byte as
        // true.
        dest.writeByte((byte) (this.showTop ? 1 : 0));
        dest.writeInt(this.startOffsetPx);
        dest.writeInt(this.gravity);
        dest.writeInt(this.endMargin);
        dest.writeInt(this.widthPx);
        dest.writeInt(this.color);
        dest.writeInt(this.orientation);
        dest.writeByte((byte) (this.enabled ? 1 : 0));
    }


    /**
     * Reads the fields in exactly the order writeToParcel writes them. The values are already
     * pixels, so no Context is needed here and nothing is converted again.
     */
    protected DividerConfig(Parcel in) {
        this.insetPx = in.readInt();
        this.showTop = in.readByte() != 0;
        this.startOffsetPx = in.readInt();
        this.gravity = in.readInt();
        this.endMargin = in.readInt();
        this.widthPx = in.readInt();
        this.color = in.readInt();
        this.orientation = in.readInt();
        this.enabled = in.readByte() != 0;
    }

    public static final Creator<DividerConfig> CREATOR = new Creator<DividerConfig>() {
        @Override
        public DividerConfig createFromParcel(Parcel source) {
            return new DividerConfig(source);
        }

        @Override
        public DividerConfig[] newArray(int size) {
            return new DividerConfig[size];
        }
    };


    /**
     * Builder values are dp amounts. Inset and a positive start offset are converted to pixels
     * here, once.
     */
    private DividerConfig(@NonNull Context context, @NonNull Builder builder) {
        this.insetPx = DisplayUtils.dpToPx(context, builder.insetPx);
        this.showTop = builder.showTop;
        // Only positive offsets go through dpToPx. Zero and negative values are stored as given,
        // without conversion.
        this.startOffsetPx = builder.startOffsetPx > 0 ? DisplayUtils.dpToPx(context, builder.startOffsetPx) : builder.startOffsetPx;
        this.gravity = builder.gravity;
        // Unlike inset and offset, the end margin is copied without any dp conversion.
        this.endMargin = builder.endMargin;

        // Color cannot be set from the builder: it always comes from R.color.oa_gray_divider.
        this.widthPx = DisplayUtils.dpToPx(context, builder.spacing);
        this.color = ContextCompat.getColor(context, R.color.oa_gray_divider);
        this.orientation = builder.orientation;
        this.enabled = builder.enabled;
    }

    /**
     * New DividerConfig builder.
     *
     * @return a DividerConfig builder
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder to create a divider config.
     */
    public static class Builder {

        /**
         * Defaults are: inset 16 (converted from dp at build time), no top divider, no start
         * offset, centered gravity and no end margin.
         */
        private int insetPx = 16;
        private boolean showTop = false;
        private int startOffsetPx = 0;
        private int gravity = Gravity.CENTER;
        private int endMargin = 0;
        private int orientation = LinearLayoutManager.VERTICAL;
        private int spacing = 1;
        private boolean enabled = true;

        /**
         * Set the inset.
         *
         * @param insetPx the inset value
         * @return this builder instance
         */
        public Builder setInsetPx(int insetPx) {
            this.insetPx = insetPx;
            return this;
        }

        /**
         * Set whether or not a divider is shown at the top.
         *
         * @param showTop the show top flag
         * @return this builder instance
         */
        public Builder setShowTop(boolean showTop) {
            this.showTop = showTop;
            return this;
        }

        /**
         * Set an offset from the start.
         *
         * @param startOffsetPx the offset value
         * @return this builder instance
         */
        public Builder setStartOffsetPx(int startOffsetPx) {
            this.startOffsetPx = startOffsetPx;
            return this;
        }

        /**
         * Set the gravity to align the divider in the item.
         *
         * @param gravity the gravity value
         * @return this builder instance
         */
        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        /**
         * Set a margin at the end.
         *
         * @param endMargin the margin value
         * @return this builder instance
         */
        public Builder setEndMargin(int endMargin) {
            this.endMargin = endMargin;
            return this;
        }

        /**
         * Set the LinearLayoutManager orientation of the list the divider is drawn in.
         *
         * @param orientation LinearLayoutManager.VERTICAL (the default) or HORIZONTAL
         * @return this builder instance
         */
        public Builder setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        /**
         * Set the width of the divider, the space between two items, in dp (1 by default).
         *
         * @param spacing the width in dp
         * @return this builder instance
         */
        public Builder spacing(int spacing) {
            this.spacing = spacing;
            return this;
        }

        /**
         * Set whether the line is drawn (the default) or only its space is kept.
         *
         * @param enabled the drawn flag
         * @return this builder instance
         */
        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        /**
         * Create a divider config from this builder instance.
         *
         * @param context a context for Resources access
         * @return a DividerConfig instance
         */
        public DividerConfig build(@NonNull Context context) {
            return new DividerConfig(context, this);
        }

    }

}
