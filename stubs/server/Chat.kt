// Stand-in for the app's chat websocket (/Red5Chat/?param1=<own id>): frames in are
// {"method","toId","content"}, frames out {"method","toId","message"}, all three strings, and every
// array in "message" holds strings (see core/webrtc/MessageIn.kt). Men (accounts with a session) and
// ladies (seeded ids) connect; private messages are relayed or kept until the recipient asks with
// getHistoryByContactIds; once both sides of a man-lady pair have written, a paid chat starts and
// each of the man's messages costs the "chatMessage" price, with error ["NO_COINS"] when he can't pay.
// WebRTC signalling (offer, answer, ICE) is relayed between the two peers.
package stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

class Chat(private val s: State) {
    private class Pending(val from: Int, val to: Int, val text: String, val sentDate: String)

    private val sockets = mutableMapOf<Int, WebSocket>()
    private val publishing = mutableSetOf<Int>()
    private val viewers = mutableMapOf<Int, MutableSet<Int>>() // publisher -> viewers
    private val wrote = mutableSetOf<Pair<Int, Int>>() // (from, to) since the pair's last chat ended
    private val active = mutableSetOf<Pair<Int, Int>>() // (man, lady) in a paid chat
    private val pending = mutableListOf<Pending>()

    fun isConnected(id: Int) = id in sockets
    fun isPublishing(id: Int) = id in publishing

    /** The answer to the upgrade request; param1 is read here because the listener never sees the URL. */
    fun upgrade(request: RecordedRequest): MockResponse {
        val response = MockResponse().withWebSocketUpgrade(Client(request.requestUrl?.queryParameter("param1")?.toIntOrNull()))
        request.getHeader("Sec-WebSocket-Protocol")?.let { response.setHeader("Sec-WebSocket-Protocol", it) }
        return response
    }

