package com.brariria.link

/** A block of streaming audio: 240 frames at [AUDIO_RATE]. */
const val AUDIO_BLOCK_FRAMES = 240
/** The rate blocks come captured at. */
const val AUDIO_RATE = 48_000
/** Generations compare like time: after 2147483647 it wraps to negative, and stays later. */
fun laterGen(a: Int, b: Int): Boolean = a - b > 0

/** A block may be up to this big on the wire. */
const val MAX_PACKED_BLOCK = 961
/** The largest audio packet. */
const val MAX_AUDIO_PACKET = 1400

/** The clock audio blocks sit on: one block is 5 ms. */
const val AUDIO_BLOCK_MICROS = 5_000L
