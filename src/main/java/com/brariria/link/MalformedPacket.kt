package com.brariria.link

/**
 * A received packet that could not be parsed.
 */
class MalformedPacket(message: String) : Exception(message)
