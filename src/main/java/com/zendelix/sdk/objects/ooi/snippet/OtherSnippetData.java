package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * The data of an {@link OtherSnippet}. Its {@code type} chooses the subclass when read from JSON;
 * an unknown type reads as a plain OtherSnippetData.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = "type",
        visible = true,
        defaultImpl = OtherSnippetData.class)
@JsonSubTypes({
        // Names are the Type constant names in upper case, unlike OoiType raw values; each
        // subclass constructor sets the matching Type itself.
        @JsonSubTypes.Type(value = BuddyBeaconSnippetData.class, name = "BUDDY_BEACON"),
        @JsonSubTypes.Type(value = OfflineMapSnippetData.class, name = "OFFLINE_MAP"),
        @JsonSubTypes.Type(value = WaypointSnippetData.class, name = "WAYPOINT"),
        @JsonSubTypes.Type(value = LocationSnippetData.class, name = "LOCATION"),
        @JsonSubTypes.Type(value = SegmentSnippetData.class, name = "SEGMENT"),
        @JsonSubTypes.Type(value = CrossingSnippetData.class, name = "CROSSING"),
        @JsonSubTypes.Type(value = SegmentPointSnippetData.class, name = "SEGMENT_POINT")})
public class OtherSnippetData {

    /** What an {@link OtherSnippet} stands for. */
    public enum Type {
        BUDDY_BEACON,
        OFFLINE_MAP,
        WAYPOINT,
        LOCATION,
        SEGMENT,
        CROSSING,
        SEGMENT_POINT
    }

    private Type type;

    protected OtherSnippetData() {
    }

    // Subclasses pass their own constant here, so the type is set before any JSON value is read.
    protected OtherSnippetData(Type type) {
        this.type = type;
    }

    /** May be null for data of an unknown type. */
    public Type getType() {
        return type;
    }
}
