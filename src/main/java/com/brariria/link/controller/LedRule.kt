package com.brariria.link.controller

/** An LED at [status] and [data1], sent [on] while [test] holds and [off] otherwise. */
internal class LedRule(
    val status: Int,
    val data1: Int,
    val test: LedTest,
    val on: Int,
    val off: Int,
    val pads: PadSlot?,
)
