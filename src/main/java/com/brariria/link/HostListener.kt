package com.brariria.link

/** What the host engine reports to its owner. */
interface HostListener {
    /**
     * Every callback has an empty default, so implementers override only what they need.
     */
    fun onJoined(peer: PeerInfo) {}

    fun onEvent(peerId: Int, event: ReceivedEvent) {}

    fun onControlsChanged(values: Map<Int, Float>) {}

    fun onPeersChanged() {}

    /** A command from a peer, with its argument and optional text. */
    fun onCommand(peerId: Int, kind: Int, arg: Int, text: String) {}
}