    private inner class Client(val uid: Int?) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response): Unit = synchronized(s) {
            if (uid == null || (s.lady(uid) == null && !s.hasSession(uid))) {
                webSocket.send(frame("authError", "", "unknown user"))
                webSocket.close(1008, "unknown user")
                return
            }
            sockets.put(uid, webSocket)?.let { old ->
                endChats(uid)
                old.close(1000, "replaced")
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String): Unit = synchronized(s) {
            if (uid != null && sockets[uid] === webSocket) handle(uid, text)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

        private fun gone(webSocket: WebSocket): Unit = synchronized(s) {
            if (uid == null || sockets[uid] !== webSocket) return
            sockets.remove(uid)
            endChats(uid)
            stopPublishing(uid)
            viewers.values.forEach { it.remove(uid) }
        }
    }

    private fun handle(uid: Int, text: String) {
        val f = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return
        val method = f.get("method")?.asString ?: return
        val to = f.get("toId")?.asString?.toIntOrNull() ?: 0
        val content = f.get("content")?.asString ?: ""
        when (method) {
            "getHistoryByContactIds" -> history(uid, content.split(',').mapNotNull { it.trim().toIntOrNull() })
            "getAllStreams" -> {
                val ids = (s.ladies.filter { it.isStreaming }.map { it.id } + publishing).distinct() - uid
                send(uid, "receiveAllStreams", "", JsonArray().apply { add(strings(ids)) }.toString())
            }
            "sendPrivateMessage" -> message(uid, to, content)
            "stopChat" -> roles(uid, to)?.let { stopChat(it, notify = to) }
            "initSubscribeStream" ->
                if (to in publishing && to in sockets) {
                    viewers.getOrPut(to) { mutableSetOf() }.add(uid)
                    send(to, "initPeerConnectionPublish", "$uid", "")
                } else send(uid, "closeStream", "", strings(listOf(to)).toString())
            "stopSubscribeStreamClient" -> viewers[to]?.remove(uid)
            "startPublishStreamClient" -> publishing.add(uid)
            "stopPublishStreamClient" -> stopPublishing(uid)
            "offer", "answer" -> send(to, method, "$uid", content)
            // The viewer's subscribe side pairs with the publisher's publish side.
            "iceCandidateSubscribeClient" -> send(to, "iceCandidatePublishClient", "$uid", content)
            "iceCandidatePublishClient" -> send(to, "iceCandidateSubscribeClient", "$uid", content)
        }
    }

    /** (man, lady) when one of the two ids is an account and the other a lady, else null. */
    private fun roles(a: Int, b: Int): Pair<Int, Int>? = when {
        s.account(a) != null && s.lady(b) != null -> a to b
        s.lady(a) != null && s.account(b) != null -> b to a
        else -> null
    }

    private fun message(from: Int, to: Int, text: String) {
        val pair = roles(from, to) ?: return
        val man = s.account(pair.first)!!
        if (pair.second in man.blocked) return
        man.contacts.add(pair.second)
        if (pair in active && from == man.id && !charge(man)) return noCoins(pair)
        wrote.add(from to to)
        if (pair !in active && (to to from) in wrote && pair.first in sockets && pair.second in sockets) {
            if (!charge(man)) {
                deliver(from, to, text)
                return noCoins(pair)
            }
            active.add(pair)
            send(pair.first, "paidChatStarted", "", strings(listOf(pair.first, pair.second)).toString())
            send(pair.second, "paidChatStarted", "", strings(listOf(pair.second, pair.first)).toString())
        }
        deliver(from, to, text)
    }

    private fun deliver(from: Int, to: Int, text: String) {
        if (to in sockets) send(to, "receivePrivateMessage", "$from", strings(listOf(from, text)).toString())
        else pending.add(Pending(from, to, text, State.now()))
    }

    private fun charge(man: Account): Boolean {
        val price = s.price("chatMessage")
        if (man.coins < price) return false
        man.coins -= price
        return true
    }

    private fun noCoins(pair: Pair<Int, Int>) {
        send(pair.first, "error", "", strings(listOf("NO_COINS")).toString())
        stopChat(pair, notify = pair.second)
    }

    /** Ends a pair's chat; only the other side is told, the side that stopped it knows already. */
    private fun stopChat(pair: Pair<Int, Int>, notify: Int) {
        wrote.remove(pair.first to pair.second)
        wrote.remove(pair.second to pair.first)
        if (!active.remove(pair)) return
        val other = if (notify == pair.first) pair.second else pair.first
        send(notify, "paidChatStopped", "", strings(listOf(notify, other)).toString())
    }

    private fun endChats(uid: Int) {
        active.filter { uid == it.first || uid == it.second }
            .forEach { stopChat(it, notify = if (uid == it.first) it.second else it.first) }
        wrote.removeIf { uid == it.first || uid == it.second }
    }

    private fun stopPublishing(uid: Int) {
        publishing.remove(uid)
        viewers.remove(uid)?.forEach { send(it, "closeStream", "", strings(listOf(uid)).toString()) }
    }

    /** Messages kept for uid, from the listed contacts (from anyone when the list is empty). */
    private fun history(uid: Int, contacts: List<Int>) {
        val mine = pending.filter { it.to == uid && (contacts.isEmpty() || it.from in contacts) }
        pending.removeAll(mine)
        // "id" is the sender: the app files each message under it (MessageIn.getMessagesArgument).
        val messages = JsonArray()
        mine.forEach { m ->
            messages.add(JsonObject().apply {
                addProperty("id", m.from); addProperty("text", m.text); addProperty("sentDate", m.sentDate)
            })
        }
        send(uid, "notSendMessages", "", messages.toString())
    }

    private fun send(to: Int, method: String, toId: String, message: String) {
        sockets[to]?.send(frame(method, toId, message))
    }

    companion object {
        fun frame(method: String, toId: String, message: String) = JsonObject().apply {
            addProperty("method", method); addProperty("toId", toId); addProperty("message", message)
        }.toString()

        fun strings(values: List<Any>) = JsonArray().apply { values.forEach { add(it.toString()) } }
    }
}
