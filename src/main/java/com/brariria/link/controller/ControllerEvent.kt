package com.brariria.link.controller

import com.brariria.link.Role

/** Controller events: control input, browsing, loading and beat jumps. */
sealed class ControllerEvent {
    /** A control that moved, with its value as the wire carried it. */
    data class Input(val control: Int, val value: Float, val reliable: Boolean, val at: Long) : ControllerEvent()

    /** The browser moved by [steps]. */
    data class Browse(val steps: Int) : ControllerEvent()

    /** A browser button press; [back] for the back button. */
    data class BrowsePress(val back: Boolean) : ControllerEvent()

    /** Load the browser's selection into a deck. */
    data class Load(val deck: Role) : ControllerEvent()

    /** Jump [deck] by [beats]. */
    data class BeatJump(val deck: Role, val beats: Float) : ControllerEvent()
}
