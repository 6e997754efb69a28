package com.zendelix.sdk.objects.ooi.snippet;

import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * Jackson mix-in for {@link OoiSnippet}: a snippet's class follows from its {@code type} property,
 * which stays readable on the object; types without a snippet class of their own (all, for now) read
 * as a plain {@link OoiSnippet}.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.EXISTING_PROPERTY,
        property = "type",
        visible = true,
        defaultImpl = OoiSnippet.class)
public abstract class OoiSnippetMixin {
}
