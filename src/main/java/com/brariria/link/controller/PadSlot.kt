package com.brariria.link.controller

import com.brariria.link.Role

/** A pad slot on a deck, identified by pad mode and index. */
data class PadSlot(val deck: Role, val mode: String, val index: Int)
