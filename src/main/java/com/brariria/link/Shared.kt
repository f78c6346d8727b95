package com.brariria.link

/** A versioned byte blob, split into 120-byte chunks. */
class Shared(val version: Int, val data: ByteArray) {

    val chunks: Int get() = chunkCount(data.size)

    fun chunk(index: Int): ByteArray {
        // An index of chunks or more throws. A 250-byte blob splits into chunks of 120, 120 and 10
        // bytes.
        val from = index * SHARE_CHUNK
        return data.copyOfRange(from, minOf(data.size, from + SHARE_CHUNK))
    }
}
