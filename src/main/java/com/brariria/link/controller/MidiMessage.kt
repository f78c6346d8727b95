package com.brariria.link.controller

/** A single fully-assembled short MIDI message. */
data class MidiMessage(val status: Int, val data1: Int, val data2: Int)
