/*
 * Provides helper requests: persistent random device ids, small combinators that sequence
 * BaseRequest objects, and raw-stream, validated JSON and tile-list downloads. The combinators
 * build chains from ChainedRequest, ChainedOptionalRequest and TransformOptionalRequest, so each
 * step starts only after the previous request has produced its result. Plain code is lifted into
 * requests through createBlockRequest. Device ids are stored with the base class's getValue and
 * setValue under fixed keys, so later calls read back the same value.
 */
package com.zendelix.sdk.api.util;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.core.TreeNode;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.Configuration;
import com.zendelix.sdk.OAX;
import com.zendelix.sdk.api.BaseApiX;
import com.zendelix.sdk.api.ChainedOptionalRequest;
import com.zendelix.sdk.api.ChainedRequest;
import com.zendelix.sdk.api.ObjectMappers;
import com.zendelix.sdk.api.RequestFactory;
import com.zendelix.sdk.api.ResultRequest;
import com.zendelix.sdk.api.TransformOptionalRequest;
import com.zendelix.sdk.api.coroutine.CachingOptions;
import com.zendelix.sdk.modules.UtilModule;
import com.zendelix.sdk.utils.CollectionUtils;
import com.zendelix.sdk.utils.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import okhttp3.HttpUrl;
import okhttp3.Request;

public class UtilImpl extends BaseApiX implements UtilModule {

    /**
     * Base key for the stored device id; the per-version id appends an underscore and the version
     * name to it.
     */
    private static final String KEY_UNIQUE_DEVICE_ID = "unique_device_id";

    public UtilImpl(OAX oaRest, Configuration configuration) {
        super(oaRest, configuration);
    }

    @NonNull
    @Override
    public String uniqueDeviceId() {
        // A random UUID is created and stored on the first call; every later call returns the
        // stored value.
        String deviceId = getValue(KEY_UNIQUE_DEVICE_ID);

        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            setValue(KEY_UNIQUE_DEVICE_ID, deviceId);
        }

