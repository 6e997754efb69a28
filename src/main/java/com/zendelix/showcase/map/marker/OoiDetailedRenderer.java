/*
 * Turns map content into lists of IconGroup overlays, where each group pairs an IconStyle with
 * GeoJSON and sometimes a MapIcon, and a null list means there is nothing to draw. Public entry
 * points first check for a null input or a missing location, then hand off to private builders.
 * markerOverlays picks one point icon from the snippet's type and category, and routeOverlays
 * draws a tour or track line plus its start, end and waypoint markers. Line and polygon geometry
 * always passes through styledFeatureCollection, which stamps a stroke colour on it. Detailed
 * objects go through DetailedOverlayCollector, whose matching handle method stores its result for
 * detailedOverlays to read after item.apply. All methods are static and keep no state between
 * calls.
 */
package com.zendelix.showcase.map.marker;

import android.content.Context;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.zendelix.framework.util.DisplayUtils;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.IdObject;
import com.zendelix.sdk.objects.category.Category;
import com.zendelix.sdk.objects.geojson.GeoJson;
import com.zendelix.sdk.objects.geojson.GeoJsonFeature;
import com.zendelix.sdk.objects.geojson.GeoJsonFeatureCollection;
import com.zendelix.sdk.objects.geojson.GeoJsonGeometry;
import com.zendelix.sdk.objects.geojson.GeoJsonUtils;
import com.zendelix.sdk.objects.geojson.LineString;
import com.zendelix.sdk.objects.geojson.Point;
import com.zendelix.sdk.objects.geojson.Polygon;
import com.zendelix.sdk.objects.geojson.edit.Segment;
import com.zendelix.sdk.objects.ooi.Danger;
import com.zendelix.sdk.objects.ooi.Waypoint;
import com.zendelix.sdk.objects.ooi.snippet.AvalancheReportSnippet;
import com.zendelix.sdk.objects.ooi.snippet.BuddyBeaconSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.OfflineMapSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippet;
import com.zendelix.sdk.objects.ooi.snippet.OtherSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.SegmentPointSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.SegmentSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.WaypointSnippetData;
import com.zendelix.sdk.objects.ooi.snippet.WebcamSnippet;
import com.zendelix.sdk.objects.ooi.verbose.AccessibilityReport;
import com.zendelix.sdk.objects.ooi.verbose.AvalancheReport;
import com.zendelix.sdk.objects.ooi.verbose.Basket;
import com.zendelix.sdk.objects.ooi.verbose.Challenge;
import com.zendelix.sdk.objects.ooi.verbose.Comment;
import com.zendelix.sdk.objects.ooi.verbose.Condition;
import com.zendelix.sdk.objects.ooi.verbose.CustomPage;
import com.zendelix.sdk.objects.ooi.verbose.Document;
import com.zendelix.sdk.objects.ooi.verbose.Event;
import com.zendelix.sdk.objects.ooi.verbose.Facility;
import com.zendelix.sdk.objects.ooi.verbose.Gastronomy;
import com.zendelix.sdk.objects.ooi.verbose.Guide;
import com.zendelix.sdk.objects.ooi.verbose.Hut;
import com.zendelix.sdk.objects.ooi.verbose.Image;
import com.zendelix.sdk.objects.ooi.verbose.KnowledgePage;
import com.zendelix.sdk.objects.ooi.verbose.LandingPage;
import com.zendelix.sdk.objects.ooi.verbose.Literature;
import com.zendelix.sdk.objects.ooi.verbose.Lodging;
import com.zendelix.sdk.objects.ooi.verbose.Offer;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailed;
import com.zendelix.sdk.objects.ooi.verbose.OoiDetailedAction;
import com.zendelix.sdk.objects.ooi.verbose.Organization;
import com.zendelix.sdk.objects.ooi.verbose.Poi;
import com.zendelix.sdk.objects.ooi.verbose.Region;
import com.zendelix.sdk.objects.ooi.verbose.SkiResort;
import com.zendelix.sdk.objects.ooi.verbose.SocialGroup;
import com.zendelix.sdk.objects.ooi.verbose.Story;
import com.zendelix.sdk.objects.ooi.verbose.Task;
import com.zendelix.sdk.objects.ooi.verbose.Tour;
import com.zendelix.sdk.objects.ooi.verbose.Track;
import com.zendelix.sdk.objects.ooi.verbose.User;
import com.zendelix.sdk.objects.ooi.verbose.Webcam;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.showcase.OAApplication;
import com.zendelix.showcase.UserManager;
import com.zendelix.showcase.buddybeacon.BeaconFreshness;
import com.zendelix.showcase.content.audioguide.player.AudioGuideItems;
import com.zendelix.showcase.content.audioguide.player.AudioGuidePlayer2;
import com.zendelix.showcase.framework.ColorUtils;
import com.zendelix.showcase.framework.ResourceUtils;
import com.zendelix.showcase.framework.geo.LocationConverter;
import com.zendelix.showcase.framework.geo.SnippetExtensionsKt;
import com.zendelix.showcase.tourplanner.SegmentChecks;
import com.zendelix.showcase.tourplanner.SegmentIconNames;

import androidx.core.content.ContextCompat;

import com.zendelix.showcase.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class builds the map overlays of OOIs.
 */
public class OoiDetailedRenderer {

    // Project regions

    public static List<IconGroup> projectRegionOverlays(@NonNull Context context) {

        // A missing user manager or a missing project region geometry both give null rather than
        // an empty list, so callers have to treat null as "no overlay".
        UserManager config = OAApplication.getUserManager(context);
        if (config == null) {
            return null;
        }

        GeoJsonGeometry geometry = config.getProjectRegionGeometry();
        if (geometry == null) {
            return null;
        }

        // The region geometry goes into one feature carrying a stroke of #ff0000 and an opacity of
        // 0.0 as GeoJSON properties.
        GeoJsonFeature feature = GeoJsonFeature.builder()
                .geometry(geometry)
                .addProperty("stroke", "#ff0000")
                .addProperty("opacity", 0.0)
                .build();

        // This is the only group in this class built with an explicit id, "project_region".
        return CollectionUtils.wrap(IconGroup.builder()
                .id("project_region")
                .style(IconStyle.GEOJSON_OVERLAY_POLYGONS)
                .geoJson(feature)
                .build());
    }

    // Marker overlays

    public static List<IconGroup> snippetOverlays(
            @NonNull Context context,
            OoiSnippet snippet) {

        // The null fill lets markerOverlays fall back to the category icon colour, and audio stays
        // off; the call then runs through the four-argument overload to the five-argument one.
        return snippetOverlays(context, snippet, null, false);
    }

    /**
     * A null fill here also means the category icon colour is used, unless the snippet type picks
     * its own colour, as webcams do.
     */
    public static List<IconGroup> snippetOverlays(
            @NonNull Context context,
            OoiSnippet snippet,
            boolean audioEnabled) {

        // Like the two-argument and four-argument overloads, this one passes nearby = false, so
        // its markers keep their type's style.
        return snippetOverlays(context, snippet, null, audioEnabled, false);
    }

