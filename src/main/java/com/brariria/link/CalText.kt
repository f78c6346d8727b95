package com.brariria.link

/**
 * Text codecs for the calibration wire—pure functions over strings.
 * Everything fails closed: a torn or unknown field makes the parse
 * return null and the message is ignored.
 */
object CalText {
    /** ≤ max content bytes; multi-byte chars are never split. */
    private fun cut(s: String, max: Int): String {
        // Each char is at least one UTF-8 byte, so taking max chars first never drops too little.
        // The loop then trims until the bytes fit and no high surrogate is left dangling at the
        // end.
        var cut = s.take(max)
        while (cut.isNotEmpty() &&
            (cut.toByteArray(Charsets.UTF_8).size > max || cut.last().isHighSurrogate())
        ) {
            cut = cut.dropLast(1)
        }
        return cut
    }

    // ——— Calibration text: CAL / PLAN / N ————————————————————————————

    /** One slot’s calibration: the trim, the label, the slack. */
    data class Slot(val run: Int, val slot: Int, val trim: Int, val label: String,
                    val slackMs: Int = -MAX_SLACK_MS) {
        /** `run,slot,trim,slack,label`, the label cut to fit 100 bytes. */
        fun text(): String {
            val head = "$run,$slot,$trim,${slackMs.coerceIn(-MAX_SLACK_MS, MAX_SLACK_MS)},"
            // The head is plain ASCII, so its length in chars equals its length in bytes. If the
            // head alone reaches 100, the label is cut to empty.
            return head + cut(label.replace('\n', ' '), 100 - head.length)
        }
    }

    /** The leader’s measured trims — run-tagged. */
    data class Trims(val run: Int, val trims: Map<Int, Int>) {
        /** `run;slot:trim,slot:trim,…` */
        fun text() = "$run;" + trims.entries.joinToString(",") { "${it.key}:${it.value}" }
    }

    /** Slack is clamped to this on the wire. */
    const val MAX_SLACK_MS = 9999

    fun parseSlot(text: String): Slot? {
        // The limit of 5 keeps any commas in the label inside the last field instead of breaking
        // the record.
        val p = text.split(',', limit = 5)
        if (p.size != 5) return null
        val run = p[0].toIntOrNull() ?: return null
        val slot = p[1].toIntOrNull()?.takeIf { it in 0 until Chirp.MAX_SLOTS } ?: return null
        val trim = p[2].toIntOrNull()?.takeIf { it in -Calibration.MAX_TRIM..Calibration.MAX_TRIM } ?: return null
        val slack = p[3].toIntOrNull()?.takeIf { it in -MAX_SLACK_MS..MAX_SLACK_MS } ?: return null
        return Slot(run, slot, trim, p[4], slack)
    }

    fun parseTrims(text: String): Trims? {
        val semi = text.indexOf(';')
        if (semi < 0) return null
        val run = text.substring(0, semi).toIntOrNull() ?: return null
        val body = text.substring(semi + 1)
        // A bare "run;" is a valid message carrying no trims.
        if (body.isEmpty()) return Trims(run, emptyMap())
        val m = mutableMapOf<Int, Int>()
        for (e in body.split(',')) {
            val c = e.indexOf(':')
            if (c < 0) return null
            val slot = e.substring(0, c).toIntOrNull()?.takeIf { it in 0 until Chirp.MAX_SLOTS } ?: return null
            val trim = e.substring(c + 1).toIntOrNull()
                ?.takeIf { it in -Calibration.MAX_TRIM..Calibration.MAX_TRIM } ?: return null
            // If a slot appears twice, the later trim wins.
            m[slot] = trim
        }
        return Trims(run, m)
    }

    /** A rendered PLAN: run-tagged, with the count of slots still left.
     *  Wire shape: `run,due,slots,left[,spacing]`.  The 5th field is
     *  the slot gap—absent means the stock [Chirp.SPACING]. */
    data class Plan(val run: Int, val due: Long, val slots: Int, val left: Int = 0,
                    val spacing: Int? = null) {
        fun text() = "$run,$due,$slots,$left${spacing?.let { ",$it" } ?: ""}"
        val gap: Int get() = spacing ?: Chirp.SPACING
    }
    fun parsePlan(text: String): Plan? {
        val p = text.split(',')
        if (p.size != 4 && p.size != 5) return null
        val run = p[0].toIntOrNull() ?: return null
        val due = p[1].toLongOrNull() ?: return null
        val slots = p[2].toIntOrNull()?.takeIf { it in 0..Chirp.MAX_SLOTS } ?: return null
        val left = p[3].toIntOrNull()?.takeIf { it >= 0 } ?: return null
        val spacing = if (p.size == 5)
            p[4].toIntOrNull()?.takeIf { it in 0..Chirp.SPACING } ?: return null else null
        return Plan(run, due, slots, left, spacing)
    }

