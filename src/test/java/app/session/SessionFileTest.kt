/*
 * Checks SessionStore's session file under noBackupFilesDir. A written VpnSession reads back
 * equal, and altered session_data reads as null. clearSession removes the file, its .bak and .new
 * siblings and the forget marker. While the marker exists, reads give null and writes throw.
 */
package app.session

import java.io.File
import model.VpnSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SessionFileTest {
    private val app = RuntimeEnvironment.getApplication()
    private val session = VpnSession("s1", "t1", "ws://127.0.0.1/r", "Pixel", null, "portal")
    private val file = File(app.noBackupFilesDir, "mobile-vpn-session.json")
    private val marker = File(app.filesDir, "mobile-vpn-session-forget.pending")

    @Test
    fun roundTripTamperAndClear() {
        val store = SessionStore(app)
        store.writeSession(session)
        assertEquals(session, store.readSession())
        // Four Base64 characters keep the field decodable while changing its bytes.
        file.writeText(file.readText().replace("\"session_data\":\"", "\"session_data\":\"AAAA"))
        assertNull(store.readSession())
        // Empty .bak and .new siblings must be removed as well.
        File(file.path + ".bak").createNewFile()
        File(file.path + ".new").createNewFile()
        store.clearSession()
        assertEquals(emptyList<String>(), listOf("", ".bak", ".new").filter { File(file.path + it).exists() })
        assertFalse(marker.exists())
    }

    @Test
    fun pendingMarkerHidesTheSessionAndBlocksWrites() {
        val store = SessionStore(app)
        store.writeSession(session)
        marker.createNewFile()
        assertNull(store.readSession())
        assertThrows(IllegalStateException::class.java) { store.writeSession(session) }
    }
}
