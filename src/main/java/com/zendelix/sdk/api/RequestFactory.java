package com.zendelix.sdk.api;

import com.zendelix.sdk.BaseRequest;

import java.util.List;

/**
 * Requests built on top of API answers.
 */
public final class RequestFactory {

    private RequestFactory() {
    }

    /**
     * @return a request for the first of the answer's results, or null when there is none
     */
    public static <T> BaseRequest<T> createSingleResultRequest(BaseRequest<? extends ResultsResponse<T>> request) {
        return new TransformOptionalRequest<ResultsResponse<T>, T>(request) {
            @Override
            public T to(ResultsResponse<T> response) {
                // A failed request reaches to() as null, since the transform is optional.
                if (response == null) {
                    return null;
                }

                List<T> results = response.getResults();

                // A missing or empty results array gives null, the same as a failure.
                return results == null || results.isEmpty() ? null : results.get(0);
            }
        };
    }

    /**
     * @return a request for all of the answer's results, or null when the request failed
     */
    public static <T> BaseRequest<List<T>> createResultsRequest(BaseRequest<? extends ResultsResponse<T>> request) {
        return new TransformOptionalRequest<ResultsResponse<T>, List<T>>(request) {
            @Override
            public List<T> to(ResultsResponse<T> response) {
                // A missing results array also gives null, while an empty one gives an empty list.
                return response == null ? null : response.getResults();
            }
        };
    }
}
