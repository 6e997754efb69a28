package com.zendelix.sdk.objects.ooi.snippet;

import com.zendelix.sdk.objects.offlinemap.OfflineMap;

/**
 * The offline map an {@link OtherSnippet} shows (JSON via ObjectMappers). A map that is stored on
 * the device has a local id.
 */
public class OfflineMapSnippetData extends OtherSnippetData {

    private OfflineMap offlineMap;
    private String localOfflineMapId;

    private OfflineMapSnippetData() {
        super(Type.OFFLINE_MAP);
    }

    /**
     * Only the builder calls this; the type is fixed to OFFLINE_MAP, as in the constructor used
     * for JSON.
     */
    private OfflineMapSnippetData(Builder builder) {
        super(Type.OFFLINE_MAP);
        this.offlineMap = builder.offlineMap;
        this.localOfflineMapId = builder.localOfflineMapId;
    }

    /**
     * Starts from this instance's values; the map carries over as it is and only the local id can
     * be changed.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    /** May be null. */
    public OfflineMap getOfflineMap() {
        return offlineMap;
    }

    /** The id of the map stored on the device; null when it is not stored. */
    public String getLocalOfflineMapId() {
        return localOfflineMapId;
    }

    /** @return true when the map was saved for a content object (it has a related object with an id) */
    public boolean belongsToOoi() {
        return offlineMap != null
                && offlineMap.getRelatedObject() != null
                && offlineMap.getRelatedObject().getId() != null;
    }

    /**
     * build() returns a new instance; the data it started from is left unchanged.
     */
    public static class Builder {

        private final OfflineMap offlineMap;
        private String localOfflineMapId;

        private Builder(OfflineMapSnippetData data) {
            this.offlineMap = data.offlineMap;
            this.localOfflineMapId = data.localOfflineMapId;
        }

        public Builder localOfflineMapId(String localOfflineMapId) {
            this.localOfflineMapId = localOfflineMapId;
            return this;
        }

        public OfflineMapSnippetData build() {
            return new OfflineMapSnippetData(this);
        }
    }
}
