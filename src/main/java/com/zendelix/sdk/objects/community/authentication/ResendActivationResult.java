package com.zendelix.sdk.objects.community.authentication;

/**
 * The outcome of asking for the account activation mail again (JSON via ObjectMappers).
 */
public class ResendActivationResult {

    /**
     * False when the JSON leaves it out.
     */
    private boolean success;
    private String message;

    private ResendActivationResult() {
    }

    public boolean isSuccess() {
        return success;
    }

    /** The server's message, or null. */
    public String getMessage() {
        return message;
    }
}