    public static List<IconGroup> pointOverlays(
            @NonNull Context context,
            OoiSnippet snippet) {

        // Passing nearby = false keeps the GEOJSON_MAP_ICONS style.
        return pointOverlays(context, snippet, false);
    }

    public static List<IconGroup> pointOverlays(
            @NonNull Context context,
            OoiSnippet snippet,
            boolean nearby) {

        // The snippet must not be null, because it is read here without a check; an empty point is
        // caught just below.
        Point point = Point.builder()
                .coordinates(snippet.getPoint())
                .build();

        if (point.isEmpty()) {
            return null;
        }

        IconStyle style = IconStyle.GEOJSON_MAP_ICONS;
        MapIcon icon;

        String iconId = null;
        String iconFill = null;
        // Unlike markerOverlays, only the category icon's colour is taken here. iconId stays null,
        // so the box icon gets a fill but no category icon id.
        if (snippet.getCategory() != null && snippet.getCategory().getIcon() != null) {
            iconId = null;
            iconFill = snippet.getCategory().getIcon().getColor();
        }

        icon = new BoxIcon(iconId, iconFill, true);
        // Nearby points always get GEOJSON_NEARBY, whatever style was set above.
        style = nearby ? IconStyle.GEOJSON_NEARBY : style;

        // marker-symbol holds the icon's symbol string, and the same icon object goes into the
        // group so the two match.
        GeoJsonFeature feature = GeoJsonFeature.builder()
                .geometry(point)
                .addProperty("id", snippet.getId())
                .addProperty("title", snippet.getTitle())
                .addProperty("marker-symbol", icon.toSymbol(context))
                .build();

        return CollectionUtils.wrap(IconGroup.builder()
                .style(style)
                .geoJson(feature)
                .icon(icon)
                .build());
    }

    public static List<IconGroup> snippetOverlays(
            @NonNull Context context,
            OoiSnippet snippet,
            String iconFill,
            boolean audioEnabled) {

        // Nearby is false, so the style stays whatever markerOverlays picks for the snippet type.
        return snippetOverlays(context, snippet, iconFill, audioEnabled, false);
    }

    public static List<IconGroup> snippetOverlays(
            @NonNull Context context,
            OoiSnippet snippet,
            String iconFill,
            boolean audioEnabled,
            boolean nearby) {

        // This guard rejects a null snippet or point before delegating; markerOverlays repeats the
        // same check because it is also called from elsewhere.
        if (snippet == null || snippet.getPoint() == null) {
            return null;
        }

        return markerOverlays(context, snippet, iconFill, audioEnabled, nearby);
    }

    public static List<IconGroup> greyedSnippetOverlays(
            @NonNull Context context,
            OoiSnippet snippet) {

        // The grey "#878787" replaces the category colour only where markerOverlays uses the fill.
        // Webcams with a detail colour, regions without a category icon id, avalanche reports,
        // crossings, waypoints, images and buddy beacons therefore keep their own look.
        return snippetOverlays(context, snippet, "#878787", false);
    }

    // Map-icon overlays

    public static List<IconGroup> detailedOverlays(
            @NonNull Context context,
            OoiDetailed item) {

        // The cast picks the three-argument overload, and a null style means each group keeps the
        // style the collector chose.
        return detailedOverlays(context, item, (IconStyle) null);
    }

    public static List<IconGroup> detailedOverlays(
            @NonNull Context context,
            OoiDetailed item,
            IconStyle iconStyle) {

        // Objects without a point get no overlay at all, even when they carry GeoJSON such as a
        // region outline.
        if (item == null || item.getPoint() == null) {
            return null;
        }

        // The collector's overlays field is filled by whichever handle method item.apply invokes;
        // it stays null if none of them sets it.
        DetailedOverlayCollector collector = new DetailedOverlayCollector(context);
        item.apply(collector);

        List<IconGroup> overlays = collector.overlays;
        // A null list is passed straight back, and so is the collector's list when no style
        // override is asked for.
        if (overlays == null || iconStyle == null) {
            return overlays;
        }

        // Every group is rebuilt through toBuilder with the same style, so the collector's groups
        // are left as they were. A tour's route, start marker and waypoint groups all end up in
        // iconStyle, including the ones built as GEOJSON_WAYPOINT_ICONS_OVERLAY.
        List<IconGroup> copies = new ArrayList<>();

        for (IconGroup group : overlays) {
            IconGroup copy = group.toBuilder()
                    .style(iconStyle)
                    .build();
            copies.add(copy);
        }

        return copies;
    }

    public static List<IconGroup> tourOverlays(
            @NonNull Context context,
            Tour tour,
            IconStyle iconStyle) {

        // The tour's point is later used as the start marker's position, so a tour without one
        // gets nothing.
        if (tour == null || tour.getPoint() == null) {
            return null;
        }

        // The default here is GEOJSON, while detailedOverlays gives tours GEOJSON_SINGLE.
        if (iconStyle == null) {
            iconStyle = IconStyle.GEOJSON;
        }

        return tourFeatureOverlays(context, tour, iconStyle);
    }

    public static List<IconGroup> trackOverlays(
            @NonNull Context context,
            Track track,
            IconStyle iconStyle) {

        // No end flag is drawn through this overload.
        return trackOverlays(context, track, iconStyle, false);
    }

    public static List<IconGroup> trackOverlays(
            @NonNull Context context,
            Track track,
            IconStyle iconStyle,
            boolean addEndFlag) {

        if (track == null || track.getPoint() == null) {
            return null;
        }

        // A null style falls back to GEOJSON, the same as for tours.
        if (iconStyle == null) {
            iconStyle = IconStyle.GEOJSON;
        }

        // addEndFlag only has an effect when iconStyle is not GEOJSON_MY_MAP, because
        // routeOverlays skips every marker for that style.
        return trackFeatureOverlays(context, track, iconStyle, addEndFlag);
    }

    public static List<IconGroup> featureCollectionOverlays(
            GeoJsonFeatureCollection featureCollection) {

        // A null colour makes styledCollectionOverlays use "#0000FF".
        return featureCollectionOverlays(featureCollection, null);
    }

    public static List<IconGroup> featureCollectionOverlays(
            GeoJsonFeatureCollection featureCollection,
            String color) {

        if (featureCollection == null) {
            return null;
        }

        IconStyle iconStyle;
        // Collections shown through this method always use GEOJSON_TEMPLATE, whatever their
        // content.
        iconStyle = IconStyle.GEOJSON_TEMPLATE;

        return styledCollectionOverlays(featureCollection, iconStyle, color);
    }

