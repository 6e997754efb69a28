package com.zendelix.wearcommunication

/**
 * A message between the phone and the watch: the bytes it carries.
 */
class DataPackage(val payload: ByteArray)
