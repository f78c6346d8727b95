package com.brariria.link.controller

import com.brariria.link.Role

/** One MIDI key bound to an action; [lsb] names the low byte of a 14-bit control. */
internal class InputBinding(
    val status: Int,
    val data1: Int,
    val lsb: Int?,
    val action: InputAction,
    val layer: Layer,
    /** The deck and pad mode this binding answers in, or null for any. */
    val padMode: Pair<Role, String>?,
    val label: String,
    val pads: PadSlot?,
)
