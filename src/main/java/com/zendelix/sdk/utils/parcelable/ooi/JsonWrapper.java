/*
 * Puts one object into a Parcel as a single JSON string. writeToParcel serializes value with the
 * shared Jackson mapper, and each subclass's CREATOR calls read with its own class to rebuild the
 * object.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.zendelix.sdk.api.ObjectMappers;

/**
 * Carries one SDK object, or null, in a Parcel as its JSON.
 */
abstract class JsonWrapper<T> implements Parcelable {

    final T value;

    JsonWrapper(T value) {
        this.value = value;
    }

    static <T> T read(Parcel source, Class<T> type) {
        try {
            // Takes exactly one string, the one writeToParcel wrote, so any fields around it in
            // the parcel keep their places.
            return ObjectMappers.getSharedMapper().readValue(source.readString(), type);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Unreadable " + type.getSimpleName() + " in parcel", e);
        }
    }

    @Override
    public int describeContents() {
        // Only a string is written, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            dest.writeString(ObjectMappers.getSharedMapper().writeValueAsString(value));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(value.getClass().getSimpleName() + " cannot be written", e);
        }
    }
}
