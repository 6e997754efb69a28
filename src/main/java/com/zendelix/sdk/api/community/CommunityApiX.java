package com.zendelix.sdk.api.community;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.ResultsResponse;
import com.zendelix.sdk.modules.CommunityModuleX;
import com.zendelix.sdk.objects.community.share.ShareableObject;

import okhttp3.Request;

/**
 * The community module over the API server: {@code GET v2/share/<id>}.
 */
public class CommunityApiX extends BaseApiX implements CommunityModuleX {

    public CommunityApiX(OAX oax, Configuration configuration) {
        super(oax, configuration);
    }

    @Override
    public BaseRequest<ShareableObject> shareableObject(String id) {
        Request request = new Request.Builder()
                .url(apiUrl("share").addPathSegment(id).build())
                .build();

        return RequestFactory.createSingleResultRequest(
                createBaseRequest(request, new TypeReference<ResultsResponse<ShareableObject>>() {}, null));
    }
}
