package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet;

/**
 * Carries a {@link KnowledgePageSnippet}, or null, in a Parcel (as its JSON).
 */
public class KnowledgePageSnippetWrapper implements Parcelable {

    public static final Creator<KnowledgePageSnippetWrapper> CREATOR = new Creator<KnowledgePageSnippetWrapper>() {
        @Override
        public KnowledgePageSnippetWrapper createFromParcel(Parcel source) {
            try {
                return new KnowledgePageSnippetWrapper(ObjectMappers.getSharedMapper().readValue(source.readString(), KnowledgePageSnippet.class));
            } catch (JsonProcessingException e) {
                throw new IllegalStateException("Unreadable knowledge page snippet in parcel", e);
            }
        }

        @Override
        public KnowledgePageSnippetWrapper[] newArray(int size) {
            return new KnowledgePageSnippetWrapper[size];
        }
    };

    private final KnowledgePageSnippet value;

    public KnowledgePageSnippetWrapper(KnowledgePageSnippet value) {
        this.value = value;
    }

    /** May be null. */
    public KnowledgePageSnippet value() {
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
            throw new IllegalStateException("Knowledge page snippet cannot be written", e);
        }
    }
}
