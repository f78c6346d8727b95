package com.brariria.link.controller

/** How a relative encoder writes a turn: offset from 64, or two's complement. */
internal enum class Encoding { OFFSET64, TWOS }
