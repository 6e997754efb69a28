package com.zendelix.sdk

import com.zendelix.sdk.api.ChainedRequest
import com.zendelix.sdk.api.TransformOptionalRequest

/**
 * Runs this request, then the request [block] builds from its result. A null result (or a null
 * request from [block]) ends the chain with null; see [ChainedRequest].
 */
fun <T, R> BaseRequest<T>.chain(block: (T) -> BaseRequest<R>?): BaseRequest<R> {
    // The block runs only when the first request has a result. Its failure or cancellation ends
    // the chain.
    return object : ChainedRequest<T, R>(this) {
        override fun with(result: T): BaseRequest<R>? = block(result)
    }
}

/**
 * Turns the result of this request into another value; [block] gets null results too. See
 * [TransformOptionalRequest].
 */
fun <T, R> BaseRequest<T>.transform(block: (T?) -> R?): BaseRequest<R> {
    // Unlike chain, the block is called for null results too, so it must handle null.
    return object : TransformOptionalRequest<T, R>(this) {
        override fun to(result: T?): R? = block(result)
    }
}