        return deviceId;
    }

    @NonNull
    @Override
    public String uniqueDeviceIdForAppVersion() {
        // The key includes the app's version name, e.g. "unique_device_id_3.8.3", so each app
        // version gets its own id.
        String key = KEY_UNIQUE_DEVICE_ID.concat("_").concat(appVersionName());
        String deviceId = getValue(key);

        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            setValue(key, deviceId);
        }

        return deviceId;
    }

    /**
     * Returns an empty name when the package lookup fails, so the per-version key is still built
     * instead of an exception escaping.
     */
    private String appVersionName() {
        try {
            return oa.getContext().getPackageManager().getPackageInfo(oa.getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    @NonNull
    @Override
    public <T, V> BaseRequest<V> after(@NonNull BaseRequest<T> baseRequest, @NonNull final Block<T, V> block) {
        // The block runs only after baseRequest has produced its result, and the block's return
        // value becomes the chained request's result.
        return new ChainedRequest<T, V>(baseRequest) {
            @Override
            public BaseRequest<V> with(T result) {
                return createBlockRequest(() -> block.process(result));
            }
        };
    }

    @NonNull
    @Override
    public <T, V> BaseRequest<V> afterOptional(@NonNull BaseRequest<T> baseRequest, @NonNull final Block<T, V> block) {
        // Same as after, but built on ChainedOptionalRequest instead of ChainedRequest.
        return new ChainedOptionalRequest<T, V>(baseRequest) {
            @Override
            public BaseRequest<V> with(T result) {
                return createBlockRequest(() -> block.process(result));
            }
        };
    }

    @Override
    public <T> BaseRequest<T> before(@NonNull BaseRequest<T> baseRequest, @NonNull final Runnable runnable) {
        final BaseRequest<T> passthruRequest = baseRequest;

        // The runnable is wrapped as a request that returns null. Once it has run, the chain hands
        // over to the original request unchanged, so the caller receives baseRequest's own result.
        return new ChainedRequest<Void, T>(createBlockRequest(() -> {
            runnable.run();

            return null;
        })) {
            @Override
            public BaseRequest<T> with(Void result) {
                return passthruRequest;
            }
        };
    }

    @NonNull
    @Override
    public BaseRequest<Void> block(@NonNull Runnable runnable) {
        // Lifts the runnable into a request whose Void result is always null.
        return createBlockRequest(() -> {
            runnable.run();

            return null;
        });
    }

    @Override
    public <T> BaseRequest<T> block(@NonNull com.zendelix.sdk.api.Block<T> block) {
        return createBlockRequest(block);
    }

    /**
     * Runs the given requests one after another and collects their non-null results.
     */
    @Override
    public <T> BaseRequest<List<T>> iterativeResults(@NonNull List<BaseRequest<T>> baseRequests) {
        // Empty input yields an immediate empty list. A single request is mapped straight to a
        // one-item list, or to an empty list when its result is null, and the caller's list is
        // left untouched in both cases.
        if (baseRequests.isEmpty()) {
            return new ResultRequest<>(Collections.emptyList());
        } else if (baseRequests.size() == 1) {
            return new TransformOptionalRequest<T, List<T>>(baseRequests.get(0)) {
                @Override
                public List<T> to(T result) {
                    if (result != null) {
                        return CollectionUtils.wrap(result);
                    }

                    return Collections.emptyList();
                }
            };
        }

        BaseRequest<List<T>> previous = null;

        do {
            // remove(0) consumes the caller's list, so with two or more requests the list must be
            // mutable and is empty afterwards. next is a new final variable on each pass, so every
            // link captures its own request.
            final BaseRequest<T> next = baseRequests.remove(0);

            if (previous == null) {
                // Initial transformation
                previous = new TransformOptionalRequest<T, List<T>>(next) {
                    @Override
                    public List<T> to(T result) {
                        final List<T> results = new ArrayList<>();

                        if (result != null) {
                            results.add(result);
                        }

                        return results;
                    }
                };
            } else {
                // Each link waits for the list built so far, then runs its own request and appends
                // a non-null result to that same list. For example, requests returning 1, null and
                // 3 give [1], then still [1], then [1, 3].
                final BaseRequest<List<T>> _previous = previous;
                previous = new ChainedOptionalRequest<List<T>, List<T>>(_previous) {
                    @Override
                    public BaseRequest<List<T>> with(List<T> list) {
                        final List<T> results = list;

                        return new TransformOptionalRequest<T, List<T>>(next) {
                            @Override
                            public List<T> to(T result) {
                                if (result != null) {
                                    results.add(result);
                                }

                                return results;
                            }
                        };
                    }
                };
            }
        } while (baseRequests.size() > 0);

        // The outermost link is returned, and running it drives the whole chain in the list's
        // original order.
        return previous;
    }

    @NonNull
    @Override
    public <T> BaseRequest<Void> iterative(@NonNull List<BaseRequest<T>> baseRequests) {
        // Uses the same chaining as iterativeResults but drops every result, so the request only
        // signals that all requests have run. It also empties the caller's list when that list has
        // two or more entries.
        if (baseRequests.isEmpty()) {
            return new ResultRequest<>((Void) null);
        } else if (baseRequests.size() == 1) {
            return new TransformOptionalRequest<T, Void>(baseRequests.get(0)) {
                @Override
                public Void to(T result) {
                    return null;
                }
            };
        }

        BaseRequest<Void> previous = null;

        do {
            final BaseRequest<T> next = baseRequests.remove(0);

            if (previous == null) {
                // Initial transformation
                previous = new TransformOptionalRequest<T, Void>(next) {
                    @Override
                    public Void to(T result) {
                        return null;
                    }
                };
            } else {
                final BaseRequest<Void> _previous = previous;
                previous = new ChainedOptionalRequest<Void, Void>(_previous) {
                    @Override
                    public BaseRequest<Void> with(Void result) {
                        return new TransformOptionalRequest<T, Void>(next) {
                            @Override
                            public Void to(T result) {
                                return null;
                            }
                        };
                    }
                };
            }
        } while (baseRequests.size() > 0);

        return previous;
    }

    @NonNull
    @Override
    public BaseRequest<ObjectNode> validatedJson(@NonNull final Request request) {
        return validatedJson(request, null);
    }

    @NonNull
    @Override
    public BaseRequest<ObjectNode> validatedJson(@NonNull final Request request, final CachingOptions cachingOptions) {

        // The response is read as PlainJsonResponse, and RequestFactory turns that request into
        // one that yields an ObjectNode.
        return RequestFactory.createSingleResultRequest(createBaseRequest(request, new TypeReference<PlainJsonResponse>() {}, cachingOptions));
    }

    @NonNull
    @Override
    public BaseRequest<ObjectNode> tileList(@NonNull HttpUrl httpUrl) {
        return tileList(httpUrl, null);
    }

    /**
     * Loads the tile list and parses its lenient JSON (single quotes, unquoted numeric keys) into an object node.
     */
    @NonNull
    @Override
    public BaseRequest<ObjectNode> tileList(@NonNull HttpUrl httpUrl, final CachingOptions cachingOptions) {

        // A GET built from the URL alone; the caching options are passed on to inputStream.
        Request request = new Request.Builder().url(httpUrl).build();

        BaseRequest<InputStream> inputStream = inputStream(request, cachingOptions);

        return new ChainedRequest<InputStream, ObjectNode>(inputStream) {
            @Override
            public BaseRequest<ObjectNode> with(InputStream stream) {
                // The text is read inside a block request so parsing runs as its own step after
                // the download. The block's result is null when the stream is null or empty, when
                // the root is not an object, or when an IOException occurs.
                return block(() -> {
                    if (stream != null) {
                        try {
                            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
                            StringBuilder sb = new StringBuilder();
                            String line;
                            // Lines are rejoined with the platform separator because readLine
                            // strips line endings.
                            String separator = System.getProperty("line.separator");

                            while ((line = reader.readLine()) != null) {
                                sb.append(line);
                                sb.append(separator);
                            }

                            String raw = sb.toString();
                            if (!raw.isEmpty()) {
                                //converting single quotes to double quotes
                                String cleansedStrung = raw.replace("'", "\"");

                                //convert numbers to strings for parsing the json object mapping
                                cleansedStrung = StringUtils.replacingPattern(cleansedStrung, "(\\d+):", "\"$1\":", false, false);

                                // For example, {'a':1, 3:'x'} becomes {"a":1, "3":"x"} after the
                                // two replacements, which the shared mapper can parse as strict
                                // JSON.
                                TreeNode tree = ObjectMappers.getSharedMapper().readTree(cleansedStrung);
                                // Only an object root is returned; an array or scalar root falls
                                // through to null.
                                if (tree.isObject()) {
                                    return (ObjectNode) tree;
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    return null;
                });
            }
        };
    }

    @NonNull
    @Override
    public BaseRequest<InputStream> inputStream(@NonNull final Request request) {
        return inputStream(request, null);
    }

    @NonNull
    @Override
    public BaseRequest<InputStream> inputStream(@NonNull final Request request, final CachingOptions cachingOptions) {

        // Both inputStream overloads end here, and tileList reaches it through them; the
        // one-argument overload passes null caching options.
        return createHttpStreamRequest(request, cachingOptions);
    }

    @Override
    public CachingOptions getDefaultCachingOptions() {

        // Max stale of one day (in seconds)
        return CachingOptions.builder()
            .maxStale(86400)
            .policy(CachingOptions.Policy.UPDATE_BACKGROUND)
            .build();
    }
}
