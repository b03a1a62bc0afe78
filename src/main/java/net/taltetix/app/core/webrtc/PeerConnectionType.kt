/*
 * Selects which ConnectionStorage map a peer connection belongs to.
 */
package net.taltetix.app.core.webrtc

enum class PeerConnectionType {
    incoming,
    outgoing
}
