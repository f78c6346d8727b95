package com.brariria.link

/**
 * There is no range check: channel 2 gives 0x10302.
 */
object ShareKeys {
    /** The head address for the given channel. */
    fun head(channel: Int) = 0x10300 + channel
}
