/*
 * Lists the connection states a peer snapshot can report.
 */
package com.brariria.link

enum class PeerState {
    CONNECTED,
    OFFLINE,
    REFUSED,
    LEFT,
}
