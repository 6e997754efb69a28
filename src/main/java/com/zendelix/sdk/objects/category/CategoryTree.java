package com.zendelix.sdk.objects.category;

/**
 * A tree of content categories (JSON via ObjectMappers). Its fields come with the content model.
 */
public class CategoryTree {
}
