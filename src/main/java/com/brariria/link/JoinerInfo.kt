/*
 * Immutable snapshot of a joiner's status; the bridge counts bridgeKinds, bridged and relaying
 * default to zero when omitted.
 */
package com.brariria.link

data class JoinerInfo(
    val state: JoinState,
    val surface: Role,
    val words: String,
    val links: List<LinkInfo>,
    val clockSynced: Boolean,
    val hostSilent: Boolean,
    val deliveryFailures: Int,
    val bridgeKinds: Int = 0,
    val bridged: Int = 0,
    val relaying: Int = 0,
)