    public static List<IconGroup> straightLineOverlays(
            ApiLocation from,
            ApiLocation to) {

        // Neither end is checked for null; the line always has exactly two coordinates, from first
        // and then to.
        LineString lineString = LineString.builder()
                .coordinates(Arrays.asList(from, to))
                .build();

        String color = "#FF0000";

        // The red colour is stamped on the line, and no feature id is added.
        GeoJsonFeatureCollection styledFeatureCollection = styledFeatureCollection(
                lineString,
                null,
                color);

        // The line is shown with the GEOJSON_OFFLINE_MAPS style, the same one offlineMapOverlays
        // uses for its bounding-box polygons.
        return styledFeatureCollection != null
                ? CollectionUtils.wrap(IconGroup.builder()
                .style(IconStyle.GEOJSON_OFFLINE_MAPS)
                .geoJson(styledFeatureCollection)
                .build())
                : null;
    }

    public static List<IconGroup> segmentOverlays(
            @NonNull Context context,
            Segment segment) {

        return segmentOverlays(context, segment, null);
    }

    public static List<IconGroup> segmentOverlays(
            @NonNull Context context,
            Segment segment,
            String colorOverride) {

        // The segment must not be null. Its id becomes the feature id, for example "s1_segment",
        // and a null colorOverride gives the default stroke "#CB5942".
        GeoJsonFeatureCollection styledFeatureCollection = styledFeatureCollection(
                segment.asGeoJson(),
                segmentFeatureId(segment),
                colorOverride);

        if (styledFeatureCollection == null) {
            return null;
        }

        // The route group comes first in the list, and any dot-marker group from
        // segmentPointOverlays is appended after it.
        List<IconGroup> overlays = CollectionUtils.wrap(IconGroup.builder()
                .style(IconStyle.GEOJSON_PLANNING)
                .geoJson(styledFeatureCollection)
                .build());

        List<IconGroup> segmentPointOverlays = segmentPointOverlays(context, segment);
        // A null result means the segment has no waypoint icon or no main geometry, so only the
        // route group is returned.
        if (segmentPointOverlays != null) {
            overlays.addAll(segmentPointOverlays);
        }

        return overlays;
    }

    public static String segmentFeatureId(Segment segment) {
        // For a segment with id "abc" this returns "abc_segment", the same id segmentOverlays
        // writes into the segment's line and polygon features.
        return segment.getId().concat("_segment");
    }

    private static List<IconGroup> segmentPointOverlays(
            @NonNull Context context,
            Segment segment) {

        // Dots are drawn only for segments that have a waypoint icon and a main geometry;
        // otherwise the result is null.
        if (!SnippetExtensionsKt.hasWaypointIcon(segment) || segment.getMain() == null) {
            return null;
        }

        List<GeoJsonFeature> geoJsonFeatures = new ArrayList<>();
        List<IconGroup> overlays = new ArrayList<>();

        // One DotMarkerIcon of 14 dp, converted to pixels, is shared by every dot feature and by
        // the group.
        DotMarkerIcon dotMarkerIcon = new DotMarkerIcon(
                R.drawable.marker_dot_blue,
                DisplayUtils.dpToPx(context, 14f));

        // Create a geoJson feature for every internal point of the main coordinates
        List<ApiLocation> mainCoordinates = segment.getMain().joinedCoordinates();
        // The first and last coordinates are skipped because they are the segment's ends. With 5
        // coordinates, indices 1 to 3 get dots; with 2 or fewer the loop never runs.
        for (int i = 1; i < mainCoordinates.size() - 1; i++) {
            ApiLocation location = mainCoordinates.get(i);

            Point point = Point.builder()
                    .coordinates(location)
                    .build();

            // Each dot carries only the shared symbol, with no id or title property.
            GeoJsonFeature feature = point.asFeature().newBuilder()
                    .addProperty("marker-symbol", dotMarkerIcon.toSymbol(context))
                    .build();

            geoJsonFeatures.add(feature);
        }

        // When there are no inner points the group is left out, and an empty list comes back
        // rather than null.
        if (!geoJsonFeatures.isEmpty()) {
            overlays.add(IconGroup.builder()
                    .style(IconStyle.GEOJSON_IMAGE_ICONS)
                    .geoJson(GeoJsonFeatureCollection.builder()
                            .features(geoJsonFeatures)
                            .build())
                    .icon(dotMarkerIcon)
                    .build());
        }

        return overlays;
    }

    public static List<IconGroup> waypointOverlays(
            @NonNull Context context,
            Integer segmentWaypointIconIndex,
            OoiSnippet snippet) {

        // Snippets without a point cannot be placed, so they give null.
        if (snippet == null || snippet.getPoint() == null) {
            return null;
        }

        Point point = Point.builder()
                .coordinates(snippet.getPoint())
                .build();

        // An empty point also gives null, before any icon is resolved.
        if (point.isEmpty()) {
            return null;
        }

        // These are the defaults. Only an external segment point without a waypoint icon switches
        // them to a non-draggable dot with GEOJSON_IMAGE_ICONS.
        IconStyle style = IconStyle.GEOJSON_WAYPOINT_ICONS;
        MapIcon icon = null;
        boolean draggable = true;

        List<IconGroup> overlays = new ArrayList<>();

        // When an index is given, its icon name replaces the snippet title as the feature's title
        // and labels the point marker.
        String segmentWaypointIconName = null;
        if (segmentWaypointIconIndex != null) { // Segment waypoint
            segmentWaypointIconName = SegmentIconNames.getIconName(segmentWaypointIconIndex);

            // The cast to OtherSnippet is reached only after the type check, because &&
            // short-circuits. Only SEGMENT data gets the blue marker and the extra icon overlay.
            if (snippet.getType() == OoiType.OTHER
                    && ((OtherSnippet) snippet).getData() != null
                    && ((OtherSnippet) snippet).getData().getType() == OtherSnippetData.Type.SEGMENT
            ) {
                // Segment icon
                SegmentSnippetData segmentSnippetData = (SegmentSnippetData) ((OtherSnippet) snippet).getData();
                // A segment whose input type has a waypoint icon gets the blue point marker,
                // labelled with the name looked up from the index.
                if (SegmentChecks.hasWaypointIcon(segmentSnippetData.getSegmentInputType())) {
                    String iconId = ResourceUtils.getDrawableId(context, R.drawable.marker_point_blue);
                    icon = new PointMarkerIcon(iconId, segmentWaypointIconName);
                }

                // Segment waypoint icon
                if (segmentSnippetData.getWaypointIconName() != null) {
                    // The segment's own waypoint icon is added as a separate group before the main
                    // marker, so this list can hold two groups.
                    GeoJsonFeature feature = GeoJsonFeature.builder()
                            .geometry(point)
                            .addProperty("marker-symbol", segmentSnippetData.getWaypointIconName().mRawValue)
                            .build();

                    overlays.add(IconGroup.builder()
                            .style(IconStyle.GEOJSON_WAYPOINT_ICONS_OVERLAY)
                            .geoJson(feature)
                            .build());
                }
            }

            // A segment waypoint with no blue marker chosen above falls back to the plain
            // marker_point, still labelled with the name.
            icon = icon == null ? new PointMarkerIcon(ResourceUtils.getDrawableId(context, R.drawable.marker_point), segmentWaypointIconName) : icon;
        } else { // External waypoint
            // External waypoints have no index, so their point markers get an empty label.
            if (snippet.getType() == OoiType.OTHER
                    && ((OtherSnippet) snippet).getData() != null
                    && ((OtherSnippet) snippet).getData().getType() == OtherSnippetData.Type.SEGMENT_POINT) {

                SegmentPointSnippetData segmentPointSnippetData = (SegmentPointSnippetData) ((OtherSnippet) snippet).getData();
                // Only a segment point that exists and whose input type has a waypoint icon keeps
                // a draggable blue point marker. Anything else becomes a fixed blue dot.
                if (segmentPointSnippetData.exists() && SegmentChecks.hasWaypointIcon(segmentPointSnippetData.getSegmentInputType())) {
                    icon = new PointMarkerIcon(ResourceUtils.getDrawableId(context, R.drawable.marker_point_blue), "");
                } else {
                    draggable = false;
                    style = IconStyle.GEOJSON_IMAGE_ICONS;
                    icon = new DotMarkerIcon(R.drawable.marker_dot_blue, DisplayUtils.dpToPx(context, 14f));
                }
            }

            // Snippets that are not segment points fall back to the plain, draggable marker_point.
            icon = icon == null ? new PointMarkerIcon(ResourceUtils.getDrawableId(context, R.drawable.marker_point), "") : icon;
        }

        // The draggable flag travels as a feature property, so it is read from the feature and not
        // from the icon.
        GeoJsonFeature feature = GeoJsonFeature.builder()
                .geometry(point)
                .addProperty("id", snippet.getId())
                .addProperty("title", segmentWaypointIconName == null ? snippet.getTitle() : segmentWaypointIconName)
                .addProperty("draggable", draggable)
                .addProperty("marker-symbol", icon.toSymbol(context))
                .build();

        // The main marker group is always added last, after any waypoint icon overlay.
        overlays.add(IconGroup.builder()
                .style(style)
                .geoJson(feature)
                .icon(icon)
                .build());

        return overlays;
    }

