package com.zendelix.sdk.api.sync;

import com.zendelix.sdk.BaseRequest;
import com.zendelix.sdk.api.Block;

/**
 * A request that runs work of a repository (the device's store, maybe a push to the server).
 */
class LocalRequest<T> extends BaseRequest<T> {

    private final Block<T> block;

    LocalRequest(Block<T> block) {
        this.block = block;
    }

    @Override
    public T sync() {
        // A request cancelled before it runs yields null, and the block is not run.
        return isCancelled() ? null : block.process();
    }
}
