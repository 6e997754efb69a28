package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;

/**
 * Carries an {@link OoiSnippet} in a Parcel (as its JSON).
 */
public class OoiSnippetWrapper implements Parcelable {

    public static final Creator<OoiSnippetWrapper> CREATOR = new Creator<OoiSnippetWrapper>() {
        @Override
        public OoiSnippetWrapper createFromParcel(Parcel source) {
            try {
                return new OoiSnippetWrapper(ObjectMappers.getSharedMapper().readValue(source.readString(), OoiSnippet.class));
            } catch (JsonProcessingException e) {
                throw new IllegalStateException("Unreadable snippet in parcel", e);
            }
        }

        @Override
        public OoiSnippetWrapper[] newArray(int size) {
            return new OoiSnippetWrapper[size];
        }
    };

    private final OoiSnippet snippet;

    public OoiSnippetWrapper(OoiSnippet snippet) {
        this.snippet = snippet;
    }

    public OoiSnippet getSnippet() {
        return snippet;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            dest.writeString(ObjectMappers.getSharedMapper().writeValueAsString(snippet));
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Snippet cannot be written", e);
        }
    }
}
