package com.zendelix.sdk.objects.project;

/**
 * A content type of the project (JSON via ObjectMappers). Its fields come with the content model.
 */
public class ContentType {
}
