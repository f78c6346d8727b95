package com.brariria.link

/** The control that changed and the value it changed to. */
data class ReceivedEvent(
    val control: Int,
    val value: Float,
    val sentAt: Long,
    val receivedAt: Long,
    val via: LinkKind,
)
