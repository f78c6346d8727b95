package com.brariria.link

/** One host deck as the peer sees it: track plus playhead, if any. */
data class DeckView(val track: DeckTrack, val playhead: DeckPlayhead?)
