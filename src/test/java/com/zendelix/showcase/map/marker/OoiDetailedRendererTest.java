/*
 * Reads JSON fixtures through the SDK's shared mapper into OoiSnippet and checks which icon, style
 * and GeoJSON properties OoiDetailedRenderer and MarkerFactory produce for each. Each test runs
 * inside a live MainActivity so that resources, theme colours and dp conversion use the app's real
 * values. Helpers unwrap the single expected overlay group and turn its GeoJSON into properties or
 * "lat lon" strings for comparison.
 */
package com.zendelix.showcase.map.marker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import androidx.core.content.ContextCompat;

import com.fasterxml.jackson.databind.JsonNode;
import com.zendelix.framework.util.DisplayUtils;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.ooi.snippet.OoiSnippet;
import com.zendelix.showcase.MainActivity;
import com.zendelix.showcase.R;
import com.zendelix.showcase.buddybeacon.BeaconFreshness;
import com.zendelix.showcase.framework.ColorUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The map markers of content read as the SDK reads it, drawn in MainActivity: the icon each type
 * gets, a buddy's beacon, the waypoints of a planned route and the project region.
 */
@RunWith(RobolectricTestRunner.class)
public class OoiDetailedRendererTest {

    /**
     * Every fixture gets this point; the single quotes become double quotes in read().
     */
    private static final String POINT = "'point':{'latitude':47.5,'longitude':11.5}";

