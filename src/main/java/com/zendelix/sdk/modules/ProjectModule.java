package com.zendelix.sdk.modules;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.objects.Carousel;
import com.zendelix.sdk.objects.project.ContentType;
import com.zendelix.sdk.objects.project.ProjectPage;

import java.util.List;

/**
 * Project module of the SDK.
 */
public interface ProjectModule {

    /** The content types of the project. */
    BaseRequest<List<ContentType>> contentTypes();

    /** The project's page of the type; null when the project has none or it cannot be loaded. */
    BaseRequest<ProjectPage> projectPage(ProjectPage.Type type);

    /** The project's paywall carousel; null when the project has none or it cannot be loaded. */
    BaseRequest<Carousel> paywallCarousel();
}
