package com.brariria.link.controller

import com.brariria.link.Role

/** A controller meter showing [deck]'s level, sent on [status] and [data1] with values up to [max]. */
class MeterOut(val deck: Role, val status: Int, val data1: Int, val max: Int)
