package com.zendelix.sdk.modules;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.objects.category.CategoryTree;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * Routing module of the SDK.
 */
public interface RoutingModule {

    /** The tree of categories that routes of the given type can be planned with. */
    BaseRequest<CategoryTree> loadTree(OoiType type);
}
