package com.brariria.link.controller

/** What one call produced: events for the engine and MIDI bytes for the controller. */
data class ControllerOutput(val events: List<ControllerEvent>, val midi: List<ByteArray>)
