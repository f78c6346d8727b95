package com.brariria.link.controller

/** One controller's mapping document, as [readMapping] loads it. */
class ControllerMapping internal constructor(
    val id: String,
    val productName: String,
    /** The MIDI port names this mapping answers to. */
    val midiNames: List<String>,
    val jogTicksPerTurn: Int,
    /** Bytes sent when the controller connects. */
    val onConnect: List<ByteArray>,
    /** Bytes sent every [keepAliveEveryMs] to keep the controller awake, or null. */
    val keepAlive: ByteArray?,
    val keepAliveEveryMs: Long,
    val defaultPadMode: String?,
    internal val inputs: List<InputBinding>,
    internal val leds: List<LedRule>,
    val meters: List<MeterOut>,
    val loadAnimations: List<LoadAnimation>,
)
