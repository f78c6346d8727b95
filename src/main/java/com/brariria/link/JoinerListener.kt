/*
 * Callbacks a join reports through; every method has an empty default body, so an implementer
 * overrides only the ones it needs.
 */
package com.brariria.link

interface JoinerListener {
    fun onStateChanged(state: JoinState) {}
    fun onEvent(event: ReceivedEvent) {}
    fun onControlsChanged(values: Map<Int, Float>) {}
    fun onDecksChanged(decks: Map<Role, DeckView>) {}
    fun onShared(channel: Int, data: ByteArray) {}

    fun onCommand(kind: Int, arg: Int, text: String) {}

    fun onAudio(block: AudioBlock, arrived: Long) {}

    fun onBridge(kinds: Int, hostKinds: Int) {}
}
