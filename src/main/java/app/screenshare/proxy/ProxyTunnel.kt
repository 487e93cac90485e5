/*
 * A loopback HTTP proxy that the share WebView is pointed at: each CONNECT request is tunnelled
 * through a socket opened on the active network.
 */
package app.screenshare.proxy

import android.net.ConnectivityManager
import android.util.Log
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.Executor
import kotlin.concurrent.thread

internal object ProxyTunnel {
    private var server: ServerSocket? = null

    /**
     * Starts the tunnel and sets it as the WebView's proxy, once, where the WebView supports a
     * proxy override; elsewhere the WebView keeps connecting directly.
     */
    @Synchronized
    fun startProxy(connectivityManager: ConnectivityManager?, executor: Executor) {
        if (server != null || !WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) return
        val socket = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        server = socket
        thread(isDaemon = true, name = "share-proxy") {
            while (true) {
                val client = socket.accept()
                thread(isDaemon = true) {
                    try {
                        serve(client, connectivityManager)
                    } catch (e: Exception) {
                        Log.w("ProxyTunnel", "tunnel failed", e)
                    }
                }
            }
        }
        val config = ProxyConfig.Builder().addProxyRule("127.0.0.1:${socket.localPort}").build()
        ProxyController.getInstance().setProxyOverride(config, executor) {
            Log.i("ProxyTunnel", "WebView proxy set to port ${socket.localPort}")
        }
    }

    private fun serve(client: Socket, connectivityManager: ConnectivityManager?) {
        client.use {
            val input = client.getInputStream()
            val output = client.getOutputStream()
            // Request line, e.g. "CONNECT app.example:443 HTTP/1.1"; the headers are read and dropped.
            val request = readHead(input).substringBefore("\r\n").split(" ")
            if (request.size < 3 || request[0] != "CONNECT") {
                output.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".toByteArray())
                return
            }
            val host = request[1].substringBeforeLast(':').removeSurrounding("[", "]")
            val port = request[1].substringAfterLast(':').toInt()
            val upstream = try {
                val network = connectivityManager?.activeNetwork ?: throw IOException("no active network")
                network.socketFactory.createSocket(host, port)
            } catch (e: IOException) {
                output.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\n\r\n".toByteArray())
                return
            }
            // When the upstream side ends, both sockets close, which also ends the other direction.
            upstream.use {
                output.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
                thread(isDaemon = true) {
                    try {
                        input.copyTo(upstream.getOutputStream())
                        upstream.shutdownOutput()
                    } catch (ignored: IOException) {
                    }
                }
                upstream.getInputStream().copyTo(output)
            }
        }
    }

    private fun readHead(input: InputStream): String {
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) {
            val next = input.read()
            if (next < 0) break
            head.append(next.toChar())
        }
        return head.toString()
    }
}
