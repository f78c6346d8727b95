package com.brariria.link.controller

/**
 * Assembles channel MIDI messages from a raw byte stream, honouring running status.
 * SysEx and system messages are dropped; Note Off is reported as Note On with value 0.
 */
class MidiParser {
    private var status = 0
    private val data = IntArray(2)
    private var have = 0
    private var inSysEx = false

    private fun length(s: Int): Int =
        if ((s and 0xF0) == 0xC0 || (s and 0xF0) == 0xD0) 1 else 2

    fun feed(bytes: ByteArray, offset: Int = 0, count: Int = bytes.size - offset,
             out: (MidiMessage) -> Unit) {
        val end = offset + count
        for (idx in offset until end) {
            val b = bytes[idx].toInt() and 0xFF
            when {
                b >= 0xF8 -> Unit                       // realtime — ignored
                b == 0xF0 -> { inSysEx = true; status = 0 }
                b == 0xF7 -> inSysEx = false
                b >= 0xF1 -> { status = 0; inSysEx = false }    // other system messages cancel running status
                // A new status byte discards any half-built message.
                b >= 0x80 -> { status = b; have = 0; inSysEx = false }
                !inSysEx && status != 0 -> {
                    data[have++] = b
                    if (have == length(status)) {
                        // Status is kept, so following data bytes reuse it as running status.
                        have = 0
                        val s = status
                        // Note Off keeps its channel and becomes Note On with value 0, e.g. 0x83
                        // becomes 0x93.
                        out(
                            when {
                                (s and 0xF0) == 0x80 -> MidiMessage(s or 0x10, data[0], 0)
                                // Program Change and Channel Pressure carry one data byte, so
                                // data2 is reported as 0.
                                length(s) == 1 -> MidiMessage(s, data[0], 0)
                                else -> MidiMessage(s, data[0], data[1])
                            }
                        )
                    }
                }
                else -> Unit                            // SysEx payload or data without status — dropped
            }
        }
    }
}
