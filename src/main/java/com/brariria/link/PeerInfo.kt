package com.brariria.link

/** A snapshot of one known device. */
data class PeerInfo(
    val id: Int,
    val surface: Role,
    val name: String,
    val state: PeerState,
    val links: List<LinkInfo>,
    val eventLatencyMs: Float?,
    val deliveryFailures: Int,
    /** The buses the peer is listening to. */
    val listening: Set<AudioBus> = emptySet(),
    val bridging: Int = 0,
)
