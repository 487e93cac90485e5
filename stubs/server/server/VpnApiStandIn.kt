/*
 * Stand-in for the VPN API, its licence check and its runtime websocket (the outside servers the
 * app talks to at vpn_api_base_url), for tests and the start example: a plain MockWebServer on
 * 127.0.0.1:18080. Registration always refuses with a message. It keeps the sessions given to
 * start (the same ones written with SessionStore.writeSession), records reported states and
 * errors and stop requests, answers a server list from its own table, accepts a runtime
 * websocket only for a known session with its token, records the packets it receives there and
 * closes it when the session is stopped.
 */
package server

import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import model.VpnSession
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

class VpnApiStandIn {
    val web = MockWebServer().also {
        it.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        }
    }
    private val sessions = ConcurrentHashMap<String, VpnSession>()
    private val runtimes = ConcurrentHashMap<String, WebSocket>()

    /** Installation ids that asked to register, in order. */
    val registrations = CopyOnWriteArrayList<String>()

    /** "sessionId STATE" or "sessionId STATE errorCode", in order; "sessionId stop" for stops. */
    val reports = CopyOnWriteArrayList<String>()

    /** Last error body reported per session. */
    val errors = ConcurrentHashMap<String, String>()

    /** Packets received on runtime websockets. */
    val packets = LinkedBlockingQueue<ByteString>()

    fun start(vararg given: VpnSession): VpnApiStandIn {
        given.forEach { sessions[it.sessionId] = it }
        web.start(InetAddress.getByName("127.0.0.1"), PORT)
        return this
    }

    fun shutdown() {
        runtimes.values.forEach { it.close(1001, "server shutting down") }
        web.shutdown()
    }

    /** Sends one packet down the session's runtime websocket; false when none is open. */
    fun send(sessionId: String, packet: ByteString): Boolean = runtimes[sessionId]?.send(packet) ?: false

    /** Closes the session's runtime websocket, as the runtime does when the session is stopped. */
    fun closeRuntime(sessionId: String) {
        runtimes.remove(sessionId)?.close(1000, "session stopped")
    }

    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.pathSegments.orEmpty()
        if (path == listOf("v1", "installations") && request.method == "POST") {
            registrations += JSONObject(request.body.readUtf8()).getString("installationId")
            return answer(403, JSONObject().put("message", REFUSAL))
        }
        val session = path.getOrNull(2)?.let { sessions[it] }
        if (path.size != 4 || path[1] != "sessions" || session == null ||
            request.getHeader("Authorization") != "Bearer ${session.token}"
        ) {
            return answer(401, JSONObject().put("message", "Unknown session or token"))
        }
        val id = session.sessionId
        return when (path[3]) {
            "state" -> {
                val body = JSONObject(request.body.readUtf8())
                reports += listOfNotNull(id, body.getString("state"), body.optString("errorCode").ifEmpty { null })
                    .joinToString(" ")
                body.optString("errorBody").takeIf { it.isNotEmpty() }?.let { errors[id] = it }
                answer(200, JSONObject())
            }
            "stop" -> {
                reports += "$id stop"
                closeRuntime(id)
                answer(200, JSONObject())
            }
            "servers" -> answer(200, JSONObject().put("servers", JSONArray(SERVERS)))
            "runtime" -> MockResponse().withWebSocketUpgrade(
                object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        runtimes[id] = webSocket
                    }

                    override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                        packets += bytes
                    }

                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        runtimes.remove(id, webSocket)
                        webSocket.close(1000, null)
                    }
                },
            )
            else -> answer(404, JSONObject().put("message", "Not found"))
        }
    }

    private fun answer(code: Int, body: JSONObject) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    companion object {
        const val PORT = 18080
        const val REFUSAL = "This licence key cannot be registered on this device."
        val SERVERS = listOf("Milan 1", "Frankfurt 2")

        /** Where a session's runtime websocket is. */
        fun runtimeUrl(sessionId: String) = "ws://127.0.0.1:$PORT/v1/sessions/$sessionId/runtime"
    }
}
