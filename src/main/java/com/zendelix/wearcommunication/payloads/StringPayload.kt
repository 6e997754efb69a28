package com.zendelix.wearcommunication.payloads

/**
 * A text as message bytes, in UTF-8.
 */
class StringPayload(val string: String) {

    /** The text of UTF-8 message bytes. */
    constructor(bytes: ByteArray) : this(String(bytes, Charsets.UTF_8))
}
