/*
 * Builds GET requests for the community endpoints and wraps them in the SDK's request type, so
 * nothing is sent until the returned request runs. A shared object is looked up by id and
 * unwrapped from its results envelope to a single object. The merge URL request reuses
 * UserApi.singleSignOn for the sso parameters and then narrows the returned JSON object to its url
 * string. user() hands out a new UserApi over the inherited oa and configuration.
 */
package com.zendelix.sdk.api.community;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.ResultsResponse;
import com.zendelix.sdk.api.TransformOptionalRequest;
import com.zendelix.sdk.api.util.PlainJsonResponse;
import com.zendelix.sdk.modules.CommunityModuleX;
import com.zendelix.sdk.modules.UserModule;
import com.zendelix.sdk.objects.community.authentication.SingleSignOnProvider;
import com.zendelix.sdk.objects.community.share.ShareableObject;

import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.Request;

/**
 * The community module over the API server: {@code GET v2/share/<id>},
 * {@code GET v2/community/viewranger/mergeurl?darkMode=&token=&sso=&providers=} (answer
 * {@code {"results":[{"url":"..."}]}}).
 */
public class CommunityApiX extends BaseApiX implements CommunityModuleX {

    public CommunityApiX(OAX oax, Configuration configuration) {
        super(oax, configuration);
    }

    @Override
    public BaseRequest<ShareableObject> shareableObject(String id) {
        // The id is added as its own path segment after share, giving share/<id> under the API
        // URL.
        Request request = new Request.Builder()
                .url(apiUrl("share").addPathSegment(id).build())
                .build();

        return RequestFactory.createSingleResultRequest(
                createBaseRequest(request, new TypeReference<ResultsResponse<ShareableObject>>() {}, null));
    }

    @Override
    public UserModule user() {
        return new UserApi(oa, configuration);
    }

    @Override
    public BaseRequest<String> getViewrangerMergeUrl(boolean darkMode, String token, boolean singleSignOn,
                                                     Set<SingleSignOnProvider> ssoProviders) {
        HttpUrl.Builder url = apiUrl("community/viewranger/mergeurl")
                .addQueryParameter("darkMode", String.valueOf(darkMode));

        // A null token leaves the parameter out entirely rather than sending it without a value.
        if (token != null) {
            url.addQueryParameter("token", token);
        }

        // darkMode is added before sso. For example, darkMode true, no token and sso on with one
        // provider gives ?darkMode=true&sso=true&providers=<raw value>.
        Request request = new Request.Builder()
                .url(UserApi.singleSignOn(url, singleSignOn, ssoProviders).build())
                .build();

        // The answer is read as a plain JSON object and reduced to its single result, and then
        // to() turns that object into the URL string.
        return new TransformOptionalRequest<ObjectNode, String>(RequestFactory.createSingleResultRequest(
                createBaseRequest(request, new TypeReference<PlainJsonResponse>() {}, null))) {
            @Override
            public String to(ObjectNode result) {
                // Returns null when there is no result or the url field is missing or JSON null,
                // so callers get a null URL in those cases.
                return result != null && result.hasNonNull("url") ? result.get("url").asText() : null;
            }
        };
    }
}
