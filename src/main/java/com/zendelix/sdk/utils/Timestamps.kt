package com.zendelix.sdk.utils

/**
 * The current time as an ISO 8601 timestamp in UTC (Kotlin's form of [TimestampUtils.iso8601Timestamp]).
 */
fun iso8601Timestamp(): String = TimestampUtils.iso8601Timestamp()
