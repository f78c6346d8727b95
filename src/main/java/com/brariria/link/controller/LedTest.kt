/*
 * Defines a closed set of LED test commands, each carrying its target control or deck, so a `when`
 * over them can be exhaustive.
 */
package com.brariria.link.controller

import com.brariria.link.Role

/** LED test commands. */
sealed class LedTest {
    data class On(val control: Int) : LedTest()
    data class Off(val control: Int) : LedTest()
    data class Set(val control: Int) : LedTest()
    data class Equals(val control: Int, val value: Float) : LedTest()
    data class LoopPad(val deck: Role, val index: Int, val other: Boolean) : LedTest()
    data class Mode(val deck: Role, val mode: String) : LedTest()
    /**
     * Has no fields, so one shared instance serves every echo command.
     */
    object Echo : LedTest()
}