    /**
     * Implements OoiDetailedAction as a visitor: each handle method builds overlays for one
     * detailed type and stores them in the overlays field. A new instance is made for each
     * detailedOverlays call.
     */
    private static class DetailedOverlayCollector implements OoiDetailedAction {
        @NonNull
        private final Context context;

        /**
         * Stays null until a handle method runs; each handler replaces it rather than adding to
         * it.
         */
        private List<IconGroup> overlays;

        DetailedOverlayCollector(@NonNull Context context) {
            this.context = context;
        }

        @Override
        public void handle(Tour tour) {
            // Detailed tours and tracks use GEOJSON_SINGLE and never get an end flag here.
            overlays = tourFeatureOverlays(context, tour, IconStyle.GEOJSON_SINGLE);
        }

        @Override
        public void handle(Track track) {
            overlays = trackFeatureOverlays(context, track, IconStyle.GEOJSON_SINGLE, false);
        }

        @Override
        public void handle(Poi poi) {
            // A POI gets a fixed "pin200altComb" symbol and no MapIcon, unlike markerOverlays,
            // which builds an icon from the category.
            GeoJsonFeature feature = GeoJsonFeature.builder()
                    .geometry(Point.builder().coordinates(poi.getPoint()).build())
                    .addProperty("id", poi.getId())
                    .addProperty("title", poi.getTitle())
                    .addProperty("marker-symbol", "pin200altComb")
                    .build();

            overlays = CollectionUtils.wrap(IconGroup.builder()
                    .style(IconStyle.GEOJSON_MAP_ICONS)
                    .geoJson(feature)
                    .build());
        }

        @Override
        public void handle(Webcam webcam) {
            // A webcam uses the same fixed pin as a POI; its category and detail colour are not
            // used here.
            GeoJsonFeature feature = GeoJsonFeature.builder()
                    .geometry(Point.builder().coordinates(webcam.getPoint()).build())
                    .addProperty("id", webcam.getId())
                    .addProperty("title", webcam.getTitle())
                    .addProperty("marker-symbol", "pin200altComb")
                    .build();

            overlays = CollectionUtils.wrap(IconGroup.builder()
                    .style(IconStyle.GEOJSON_MAP_ICONS)
                    .geoJson(feature)
                    .build());
        }

        @Override
        public void handle(Gastronomy gastronomy) {
            // A gastronomy entry is drawn like a POI, with the fixed pin and GEOJSON_MAP_ICONS.
            GeoJsonFeature feature = GeoJsonFeature.builder()
                    .geometry(Point.builder().coordinates(gastronomy.getPoint()).build())
                    .addProperty("id", gastronomy.getId())
                    .addProperty("title", gastronomy.getTitle())
                    .addProperty("marker-symbol", "pin200altComb")
                    .build();

            overlays = CollectionUtils.wrap(IconGroup.builder()
                    .style(IconStyle.GEOJSON_MAP_ICONS)
                    .geoJson(feature)
                    .build());
        }

        @Override
        public void handle(Region region) {
            // Only the region's GeoJSON outline is drawn, in the category colour. A region without
            // GeoJSON leaves overlays null, and there is no fallback to a marker.
            overlays = regionOverlays(region, IconStyle.GEOJSON_REGIONS);
        }

        @Override
        public void handle(AvalancheReport avalancheReport) {
            // Avalanche areas are drawn from the report's GeoJSON, tagged with the report id, in
            // the default stroke colour.
            overlays = avalancheOverlays(avalancheReport, IconStyle.GEOJSON_REGIONS);
        }

        @Override
        public void handle(AccessibilityReport accessibilityReport) {
            // Types without their own geometry become a single point marker, with no fill
            // override, audio off and the nearby style not applied.
            overlays = defaultSnippetOverlays(context, accessibilityReport);
        }

        @Override
        public void handle(Comment comment) {
            overlays = defaultSnippetOverlays(context, comment);
        }

        @Override
        public void handle(Condition condition) {
            // A condition is drawn from its GeoJSON when it has one; otherwise it falls back to
            // one point marker.
            if (condition.getGeoJson() != null) {
                overlays = conditionOverlays(context, condition);
            } else {
                overlays = defaultSnippetOverlays(context, condition);
            }
        }

        @Override
        public void handle(Event event) {
            overlays = defaultSnippetOverlays(context, event);
        }

        @Override
        public void handle(Lodging lodging) {
            overlays = defaultSnippetOverlays(context, lodging);
        }

        @Override
        public void handle(Offer offer) {
            overlays = defaultSnippetOverlays(context, offer);
        }

        @Override
        public void handle(Story story) {
            overlays = defaultSnippetOverlays(context, story);
        }

        @Override
        public void handle(SkiResort skiResort) {
            overlays = defaultSnippetOverlays(context, skiResort);
        }

        @Override
        public void handle(Literature literature) {
            overlays = defaultSnippetOverlays(context, literature);
        }

        @Override
        public void handle(Basket basket) {
            overlays = defaultSnippetOverlays(context, basket);
        }

        @Override
        public void handle(Hut hut) {
            overlays = defaultSnippetOverlays(context, hut);
        }

