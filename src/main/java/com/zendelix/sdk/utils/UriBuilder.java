package com.zendelix.sdk.utils;

import java.nio.charset.StandardCharsets;
import java.util.Collection;

/**
 * Builds a URI string ("scheme://authority/path?query"), percent-encoding path segments and query
 * parameters (UTF-8); also joins tokens into one string (lists of values, titles).
 */
public class UriBuilder {

    /** Makes the text of a token. */
    public interface Mapper<T> {

        /** @return the token's text, or null to leave the token out */
        String map(T token);
    }

    /**
     * Upper-case hex digits, so a byte comes out as e.g. "%2F" and never "%2f".
     */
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
        // "/" is not in the allowed set, so one segment stays one segment: "a b/c" becomes
        // "/a%20b%2Fc".
        path.append('/').append(encode(segment, "!$'()*,;=:@"));
        return this;
    }

    public UriBuilder appendQueryParameter(String name, String value) {
        // "&" goes only between parameters. "=" and "&" are not allowed in names or values, so
        // ("q", "a&b=c") gives "q=a%26b%3Dc".
        query.append(query.length() == 0 ? "" : "&")
                .append(encode(name, "!$'()*,;:@/?"))
                .append('=')
                .append(encode(value, "!$'()*,;:@/?"));
        return this;
    }

    /** The encoded query alone ("a=1&b=2", no "?"); empty when no parameter was appended. */
    public String createQuery() {
        return query.toString();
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

    /**
     * @return the tokens' texts (String.valueOf) joined by the separator, null tokens left out; empty
     * for no tokens or a null collection, e.g. ("_", [a, b]) gives "a_b"
     */
    public static String joinTokens(String separator, Collection<?> tokens) {
        return joinTokens(separator, tokens, new Mapper<Object>() {
            @Override
            public String map(Object token) {
                return token != null ? String.valueOf(token) : null;
            }
        });
    }

    /**
     * @return the texts the mapper makes of the tokens, joined by the separator; tokens it maps to
     * null are left out; empty for no tokens or a null collection
     */
    public static <T> String joinTokens(String separator, Collection<? extends T> tokens, Mapper<? super T> mapper) {
        if (tokens == null) {
            return "";
        }

        StringBuilder joined = new StringBuilder();
        boolean first = true;

        // The separator goes only between kept texts, so a token mapped to null leaves no doubled
        // separator.
        for (T token : tokens) {
            String text = mapper.map(token);

            if (text != null) {
                if (!first) {
                    joined.append(separator);
                }
                joined.append(text);
                first = false;
            }
        }

        return joined.toString();
    }

    /** Keeps the unreserved characters and the given ones, percent-encodes the other bytes. */
    private static String encode(String text, String allowed) {
        StringBuilder encoded = new StringBuilder();

        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            // The mask gives 0..255. Bytes of a multi-byte UTF-8 character are all 0x80 or more,
            // so they are always encoded.
            char c = (char) (b & 0xff);

            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || "-._~".indexOf(c) >= 0 || (c < 0x80 && allowed.indexOf(c) >= 0)) {
                encoded.append(c);
            } else {
                // Two hex digits per byte, the high half first; "é" (bytes C3 A9) becomes
                // "%C3%A9".
                encoded.append('%').append(HEX.charAt((b >> 4) & 0xf)).append(HEX.charAt(b & 0xf));
            }
        }

        return encoded.toString();
    }
}
