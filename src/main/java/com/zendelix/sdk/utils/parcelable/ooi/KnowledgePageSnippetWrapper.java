/*
 * Binds JsonWrapper to KnowledgePageSnippet. The base class writes the snippet as one JSON string,
 * and CREATOR reads it back through read with KnowledgePageSnippet.class.
 */
package com.zendelix.sdk.utils.parcelable.ooi;

import android.os.Parcel;

import com.zendelix.sdk.objects.ooi.snippet.KnowledgePageSnippet;

/**
 * Carries a {@link KnowledgePageSnippet}, or null, in a Parcel (as its JSON).
 */
public class KnowledgePageSnippetWrapper extends JsonWrapper<KnowledgePageSnippet> {

    public static final Creator<KnowledgePageSnippetWrapper> CREATOR = new Creator<KnowledgePageSnippetWrapper>() {
        @Override
        public KnowledgePageSnippetWrapper createFromParcel(Parcel source) {
            // If Jackson cannot turn the string into a KnowledgePageSnippet, read throws an
            // IllegalStateException, so unparcelling fails instead of returning a wrapper.
            return new KnowledgePageSnippetWrapper(read(source, KnowledgePageSnippet.class));
        }

        @Override
        public KnowledgePageSnippetWrapper[] newArray(int size) {
            return new KnowledgePageSnippetWrapper[size];
        }
    };

    public KnowledgePageSnippetWrapper(KnowledgePageSnippet value) {
        super(value);
    }

    /** May be null. */
    public KnowledgePageSnippet value() {
        return value;
    }
}
