package com.zendelix.sdk.objects.community.authentication;

/**
 * The outcome of a login (JSON via ObjectMappers): success with the new session, or a failure with
 * its kind and the server's message.
 */
public class LoginResult {

    /** Kinds of failed logins the app handles on its own. */
    public enum Type {
        /**
         * Null on success or for a failure outside these kinds.
         */
        NETWORK_ERROR,
        NOT_ACTIVATED
    }

    /** The session a successful login opens. */
    public static class Session {

        private String token;

        private Session() {
        }

        /** The session of the token stored on the device. */
        public Session(String token) {
            this.token = token;
        }

        public String getToken() {
            return token;
        }
    }

    /**
     * False when the JSON leaves it out.
     */
    private boolean success;
    private Type type;
    private String message;
    private Session session;

    private LoginResult() {
    }

    public boolean isSuccess() {
        return success;
    }

    /** The kind of failure, or null. */
    public Type getType() {
        return type;
    }

    /** The server's message, or null. */
    public String getMessage() {
        return message;
    }

    /** The opened session, or null. */
    public Session getSession() {
        return session;
    }
}
