package com.brariria.link.controller

/** Whether a binding answers with shift held, without it, or either way. */
internal enum class Layer { ANY, PLAIN, SHIFTED }