    @Test
    public void markerIconFollowsTheContentType() throws Exception {
        // setup() takes the activity through create, start and resume, and closing the controller
        // tears it down after the test.
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            Context context = controller.get();
            // One category whose icon id and colour the type-based icons reuse, so the shape is
            // the only difference between them.
            String category = "'category':{'id':'c1','icon':{'id':'hut','color':'#123456'}}";
            OoiSnippet poi = read("{'type':'poi','id':'p1','title':'Hut'," + category + "," + POINT + "}");

            // A tour gets the round shape and a poi the box shape, both from the same category
            // icon.
            assertEquals(new RoundIcon("hut", "#123456"), icon(context, "{'type':'tour','id':'t1'," + category + "," + POINT + "}"));
            assertEquals(new BoxIcon("hut", "#123456"), only(OoiDetailedRenderer.snippetOverlays(context, poi)).getIcons().iterator().next());
            // The greyed variant keeps the icon id but replaces the category colour with #878787.
            assertEquals(new BoxIcon("hut", "#878787"), only(OoiDetailedRenderer.greyedSnippetOverlays(context, poi)).getIcons().iterator().next());
            // With the extra argument false the group uses the map-icons style.
            assertEquals(IconStyle.GEOJSON_MAP_ICONS, only(OoiDetailedRenderer.snippetOverlays(context, poi, false)).getStyle());
            // The marker-symbol property joins shape, icon id, colour and a flag, here box, hut,
            // #123456 and false.
            assertEquals("box-hut-#123456-false", properties(only(OoiDetailedRenderer.snippetOverlays(context, poi))).get("marker-symbol").asText());
            // A region without a category still gets an icon, the suggest-region one in white.
            assertEquals(new BoxIcon("ic_suggest_region", "#FFFFFF"), icon(context, "{'type':'region','id':'r1'," + POINT + "}"));
            // A webcam's own colour stays even on a greyed map.
            assertEquals(new BoxIcon("hut", "#4A90E2"), only(OoiDetailedRenderer.greyedSnippetOverlays(context,
                    read("{'type':'webcam','id':'w1','details':{'color':'#4A90E2'}," + category + "," + POINT + "}"))).getIcons().iterator().next());
            // The all-day danger is shown even where a part of the day is higher.
            assertEquals(new DangerMarkerIcon(2, 1), icon(context, "{'type':'avalanche_report','id':'a1'," + POINT + ",'report':{'dangers':["
                    + "{'daytime':'AFTERNOON','dangerLevels':{'top':4,'bottom':3}},{'daytime':'ALLDAY','dangerLevels':{'top':2,'bottom':1}}]}}"));
            // An image's marker is keyed by the image's own id.
            assertEquals(new ImageMarkerIcon("i1", "#FFFFFF"), icon(context, "{'type':'image','id':'i1'," + POINT + "}"));

            // A snippet of type other is drawn by its data type; a crossing becomes a fixed
            // deep-pink dot 14 dp across, drawn as an image icon.
            IconGroup crossing = only(OoiDetailedRenderer.snippetOverlays(context, read("{'type':'other','id':'x1'," + POINT + ",'data':{'type':'CROSSING'}}")));
            assertEquals(new DotMarkerIcon(R.drawable.marker_dot_deep_pink, DisplayUtils.dpToPx(context, 14f)), crossing.getIcons().iterator().next());
            assertEquals(IconStyle.GEOJSON_IMAGE_ICONS, crossing.getStyle());

            // A waypoint carries no icon object: its icon name goes into marker-symbol and the
            // overlay style draws it.
            IconGroup waypoint = only(OoiDetailedRenderer.snippetOverlays(context,
                    read("{'type':'other','id':'wp1'," + POINT + ",'data':{'type':'WAYPOINT','waypoint':{'icon':{'name':'flag'}}}}")));
            assertNull(waypoint.getIcons());
            assertEquals("flag", properties(waypoint).get("marker-symbol").asText());
            assertEquals(IconStyle.GEOJSON_WAYPOINT_ICONS_OVERLAY, waypoint.getStyle());

            // An offline map yields null rather than an empty list, so only() is not used here.
            assertNull(OoiDetailedRenderer.snippetOverlays(context, read("{'type':'other','id':'m1'," + POINT + ",'data':{'type':'OFFLINE_MAP'}}")));
            // The map lifts a marker's info window by what sticks out above its point.
            assertEquals(DisplayUtils.dpToPx(context, 40f) / 2, MarkerFactory.getAnchorOffset(context, poi));
        }
    }

    @Test
    public void buddyBeaconShowsTheBuddyHowFreshAndTheWayGone() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            Context context = controller.get();
            // The fresh beacon has an expected next message, a primary image for the avatar and a
            // two-point line of the way walked.
            OoiSnippet fresh = read("{'type':'other','id':'b1'," + POINT + ",'data':{'type':'BUDDY_BEACON','buddyBeacon':{'id':'b1','message':{"
                    + "'secondsAgo':30,'expectNextDateTime':'2026-12-13T11:00:00Z','buddy':{'primaryImage':{'id':'img7'}},"
                    + "'geoJson':{'type':'LineString','coordinates':[[11.0,47.0],[11.1,47.1]]}}}}}");
            // Without an expected next message the beacon counts as old, whatever its age.
            OoiSnippet old = read("{'type':'other','id':'b2'," + POINT + ",'data':{'type':'BUDDY_BEACON','buddyBeacon':{'id':'b2','message':{"
                    + "'secondsAgo':30,'buddy':{}}}}}");

            IconGroup freshGroup = only(OoiDetailedRenderer.snippetOverlays(context, fresh));
            // The avatar uses the buddy's primary image id and the colour of the FRESH state.
            assertEquals(new AvatarMarkerIcon("img7", "#FFFFFF", color(context, BeaconFreshness.FRESH)), freshGroup.getIcons().iterator().next());
            assertEquals(IconStyle.GEOJSON_BUDDY_BEACON_ICONS, freshGroup.getStyle());
            // With no primary image the default profile image is used, in the colour of the OLD
            // state.
            assertEquals(new AvatarMarkerIcon("user_profile_image_default", "#FFFFFF", color(context, BeaconFreshness.OLD)),
                    only(OoiDetailedRenderer.snippetOverlays(context, old)).getIcons().iterator().next());
            // The pin hangs above its point, shifted down by 4dp.
            assertEquals(DisplayUtils.dpToPx(context, 60f) * 2 - DisplayUtils.dpToPx(context, 4f), MarkerFactory.getAnchorOffset(context, fresh));

            IconGroup way = only(OoiDetailedRenderer.buddyBeaconGeoJsonOverlays(fresh));
            assertEquals(IconStyle.GEOJSON_TEMPLATE, way.getStyle());
            // GeoJSON stores longitude first, so the coordinate [11.0,47.0] reads back as "47.0
            // 11.0".
            assertEquals("[47.0 11.0, 47.1 11.1]", coordinates(way));
            // No geoJson in the message means no way overlay at all.
            assertNull(OoiDetailedRenderer.buddyBeaconGeoJsonOverlays(old));
        }
    }

    @Test
    public void plannedRouteWaypointsAndProjectRegion() throws Exception {
        try (ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup()) {
            Context context = controller.get();
            // A routed point can be dragged; a recorded one stays a fixed dot.
            IconGroup routed = only(OoiDetailedRenderer.waypointOverlays(context, null,
                    read("{'type':'other','id':'s1'," + POINT + ",'data':{'type':'SEGMENT_POINT','segmentInputType':'ROUTING','exists':true}}")));
            // A routed segment point gets the blue point with an empty label and the
            // waypoint-icons style.
            assertEquals(new PointMarkerIcon("marker_point_blue", ""), routed.getIcons().iterator().next());
            assertEquals(IconStyle.GEOJSON_WAYPOINT_ICONS, routed.getStyle());
            assertEquals(true, properties(routed).get("draggable").asBoolean());
            IconGroup recorded = only(OoiDetailedRenderer.waypointOverlays(context, null,
                    read("{'type':'other','id':'s2'," + POINT + ",'data':{'type':'SEGMENT_POINT','segmentInputType':'RECORDED','exists':true}}")));
            assertEquals(IconStyle.GEOJSON_IMAGE_ICONS, recorded.getStyle());
            assertEquals(false, properties(recorded).get("draggable").asBoolean());

            // A segment's end is labelled by its place in the route, with its own icon above it.
            List<IconGroup> second = OoiDetailedRenderer.waypointOverlays(context, 1,
                    read("{'type':'other','id':'s3','title':'Pass'," + POINT + ",'data':{'type':'SEGMENT','segmentInputType':'ROUTING','waypointIconName':'flag'}}"));
            assertEquals(2, second.size());
            assertEquals("flag", properties(second.get(0)).get("marker-symbol").asText());
            assertEquals(new PointMarkerIcon("marker_point_blue", "B"), second.get(1).getIcons().iterator().next());
            assertEquals("B", properties(second.get(1)).get("title").asText());
            // The label letters pinned here are 1 to B and 27 to AB; a plain poi gets the non-blue
            // point.
            assertEquals(new PointMarkerIcon("marker_point", "AB"), only(OoiDetailedRenderer.waypointOverlays(context, 27,
                    read("{'type':'poi','id':'p2'," + POINT + "}"))).getIcons().iterator().next());

            // The build's project region (47,8.9 to 48,13.2) as a closed ring.
            IconGroup region = only(OoiDetailedRenderer.projectRegionOverlays(context));
            assertEquals(IconStyle.GEOJSON_OVERLAY_POLYGONS, region.getStyle());
            // Five points: south-west, south-east, north-east, north-west, then the south-west
            // corner again to close the ring.
            assertEquals("[47.0 8.9, 47.0 13.2, 48.0 13.2, 48.0 8.9, 47.0 8.9]", coordinates(region));
        }
    }

    private static OoiSnippet read(String json) throws Exception {
        // Swapping every single quote for a double quote lets fixtures be written without escapes,
        // which also means no fixture value may contain an apostrophe.
        return ObjectMappers.getSharedMapper().readValue(json.replace('\'', '"'), OoiSnippet.class);
    }

    private static MapIcon icon(Context context, String json) throws Exception {
        // The first icon of the one group the snippet must produce.
        return only(OoiDetailedRenderer.snippetOverlays(context, read(json))).getIcons().iterator().next();
    }

    private static IconGroup only(List<IconGroup> groups) {
        // Fails the test unless exactly one group came back.
        assertEquals(1, groups.size());
        return groups.get(0);
    }

    private static JsonNode properties(IconGroup group) {
        // The GeoJSON object is serialised to a tree so its properties can be read by name.
        return ObjectMappers.getSharedMapper().valueToTree(group.getGeoJson()).get("properties");
    }

    private static String coordinates(IconGroup group) {
        List<String> points = new ArrayList<>();
        // Each joined coordinate becomes "lat lon", and List.toString wraps them as "[a, b]".
        for (ApiLocation location : group.getGeoJson().joinedCoordinates()) {
            points.add(location.getLatitude() + " " + location.getLongitude());
        }
        return points.toString();
    }

    private static String color(Context context, BeaconFreshness freshness) {
        // The freshness state's colour resource is formatted with ColorUtils to compare with the
        // colour string an avatar icon holds.
        return ColorUtils.formatColor(ContextCompat.getColor(context, freshness.getColorResId()));
    }
}
