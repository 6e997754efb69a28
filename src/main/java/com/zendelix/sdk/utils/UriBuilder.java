package com.zendelix.sdk.utils;

import java.nio.charset.StandardCharsets;

/**
 * Builds a URI string ("scheme://authority/path?query"), percent-encoding path segments and query
 * parameters (UTF-8).
 */
public class UriBuilder {

    private static final String HEX = "0123456789ABCDEF";

    private String scheme;
    private String authority;
    private final StringBuilder path = new StringBuilder();
    private final StringBuilder query = new StringBuilder();

    public UriBuilder scheme(String scheme) {
        this.scheme = scheme;
        return this;
    }

    public UriBuilder authority(String authority) {
        this.authority = authority;
        return this;
    }

    /** Appends one path segment; a "/" in it is encoded. */
    public UriBuilder appendPath(String segment) {
        path.append('/').append(encode(segment, "!$'()*,;=:@"));
        return this;
    }

    public UriBuilder appendQueryParameter(String name, String value) {
        query.append(query.length() == 0 ? "" : "&")
                .append(encode(name, "!$'()*,;:@/?"))
                .append('=')
                .append(encode(value, "!$'()*,;:@/?"));
        return this;
    }

    public String build() {
        StringBuilder uri = new StringBuilder();

        if (scheme != null) {
            uri.append(scheme).append(':');
        }

        if (authority != null) {
            uri.append("//").append(authority);
        }

        uri.append(path);

        if (query.length() > 0) {
            uri.append('?').append(query);
        }

        return uri.toString();
    }

    @Override
    public String toString() {
        return build();
    }

    /** Keeps the unreserved characters and the given ones, percent-encodes the other bytes. */
    private static String encode(String text, String allowed) {
        StringBuilder encoded = new StringBuilder();

        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);

            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "-._~".indexOf(c) >= 0 || (c < 0x80 && allowed.indexOf(c) >= 0)) {
                encoded.append(c);
            } else {
                encoded.append('%').append(HEX.charAt((b >> 4) & 0xf)).append(HEX.charAt(b & 0xf));
            }
        }

        return encoded.toString();
    }
}