        @Override
        public void handle(User user) {
            overlays = defaultSnippetOverlays(context, user);
        }

        @Override
        public void handle(Guide guide) {
            // guideOverlays gives null only when the guide has no GeoJSON, and then the guide
            // falls back to a point marker.
            overlays = guideOverlays(guide, IconStyle.GEOJSON_REGIONS);
            if (overlays == null) {
                overlays = defaultSnippetOverlays(context, guide);
            }
        }

        @Override
        public void handle(CustomPage customPage) {
            overlays = defaultSnippetOverlays(context, customPage);
        }

        @Override
        public void handle(LandingPage landingPage) {
            overlays = defaultSnippetOverlays(context, landingPage);
        }

        @Override
        public void handle(KnowledgePage knowledgePage) {
            overlays = defaultSnippetOverlays(context, knowledgePage);
        }

        @Override
        public void handle(Organization organization) {
            overlays = defaultSnippetOverlays(context, organization);
        }

        @Override
        public void handle(Facility facility) {
            overlays = defaultSnippetOverlays(context, facility);
        }

        @Override
        public void handle(Task task) {
            overlays = defaultSnippetOverlays(context, task);
        }

        @Override
        public void handle(Image image) {
            // A detailed image uses GEOJSON_IMAGE_ICONS, while an image snippet going through
            // markerOverlays gets GEOJSON_MAP_ICONS.
            overlays = imageOverlays(context, image, IconStyle.GEOJSON_IMAGE_ICONS);
        }

        @Override
        public void handle(Document document) {
            overlays = defaultSnippetOverlays(context, document);
        }

        @Override
        public void handle(Challenge challenge) {
            overlays = defaultSnippetOverlays(context, challenge);
        }

        @Override
        public void handle(SocialGroup socialGroup) {
            overlays = defaultSnippetOverlays(context, socialGroup);
        }

    }

    // Implementation

    public static List<IconGroup> imageOverlays(
            @NonNull Context context,
            OoiSnippet snippet,
            IconStyle style) {

        // Only image snippets with a point are accepted; any other type gives null.
        if (snippet == null
                || snippet.getType() != OoiType.IMAGE
                || snippet.getPoint() == null) {

            return null;
        }

        Point point = Point.builder()
                .coordinates(snippet.getPoint())
                .build();

        if (point.isEmpty()) {
            return null;
        }

        // The icon is built from the snippet id and "#FFFFFF", so the same id fills both the
        // marker and the feature's id property.
        MapIcon icon = new ImageMarkerIcon(snippet.getId(), "#FFFFFF");

        GeoJsonFeature feature = GeoJsonFeature.builder()
                .geometry(point)
                .addProperty("id", snippet.getId())
                .addProperty("title", snippet.getTitle())
                .addProperty("marker-symbol", icon.toSymbol(context))
                .build();

        return CollectionUtils.wrap(IconGroup.builder()
                .style(style)
                .geoJson(feature)
                .icon(icon)
                .build());
    }

    public static List<IconGroup> buddyBeaconOverlays(
            @NonNull Context context,
            OoiSnippet snippet) {

        // The type check comes first so that the cast to OtherSnippet below cannot fail.
        if (snippet == null
                || snippet.getType() != OoiType.OTHER
                || snippet.getPoint() == null) {

            return null;
        }

        OtherSnippet otherSnippet = (OtherSnippet) snippet;

        // Only buddy-beacon data passes; other OTHER snippets give null.
        if (otherSnippet.getData() == null
                || otherSnippet.getData().getType() != OtherSnippetData.Type.BUDDY_BEACON) {

            return null;
        }

        BuddyBeaconSnippetData snippetData = (BuddyBeaconSnippetData) otherSnippet.getData();
        if (snippetData == null) {
            return null;
        }

        Point point = Point.builder()
                .coordinates(snippet.getPoint())
                .build();

        if (point.isEmpty()) {
            return null;
        }

        // The age becomes -1 when the beacon, its seconds-ago value or its expected next time is
        // missing. getMessage() is not null-checked, so a beacon must carry a message.
        int secondsAgo = snippetData.getBuddyBeacon() == null
                || snippetData.getBuddyBeacon().getMessage().getSecondsAgo() == null
                || snippetData.getBuddyBeacon().getMessage().getExpectNextDateTime() == null
                ? -1
                : snippetData.getBuddyBeacon().getMessage().getSecondsAgo();

        BeaconFreshness beaconFreshness = BeaconFreshness.fromAgeSeconds(secondsAgo);
        // The freshness level chooses a colour resource, which is resolved for this context and
        // formatted as a hex string for the avatar border.
        String colorHex = ColorUtils.formatColor(ContextCompat.getColor(context, beaconFreshness.getColorResId()));

        // The buddy's primary image id is used for the avatar when there is one; otherwise the
        // default profile drawable's id is used.
        IdObject buddyId = snippetData.getBuddyBeacon() == null || snippetData.getBuddyBeacon().getMessage().getBuddy() == null
                ? null
                : snippetData.getBuddyBeacon().getMessage().getBuddy().getPrimaryImage();

        MapIcon icon = new AvatarMarkerIcon(
                buddyId != null
                        ? buddyId.getId()
                        : ResourceUtils.getDrawableId(context, R.drawable.user_profile_image_default),
                "#FFFFFF",
                colorHex);

        GeoJsonFeature feature = GeoJsonFeature.builder()
                .geometry(point)
                .addProperty("id", snippet.getId())
                .addProperty("title", snippet.getTitle())
                .addProperty("marker-symbol", icon.toSymbol(context))
                .build();

        // Beacon markers always use GEOJSON_BUDDY_BEACON_ICONS, even when reached through
        // markerOverlays with nearby set.
        return CollectionUtils.wrap(IconGroup.builder()
                .style(IconStyle.GEOJSON_BUDDY_BEACON_ICONS)
                .geoJson(feature)
                .icon(icon)
                .build());
    }

    public static List<IconGroup> buddyBeaconGeoJsonOverlays(
            OoiSnippet snippet) {

        if (snippet == null
                || snippet.getType() != OoiType.OTHER
                || snippet.getPoint() == null) {

            return null;
        }

        OtherSnippet otherSnippet = (OtherSnippet) snippet;

        if (otherSnippet.getData() == null
                || otherSnippet.getData().getType() != OtherSnippetData.Type.BUDDY_BEACON) {

            return null;
        }

        BuddyBeaconSnippetData snippetData = (BuddyBeaconSnippetData) otherSnippet.getData();
        if (snippetData == null) {
            return null;
        }

        // The beacon message's GeoJSON is drawn instead of the avatar marker; getMessage() is
        // again assumed to be non-null.
        GeoJson geoJson = snippetData.getBuddyBeacon() != null
                ? snippetData.getBuddyBeacon().getMessage().getGeoJson()
                : null;

        if (geoJson == null) {
            return null;
        }

        // GeoJSON of any shape is normalised into a feature collection, which is then drawn in the
        // default blue with GEOJSON_TEMPLATE.
        GeoJsonFeatureCollection featureCollection = GeoJsonUtils.normalize(geoJson);

        return featureCollectionOverlays(featureCollection);
    }

