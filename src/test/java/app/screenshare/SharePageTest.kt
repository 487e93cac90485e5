/*
 * Drives FendaRexActivity under Robolectric with shared-file intents and checks what it shows and
 * the URL and origins its WebView gets. It also covers how it answers page messages, how it
 * handles later shares, the CONNECT proxy it installs and the encrypted fast_share preferences.
 * Page messages go straight to the listener HostWebView kept for the activity's WebView, and each
 * wait on background work goes through settle.
 */
package app.screenshare

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import app.fendarex.FendaRexHelper
import host.HostWebView
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import kotlin.concurrent.thread
import net.hivetechnology.o20010_06.share.FendaRexActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SharePageTest {
    private val app = RuntimeEnvironment.getApplication()
    private val page = "https://app.example"

    @After
    fun reset() {
        // HostWebView is a global object, so a test that turns support off must not leave it off
        // for the next test.
        HostWebView.supported = true
    }

    // Idles the main looper until done() (the IO steps are back), then once more.
    private fun settle(done: () -> Boolean) {
        var n = 0
        // Runs at most 300 rounds of 10 ms, about three seconds; a done() that never turns true
        // just ends the wait, so a test expecting no reply pays this time.
        while (n++ < 300 && !done()) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Each file fN.txt holds "file N", so f2.txt is 6 bytes long.
     */
    private fun share(n: Int) = Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(
        Intent.EXTRA_STREAM,
        ArrayList((1..n).map { Uri.fromFile(File(app.cacheDir, "f$it.txt").apply { writeText("file $it") }) }),
    )

    private fun shown(a: FendaRexActivity) = a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

    /**
     * While loading, the activity shows a TextView starting with "Opening"; any other view means
     * loading finished or failed.
     */
    private fun open(n: Int) = Robolectric.buildActivity(FendaRexActivity::class.java, share(n)).setup().also { c ->
        settle { shown(c.get()).let { it !is TextView || !it.text.startsWith("Opening") } }
    }

    private fun post(a: FendaRexActivity, json: String, origin: String = page): JSONObject? {
        val replies = mutableListOf<String>()
        val proxy = object : JavaScriptReplyProxy() {
            override fun postMessage(message: String) {
                replies += message
            }

            override fun postMessage(message: ByteArray) = Unit
        }
        // Calls the registered listener as a main-frame page at the given origin would; replies
        // come back through the proxy.
        HostWebView.registration(a.web)!!.listener.onPostMessage(a.web, WebMessageCompat(json), Uri.parse(origin), true, proxy)
        settle { replies.isNotEmpty() }
        // Gives null when the page got no reply, or more than one.
        return replies.singleOrNull()?.let(::JSONObject)
    }

    @Test
    fun sharedFilesOpenThePage() {
        val a = open(2).get()
        assertEquals("$page/mobile-share/v1/", a.web.url)
        assertEquals(setOf(page), HostWebView.registration(a.web)!!.origins)
        // A message from an origin other than the page's gets no answer.
        assertNull(post(a, """{"type":"items"}""", "https://app.example.org"))
        val item = post(a, """{"type":"items"}""")!!.getJSONArray("items").getJSONObject(1)
        assertEquals("f2.txt 6 file 2", "${item["name"]} ${item["size"]} ${String(Base64.getDecoder().decode(item.getString("content")))}")
    }

    @Test
    fun failuresShowTheErrorText() {
        // Eleven shared files end in the error text, while two open the page.
        assertTrue((shown(open(11).get()) as TextView).text.startsWith("Unable to open shared content."))
        RuntimeEnvironment.setQualifiers("it")
        // With the Italian locale and no WebView support, the error text comes in Italian.
        HostWebView.supported = false
        assertTrue((shown(open(2).get()) as TextView).text.startsWith("Impossibile aprire"))
    }

    @Test
    fun newShareWhileOpen() {
        val c = open(2)
        val web = c.get().web
        web.loadUrl("https://other.example/")
        c.newIntent(share(1))
        // The new share replaces the two items rather than adding to them, but no event is sent
        // while another site is loaded.
        settle { c.get().sharedItems.size == 1 }
        assertNull(shadowOf(web).lastEvaluatedJavascript)
        // Back on the share page, the next share is announced to the page with this event.
        web.loadUrl("$page/mobile-share/v1/")
        c.newIntent(share(3))
        settle { shadowOf(web).lastEvaluatedJavascript != null }
        assertEquals("window.dispatchEvent(new Event('ht-share-items'))", shadowOf(web).lastEvaluatedJavascript)
        val huge = Uri.parse("content://test/huge")
        // A stream one byte over 100 MiB is reported with a toast instead of being opened.
        shadowOf(app.contentResolver).registerInputStream(huge, ByteArray(100 * 1024 * 1024 + 1).inputStream())
        c.newIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, huge))
        settle { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Unable to open shared content", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun proxyTunnelsConnectThroughTheActiveNetwork() {
        open(0)
        // The proxy rule's URL has the form host:port, so the text after the colon is the local
        // port.
        val proxy = HostWebView.proxyConfig!!.proxyRules.single().url.substringAfter(':').toInt()
        // CONNECT with one byte after the head; the reply is the tunnel's answer and what came back.
        fun connect(port: Int) = Socket(InetAddress.getLoopbackAddress(), proxy).use {
            it.getOutputStream().write("CONNECT 127.0.0.1:$port HTTP/1.1\r\nHost: x\r\n\r\na".toByteArray())
            String(it.getInputStream().readBytes())
        }
        // The upstream echoes the first byte plus one, so the 'a' sent after the CONNECT head
        // comes back as 'b', showing that both directions pass through the tunnel.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { upstream ->
            thread { upstream.accept().use { it.getOutputStream().write(it.getInputStream().read() + 1) } }
            assertEquals("HTTP/1.1 200 Connection established\r\n\r\nb", connect(upstream.localPort))
        }
        // This port's socket is already closed, so nothing listens there and the proxy answers
        // 502.
        val closed = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        assertTrue(connect(closed).startsWith("HTTP/1.1 502 "))
    }

    @Test
    fun fastShareStateIsKeptEncrypted() {
        val a = open(0).get()
        assertEquals(true, post(a, """{"type":"save-state","state":{"peer":"p1"}}""")!!["ok"])
        assertEquals("p1", post(a, """{"type":"state"}""")!!.getJSONObject("state")["peer"])
        val prefs = a.getSharedPreferences("fast_share", 0)
        val saved = prefs.all
        val helper = FendaRexHelper(a)
        // Raising the first byte of the stored data must make the read fail.
        val data = Base64.getDecoder().decode(saved["data"] as String).also { it[0] = (it[0] + 1).toByte() }
        val tampered = saved + ("data" to Base64.getEncoder().encodeToString(data))
        // A lone data entry, a lone IV, tampered data: each is cleared.
        for (entries in listOf(saved - "iv", saved - "data", tampered)) {
            val edit = prefs.edit().clear()
            entries.forEach { (k, v) -> edit.putString(k, v as String) }
            edit.commit()
            assertNull(helper.getEncryptedJson())
            assertTrue(prefs.all.isEmpty())
        }
        post(a, """{"type":"save-settings","settings":{"theme":"dark"}}""")
        assertEquals("dark", helper.loadSettings()!!.getJSONObject("settings")["theme"])
        helper.saveEncryptedJson("settings_data", "settings_iv", JSONObject("""{"theme":"dark"}"""))
        // A plain object saved under the settings keys, without what save-settings adds, reads
        // back as null.
        assertNull(helper.loadSettings())
    }
}
