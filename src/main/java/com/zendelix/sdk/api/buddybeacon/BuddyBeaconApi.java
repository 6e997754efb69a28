/*
 * Builds the buddy beacon HTTP requests and narrows each parsed answer to what the module
 * promises. The result is a success flag, where any parsed answer counts as success, or the
 * results list, or the url field of the first result. JSON bodies come from the shared mapper or
 * are built by hand. Each narrowing wrapper forwards cancel to the request it wraps, and a
 * cancelled wrapper yields null rather than a value.
 */
package com.zendelix.sdk.api.buddybeacon;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.ResultsResponse;
import com.zendelix.sdk.api.TransformOptionalRequest;
import com.zendelix.sdk.api.util.PlainJsonResponse;
import com.zendelix.sdk.modules.BuddyBeaconModule;
import com.zendelix.sdk.objects.ApiLocation;
import com.zendelix.sdk.objects.buddybeacon.UserSuggestion;

import java.util.List;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The buddy beacon module over the API server: {@code POST v2/buddybeacon} with the position;
 * {@code GET v2/buddybeacon/followers}, {@code POST v2/buddybeacon/followers} with
 * {@code {"add":[ids],"remove":[ids]}} (both answer the followers); {@code GET, POST, DELETE
 * v2/buddybeacon/link} (answer {@code {"results":[{"url":"..."}]}}, none without a link).
 */
public class BuddyBeaconApi extends BaseApiX implements BuddyBeaconModule {

    public BuddyBeaconApi(OAX oax, Configuration configuration) {
        super(oax, configuration);
    }

    @Override
    public BaseRequest<Boolean> sendBeacon(ApiLocation location) {
        final String json;

        try {
            // Null fields of the location are left out of the body.
            json = ObjectMappers.getSharedMapper().writeValueAsString(location);
        } catch (JsonProcessingException e) {
            // A location that cannot be written gives an already known false, and no request is
            // built.
            return new ResultRequest<>(false);
        }

        Request request = new Request.Builder()
                .url(apiUrl("buddybeacon").build())
                .post(RequestBody.create(MediaType.get("application/json"), json))
                .build();

        // A null answer gives false, but a cancelled request yields null, not false. Here and
        // below, null is passed where CategoryApi passes the default caching options.
        return new TransformOptionalRequest<PlainJsonResponse, Boolean>(
                createBaseRequest(request, new TypeReference<PlainJsonResponse>() {}, null)) {
            @Override
            public Boolean to(PlainJsonResponse response) {
                return response != null;
            }
        };
    }

    @Override
    public BaseRequest<List<UserSuggestion>> loadUserSuggestions(String query) {
        // A null query is sent as an empty q parameter rather than left out.
        Request request = new Request.Builder()
                .url(apiUrl("buddybeacon/suggestions").addQueryParameter("q", query != null ? query : "").build())
                .build();

        // Null when no answer was parsed or the answer carries no results field.
        return RequestFactory.createResultsRequest(
                createBaseRequest(request, new TypeReference<ResultsResponse<UserSuggestion>>() {}, null));
    }

    @Override
    public BaseRequest<List<UserSuggestion>> loadFollowers() {
        Request request = new Request.Builder().url(apiUrl("buddybeacon/followers").build()).build();

        return RequestFactory.createResultsRequest(
                createBaseRequest(request, new TypeReference<ResultsResponse<UserSuggestion>>() {}, null));
    }

    @Override
    public BaseRequest<List<UserSuggestion>> updateFollowers(List<String> added, List<String> removed) {
        // Both lists must be non-null since they are iterated; empty ones become empty arrays,
        // e.g. adding only "a" sends {"add":["a"],"remove":[]}.
        ObjectNode body = ObjectMappers.getSharedMapper().createObjectNode();
        ArrayNode add = body.putArray("add");
        for (String id : added) {
            add.add(id);
        }
        ArrayNode remove = body.putArray("remove");
        for (String id : removed) {
            remove.add(id);
        }
        Request request = new Request.Builder()
                .url(apiUrl("buddybeacon/followers").build())
                .post(RequestBody.create(MediaType.get("application/json"), body.toString()))
                .build();

        // Answers the follower list in the same shape as loadFollowers.
        return RequestFactory.createResultsRequest(
                createBaseRequest(request, new TypeReference<ResultsResponse<UserSuggestion>>() {}, null));
    }

    @Override
    public BaseRequest<String> loadFollowLink() {
        return linkRequest(new Request.Builder().url(apiUrl("buddybeacon/link").build()).build());
    }

    @Override
    public BaseRequest<String> createFollowLink() {
        // Posts an empty JSON object and reads the link from the answer exactly as loadFollowLink
        // does.
        return linkRequest(new Request.Builder().url(apiUrl("buddybeacon/link").build())
                .post(RequestBody.create(MediaType.get("application/json"), "{}")).build());
    }

    @Override
    public BaseRequest<Boolean> revokeFollowLink() {
        Request request = new Request.Builder().url(apiUrl("buddybeacon/link").build()).delete().build();

        // Any parsed answer counts as revoked; its content is not read.
        return new TransformOptionalRequest<PlainJsonResponse, Boolean>(
                createBaseRequest(request, new TypeReference<PlainJsonResponse>() {}, null)) {
            @Override
            public Boolean to(PlainJsonResponse response) {
                return response != null;
            }
        };
    }

    /**
     * Three steps: parse the answer, take its first result object, read its url. An empty results
     * array, or a first result without url or with a JSON null url, gives null, the same as having
     * no link.
     */
    private BaseRequest<String> linkRequest(Request request) {
        return new TransformOptionalRequest<ObjectNode, String>(RequestFactory.createSingleResultRequest(
                createBaseRequest(request, new TypeReference<PlainJsonResponse>() {}, null))) {
            @Override
            public String to(ObjectNode result) {
                // asText gives the text form of whatever node the url field holds.
                return result != null && result.hasNonNull("url") ? result.get("url").asText() : null;
            }
        };
    }
}
