package com.brariria.link.controller

import com.brariria.link.Role

/**
 * What a hardware button or control resolves to.
 */
internal sealed class InputAction {
    /** Button press on [control]; `releaseOnly` marks a press that acts only on release. */
    data class Press(val control: Int, val releaseOnly: Boolean = false) : InputAction()

    /** Latching button on [control]. */
    data class Toggle(val control: Int) : InputAction()

    /** Absolute fader mapped over the span [lo, hi]; `centre` and `pickup` select centre handling and pickup. */
    data class Fader(val control: Int, val lo: Float, val hi: Float, val centre: Boolean, val pickup: Boolean) : InputAction()

    /** Jog knob scaled by [scale] and decoded with [encoding]. */
    data class Jog(val control: Int, val scale: Float, val encoding: Encoding) : InputAction()

    /** Sets [control] to a fixed [value]. */
    data class SetValue(val control: Int, val value: Float) : InputAction()

    /** Steps [control] by [delta]. */
    data class Step(val control: Int, val delta: Float) : InputAction()

    /** Library browse by scroll; [ticksPerStep] encoder ticks make one step. */
    data class Browse(val scale: Int, val encoding: Encoding, val ticksPerStep: Int = 1) : InputAction()

    /** Press on the browse control; [back] selects the back direction. */
    data class BrowsePress(val back: Boolean) : InputAction()

    /** Loads the selected track onto [deck]. */
    data class Load(val deck: Role) : InputAction()

    /**
     * Loop of [beats] beats on [deck].
     */
    data class LoopBeats(val deck: Role, val beats: Float) : InputAction()

    /**
     * Loop pad number [index] on [deck]; [other] is a separate flag from the index.
     */
    data class LoopPad(val deck: Role, val index: Int, val other: Boolean) : InputAction()

    /**
     * Halves the loop on [deck].
     */
    data class LoopHalve(val deck: Role) : InputAction()

    /**
     * Doubles the loop on [deck].
     */
    data class LoopDouble(val deck: Role) : InputAction()

    /**
     * Leaves the loop on [deck].
     */
    data class LoopExit(val deck: Role) : InputAction()

    /**
     * Jumps [deck] by [beats] beats.
     */
    data class BeatJump(val deck: Role, val beats: Float) : InputAction()

    /**
     * Switches [deck] to [mode]; being a plain String, the type does not limit which mode names
     * can appear.
     */
    data class Mode(val deck: Role, val mode: String) : InputAction()

    /** Echo routing to [deck]'s channel. */
    data class EchoChannel(val deck: Role) : InputAction()

    /** Echo on/off; [deck] may be `null`. */
    data class EchoOnOff(val deck: Role?) : InputAction()

    /** Echo off. */
    object EchoOff : InputAction()

    /** Echo length change by [delta]. */
    data class EchoLength(val delta: Int) : InputAction()

    /** Echo level. */
    object EchoLevel : InputAction()

    /**
     * Shift carries no fields, so one shared object stands for every shift control and is matched
     * by identity.
     */
    object Shift : InputAction()

    /** Control without a mapping; [note] describes it. */
    data class Unmapped(val note: String) : InputAction()
}
