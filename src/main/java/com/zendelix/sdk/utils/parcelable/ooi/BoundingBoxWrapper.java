/*
 * Binds JsonWrapper to BoundingBox. The base class writes the box as one JSON string, and CREATOR
 * reads it back by naming BoundingBox.class, so the writer and the reader agree on the type.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;

import com.zendelix.sdk.objects.BoundingBox;

/**
 * Carries a {@link BoundingBox}, or null, in a Parcel (as its JSON).
 */
public class BoundingBoxWrapper extends JsonWrapper<BoundingBox> {

    public static final Creator<BoundingBoxWrapper> CREATOR = new Creator<BoundingBoxWrapper>() {
        @Override
        public BoundingBoxWrapper createFromParcel(Parcel source) {
            // A string the mapper cannot read makes read throw an IllegalStateException.
            return new BoundingBoxWrapper(read(source, BoundingBox.class));
        }

        @Override
        public BoundingBoxWrapper[] newArray(int size) {
            return new BoundingBoxWrapper[size];
        }
    };

    public BoundingBoxWrapper(BoundingBox value) {
        super(value);
    }

    /** May be null. */
    public BoundingBox value() {
        return value;
    }
}
