package com.brariria.link.controller

import com.brariria.link.Role

/** Bytes sent to the controller when a track loads on [deck]. */
class LoadAnimation(val deck: Role, val bytes: ByteArray)
