/*
 * Host stand-in (tests and the start example only): a Robolectric shadow of VpnService.Builder
 * whose establish() hands back what a device's system gives a VPN service, a file descriptor of
 * the tunnel interface, or null, as there, while VpnService.prepare() still asks for consent. Robolectric's own establish() returns null. Here the "interface" is one end
 * of a connected Unix socket pair, a two-way byte stream like the tun device; the other end,
 * hostEnd, is the host's side of the tunnel: what the host writes there the service reads as a
 * packet from the device's apps, and what the service writes there the host reads. The check that
 * an app named for the VPN is installed asks the host's package manager, as Robolectric has no
 * system package service for it.
 */
package host

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.FileDescriptor
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(VpnService.Builder::class)
class HostVpnBuilder {
    @Implementation
    protected fun verifyApp(packageName: String) {
        RuntimeEnvironment.getApplication().packageManager.getApplicationInfo(packageName, 0)
    }

    @Implementation
    protected fun establish(): ParcelFileDescriptor? {
        // As on a device: no interface while the app still needs the user's VPN consent.
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null
        val directory = Files.createTempDirectory("host-tun")
        val address = UnixDomainSocketAddress.of(directory.resolve("tun"))
        val (host, inner) = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(address).use { server ->
            SocketChannel.open(address) to server.accept()
        }
        Files.delete(address.path)
        Files.delete(directory)
        serviceEnd = inner
        hostEnd = host
        // The JDK keeps a channel's descriptor private; sun.misc.Unsafe reads it so that the
        // service can use it as a ParcelFileDescriptor, as it uses the tun descriptor on a device.
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe")
            .apply { isAccessible = true }
            .get(null) as sun.misc.Unsafe
        val fd = unsafe.getObject(inner, unsafe.objectFieldOffset(inner.javaClass.getDeclaredField("fd")))
        return ParcelFileDescriptor(fd as FileDescriptor)
    }

    companion object {
        /** The host's end of the last interface established. */
        @Volatile
        @JvmStatic
        var hostEnd: SocketChannel? = null

        // Held so the service's end stays referenced while the service uses its descriptor; the
        // service closes that descriptor itself.
        @Volatile
        private var serviceEnd: SocketChannel? = null
    }
}
