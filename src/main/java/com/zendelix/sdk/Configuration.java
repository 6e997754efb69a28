/*
 * Holds the fixed settings of an SDK instance, built once by Builder and not changed afterwards.
 * To change them, newBuilder copies every field into a new Builder; set the parts that differ and
 * call build. The constructor copies the device locale and logger lists into unmodifiable lists,
 * so later changes to lists handed to the builder don't reach a built configuration. Builder
 * defaults are the production server, the JVM default locale for both language and device locales,
 * no loggers, and timeouts of 15 s to connect and 30 s to write and read. ApiServer wraps a base
 * URL and recognises the three named servers by comparing that string.
 */
package com.zendelix.sdk;

import com.zendelix.sdk.api.sync.LocalCommunityDataSource;
import com.zendelix.sdk.api.sync.LocalContentReachDataSource;
import com.zendelix.sdk.api.sync.LocalContentsDataSource;
import com.zendelix.sdk.api.sync.LocalWeatherDataSource;
import com.zendelix.sdk.logging.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Immutable settings of an SDK instance: project, API server (+ basic-auth credentials), request
 * delegate, data sources, loggers, timeouts and language. Change a copy through {@link #newBuilder()}.
 */
public final class Configuration {

    private final String project;
    private final ApiServer apiServer;
    private final String credentials;
    private final String userAgent;
    private final Locale locale;
    private final List<Locale> deviceLocales;
    private final OARequestDelegate requestDelegate;
    private final LocalContentsDataSource contentsDataSource;
    private final LocalCommunityDataSource communityDataSource;
    private final LocalContentReachDataSource contentReachDataSource;
    private final LocalWeatherDataSource weatherDataSource;
    private final OALocationDataSource locationDataSource;
    private final long connectTimeout;
    private final long writeTimeout;
    private final long readTimeout;
    private final List<Logger> loggers;

    /**
     * Takes every field from the builder; all but the two lists are taken as they are, so data
     * sources and the request delegate are shared with the builder.
     */
    private Configuration(Builder builder) {
        project = builder.project;
        apiServer = builder.apiServer;
        credentials = builder.credentials;
        userAgent = builder.userAgent;
        locale = builder.locale;
        // Copying here keeps a built configuration clear of later changes to the caller's list; a
        // null list throws NullPointerException at build.
        deviceLocales = Collections.unmodifiableList(new ArrayList<>(builder.deviceLocales));
        requestDelegate = builder.requestDelegate;
        contentsDataSource = builder.contentsDataSource;
        communityDataSource = builder.communityDataSource;
        contentReachDataSource = builder.contentReachDataSource;
        weatherDataSource = builder.weatherDataSource;
        locationDataSource = builder.locationDataSource;
        connectTimeout = builder.connectTimeout;
        writeTimeout = builder.writeTimeout;
        readTimeout = builder.readTimeout;
        // Same copy as for device locales; with no loggers set this is an empty list, and
        // getLogger then writes nowhere.
        loggers = Collections.unmodifiableList(new ArrayList<>(builder.loggers));
    }

    /**
     * The builder starts from all of this configuration's values; changing it leaves this
     * configuration untouched.
     */
    public Builder newBuilder() {
        return new Builder(this);
    }

    public String getProject() {
        return project;
    }

    public ApiServer getApiServer() {
        return apiServer;
    }

    /**
     * The value of the Authorization header sent to the API server (okhttp {@code Credentials.basic}),
     * or null.
     */
    public String getCredentials() {
        return credentials;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public Locale getLocale() {
        return locale;
    }

    public List<Locale> getDeviceLocales() {
        return deviceLocales;
    }

    public OARequestDelegate getRequestDelegate() {
        return requestDelegate;
    }

    public LocalContentsDataSource getContentsDataSource() {
        return contentsDataSource;
    }

    public LocalCommunityDataSource getCommunityDataSource() {
        return communityDataSource;
    }

    public LocalContentReachDataSource getContentReachDataSource() {
        return contentReachDataSource;
    }

    public LocalWeatherDataSource getWeatherDataSource() {
        return weatherDataSource;
    }

    public OALocationDataSource getLocationDataSource() {
        return locationDataSource;
    }

    /** Milliseconds. */
    public long getConnectTimeout() {
        return connectTimeout;
    }

    /** Milliseconds. */
    public long getWriteTimeout() {
        return writeTimeout;
    }

    /** Milliseconds. */
    public long getReadTimeout() {
        return readTimeout;
    }

    public List<Logger> getLoggers() {
        return loggers;
    }

    /** One logger that writes to each of {@link #getLoggers()}. */
    public Logger getLogger() {
        // Each call builds a new forwarding logger over the same unmodifiable list.
        return new Logger() {
            @Override
            protected void write(int priority, String tag, String message) {
                // Messages reach the loggers in the order they were given to the builder, through
                // each one's log method.
                for (Logger logger : loggers) {
                    logger.log(priority, tag, message);
                }
            }
        };
    }

    /**
     * The mock that replaces the module of the given type. No configuration carries module mocks
     * (nothing sets one), so every module accessor builds the real module.
     */
    public <T> T getModuleMock(Class<T> moduleType) {
        return null;
    }

    public static final class Builder {

        /**
         * The project is fixed when the builder is made and has no setter, so a copy from
         * newBuilder keeps the same project.
         */
        private final String project;
        private ApiServer apiServer = ApiServer.production();
        private String credentials;
        private String userAgent;
        /**
         * Read from the JVM default when the builder is created, so a default locale changed later
         * doesn't affect an existing builder.
         */
        private Locale locale = Locale.getDefault();
        private List<Locale> deviceLocales = Collections.singletonList(Locale.getDefault());
        private OARequestDelegate requestDelegate;
        private LocalContentsDataSource contentsDataSource;
        private LocalCommunityDataSource communityDataSource;
        private LocalContentReachDataSource contentReachDataSource;
        private LocalWeatherDataSource weatherDataSource;
        private OALocationDataSource locationDataSource;
        /**
         * Defaults in milliseconds: 15 s to connect, 30 s each for writing and reading.
         */
        private long connectTimeout = 15000L;
        private long writeTimeout = 30000L;
        private long readTimeout = 30000L;
        private List<Logger> loggers = Collections.emptyList();

        Builder(String project) {
            this.project = project;
        }

        private Builder(Configuration configuration) {
            project = configuration.project;
            apiServer = configuration.apiServer;
            credentials = configuration.credentials;
            userAgent = configuration.userAgent;
            locale = configuration.locale;
            // Taking the lists without copying is enough here because the configuration's lists
            // are unmodifiable, and build copies them again.
            deviceLocales = configuration.deviceLocales;
            requestDelegate = configuration.requestDelegate;
            contentsDataSource = configuration.contentsDataSource;
            communityDataSource = configuration.communityDataSource;
            contentReachDataSource = configuration.contentReachDataSource;
            weatherDataSource = configuration.weatherDataSource;
            locationDataSource = configuration.locationDataSource;
            connectTimeout = configuration.connectTimeout;
            writeTimeout = configuration.writeTimeout;
            readTimeout = configuration.readTimeout;
            loggers = configuration.loggers;
        }

        /**
         * @param credentials Authorization header value for this server, or null for none
         */
        public Builder apiServer(ApiServer apiServer, String credentials) {
            // Server and credentials are set together, so switching server always replaces the
            // credentials too; passing null leaves none.
            this.apiServer = apiServer;
            this.credentials = credentials;
            return this;
        }

        public Builder userAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Builder locale(Locale locale) {
            this.locale = locale;
            return this;
        }

        public Builder deviceLocales(List<Locale> deviceLocales) {
            // Stored as given; the copy is taken only in build, so changes to the list before
            // build still show up.
            this.deviceLocales = deviceLocales;
            return this;
        }

        public Builder requestDelegate(OARequestDelegate requestDelegate) {
            this.requestDelegate = requestDelegate;
            return this;
        }

        public Builder contentsDataSource(LocalContentsDataSource dataSource) {
            this.contentsDataSource = dataSource;
            return this;
        }

        public Builder communityDataSource(LocalCommunityDataSource dataSource) {
            this.communityDataSource = dataSource;
            return this;
        }

        public Builder contentReachDataSource(LocalContentReachDataSource dataSource) {
            this.contentReachDataSource = dataSource;
            return this;
        }

        public Builder weatherDataSource(LocalWeatherDataSource dataSource) {
            this.weatherDataSource = dataSource;
            return this;
        }

        public Builder locationDataSource(OALocationDataSource dataSource) {
            this.locationDataSource = dataSource;
            return this;
        }

        /** @param millis connect timeout in milliseconds */
        public Builder connectTimeout(long millis) {
            this.connectTimeout = millis;
            return this;
        }

        /** @param millis write timeout in milliseconds */
        public Builder writeTimeout(long millis) {
            this.writeTimeout = millis;
            return this;
        }

        /** @param millis read timeout in milliseconds */
        public Builder readTimeout(long millis) {
            this.readTimeout = millis;
            return this;
        }

        public Builder loggers(Logger... loggers) {
            // Arrays.asList wraps the varargs array without copying; build then copies it. Calling
            // with no arguments gives no loggers.
            this.loggers = Arrays.asList(loggers);
            return this;
        }

        /**
         * Each call builds an independent configuration from the builder's current values, so one
         * builder can produce several.
         */
        public Configuration build() {
            return new Configuration(this);
        }
    }

    /**
     * An API server, given by its base URL (always ending in "/"). The three named servers are told
     * apart by that URL.
     */
    public static final class ApiServer {

        private static final String PRODUCTION = "https://api.zendelix.example/";
        private static final String APPROVAL = "https://approval.api.zendelix.example/";
        private static final String DEVELOPMENT = "https://dev.api.zendelix.example/";

        /**
         * Only other can supply a URL without a trailing slash, and it adds one, so every instance
         * ends in "/".
         */
        private final String value;

        /**
         * Private, so servers come only from the four factories, and only other accepts an
         * arbitrary URL.
         */
        private ApiServer(String value) {
            this.value = value;
        }

        public static ApiServer production() {
            return new ApiServer(PRODUCTION);
        }

        public static ApiServer approval() {
            return new ApiServer(APPROVAL);
        }

        public static ApiServer development() {
            return new ApiServer(DEVELOPMENT);
        }

        /**
         * @param url the base URL of the server, e.g. "http://127.0.0.1:8080/"; a missing trailing
         *            slash is added
         */
        public static ApiServer other(String url) {
            // A URL ending in "/" is kept as is, any other gets one "/" appended; a null URL
            // throws NullPointerException at endsWith.
            return new ApiServer(url.endsWith("/") ? url : url + "/");
        }

        /** The base URL. */
        public String getValue() {
            return value;
        }

        /**
         * Compares the URL text, not the object, since each factory call creates a new ApiServer;
         * a server made by other with the same URL also counts.
         */
        public boolean isProduction() {
            return PRODUCTION.equals(value);
        }

        public boolean isApproval() {
            return APPROVAL.equals(value);
        }

        public boolean isDevelopment() {
            return DEVELOPMENT.equals(value);
        }

        /**
         * The base URL as stored, trailing slash included.
         */
        @Override
        public String toString() {
            return value;
        }
    }
}