    public static List<IconGroup> offlineMapOverlays(
            OoiSnippet snippet,
            String color,
            float opacity) {
        // Unlike the other builders, this one needs no point, because the polygon comes from the
        // snippet's bounding box.
        if (snippet == null
                || snippet.getType() != OoiType.OTHER) {
            return null;
        }
        OtherSnippet otherSnippet = (OtherSnippet) snippet;
        if (otherSnippet.getData() == null
                || otherSnippet.getData().getType() != OtherSnippetData.Type.OFFLINE_MAP) {
            return null;
        }
        OfflineMapSnippetData offlineMapSnippetData = (OfflineMapSnippetData) otherSnippet.getData();

        // The map config name is only checked for presence, and a null anywhere along the chain
        // means no overlay.
        String fileName = offlineMapSnippetData != null && offlineMapSnippetData.getOfflineMap() != null
                && offlineMapSnippetData.getOfflineMap().getMapConfig() != null
                ? offlineMapSnippetData.getOfflineMap().getMapConfig().getName() : null;
        if (fileName != null && otherSnippet.getBbox() != null) {
            // The ring runs NE, SE, SW, NW and back to NE, closed as GeoJSON polygons require. For
            // NE (48, 12) and SW (47, 11) it is (48,12), (47,12), (47,11), (48,11), (48,12).
            List<ApiLocation> polygonLocations = new ArrayList<>();
            polygonLocations.add(otherSnippet.getBbox().getNorthEast());
            polygonLocations.add(ApiLocation.builder()
                    .latitude(otherSnippet.getBbox().getSouthWest().getLatitude())
                    .longitude(otherSnippet.getBbox().getNorthEast().getLongitude())
                    .build());
            polygonLocations.add(otherSnippet.getBbox().getSouthWest());
            polygonLocations.add(ApiLocation.builder()
                    .latitude(otherSnippet.getBbox().getNorthEast().getLatitude())
                    .longitude(otherSnippet.getBbox().getSouthWest().getLongitude())
                    .build());
            polygonLocations.add(otherSnippet.getBbox().getNorthEast());
            // Wrapping the ring once more gives the list-of-rings form of polygon coordinates,
            // with this ring as the only one.
            Polygon polygon = Polygon.builder()
                    .coordinates(CollectionUtils.wrap(polygonLocations))
                    .build();

            // The caller's colour and opacity are stored as feature properties and are not passed
            // through styledFeatureCollection.
            GeoJsonFeature geoJsonFeature = GeoJsonFeature.builder()
                    .geometry(polygon)
                    .addProperty("color", color)
                    .addProperty("opacity", opacity)
                    .build();
            IconGroup geoJsonIconGroup = IconGroup.builder()
                    .style(IconStyle.GEOJSON_OFFLINE_MAPS)
                    .geoJson(geoJsonFeature)
                    .build();
            return CollectionUtils.wrap(geoJsonIconGroup);
        }

        // Without a map name or a bounding box there is nothing to outline.
        return null;
    }

    private static List<IconGroup> defaultSnippetOverlays(
            @NonNull Context context,
            OoiSnippet snippet) {

        // The default marker path used by the collector: no fill override, audio off, and the
        // nearby style not applied.
        return markerOverlays(context, snippet, null, false);
    }

    private static List<IconGroup> markerOverlays(
            @NonNull Context context,
            OoiSnippet snippet,
            String fill,
            boolean audioEnabled) {

        return markerOverlays(context, snippet, fill, audioEnabled, false);
    }

    private static List<IconGroup> markerOverlays(
            @NonNull Context context,
            OoiSnippet snippet,
            String fill,
            boolean audioEnabled,
            boolean nearby) {

        // This guard comes first, so every type-specific branch below can rely on a point being
        // present.
        if (snippet == null || snippet.getPoint() == null) {
            return null;
        }

        // Offline maps never get a point marker; offlineMapOverlays draws them as an area instead.
        if (snippet.getType() == OoiType.OTHER
                && ((OtherSnippet) snippet).getData() != null
                && ((OtherSnippet) snippet).getData().getType() == OtherSnippetData.Type.OFFLINE_MAP) {
            return null;
        }

        // Images and buddy beacons return early from their own builders, so the nearby style is
        // never applied to them.
        if (snippet.getType() == OoiType.IMAGE
                && snippet.getPoint() != null) {
            return imageOverlays(context, snippet, IconStyle.GEOJSON_MAP_ICONS);
        }

        if (SnippetExtensionsKt.isOtherOfType(snippet, OtherSnippetData.Type.BUDDY_BEACON)) {
            return buddyBeaconOverlays(context, snippet);
        }

        Point point = Point.builder()
                .coordinates(snippet.getPoint())
                .build();

        if (point.isEmpty()) {
            return null;
        }

        IconStyle style = IconStyle.GEOJSON_MAP_ICONS;

        MapIcon icon;

        // The category icon id and its colour are read separately; an explicit fill, such as the
        // grey used for greyed markers, wins over the category colour.
        String iconId = null;
        if (snippet.getCategory() != null && snippet.getCategory().getIcon() != null) {
            iconId = snippet.getCategory().getIcon().getId();
        }

        String iconFill = fill;
        if (iconFill == null && snippet.getCategory() != null && snippet.getCategory().getIcon() != null) {
            iconFill = snippet.getCategory().getIcon().getColor();
        }

        String iconName = null;

        // The branches are tried in order and the first match wins, so an audio-guide tour still
        // gets the round tour icon.
        if (snippet.getType() == OoiType.TOUR) {
            icon = new RoundIcon(iconId, iconFill);
        } else if (iconId == null && snippet.getType() == OoiType.REGION) {

            // A region without a category icon id gets the suggest-region drawable on a white box
            // and ignores the fill.
            String regionDrawableId = ResourceUtils.getDrawableId(context, R.drawable.ic_suggest_region);
            icon = new BoxIcon(regionDrawableId, "#FFFFFF");
        } else if (snippet.getType() == OoiType.WEBCAM) {

            // A webcam's detail colour wins over both the explicit fill and the category colour.
            WebcamSnippet webcamSnippet = (WebcamSnippet) snippet;
            String webcamIconFill = webcamSnippet.getDetails() != null
                    ? webcamSnippet.getDetails().getColor()
                    : null;

            icon = new BoxIcon(iconId, webcamIconFill != null ? webcamIconFill : iconFill);
        } else if (snippet.getType() == OoiType.AVALANCHE_REPORT) {

            // The top and bottom danger levels of the primary danger drive the icon, with 0 for
            // both when there is no primary danger. getDangerLevels() is not null-checked.
            Danger primaryDanger = SnippetExtensionsKt.getPrimaryDanger((AvalancheReportSnippet) snippet);

            int dangerTop = primaryDanger != null
                    ? primaryDanger.getDangerLevels().getTop()
                    : 0;

            int dangerBottom = primaryDanger != null
                    ? primaryDanger.getDangerLevels().getBottom()
                    : 0;

            icon = new DangerMarkerIcon(dangerTop, dangerBottom);
        } else if (snippet.getType() == OoiType.OTHER && ((OtherSnippet) snippet).getData() != null && ((OtherSnippet) snippet).getData().getType() == OtherSnippetData.Type.CROSSING) {

            // Crossings get a fixed deep-pink dot of 14 dp and ignore category and fill.
            icon = new DotMarkerIcon(
                    R.drawable.marker_dot_deep_pink,
                    DisplayUtils.dpToPx(context, 14f));

            style = IconStyle.GEOJSON_IMAGE_ICONS;
        } else if (snippet.getType() == OoiType.OTHER && ((OtherSnippet) snippet).getData() != null && ((OtherSnippet) snippet).getData().getType() == OtherSnippetData.Type.WAYPOINT) {

            // Waypoints get no MapIcon: the raw icon name becomes the marker symbol, and it stays
            // null when the waypoint or its icon is missing.
            WaypointSnippetData waypointSnippetData = (WaypointSnippetData) ((OtherSnippet) snippet).getData();
            iconName = waypointSnippetData != null && waypointSnippetData.getWaypoint() != null && waypointSnippetData.getWaypoint().getIcon() != null
                    ? waypointSnippetData.getWaypoint().getIcon().getName().mRawValue
                    : null;
            style = IconStyle.GEOJSON_WAYPOINT_ICONS_OVERLAY;
            icon = null;
        } else if (AudioGuideItems.isAudioGuideSnippet(snippet)
                && audioEnabled) {
            AudioGuidePlayer2 audioGuidePlayer = new AudioGuidePlayer2(context);
            if (audioGuidePlayer.isEnabled()) {
                // Only the item the player is currently on gets the play icon on "#CC6F6F6F";
                // every other audio-guide item gets the headphone icon on white.
                if (audioGuidePlayer.getCurrentId() != null && audioGuidePlayer.getCurrentId().equals(snippet.getId())) {
                    String playIcon = ResourceUtils.getDrawableId(context, R.drawable.ic_play_circle);
                    icon = new BoxIcon(playIcon, "#CC6F6F6F");
                } else {
                    icon = new BoxIcon(ResourceUtils.getDrawableId(context, R.drawable.ic_headphone), "#FFFFFFFF");
                }
            } else {
                icon = new BoxIcon(iconId, iconFill);
            }
        } else {
            icon = new BoxIcon(iconId, iconFill);
        }

        // A symbol already set by the waypoint branch is kept; otherwise the icon's symbol is
        // used.
        iconName = iconName == null && icon != null ? icon.toSymbol(context) : iconName;

        GeoJsonFeature feature = GeoJsonFeature.builder()
                .geometry(point)
                .addProperty("id", snippet.getId())
                .addProperty("title", snippet.getTitle())
                .addProperty("marker-symbol", iconName)
                .build();

        // The nearby override runs after the branch choice, so even a crossing's
        // GEOJSON_IMAGE_ICONS becomes GEOJSON_NEARBY.
        style = nearby ? IconStyle.GEOJSON_NEARBY : style;

        return CollectionUtils.wrap(IconGroup.builder()
                .style(style)
                .geoJson(feature)
                .icon(icon)
                .build());
    }

