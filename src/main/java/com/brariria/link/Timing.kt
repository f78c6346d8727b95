package com.brariria.link

/** Tuning constants; durations are in microseconds. */
object Timing {
    /** Ping cadence. */
    const val PING_INTERVAL = 200_000L
    /** Pong timeout. */
    const val PING_TIMEOUT = 1_000_000L

    // Minimum silence before a stall is declared.
    const val STALL_MIN = 120_000L

    /** Declare Down after this much silence. */
    const val DOWN_AFTER = 1_200_000L
    /** Hello cadence while dialing. */
    const val HELLO_INTERVAL = 250_000L
    /** Retry backoff floor. */
    const val RETRY_MIN = 15_000L
    /** Retry ceiling. */
    const val RETRY_MAX = 200_000L
    /** Give-up ceiling on retries. */
    const val GIVE_UP = 2_000_000L
    /** Go Offline after this long. */
    const val OFFLINE_AFTER = 3_000_000L
    /** Token age limit. */
    const val TOKEN_TTL = 60_000_000L
    /** Ping cadence while silent. */
    const val SILENT_PING_INTERVAL = 1_000_000L
    /** Grace for a connection that has never heard anything. */
    const val NEVER_HEARD_GRACE = 5_000_000L

    /** Silence after which a session counts as quiet. */
    const val QUIET_AFTER = 10_000_000L

    /** Forget a peer's path after this long. */
    const val FORGET_PATH = 30_000_000L

    /** Drop an offline peer this long after hearing from it. */
    const val DROP_OFFLINE_AFTER = 30_000_000L
    /** Hellos allowed per second. */
    const val HELLO_BUDGET_PER_SECOND = 20
}
