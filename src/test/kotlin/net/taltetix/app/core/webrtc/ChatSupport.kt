package net.taltetix.app.core.webrtc

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import net.taltetix.app.DatingApp
import net.taltetix.app.Host
import net.taltetix.app.R
import net.taltetix.app.activities.ChatActivity
import net.taltetix.app.activities.MainActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.webrtc.VideoTrack

/** A lady on the chat socket: a plain OkHttp WebSocket that keeps every frame it receives. */
class Lady(private val host: Host, val id: Int) {
    val frames: MutableList<JSONObject> = java.util.Collections.synchronizedList(mutableListOf())
    private val client = OkHttpClient()
    private val socket: WebSocket = client.newWebSocket(
        Request.Builder().url("ws://127.0.0.1:${Host.port}/Red5Chat/?param1=$id&param2=YOUR_CHAT_KEY&param3=1").build(),
        object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) { frames.add(JSONObject(text)) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {}
        })

    init { sync() } // the server knows her once it has answered her first frame

    /** Returns once the server has handled every frame she sent before. */
    fun sync() {
        send("getAllStreams", id)
        await("receiveAllStreams")
    }

    fun send(method: String, toId: Int, content: String = "") {
        socket.send(JSONObject().put("method", method).put("toId", "$toId").put("content", content).toString())
    }

    /** Takes the first frame of this method received, running the app until it comes. */
    fun await(method: String): JSONObject {
        var found: JSONObject? = null
        host.until { found = synchronized(frames) { frames.firstOrNull { it.getString("method") == method } }; found != null }
        frames.remove(found)
        return found!!
    }

    fun close() { socket.close(1000, null); client.dispatcher.executorService.shutdown() }
}

val Host.chat: ChatManager get() = (app as DatingApp).chatService!!.chatManager

/** A returning user on the main screen, with the chat connected. */
fun Host.onMainScreen(email: String = "john@example.com"): MainActivity {
    val main = main(email)
    until { (app as DatingApp).chatService?.chatManager?.getState() == ChatManager.ConnectionState.connected }
    return main
}

/** The row of a lady in the main screen's list with this adapter type, scrolling down to it. */
fun Host.row(list: Class<*>, ladyId: Int): View {
    fun find(v: View): View? = when {
        v is RecyclerView && list.isInstance(v.adapter) ->
            (0 until v.childCount).map { v.getChildAt(it) }.firstOrNull { it.findViewById<android.widget.TextView>(R.id.tv_id)?.text == "id: $ladyId" }
                ?: null.also { v.scrollBy(0, v.height / 2) }
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
        else -> null
    }
    var row: View? = null
    over { row = find(top!!.window.decorView); row != null }
    return row!!
}

/** The chat with a lady, opened with the chat icon of her row in the main screen's online list. */
fun Host.openChat(ladyId: Int): ChatActivity {
    row(net.taltetix.app.adapters.listadapters.OnlineListAdapter::class.java, ladyId).findViewById<View>(R.id.iv_is_online).performClick()
    return pump().top(ChatActivity::class.java)
}

val Host.pool get() = ChatManager::class.java.getDeclaredField("webrtc").apply { isAccessible = true }.get(chat) as WebRTCConnectionPool

/** The views a video track draws into (the org.webrtc stand-in keeps its sinks). */
fun sinks(track: VideoTrack?): Set<*> =
    track?.let { VideoTrack::class.java.getDeclaredField("sinks").apply { isAccessible = true }.get(it) as Set<*> } ?: emptySet<Any>()

/** The views a lady's incoming video draws into. */
fun Host.sinksOf(uid: Int) = sinks(pool.tracks[uid])

fun Host.isConnected(id: Int) = synchronized(server.state) { server.state.chat.isConnected(id) }

fun texts(ladyId: Int) = net.taltetix.app.core.DataManager.getInstance().getConversationMessages(ladyId).map { it.text }

fun args(frame: JSONObject) = org.json.JSONArray(frame.getString("message")).let { a -> (0 until a.length()).map { a.getString(it) } }

/** Whether a renderer holds the shared EGL context (the org.webrtc stand-in keeps it from init to release). */
fun rendering(view: View) = org.webrtc.SurfaceViewRenderer::class.java.getDeclaredField("eglContext").apply { isAccessible = true }.get(view) != null

/** Whether a camera capturer of the org.webrtc stand-in is capturing. */
fun capturing(capturer: org.webrtc.VideoCapturer) = org.webrtc.VideoCapturer::class.java.getDeclaredField("capturing").apply { isAccessible = true }.getBoolean(capturer)

/** A frame the server writes to the app's socket as it is. */
fun Host.serverSends(text: String) = synchronized(server.state) {
    @Suppress("UNCHECKED_CAST")
    (server.state.chat.javaClass.getDeclaredField("sockets").apply { isAccessible = true }.get(server.state.chat) as Map<Int, WebSocket>)[1]!!.send(text)
}
