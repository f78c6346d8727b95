package com.brariria.link.controller

import com.brariria.link.Role

/**
 * Not a data class, so equality ignores field values entirely.
 */
class MeterOut(val deck: Role, val status: Int, val data1: Int, val max: Int)
