package com.zendelix.sdk.api;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The SDK's JSON mappers. Both leave out null values when writing; the validating one also rejects
 * unknown properties when reading, the shared one ignores them.
 */
public final class ObjectMappers {

    /**
     * Both mappers are configured only here, before any use. A configured ObjectMapper can then be
     * shared across threads.
     */
    private static final ObjectMapper SHARED = create(false);
    private static final ObjectMapper SHARED_VALIDATING = create(true);

    private ObjectMappers() {
    }

    public static ObjectMapper getSharedMapper() {
        return SHARED;
    }

    public static ObjectMapper getSharedValidatingMapper() {
        return SHARED_VALIDATING;
    }

    private static ObjectMapper create(boolean failOnUnknownProperties) {
        // NON_NULL leaves out null fields when writing; reading is unaffected.
        return new ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, failOnUnknownProperties)
                .setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }
}
