package net.taltetix.app.core.network

/**
 * The one setting that points the app at another server: the system property "taltetix.server",
 * e.g. "http://127.0.0.1:8080". Unset, every address stays as the code gives it; set, the scheme
 * and host of the web service, photo, payment and chat addresses are replaced by it (wss/ws for the
 * chat socket).
 */
fun serverAddress(url: String): String {
    val server = System.getProperty("taltetix.server") ?: return url
    val secure = server.startsWith("https")
    val scheme = if (url.startsWith("ws")) (if (secure) "wss" else "ws") else (if (secure) "https" else "http")
    return url.replaceFirst(Regex("^[a-z]+://[^/]+"), server.replaceFirst(Regex("^[a-z]+"), scheme).trimEnd('/'))
}
