/*
 * Base bound Service whose onBind returns the binder of the IPCApi found through Axis, throwing
 * NullPointerException if there is none. The ten nested subclasses add nothing; each is a separate
 * service class that can be passed as the service argument.
 */
package tv.athena.ipc.api

import android.app.Service
import android.content.Intent
import android.os.IBinder
import tv.athena.core.axis.Axis

abstract class IPCService : Service() {
    override fun onBind(intent: Intent): IBinder? {
        return (Axis.getService(IPCApi::class.java) ?: throw NullPointerException()).getBinder()
    }

    class IPCService0 : IPCService()
    class IPCService1 : IPCService()
    class IPCService2 : IPCService()
    class IPCService3 : IPCService()
    class IPCService4 : IPCService()
    class IPCService5 : IPCService()
    class IPCService6 : IPCService()
    class IPCService7 : IPCService()
    class IPCService8 : IPCService()
    class IPCService9 : IPCService()
}
