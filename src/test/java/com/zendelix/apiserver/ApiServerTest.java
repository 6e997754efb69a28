package com.zendelix.apiserver;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;

/**
 * The API server stand-in filters search by box and pages it with the total, checks passwords, and
 * syncs down only what changed after the asked time, deletions included; it routes along an
 * object's line and finds the regions whose bounds meet a box.
 */
public class ApiServerTest {

    private static final String OWN_TOUR = "0c6f1f7e-3a55-4a4e-9a51-6f0d2a7b1c01";

    /**
     * JUnit makes a new instance for each test method, so every test gets its own server, and
     * stop() ends it.
     */
    private final ApiServer server = ApiServer.start(0);
    private final HttpClient client = HttpClient.newHttpClient();

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void searchPagesWithinTheBoxAndSyncAnswersChangesSince() throws Exception {
        // the Wetterstein box holds tour-1, tour-2 and tour-4; tour-3 lies at Lake Constance
        JsonNode page = json(call("GET", "v2/search?type=tour&bbox=10.9,47.3,11.3,47.6&offset=1&count=1", null, null));
        assertEquals(3, page.get("total").asInt());
        assertEquals(1, page.get("results").size());
        assertEquals("tour-2", page.at("/results/0/id").asText());

        assertEquals(401, call("POST", "v2/community/login", "{\"username\":\"hiker\",\"password\":\"wrong\"}", null).statusCode());
        String token = json(call("POST", "v2/community/login", "{\"username\":\"hiker\",\"password\":\"alpine-pass\"}", null))
                .at("/results/0/token").asText();

        // since=0 returns everything. This answer's serverTime is the point the next sync asks
        // from.
        JsonNode all = json(call("GET", "v2/sync/tours?since=0", null, token));
        assertEquals(OWN_TOUR, all.at("/results/0/id").asText());
        // Adds u-1 and deletes the own tour, both after that serverTime, so exactly these two show
        // up as changes.
        call("POST", "v2/sync/tours", "{\"items\":[{\"type\":\"tour\",\"id\":\"u-1\",\"title\":\"New\"}],\"deleted\":[\"" + OWN_TOUR + "\"]}", token);

        JsonNode changes = json(call("GET", "v2/sync/tours?since=" + all.get("serverTime").asLong(), null, token));
        assertEquals(1, changes.get("results").size());
        assertEquals("u-1", changes.at("/results/0/id").asText());
        assertEquals(OWN_TOUR, changes.at("/deleted/0").asText());
        // A token the server never issued gets 401, not an empty list.
        assertEquals(401, call("GET", "v2/sync/tours", null, "not-a-token").statusCode());
    }

    @Test
    public void navigationRoutesAlongTheLineAndRegionsMeetTheBox() throws Exception {
        // the line, then its start and its end point with their announced signs
        JsonNode route = json(call("GET", "v2/navigation/geojson/tour-2?speed=4.0", null, null)).at("/results/0");
        assertEquals("LineString,Point,Point", route.findValues("geometry").stream()
                .map(geometry -> geometry.get("type").asText()).collect(Collectors.joining(",")));
        // Feature 2 is the end point, and it announces the destination.
        assertEquals("Destination", route.at("/features/2/properties/crossing/announcement/sign/text").asText());

        // a box at Lindau meets the bounds of Lake Constance only, though its point lies outside the box
        JsonNode regions = json(call("GET", "v2/geosearch/regions?bbox=9.6,47.5,9.7,47.55", null, null));
        assertEquals(1, regions.get("results").size());
        // 47.45 lies south of the box's 47.5, so the region matched by its bounds.
        assertEquals(47.45, regions.at("/results/0/bbox/southWest/latitude").asDouble(), 0);
    }

    private HttpResponse<String> call(String method, String path, String body, String token) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(server.baseUrl() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (token != null) {
            // Calls without a token send no header at all.
            request.header("X-Token", token);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static JsonNode json(HttpResponse<String> response) throws Exception {
        // Every parsed answer must be 200, so a failed call stops the test here and not at a
        // missing field.
        assertEquals(200, response.statusCode());
        return new ObjectMapper().readTree(response.body());
    }
}