    // Geo-JSON overlay parsing

    private static List<IconGroup> tourFeatureOverlays(
            @NonNull Context context,
            Tour tour,
            IconStyle iconStyle) {

        // Tours always pass false for the end flag; only trackOverlays can ask for one.
        return routeOverlays(
                context,
                tour.getGeoJson(),
                tour.getCategory(),
                tour.getPoint(),
                tour.getWaypoints(),
                iconStyle,
                false);
    }

    private static List<IconGroup> trackFeatureOverlays(
            @NonNull Context context,
            Track track,
            IconStyle iconStyle,
            boolean addEndFlag) {

        return routeOverlays(
                context,
                track.getGeoJson(),
                track.getCategory(),
                track.getPoint(),
                track.getWaypoints(),
                iconStyle,
                addEndFlag);
    }

    private static List<IconGroup> routeOverlays(
            @NonNull Context context,
            GeoJson routeGeoJson,
            Category category,
            ApiLocation startPoint,
            List<Waypoint> waypoints,
            IconStyle iconStyle,
            boolean addEndFlag) {

        // The route takes its colour from the category: the stroke colour first, then the icon
        // colour, then "#CB5942".
        String categoryColor = categoryStrokeColor(category);

        // Without route GeoJSON the whole result is null, so no start or waypoint markers are
        // drawn either.
        GeoJsonFeatureCollection styledFeatureCollection = styledFeatureCollection(routeGeoJson, null, categoryColor);
        if (styledFeatureCollection == null) {
            return null;
        }

        List<IconGroup> overlays = new ArrayList<>();

        // The route group is always first in the list, ahead of any markers.
        IconGroup tourGroup = IconGroup.builder()
                .style(iconStyle)
                .geoJson(styledFeatureCollection)
                .build();

        overlays.add(tourGroup);

        // The start marker sits on the object's point, not on the first route coordinate.
        GeoJsonFeature startMarkerFeature = GeoJsonFeature.builder()
                .geometry(Point.builder().coordinates(startPoint).build())
                .addProperty("marker-symbol", "startComb")
                .build();

        // GEOJSON_MY_MAP shows only the route line, without start, end or waypoint markers.
        if (iconStyle != IconStyle.GEOJSON_MY_MAP) {
            IconGroup startMarkerGroup = IconGroup.builder()
                    .style(IconStyle.GEOJSON_WAYPOINT_ICONS_OVERLAY)
                    .geoJson(startMarkerFeature)
                    .build();

            overlays.add(startMarkerGroup);

            // The flag goes on the last coordinate of all the route's joined coordinates; an empty
            // route gets no flag.
            List<ApiLocation> joinedCoordinates = styledFeatureCollection.joinedCoordinates();
            if (addEndFlag && joinedCoordinates.size() > 0) {
                ApiLocation lastPoint = joinedCoordinates.get(joinedCoordinates.size() - 1);
                GeoJsonFeature flagMarkerFeature = GeoJsonFeature.builder()
                        .geometry(Point.builder().coordinates(lastPoint).build())
                        .addProperty("marker-symbol", "waypointFlagComb")
                        .build();

                IconGroup flagMarkerGroup = IconGroup.builder()
                        .style(IconStyle.GEOJSON_WAYPOINT_ICONS_OVERLAY)
                        .geoJson(flagMarkerFeature)
                        .build();

                overlays.add(flagMarkerGroup);
            }

            if (waypoints != null) {
                for (Waypoint waypoint : waypoints) {
                    // A waypoint without a title is labelled with its formatted location.
                    String title = waypoint.getTitle() != null ? waypoint.getTitle() : LocationConverter.formatLocation(waypoint.getPoint(), context);

                    // The marker symbol is the waypoint icon's raw name, or null when the waypoint
                    // has no icon or no icon name.
                    GeoJsonFeature waypointFeature = GeoJsonFeature.builder()
                            .geometry(Point.builder().coordinates(waypoint.getPoint()).build())
                            .addProperty("title", title)
                            .addProperty("marker-symbol", waypoint.getIcon() != null && waypoint.getIcon().getName() != null ? waypoint.getIcon().getName().mRawValue : null)
                            .build();

                    IconGroup waypointGroup = IconGroup.builder()
                            .style(IconStyle.GEOJSON_WAYPOINT_ICONS_OVERLAY)
                            .geoJson(waypointFeature)
                            .build();

                    overlays.add(waypointGroup);
                }
            }
        }

        return overlays;
    }

