package com.brariria.link

/**
 * What one path is doing, for the link overview.
 */
data class LinkInfo(
    val kind: LinkKind,
    /** False once the path has died. */
    val up: Boolean,
    val rttMs: Float?,
    val jitterMs: Float?,
    /** Receive loss, 0-100. */
    val lossPercent: Int?,
    /** How far this side's own deck is behind the group (null when unknown). */
    val lagMs: Float?,
    /** Share of arriving packets this path was first on, 0-1. */
    val firstShare: Float,
    /** The member relaying this path to us, or null when this is our own direct path. */
    val via: Int? = null,
)
