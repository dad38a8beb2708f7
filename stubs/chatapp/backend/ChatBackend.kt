// Stand-in for the chat backend at api.chatapp.example, which can't be had here: a small server
// on this machine, built on OkHttp's MockWebServer. It serves the two leave beacons and the
// alerts-only gateway socket, and records what the app sends it.
package chatapp.backend

import java.util.Collections
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class ChatBackend(private val heartbeatIntervalMs: Long = 45_000L) {
    private val server = MockWebServer()
    private val sockets = Collections.synchronizedList(ArrayList<WebSocket>())

    /** What the app sent, one line each: requests and socket frames, in order. */
    val received: MutableList<String> = Collections.synchronizedList(ArrayList())

    /** The base address the app's setting points at. */
    val url: String get() = server.url("/").toString().trimEnd('/')

    fun start(): ChatBackend {
        // A dropped socket ends the server's side with an error that needs no report.
        java.util.logging.Logger.getLogger(MockWebServer::class.java.name).level = java.util.logging.Level.OFF
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = answer(request)
        }
        server.start(java.net.InetAddress.getLoopbackAddress(), 0)
        return this
    }

    fun shutdown() {
        synchronized(sockets) { sockets.forEach { it.close(1001, "backend stopped") } }
        server.shutdown()
    }

    /** Sends a gateway event (one JSON envelope, or several lines) to every open socket. */
    fun send(event: String) {
        synchronized(sockets) { sockets.forEach { it.send(event) } }
    }

    /** Drops every open socket, as a network failure would. */
    fun dropSockets() {
        synchronized(sockets) { sockets.toList() }.forEach {
            (it as okhttp3.internal.ws.RealWebSocket).failWebSocket(java.io.IOException("dropped"), null)
        }
    }

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        val auth = request.getHeader("Authorization")
        if (url.encodedPath == "/api/v1/ws") {
            val token = url.queryParameter("token")
            if (token.isNullOrEmpty() || url.queryParameter("mode") != "alerts_only") {
                received.add("socket refused: ${url.query}")
                return MockResponse().setResponseCode(401)
            }
            received.add("socket opened (token $token)")
            return MockResponse().withWebSocketUpgrade(gateway())
        }
        val beacon = Regex("/api/v1/(channels/\\d+/leave-voice|dms/\\d+/leave-call)").matches(url.encodedPath)
        if (request.method != "POST" || !beacon) {
            received.add("${request.method} ${url.encodedPath}: 404")
            return MockResponse().setResponseCode(404)
        }
        if (auth == null || !auth.startsWith("Bearer ") || auth.length == 7) {
            received.add("POST ${url.encodedPath} without a bearer token: 401")
            return MockResponse().setResponseCode(401)
        }
        received.add("POST ${url.encodedPath} ($auth)")
        return MockResponse().setResponseCode(200).setBody("{}")
    }

    private fun gateway() = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            sockets.add(webSocket)
            webSocket.send("{\"t\":\"HELLO\",\"d\":{\"heartbeat_interval\":$heartbeatIntervalMs}}")
            webSocket.send("{\"t\":\"READY\",\"d\":{}}")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            received.add("frame $text")
            if (text.contains("\"HEARTBEAT\"")) webSocket.send("{\"t\":\"HEARTBEAT_ACK\"}")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            sockets.remove(webSocket)
            received.add("socket closed $code $reason")
            webSocket.close(code, null)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            sockets.remove(webSocket)
        }
    }
}
