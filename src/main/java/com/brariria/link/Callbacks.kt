package com.brariria.link

/**
 * A strict-FIFO mailbox for callbacks, with a drain lock that keeps delivery sequential across threads.
 *
 * - [add] appends only (never fires) — safe to call from any thread and from inside another callback.
 * - [locked] runs a block holding the given lock, then drains.
 * - [drain] fires queued callbacks in order, holding the drain lock; other threads block until it ends.
 */
class Callbacks {
    private val queue = ArrayDeque<() -> Unit>()
    private val drainLock = Any()

    fun add(cb: () -> Unit) = synchronized(queue) { queue.addLast(cb) }

    inline fun <T> locked(lock: Any, crossinline block: () -> T): T {
        // Drains only after the lock is released, so callbacks never run while it is held.
        val result = synchronized(lock) { block() }
        drain()
        return result
    }

    fun drain() {
        synchronized(drainLock) {
            // The queue lock is held only to take one item. Callbacks added while draining are
            // fired by this same loop.
            while (true) ((synchronized(queue) { queue.removeFirstOrNull() }) ?: break)()
        }
    }
}
