/*
 * Turns the service's callback reports into a flow. bind() asks for a bind once,
 * onServiceConnected registers the one callback on the bound service, and that callback pushes
 * each State into a buffered shared flow without suspending the service's main-thread caller.
 */
package service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import net.hivetechnology.o20010_06.vpn.HtVpnService

/**
 * Binds HtVpnService and passes what it reports to connectionState. The binding is kept until the
 * owner unbinds serviceConnection; a restarted service is registered again when it reconnects.
 */
class VpnServiceController(val context: Context) {
    /**
     * tryEmit never suspends. With no replay, states emitted before anyone collects are not kept,
     * and a collector that falls 16 states behind makes tryEmit return false, so newer states are
     * lost.
     */
    private val states = MutableSharedFlow<HtVpnService.State>(extraBufferCapacity = 16)
    val connectionState: Flow<HtVpnService.State> = states.asSharedFlow()
    var service: HtVpnService? = null
    var isBound = false
    val callback = HtVpnService.Callback { states.tryEmit(it) }
    val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // A binder that is not a LocalBinder leaves service null and registers nothing.
            service = (binder as? HtVpnService.LocalBinder)?.service?.also { it.registerCallback(callback) }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
        }
    }

    fun bind() {
        if (!isBound) {
            // isBound takes bindService's result, so a refused bind leaves it false and a later
            // bind() tries again.
            isBound = context.bindService(
                Intent(context, HtVpnService::class.java),
                serviceConnection,
                Context.BIND_AUTO_CREATE,
            )
        }
    }
}