    /** "Execute notes base…base+count-1 at start" — run- and sig-tagged:
     *  a play whose OUTPUTS changed since it was written does not match.
     *  Wire shape: `run,base,count,start,sig[,spacing]`—WITHOUT spacing
     *  the sig covers the trims and names; WITH it the sig covers the
     *  names only. */
    data class Play(val run: Int, val base: Int, val count: Int, val start: Long, val sig: Int,
                    val spacing: Int? = null) {
        fun text() = "$run,$base,$count,$start,$sig${spacing?.let { ",$it" } ?: ""}"
        fun matches(outs: List<Output>) =
            sig == if (spacing == null) sig(outs) else namesSig(outs)
        val gap: Int get() = spacing ?: Chirp.SPACING
    }
    fun parsePlay(text: String): Play? {
        val p = text.split(',')
        if (p.size != 5 && p.size != 6) return null
        val run = p[0].toIntOrNull() ?: return null
        val base = p[1].toIntOrNull()?.takeIf { it in 0 until Chirp.MAX_SLOTS } ?: return null
        // The upper bound MAX_SLOTS - base keeps base+count-1 at most 7. For example, base 5 allows
        // count 1..3.
        val count = p[2].toIntOrNull()?.takeIf { it in 1..Chirp.MAX_SLOTS - base } ?: return null
        val start = p[3].toLongOrNull()?.takeIf { it >= 0 } ?: return null
        val psig = p[4].toIntOrNull() ?: return null
        val spacing = if (p.size == 6)
            p[5].toIntOrNull()?.takeIf { it in 0..Chirp.SPACING } ?: return null else null
        return Play(run, base, count, start, psig, spacing)
    }

    // ——— The names: one text of records ——————————————————————————————
    // Records of UTF-8 text, folded (newline→space), budgeted to about
    // 100 bytes total.
    data class Output(val trim: Int, val name: String, val slackMs: Int = -MAX_SLACK_MS)

    /** At most [MAX_OUTPUTS] records, one per line: `trim slack name`.
     *  The slack is clamped for the wire. */
    fun outputs(list: List<Output>): String {
        val outs = list.take(MAX_OUTPUTS)
        if (outs.isEmpty()) return ""
        // The byte budget splits ACROSS the outputs so every slack is
        // spoken—an even cut minus the fixed fields (trim+slack+spaces+newline).
        val fixed = outs.sumOf { "${it.trim} ".length + 6 + 1 }
        /**
         * Worked example: four outputs with trim 1200 each need 5+6+1 = 12 fixed bytes apiece, 48
         * in all, so each name gets (100-48)/4 = 13 bytes. A negative budget becomes 0, which
         * leaves the names empty.
         */
        val each = ((100 - fixed) / outs.size).coerceAtLeast(0)
        return outs.joinToString("\n") {
            "${it.trim} ${it.slackMs.coerceIn(-MAX_SLACK_MS, MAX_SLACK_MS)} ${cut(it.name.replace('\n', ' '), each)}"
        }
    }

    fun parseOutputs(text: String): List<Output>? {
        if (text.isEmpty()) return emptyList()
        val lines = text.split('\n')
        if (lines.size > MAX_OUTPUTS) return null
        val out = ArrayList<Output>(lines.size)
        for (l in lines) {
            // The limit of 3 keeps spaces inside the name. A record with an empty name still
            // splits into 3 parts.
            val p = l.split(' ', limit = 3)
            if (p.size != 3) return null
            val trim = p[0].toIntOrNull()?.takeIf { it in -Calibration.MAX_TRIM..Calibration.MAX_TRIM } ?: return null
            val slack = p[1].toIntOrNull()?.takeIf { it in -MAX_SLACK_MS..MAX_SLACK_MS } ?: return null
            out.add(Output(trim, p[2], slack))
        }
        return out
    }

    /** At most four records in [outputs]. */
    const val MAX_OUTPUTS = 4

    fun sig(outs: List<Output>): Int = // which OUTPUTS a play was written for
        outs.joinToString("\n") { "${it.trim} ${it.name}" }.hashCode() and 0xFFFFFF

    /** Names only—the sig for a play carrying an explicit spacing. */
    fun namesSig(outs: List<Output>): Int =
        outs.joinToString("\n") { it.name }.hashCode() and 0xFFFFFF
    /**
     * parsePlay rejects any negative start, so this value never comes back from a parsed Play.
     */
    const val BUSY = -1L
}
