package com.zendelix.wearcommunication

import com.zendelix.wearcommunication.payloads.StringPayload

/**
 * Answers a request the watch sent; the link to the watch implements it.
 */
interface RequestHandler {

    /** Sends the response to the watch as the answer to the request. */
    fun sendResponse(request: DataPackage, response: StringPayload)
}
