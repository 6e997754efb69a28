package com.zendelix.sdk.objects.ooi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendelix.sdk.api.ObjectMappers;

import org.junit.Test;

/**
 * Enum values read from and written to the API: raw lower-case values for coordinate systems and
 * waypoint icons, and the subscription platform and status with their fallbacks.
 */
public class EnumLookupTest {

    private final ObjectMapper mapper = ObjectMappers.getSharedMapper();

    @Test
    public void rawValuesAreLowerCaseNames() throws Exception {
        // from() matches only the exact lower-case raw value. Upper-case or unknown names give
        // null, not an exception.
        assertEquals(CoordinatesItem.Type.DMS, CoordinatesItem.Type.from("dms"));
        assertNull(CoordinatesItem.Type.from("DMS"));
        assertNull(CoordinatesItem.Type.from("british"));
        assertEquals(WaypointIcon.Name.FLAG, WaypointIcon.Name.from("flag"));

        CoordinatesItem item = mapper.readValue(
                "{\"type\":\"utm\",\"title\":\"UTM\",\"value\":\"32T 0683000 5247000\"}", CoordinatesItem.class);
        assertEquals(CoordinatesItem.Type.UTM, item.getType());
        // Written as the raw value, not as the constant name.
        assertEquals("\"w3w\"", mapper.writeValueAsString(CoordinatesItem.Type.W3W));

        WaypointIcon icon = mapper.readValue("{\"name\":\"flag\"}", WaypointIcon.class);
        // mRawValue holds exactly the string found in the JSON.
        assertEquals("flag", icon.getName().mRawValue);
        assertEquals("{\"name\":\"flag\"}", mapper.writeValueAsString(icon));
    }

    @Test
    public void subscriptionPlatformAndStatus() throws Exception {
        // Unlike the types above, status and platform use their upper-case constant names in JSON.
        Subscription play = mapper.readValue(
                "{\"payedContentId\":\"pro\",\"status\":\"CANCELLED\",\"platform\":\"GOOGLE_PLAY_BILLING\"}",
                Subscription.class);
        assertEquals(Subscription.Status.CANCELLED, play.getStatus());
        assertEquals(Subscription.Platform.GOOGLE_PLAY_BILLING, play.getPlatform());

        // A platform the app does not know is UNKNOWN; an unknown status reads as none.
        Subscription other = mapper.readValue(
                "{\"payedContentId\":\"pro\",\"status\":\"PAUSED\",\"platform\":\"AMAZON\"}", Subscription.class);
        assertEquals(Subscription.Platform.UNKNOWN, other.getPlatform());
        assertNull(other.getStatus());

        // Without a platform there is none, so callers take their null branch.
        assertNull(mapper.readValue("{\"payedContentId\":\"pro\"}", Subscription.class).getPlatform());
        // The platform is written by constant name too, so it reads back as it was.
        assertEquals("\"APPLE_STORE\"", mapper.writeValueAsString(Subscription.Platform.APPLE_STORE));
    }
}
