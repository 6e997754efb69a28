package com.zendelix.sdk.modules;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.objects.category.CategoryTree;
import com.zendelix.sdk.objects.ooi.snippet.OoiType;

/**
 * Category module of the SDK.
 */
public interface CategoryModule {

    /**
     * @param onlyWithContent true for just the categories that have content, false for all
     */
    BaseRequest<CategoryTree> loadTree(OoiType type, boolean onlyWithContent);
}
