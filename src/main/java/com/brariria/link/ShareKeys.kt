package com.brariria.link

/** Send keys for share heads, one per channel; channel 2 gives 0x10302. */
object ShareKeys {
    /** The head address for the given channel. */
    fun head(channel: Int) = 0x10300 + channel
}
