package com.zendelix.sdk.modules;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.objects.project.ContentType;

import java.util.List;

/**
 * Project module of the SDK.
 */
public interface ProjectModule {

    /** The content types of the project. */
    BaseRequest<List<ContentType>> contentTypes();
}
