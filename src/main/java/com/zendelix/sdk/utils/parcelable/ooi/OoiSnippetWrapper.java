/*
 * Binds JsonWrapper to OoiSnippet. The base class writes the snippet as one JSON string, CREATOR
 * rebuilds it with read and OoiSnippet.class, and getSnippet returns the held value.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;

import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

/**
 * Carries an {@link OoiSnippet} in a Parcel (as its JSON).
 */
public class OoiSnippetWrapper extends JsonWrapper<OoiSnippet> {

    public static final Creator<OoiSnippetWrapper> CREATOR = new Creator<OoiSnippetWrapper>() {
        @Override
        public OoiSnippetWrapper createFromParcel(Parcel source) {
            // Any Jackson failure while reading the string becomes an IllegalStateException.
            return new OoiSnippetWrapper(read(source, OoiSnippet.class));
        }

        @Override
        public OoiSnippetWrapper[] newArray(int size) {
            return new OoiSnippetWrapper[size];
        }
    };

    public OoiSnippetWrapper(OoiSnippet value) {
        super(value);
    }

    public OoiSnippet getSnippet() {
        return value;
    }
}
