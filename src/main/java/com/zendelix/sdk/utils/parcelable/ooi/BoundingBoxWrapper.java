package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.BoundingBox;

/**
 * Carries a {@link BoundingBox}, or null, in a Parcel (as its JSON).
 */
public class BoundingBoxWrapper implements Parcelable {

    public static final Creator<BoundingBoxWrapper> CREATOR = new Creator<BoundingBoxWrapper>() {
        @Override
        public BoundingBoxWrapper createFromParcel(Parcel source) {
            try {
                return new BoundingBoxWrapper(ObjectMappers.getSharedMapper().readValue(source.readString(), BoundingBox.class));
            } catch (JsonProcessingException e) {
                throw new IllegalStateException("Unreadable bounding box in parcel", e);
            }
        }

        @Override
        public BoundingBoxWrapper[] newArray(int size) {
            return new BoundingBoxWrapper[size];
        }
    };

    private final BoundingBox value;

    public BoundingBoxWrapper(BoundingBox value) {
        this.value = value;
    }

    /** May be null. */
    public BoundingBox value() {
        return value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            dest.writeString(ObjectMappers.getSharedMapper().writeValueAsString(value));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Bounding box cannot be written", e);
        }
    }
}
