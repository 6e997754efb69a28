package com.zendelix.sdk.utils.glide;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.zendelix.sdk.BaseRequest;

import java.io.IOException;
import java.io.InputStream;

/**
 * Gives Glide the stream of an SDK request (an image the API server sends). The request is made
 * when Glide asks for the data, on Glide's loading thread, and cancelled with the load.
 */
public abstract class RequestStreamFetcher implements DataFetcher<InputStream> {

    private final String description;
    /**
     * cancel runs on another thread than loadData; volatile lets it see the request set there.
     */
    private volatile BaseRequest<InputStream> request;
    private InputStream stream;

    /** @param description what is loaded, for the failure message */
    protected RequestStreamFetcher(String description) {
        this.description = description;
    }

    /** @return the request for the image data */
    protected abstract BaseRequest<InputStream> createRequest();

    @Override
    public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
        // The request is stored before sync() blocks, so a cancel during the download reaches it.
        request = createRequest();
        stream = request.sync();

        if (stream != null) {
            callback.onDataReady(stream);
        } else {
            callback.onLoadFailed(new IOException("Loading " + description + " failed"));
        }
    }

    @Override
    public void cleanup() {
        // The stream is null when the request gave none or was never made. It is closed here,
        // after Glide has read it.
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // nothing left to release
            }
        }
    }

    @Override
    public void cancel() {
        // The field is read once, so the null check and the call see the same request.
        BaseRequest<InputStream> running = request;

        if (running != null) {
            running.cancel();
        }
    }

    @NonNull
    @Override
    public Class<InputStream> getDataClass() {
        return InputStream.class;
    }

    @NonNull
    @Override
    public DataSource getDataSource() {
        // The data comes from the API server over the network.
        return DataSource.REMOTE;
    }
}
