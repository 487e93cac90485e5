/*
 * The README's start example: runs the app under Robolectric, the Android host here, and prints
 * what its screens show. It does the host's part and no more: the host stand-ins come from
 * robolectric.properties, the VPN API stand-in runs on this machine, and the services the app
 * asks to bind and start are bound and started as the system would.
 */
package example

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import app.session.SessionStore
import java.io.File
import model.VpnSession
import net.hivetechnology.o20010_06.MainActivity
import net.hivetechnology.o20010_06.share.FendaRexActivity
import net.hivetechnology.o20010_06.vpn.HtVpnService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import server.VpnApiStandIn

@RunWith(RobolectricTestRunner::class)
class StartExample {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun mainScreen() {
        // This device registered earlier (registration now sits behind the licence check, which
        // refuses): the API holds its session and the app's store holds the same one.
        val session = VpnSession("demo", "demo-token", VpnApiStandIn.runtimeUrl("demo"), "This phone", null, null)
        val api = VpnApiStandIn().start(session)
        SessionStore(app).writeSession(session)
        ShadowVpnService.setPrepareResult(null) // VPN consent was given then
        val service = Robolectric.buildService(HtVpnService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, HtVpnService::class.java),
            service.get().onBind(Intent()),
        )
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        show("Main screen, opened", activity.window.decorView)
        settle {
            generateSequence { shadowOf(app).nextStartedService }
                .filter { it.action == HtVpnService.ACTION_START }
                .forEach { service.get().onStartCommand(it, 0, 1) }
            activity.mainViewModel().state.value.servers.isNotEmpty()
        }
        show("Main screen, connected", activity.window.decorView)
        api.shutdown()
    }

    @Test
    fun shareScreen() {
        val files = listOf("notes.txt" to "Meeting at ten", "list.csv" to "a,b\n1,2").map { (name, text) ->
            Uri.fromFile(File(app.cacheDir, name).apply { writeText(text) })
        }
        val share = Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(files))
        val activity = Robolectric.buildActivity(FendaRexActivity::class.java, share).setup().get()
        settle { activity.sharedItems.isNotEmpty() && shadowOf(activity.web).lastLoadedUrl != null }
        show("Share screen", activity.window.decorView)
        activity.sharedItems.forEach { println("  item for the page: ${it.name}, ${it.type}, ${it.content.size} bytes") }
    }

    /** Runs the main looper while the app's IO work goes on, until done holds (at most 10 s). */
    private fun settle(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    private fun show(heading: String, root: View) {
        println("== $heading")
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            when (view) {
                is WebView -> println("  [web page ${shadowOf(view).lastLoadedUrl}]")
                is Switch -> println("  [${if (view.isChecked) "on" else "off"}] ${view.text}")
                is TextView -> if (view.text.isNotEmpty()) println("  ${if (view.isClickable) "[${view.text}]" else view.text}".replace("\n", "\n  "))
                is ProgressBar -> println("  (busy)")
                is ViewGroup -> (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
            }
        }
        walk(root)
    }
}
