/*
 * Host stand-in (Robolectric shadow, tests and the start example only) for android.net.Network:
 * a network's socketFactory opens plain sockets on this machine. The platform's factory binds each
 * socket to its network and resolves names through a hidden call (InetAddress.getAllByNameOnNet)
 * that Robolectric lacks. Everything else stays Robolectric's ShadowNetwork.
 */
package host

import android.net.Network
import javax.net.SocketFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork

@Implements(Network::class)
class HostNetwork : ShadowNetwork() {
    @Implementation
    override fun getSocketFactory(): SocketFactory = SocketFactory.getDefault()
}