    public static List<IconGroup> conditionOverlays(
            @NonNull Context context,
            Condition condition) {

        // Uses the same category colour rule as routes; a condition without GeoJSON gives null.
        String categoryColor = categoryStrokeColor(condition.getCategory());

        GeoJsonFeatureCollection styledFeatureCollection = styledFeatureCollection(condition.getGeoJson(), null, categoryColor);
        if (styledFeatureCollection == null) {
            return null;
        }

        // Each feature becomes its own group: points get the pin symbol and GEOJSON_MAP_ICONS, and
        // everything else gets GEOJSON. One point and two lines give three groups.
        List<Pair<GeoJson, IconStyle>> overlays = new ArrayList<>();

        for (GeoJsonFeature feature : styledFeatureCollection.getFeatures()) {
            if (feature.getGeometry().getType() == GeoJson.Type.POINT) {
                Pair<GeoJson, IconStyle> point = new Pair<>(
                        feature.newBuilder()
                                .addProperty("marker-symbol", "pin200altComb")
                                .build(),
                        IconStyle.GEOJSON_MAP_ICONS);

                overlays.add(point);
            } else {
                overlays.add(new Pair<>(feature, IconStyle.GEOJSON));
            }
        }

        List<IconGroup> groups = new ArrayList<>();

        for (Pair<GeoJson, IconStyle> pair : overlays) {
            IconGroup group = IconGroup.builder()
                    .style(pair.second)
                    .geoJson(pair.first)
                    .build();

            groups.add(group);
        }

        return groups;
    }

    public static List<IconGroup> regionOverlays(
            Region region,
            IconStyle iconStyle) {

        // The region's category decides the outline colour; a region without GeoJSON gives null.
        String categoryColor = categoryStrokeColor(region.getCategory());

        GeoJsonFeatureCollection styledFeatureCollection = styledFeatureCollection(region.getGeoJson(), null, categoryColor);
        if (styledFeatureCollection == null) {
            return null;
        }

        IconGroup tourGroup = IconGroup.builder()
                .style(iconStyle)
                .geoJson(styledFeatureCollection)
                .build();

        return CollectionUtils.wrap(tourGroup);
    }

    private static List<IconGroup> guideOverlays(
            Guide guide,
            IconStyle iconStyle) {

        // categoryStrokeColor(null) always gives "#CB5942", and the guide id is written into every
        // line and polygon feature.
        GeoJsonFeatureCollection styledFeatureCollection = styledFeatureCollection(guide.getGeoJson(), guide.getId(), categoryStrokeColor(null));
        if (styledFeatureCollection == null) {
            return null;
        }

        IconGroup tourGroup = IconGroup.builder()
                .style(iconStyle)
                .geoJson(styledFeatureCollection)
                .build();

        return CollectionUtils.wrap(tourGroup);
    }

    private static List<IconGroup> avalancheOverlays(
            AvalancheReport avalancheReport,
            IconStyle iconStyle) {

        // A null colour makes styledFeatureCollection use "#CB5942"; the report id is tagged on
        // each area.
        GeoJsonFeatureCollection styledFeatureCollection = styledFeatureCollection(
                avalancheReport.getGeoJson(),
                avalancheReport.getId(),
                null
        );
        if (styledFeatureCollection == null) {
            return null;
        }

        IconGroup tourGroup = IconGroup.builder()
                .style(iconStyle)
                .geoJson(styledFeatureCollection)
                .build();

        return CollectionUtils.wrap(tourGroup);
    }

    private static List<IconGroup> styledCollectionOverlays(
            GeoJsonFeatureCollection featureCollection,
            IconStyle iconStyle,
            String polygonColor) {

        // Only the "#" prefix and a length of 7 to 9 are checked. "#12AB34" and "#12AB34CC" are
        // kept, while "red" or "#FFF" become "#0000FF".
        String color = polygonColor != null && polygonColor.startsWith("#") && polygonColor.length() >= 7 && polygonColor.length() <= 9 ? polygonColor : "#0000FF";
        GeoJsonFeatureCollection styledFeatureCollection = styledFeatureCollection(featureCollection, null, color);

        return styledFeatureCollection != null
                ? CollectionUtils.wrap(IconGroup.builder()
                .style(iconStyle)
                .geoJson(styledFeatureCollection)
                .build())
                : null;
    }

    /**
     * Normalises any GeoJSON into a feature collection and stamps the colour, plus the id when one
     * is given, on line and polygon features only. Points and other geometries pass through
     * unchanged, and the result is rebuilt from the normalised collection.
     */
    private static GeoJsonFeatureCollection styledFeatureCollection(
            GeoJson source,
            String id,
            String color) {

        if (source == null) {
            return null;
        }

        // A null colour gives the same default stroke that categoryStrokeColor uses.
        String strokeColor = color != null ? color : "#CB5942";

        GeoJsonFeatureCollection sourceCollection = GeoJsonUtils.normalize(source);

        List<GeoJsonFeature> features = new ArrayList<>();

        for (GeoJsonFeature feature : sourceCollection.getFeatures()) {
            // getGeometry() is called without a null check, so every normalised feature must have
            // a geometry.
            if (feature.getGeometry().getType() == GeoJson.Type.LINE_STRING
                    || feature.getGeometry().getType() == GeoJson.Type.MULTI_LINE_STRING
                    || feature.getGeometry().getType() == GeoJson.Type.POLYGON
                    || feature.getGeometry().getType() == GeoJson.Type.MULTI_POLYGON) {

                GeoJsonFeature.Builder builder = feature.newBuilder();

                if (id != null) {
                    builder.addProperty("id", id);
                }

                builder.addProperty("color", strokeColor);

                // Styled features take the place of the originals, in the same order.
                features.add(builder.build());
            } else {
                features.add(feature);
            }
        }

        return sourceCollection.newBuilder()
                .features(features)
                .build();
    }

    /**
     * The category's stroke colour is tried first, then its icon colour, then "#CB5942"; a null
     * category goes straight to the default.
     */
    private static String categoryStrokeColor(Category category) {
        String strokeColor = category != null ? category.getStrokeColor() : null;
        if (strokeColor == null && category != null) {
            strokeColor = category.getIcon() != null ? category.getIcon().getColor() : null;
        }
        strokeColor = strokeColor == null ? "#CB5942" : strokeColor;
        return strokeColor;
    }
}
