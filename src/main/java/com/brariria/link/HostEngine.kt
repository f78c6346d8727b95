package com.brariria.link

/** Id reserved for the host. */
const val HOST_ID = 0
