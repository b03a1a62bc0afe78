/*
 * Manages a single chat websocket, built for a user id, together with a Merlin network monitor.
 * initialize opens the socket and binds Merlin. A network loss marks the socket disconnected and
 * remembers that a connection existed, and when the network returns the socket is reopened unless
 * paused. Incoming frames become MessageIn objects and go to the delegate, along with open, close
 * and failure events. cleanup drops both the monitor and the socket, so initialize must run again
 * before further use.
 */
package net.taltetix.app.core.webrtc

import android.content.Context
import android.util.Log

import com.novoda.merlin.Connectable
import com.novoda.merlin.Disconnectable
import com.novoda.merlin.Merlin
import com.rabtman.wsmanager.WsManager
import com.rabtman.wsmanager.listener.WsStatusListener

import java.text.ParseException

import net.taltetix.app.core.DataManager
import net.taltetix.app.core.network.serverAddress

import okhttp3.OkHttpClient
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class WSConnection constructor(private val context: Context) {

    /**
     * Set by connect while the network is reachable; cleared on open, close, failure, suspend and
     * close().
     */
    private var isConnecting: Boolean = false
    /**
     * Set only by a network loss. tryToConnectIfDesired reconnects only after one, and nothing in
     * this class resets it.
     */
    private var wasConnected: Boolean = false
    /**
     * False until Merlin reports a connection; while false, state reads noCoverage unless the
     * socket is open.
     */
    private var isReachableNetwork: Boolean = false
    private var socket: WsManager? = null

    var isPaused: Boolean = false

    var delegate: WSConnection.WSConnectionDelegate? = null

    private var merlin: Merlin? = null

    fun initialize(uid: Int) {
        // A call while the socket is open does nothing. Otherwise a new socket is built, and any
        // old Merlin is unbound before a new one is bound.
        if (this.isConnected) return

        this.createWebsocket(uid)

        merlin?.unbind()
        merlin = Merlin.Builder()
                .withDisconnectableCallbacks()
                .withConnectableCallbacks()
                .build(context)

        merlin?.registerConnectable(object : Connectable {
            override fun onConnect() {
                isReachableNetwork = true
                tryToConnectIfDesired()
            }
        })

        merlin?.registerDisconnectable(object : Disconnectable {
            override fun onDisconnect() {
                isReachableNetwork = false
                wasConnected = true
                // -1 marks the socket as disconnected
                socket?.setCurrentStatus(-1)
            }
        })

        merlin?.bind()
    }

    fun createWebsocket(uid: Int) {
        val client = OkHttpClient()
        // Automatic reconnection is off; reconnecting is driven by the Merlin callbacks and
        // connect().
        socket = WsManager.Builder(context)
                .wsUrl(serverAddress("wss://chat.example:8444/Red5Chat/?param1=$uid&param2=YOUR_CHAT_KEY&param3=1"))
                .needReconnect(false)
                .wsAddHeader("Origin", "https://chat.example")
                .wsAddHeader("Sec-WebSocket-Protocol", "chat")
                .client(client)
                .build()
        socket?.startConnect()
        socket?.setWsStatusListener(object : WsStatusListener() {
            override fun onOpen(response: Response) {
                super.onOpen(response)
                isConnecting = false
                delegate?.didConnect()
                Log.d("Result", "connected")
            }

            override fun onMessage(text: String) {
                super.onMessage(text)
                Log.d("Result", "In: $text")
                // The payload's toId and message fields become MessageIn's uid and data. A frame
                // that is not JSON or lacks a key, or whose arguments can't be read, is dropped.
                try {
                    val json = JSONObject(text)
                    val method = json.getString("method")
                    val toId = json.getString("toId")
                    val content = json.getString("message")
                    delegate?.didReceive(MessageIn(method, toId, content))
                } catch (e: JSONException) {
                    e.printStackTrace()
                } catch (e: ParseException) {
                    e.printStackTrace()
                }
            }

            override fun onClosing(code: Int, reason: String) {
                super.onClosing(code, reason)
                Log.d("Result", "disconnecting")
            }

            override fun onClosed(code: Int, reason: String) {
                super.onClosed(code, reason)
                isConnecting = false
                delegate?.didDisconnect()
                Log.d("Result", "disconnected")
            }

            override fun onFailure(t: Throwable, response: Response?) {
                super.onFailure(t, response)
                isConnecting = false
                delegate?.didDisconnect()
                Log.d("Result", "failure (disconnected)")
            }
        })
    }

    /**
     * The checks run in order, so an open socket reads as connected even if Merlin says the
     * network is gone. E.g. a closed socket on a reachable network with isConnecting true gives
     * connecting.
     */
    val state: ChatManager.ConnectionState?
        get() = when {
            socket == null -> null
            socket!!.isWsConnected -> ChatManager.ConnectionState.connected
            !isReachableNetwork -> ChatManager.ConnectionState.noCoverage
            isConnecting -> ChatManager.ConnectionState.connecting
            else -> ChatManager.ConnectionState.disconnected
        }

    fun call(command: ChatManager.Command, uid: Int) = call(command, uid, null)

    fun call(command: ChatManager.Command, uid: Int, data: String?) {
        val message = MessageOut(command, uid, data).message
        Log.d("Result", "Out: $message")
        socket?.sendMessage(message)
    }

    private fun tryToConnectIfDesired() {
        // All four conditions must hold. The cam status is reported as off before reconnecting.
        if (socket != null && !isPaused && wasConnected && isReachableNetwork) {
            DataManager.getInstance().setCamStatus(false)
            connect()
        }
    }

    fun connect() {
        if (socket == null) {
            return
        }
        // Only a reachable network marks the connection as connecting and tells the delegate; the
        // socket is asked to start in both cases.
        if (isReachableNetwork) {
            isConnecting = true
            delegate?.didStartConnecting()
            socket?.startConnect()
        }
        socket?.startConnect()
    }

    val isConnected: Boolean
        get() = socket?.isWsConnected ?: false

    /**
     * close clears isPaused, so the flag is set afterwards. A later network reconnect then stays
     * idle until resume.
     */
    fun suspend() {
        close()
        isPaused = true
        isConnecting = false
    }

    fun resume() {
        if (!isPaused) {
            return
        }
        isPaused = false
        connect()
    }

    /**
     * Stops the socket but keeps Merlin bound, so a later network reconnect can still reopen it.
     */
    fun close(withError: Boolean = false) {
        socket?.stopConnect()
        isConnecting = false
        isPaused = false
    }

    /**
     * After this, state is null and connect and call do nothing until initialize runs again.
     */
    fun cleanup() {
        close()
        merlin?.unbind()
        merlin = null
        socket = null
    }

    /**
     * Events from the socket listener: didStartConnecting comes from connect, didDisconnect from
     * both close and failure, and didReceive comes once per parsed frame.
     */
    interface WSConnectionDelegate {
        fun didConnect()
        fun didDisconnect()
        fun didStartConnecting()
        @Throws(ParseException::class, JSONException::class)
        fun didReceive(message: MessageIn)
    }

}
