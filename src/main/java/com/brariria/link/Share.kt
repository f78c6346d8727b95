package com.brariria.link

/** The bytes in one chunk of a shared blob; the last chunk may be shorter. */
internal const val SHARE_CHUNK = 120

/** The largest blob size, in bytes. */
const val MAX_SHARE = 4_194_304

/** Chunks needed for a blob of `size` bytes: ⌈size / SHARE_CHUNK⌉. */
fun chunkCount(size: Int): Int = (size + SHARE_CHUNK - 1) / SHARE_CHUNK

/** Version order: newer ≡ signed difference positive, so the comparison survives wrap. */
fun newerVersion(a: Int, b: Int): Boolean = (a - b) > 0
