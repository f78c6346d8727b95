package com.brariria.link.controller

import com.brariria.link.Role

/**
 * Not a data class, so instances compare by identity only.
 */
class LoadAnimation(val deck: Role, val bytes: ByteArray)
