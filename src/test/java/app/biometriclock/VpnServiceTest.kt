/*
 * Robolectric tests that run HtVpnService against VpnApiStandIn and HostVpnBuilder, whose hostEnd
 * is the far side of the tunnel interface. Before each test the server starts with S1, S1 is
 * stored and VPN consent is granted; afterwards the host end and the server are closed. service()
 * creates the service and registers its local binder, so MainViewModel's bind reaches this
 * instance, and each test delivers startCommand itself once the bind has run.
 */
package app.biometriclock

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import app.session.SessionStore
import host.HostVpnBuilder
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import net.hivetechnology.o20010_06.vpn.HtVpnService
import okio.ByteString.Companion.toByteString
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import server.VpnApiStandIn

@RunWith(RobolectricTestRunner::class)
class VpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val api = VpnApiStandIn()

    @Before
    fun start() {
        api.start(S1)
        SessionStore(app).writeSession(S1)
        ShadowVpnService.setPrepareResult(null)
    }

    @After
    fun stop() {
        HostVpnBuilder.hostEnd?.close()
        api.shutdown()
    }

    /** The service as the system gives it to the app: created, and bound when the app binds. */
    private fun service() = Robolectric.buildService(HtVpnService::class.java, Intent(HtVpnService.ACTION_START)).create().also {
        // onBind with an intent that has no action returns the LocalBinder.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, HtVpnService::class.java), it.get().onBind(Intent()))
    }

    @Test
    fun connectedServiceMovesPacketsAndStopsWhenTheRuntimeCloses() {
        val service = service()
        val vm = MainViewModel(app)
        assertEquals(1, app.starts())
        // Idling delivers the bind, so the model's callback is registered before the start command
        // runs.
        shadowOf(Looper.getMainLooper()).idle() // bound
        service.startCommand(0, 1)
        until { vm.state.value.servers == VpnApiStandIn.SERVERS }
        assertEquals("connected", vm.state.value.status)

        // Non-blocking, so the read inside until returns at once when no bytes are waiting.
        val host = HostVpnBuilder.hostEnd!!.apply { configureBlocking(false) }
        // Bytes written on the host end must reach the server as one binary frame, and a frame the
        // server sends must be readable on the host end.
        host.write(ByteBuffer.wrap(byteArrayOf(69, 0, 1)))
        assertEquals(byteArrayOf(69, 0, 1).toByteString(), api.packets.poll(5, TimeUnit.SECONDS))
        api.send("s1", byteArrayOf(69, 0, 2).toByteString())
        val received = ByteBuffer.allocate(3)
        until { host.read(received); !received.hasRemaining() }
        assertArrayEquals(byteArrayOf(69, 0, 2), received.array())

        // Closing the runtime websocket makes the service report STOPPED to both the model and the
        // server.
        api.closeRuntime("s1")
        until { vm.state.value.status == "stopped" }
        assertTrue("s1 STOPPED" in api.reports)
    }

    @Test
    fun serviceStartedWithoutConsentCannotEstablishAndClears() {
        // Consent is withdrawn for this test, so establishing the interface fails; the server gets
        // ERR_ANDROID_VPN_ESTABLISH, the model shows failed and the stored session is gone.
        ShadowVpnService.setPrepareResult(Intent())
        val service = service()
        val vm = MainViewModel(app)
        vm.disconnect(true)
        shadowOf(Looper.getMainLooper()).idle()
        service.startCommand(0, 1)
        until { "s1 FAILED ERR_ANDROID_VPN_ESTABLISH" in api.reports }
        assertEquals("failed", vm.state.value.status)
        assertNull(SessionStore(app).readSession())
    }

    @Test
    fun startThatThrowsFailsClearsAndReports() {
        // Wraps the real application but throws from startForegroundService, so the model's start
        // at creation fails; it must show failed, drop the session and report
        // ERR_ANDROID_VPN_SERVICE_START.
        val refusing = object : Application() {
            init {
                attachBaseContext(app)
            }

            override fun startForegroundService(service: Intent): ComponentName = throw IllegalStateException("refused")
        }
        val vm = MainViewModel(refusing)
        assertEquals("failed", vm.state.value.status)
        assertNull(vm.session)
        until { "s1 FAILED ERR_ANDROID_VPN_SERVICE_START" in api.reports }
    }
}
