/*
 * Keeps WebRTC peer connections keyed by user id in two bidirectional maps, one per direction. A
 * connection can be found from its uid, and the uid and direction can be found from the
 * connection. Closing connections and clearing the maps are separate steps, so callers close
 * everything before clearing.
 */
package net.taltetix.app.core.webrtc

import com.google.common.collect.HashBiMap

import java.util.HashMap

import org.webrtc.PeerConnection

class ConnectionStorage {

    var incoming = HashBiMap.create<Int, PeerConnection>()
    var outgoing = HashBiMap.create<Int, PeerConnection>()

    operator fun set(uid: Int, type: PeerConnectionType, connection: PeerConnection) {
        if (type == PeerConnectionType.incoming) this.incoming[uid] = connection
        else this.outgoing[uid] = connection
    }

    operator fun get(uid: Int, type: PeerConnectionType): PeerConnection? {
        return if (type == PeerConnectionType.incoming) incoming[uid]
        else outgoing[uid]
    }

    operator fun get(value: PeerConnection): HashMap<Int, PeerConnectionType> {
        incoming.inverse()[value]?.let {
            return hashMapOf(it to PeerConnectionType.incoming)
        }
        // Precondition: the connection must be stored in one of the maps, or the !! here throws.
        outgoing.inverse()[value]!!.let {
            return hashMapOf(it to PeerConnectionType.outgoing)
        }
    }

    fun remove(uid: Int, type: PeerConnectionType) {
        if (type == PeerConnectionType.incoming) incoming.remove(uid)
        else outgoing.remove(uid)
    }

    fun closeAllConnections() {
        for ((_, value) in incoming) {
            value.close()
        }
        for ((_, value) in outgoing) {
            value.close()
        }
    }

    fun clear() {
        incoming.clear()
        outgoing.clear()
    }

}
