/*
 * Reads login results in their success and failure shapes through the validating mapper, and
 * checks the raw names of the single sign-on providers in both directions.
 */
package com.zendelix.sdk.objects.community.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zendelix.sdk.api.ObjectMappers;

import org.junit.Test;

/**
 * Login results as the API sends them, and the providers' raw names.
 */
public class LoginResultTest {

    private final ObjectMapper mapper = ObjectMappers.getSharedValidatingMapper();

    @Test
    public void loginResultsReadSuccessAndFailure() throws Exception {
        // A success carries a session token, while a failure carries a type and a message instead.
        LoginResult success = mapper.readValue("{\"success\":true,\"session\":{\"token\":\"t-1\"}}", LoginResult.class);
        LoginResult failure = mapper.readValue("{\"success\":false,\"type\":\"NOT_ACTIVATED\",\"message\":\"Activate first\"}",
                LoginResult.class);

        assertTrue(success.isSuccess());
        assertEquals("t-1", success.getSession().getToken());
        assertFalse(failure.isSuccess());
        assertSame(LoginResult.Type.NOT_ACTIVATED, failure.getType());
        // The written success holds only the fields it was read with, without an empty type or
        // message.
        assertEquals("{\"success\":true,\"session\":{\"token\":\"t-1\"}}", mapper.writeValueAsString(success));
    }

    @Test
    public void providersUseTheirLowerCaseNames() throws Exception {
        assertEquals("google", SingleSignOnProvider.GOOGLE.mRawValue);
        assertEquals("apple", SingleSignOnProvider.APPLE.mRawValue);
        // Reading uses the lower-case raw name to pick the constant.
        assertSame(SingleSignOnProvider.FACEBOOK, mapper.readValue("\"facebook\"", SingleSignOnProvider.class));
    }
}
