/*
 * Host stand-in application for Robolectric runs (tests and the README start example): gives each
 * run a fresh in-memory "AndroidKeyStore" provider, which the app's keystore calls need.
 */
package host

import android.app.Application
import java.security.Security

class HostApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        Security.removeProvider("AndroidKeyStore")
        Security.insertProviderAt(HostKeyStore(), 1)
    }
}
