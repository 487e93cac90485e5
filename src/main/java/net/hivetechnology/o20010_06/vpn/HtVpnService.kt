/*
 * The VPN service. Started with ACTION_START, it goes foreground, reads the stored session,
 * establishes the tunnel interface and opens the session's runtime websocket with its token. Each
 * packet read from the interface goes to the runtime as one binary frame, and each binary frame
 * from the runtime is written to the interface. Bound callbacks hear connecting, connected,
 * failed (with an error code and text) and stopped; the service stops when the runtime closes
 * the websocket, the interface ends or the VPN is revoked.
 */
package net.hivetechnology.o20010_06.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.net.VpnService
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.ParcelFileDescriptor
import app.session.SessionStore
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.InetAddress
import kotlin.concurrent.thread
import model.SessionState
import net.hivetechnology.o20010_06.R
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString

class HtVpnService : VpnService() {
    data class State(
        val state: SessionState,
        val errorCode: String? = null,
        val message: String? = null,
    )

    fun interface Callback {
        fun onState(state: State)
    }

    inner class LocalBinder : Binder() {
        val service: HtVpnService
            get() = this@HtVpnService
    }

    private val main = Handler(Looper.getMainLooper())
    private val client = OkHttpClient()
    private val callbacks = mutableListOf<Callback>()
    private var tunnel: Tunnel? = null
    private var state: State? = null

    override fun onBind(intent: Intent?): IBinder? {
        // The system binds with SERVICE_INTERFACE; the app's own controller gets the local binder.
        return if (intent?.action == SERVICE_INTERFACE) super.onBind(intent) else LocalBinder()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.vpn_notification_channel), NotificationManager.IMPORTANCE_LOW),
        )
        startForeground(
            NOTIFICATION_ID,
            Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle(getString(R.string.vpn_notification_title))
                .setOngoing(true)
                .build(),
        )
        when {
            // A second start while a tunnel is up only repeats its state.
            tunnel != null -> state?.let(::report)
            intent?.action == ACTION_START -> connect()
            else -> {
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    override fun onRevoke() {
        finish(tunnel, State(SessionState.STOPPED))
    }

    override fun onDestroy() {
        tunnel?.let { finish(it, State(SessionState.STOPPED)) }
        super.onDestroy()
    }

    /**
     * Adds a callback (main thread); while a tunnel is up it hears the current state at once.
     */
    fun registerCallback(callback: Callback) {
        callbacks += callback
        if (tunnel != null) state?.let(callback::onState)
    }

    fun unregisterCallback(callback: Callback) {
        callbacks -= callback
    }

    private fun report(next: State) {
        state = next
        callbacks.toList().forEach { it.onState(next) }
    }

    private fun connect() {
        val session = SessionStore(this).readSession()
            ?: return finish(null, State(SessionState.FAILED, "ERR_ANDROID_VPN_NO_SESSION", getString(R.string.vpn_no_session)))
        report(State(SessionState.CONNECTING))
        val fd = runCatching {
            Builder()
                .setSession(session.deviceName)
                .addAddress(InetAddress.getByName("10.8.0.2"), 32)
                .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                .setMtu(MTU)
                .setBlocking(true)
                // The runtime websocket itself must not go through the tunnel.
                .addDisallowedApplication(packageName)
                .establish()
        }.getOrNull()
            ?: return finish(null, State(SessionState.FAILED, "ERR_ANDROID_VPN_ESTABLISH", getString(R.string.vpn_establish_failed)))
        val next = Tunnel(fd)
        tunnel = next
        next.socket = client.newWebSocket(
            Request.Builder()
                .url(session.websocketUrl)
                .header("Authorization", "Bearer ${session.token}")
                .build(),
            next,
        )
    }

    /**
     * Ends the given tunnel (null when none was up) on the main thread: closes it, reports and
     * stops. A tunnel that is no longer current was already ended.
     */
    private fun finish(ended: Tunnel?, result: State) {
        if (ended != tunnel) return
        tunnel = null
        ended?.close()
        report(result)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private inner class Tunnel(private val fd: ParcelFileDescriptor) : WebSocketListener() {
        private val input = FileInputStream(fd.fileDescriptor)
        private val output = FileOutputStream(fd.fileDescriptor)
        var socket: WebSocket? = null

        override fun onOpen(webSocket: WebSocket, response: Response) {
            main.post { if (tunnel == this) report(State(SessionState.CONNECTED)) }
            thread(isDaemon = true, name = "HtVpnService-tun") {
                val packet = ByteArray(MTU)
                while (true) {
                    val length = runCatching { input.read(packet) }.getOrDefault(-1)
                    if (length < 0 || length > 0 && !webSocket.send(packet.toByteString(0, length))) {
                        break
                    }
                }
                main.post { finish(this, State(SessionState.STOPPED)) }
            }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            runCatching { output.write(bytes.toByteArray()) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            main.post { finish(this, State(SessionState.STOPPED)) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            val message = t.message?.takeIf { it.isNotBlank() } ?: t.javaClass.simpleName
            main.post { finish(this, State(SessionState.FAILED, "ERR_ANDROID_VPN_RUNTIME", message)) }
        }

        fun close() {
            socket?.close(1000, null)
            runCatching { input.close() }
            runCatching { output.close() }
            runCatching { fd.close() }
        }
    }

    companion object {
        const val ACTION_START = "net.hivetechnology.o20010_06.START"
        private const val CHANNEL_ID = "vpn"
        private const val NOTIFICATION_ID = 1
        private const val MTU = 1500
    }
}
