/*
 * Loads project-wide data: the list of content types and single project pages, the paywall
 * carousel among them. Each method issues a GET under the API URL with the default caching
 * options. The list call wraps its ResultsResponse with createResultsRequest, and the page calls
 * use createSingleResultRequest.
 */
package com.zendelix.sdk.api.project;

import com.fasterxml.jackson.core.type.TypeReference;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OA;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.ResultsResponse;
import com.zendelix.sdk.modules.ProjectModule;
import com.zendelix.sdk.objects.Carousel;
import com.zendelix.sdk.objects.project.ContentType;
import com.zendelix.sdk.objects.project.ProjectPage;

import java.util.List;
import java.util.Locale;

import okhttp3.Request;

/**
 * The project module over the API server: {@code GET v2/project/contenttypes} and
 * {@code GET v2/project/pages/<type in lower case>}.
 */
public class ProjectApi extends BaseApiX implements ProjectModule {

    public ProjectApi(OA oa, Configuration configuration) {
        super(oa, configuration);
    }

    @Override
    public BaseRequest<List<ContentType>> contentTypes() {
        Request request = new Request.Builder().url(apiUrl("project/contenttypes").build()).build();

        return RequestFactory.createResultsRequest(
                createBaseRequest(request, new TypeReference<ResultsResponse<ContentType>>() {}, getDefaultCachingOptions()));
    }

    @Override
    public BaseRequest<ProjectPage> projectPage(ProjectPage.Type type) {
        Request request = new Request.Builder()
                .url(apiUrl("project/pages").addPathSegment(type.name().toLowerCase(Locale.ROOT)).build())
                .build();

        return RequestFactory.createSingleResultRequest(
                createBaseRequest(request, new TypeReference<ResultsResponse<ProjectPage>>() {}, getDefaultCachingOptions()));
    }

    /** {@code GET v2/project/pages/paywall_carousel}. */
    @Override
    public BaseRequest<Carousel> paywallCarousel() {
        // Same endpoint as projectPage, but with a fixed segment, and the result is parsed as a
        // Carousel instead of a ProjectPage.
        Request request = new Request.Builder()
                .url(apiUrl("project/pages").addPathSegment("paywall_carousel").build())
                .build();

        return RequestFactory.createSingleResultRequest(
                createBaseRequest(request, new TypeReference<ResultsResponse<Carousel>>() {}, getDefaultCachingOptions()));
    }
}
