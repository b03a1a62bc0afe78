// Stand-in for the app's web service and chat socket, which can't be had here. One port serves:
//   POST /app/services/mobile        the JSON methods (Api.kt)
//   GET  /app/services/photo|file    images by ?type=&size=&id= (uploads, else a shipped placeholder)
//   POST /app/services/photo|file    multipart uploads, answered with the new id as a bare integer
//   GET  /purchase?<jws>             the payment page: checks the app's HS512 JWS, takes no payment
//   GET  /Red5Chat/?param1=<id>      the chat websocket (Chat.kt)
// State lives in memory, seeded from seed.json beside this file.
//   In-process: StubServer().apply { start() }.port ... shutdown()
//   Command:    main [port [dir]]           (port 8080, dir stubs/server by default)
//               main lady <port> <ladyId>   joins the chat as a lady, see ladyClient
package stubserver

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import io.jsonwebtoken.JwtException
import io.jsonwebtoken.Jwts
import io.jsonwebtoken.security.Keys
import java.io.File
import java.net.InetAddress
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.system.exitProcess
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

class StubServer(dir: File = File("stubs/server")) {
    val state = State.load(File(dir, "seed.json"))
    private val api = Api(state)
    private val placeholders = File(dir, "photos").listFiles { f -> f.extension == "png" }!!
        .sortedBy { it.name }.map { it.readBytes() }
    private val server = MockWebServer()

    val port get() = server.port

    fun start(port: Int = 0) {
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = route(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
    }

    fun shutdown() = server.shutdown()

    private fun route(request: RecordedRequest): MockResponse {
        server.takeRequest(0, TimeUnit.MILLISECONDS) // MockWebServer keeps every request; let them go
        val url = request.requestUrl ?: return page(400, "Bad request")
        return when (url.encodedPath) {
            "/Red5Chat", "/Red5Chat/" -> state.chat.upgrade(request)
            "/app/services/mobile" ->
                if (request.method == "POST") MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
                    .setBody(api.handle(request.body.readUtf8()))
                else page(405, "POST only")
            "/app/services/photo", "/app/services/file" ->
                if (request.method == "POST") upload(request) else image(url.queryParameter("id")?.toIntOrNull())
            "/purchase" -> purchase(url.encodedQuery)
            else -> page(404, "Not found")
        }
    }

    /** Uploaded images by their id; any other id >= 0, and the app's "no photo" id -1, gets a placeholder, chosen by id. */
    private fun image(id: Int?): MockResponse {
        if (id == null || id < -1) return page(404, "No such image")
        val upload = synchronized(state) { state.uploads[id] }
        return MockResponse().setHeader("Content-Type", upload?.contentType ?: "image/png")
            .setBody(Buffer().write(upload?.bytes ?: placeholders[Math.floorMod(id, placeholders.size)]))
    }

    /** Parts "type", "fileName" and "file" (core/network/ServerAPI createUploadRequestBody). */
    private fun upload(request: RecordedRequest): MockResponse {
        val boundary = request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
            ?: return page(400, "Multipart body expected")
        var file: Upload? = null
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                if (part.headers["Content-Disposition"]?.contains("name=\"file\"") == true)
                    file = Upload(part.headers["Content-Type"] ?: "image/png", part.body.readByteArray())
            }
        }
        val upload = file ?: return page(400, "No file part")
        val id = synchronized(state) { state.addUpload(upload.contentType, upload.bytes) }
        return MockResponse().setHeader("Content-Type", "text/plain").setBody(id.toString())
    }

    /**
     * The app signs {"iss": token, "exp": …} with the key token + own profile id
     * (activities/PurchaseCoinsActivity). Payments can't be taken here: the page says so and no
     * coins are added.
     */
    private fun purchase(jws: String?): MockResponse {
        val token = runCatching {
            val payload = String(Base64.getUrlDecoder().decode(jws!!.split('.')[1]))
            JsonParser.parseString(payload).asJsonObject.get("iss").asString
        }.getOrNull() ?: return page(400, "Missing or malformed payment request")
        val man = synchronized(state) { state.session(token) } ?: return page(401, "Session expired")
        try {
            Jwts.parserBuilder().setSigningKey(Keys.hmacShaKeyFor("$token${man.id}".toByteArray())).build().parseClaimsJws(jws)
        } catch (e: JwtException) {
            return page(403, "Invalid payment request: ${e.message}")
        }
        return page(200, "Purchase coins", "${man.firstName}, your balance is ${man.coins} coins. " +
            "Payments can't be taken here: nothing was charged and no coins were added.")
    }

    private fun page(code: Int, title: String, text: String = "") = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "text/html; charset=utf-8")
        .setBody("<html><body><h1>$title</h1><p>$text</p></body></html>")
}

fun main(args: Array<String>) {
    if (args.firstOrNull() == "lady") return ladyClient(args[1].toInt(), args[2].toInt())
    val server = StubServer(File(args.getOrElse(1) { "stubs/server" }))
    server.start(args.getOrNull(0)?.toInt() ?: 8080)
    println("Stand-in server on http://127.0.0.1:${server.port}")
    CountDownLatch(1).await()
}

/**
 * A lady's chat client on the console: each line "<man id> <text>" sends a private message, a line
 * starting with "{" goes out as a raw frame (e.g. {"method":"stopChat","toId":"1","content":""});
 * frames received are printed.
 */
fun ladyClient(port: Int, ladyId: Int) {
    val client = OkHttpClient()
    val url = "ws://127.0.0.1:$port/Red5Chat/?param1=$ladyId&param2=YOUR_CHAT_KEY&param3=1"
    val socket = client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = println("connected as lady $ladyId")
        override fun onMessage(webSocket: WebSocket, text: String) = println("<< $text")
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = exitProcess(0)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            println("connection failed: $t")
            exitProcess(1)
        }
    })
    generateSequence(::readLine).filter { it.isNotBlank() }.forEach { line ->
        val parts = line.trim().split(' ', limit = 2)
        socket.send(if (line.trimStart().startsWith("{")) line else JsonObject().apply {
            addProperty("method", "sendPrivateMessage"); addProperty("toId", parts[0]); addProperty("content", parts.getOrElse(1) { "" })
        }.toString())
    }
    socket.close(1000, null)
    client.dispatcher.executorService.shutdown()
}
