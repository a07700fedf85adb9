/*
 * Forwards every call to one IPCApi looked up through Axis, and adds the safeNewInstance and
 * safeGetInstance helpers that wait for a service connection before asking for an instance. When
 * the service is already connected, the request runs at once. Otherwise a one-shot IPCListener is
 * registered first, then connectApp starts the connection, and the request runs when that service
 * reports connected. Both paths end in a private helper that sends a null result to onFailed and a
 * non-null one to onSuccess.
 */
package tv.athena.ipc.api

import android.content.Context
import tv.athena.core.axis.Axis

object IPC {
    /**
     * Resolved once, when IPC is first used; if Axis has no IPCApi, initializing the object throws
     * NullPointerException and every later call fails with it.
     */
    val ipcApi: IPCApi =
        Axis.getService(IPCApi::class.java) ?: throw NullPointerException()

    fun init(context: Context) = ipcApi.init(context)

    fun register(clazz: Class<*>) = ipcApi.register(clazz)

    @JvmOverloads
    fun <T> safeNewInstance(
            context: Context,
            service: Class<out IPCService>,
            clazz: Class<T>,
            onSuccess: (T) -> Unit,
            onFailed: ((Exception) -> Unit)? = null,
            packageName: String? = null,
            vararg parameters: Any
    ) {
        // Connected case: the instance is requested and onSuccess or onFailed runs before this
        // method returns. Otherwise the callbacks run later, from the listener.
        if (ipcApi.isConnected(service)) {
            newInstance(service, clazz, onFailed, onSuccess, *parameters)
        } else {
            // The listener fires for any service that connects; it passes over all but the
            // requested one.
            ipcApi.addIPCListener(object : IPCListener() {
                override fun onServiceConnected(connected: Class<out IPCService>) {
                    if (connected != service) return
                    // Removing itself before doing the work makes the listener one-shot, so a
                    // later reconnect of the same service does not request a second instance.
                    ipcApi.removeIPCListener(this)
                    newInstance(service, clazz, onFailed, onSuccess, *parameters)
                }
            })
            // The listener is added before connecting, so a connection reported while connectApp
            // is still running still reaches it.
            ipcApi.connectApp(context, packageName, service)
        }
    }

    @JvmOverloads
    fun <T> safeGetInstance(
            context: Context,
            service: Class<out IPCService>,
            clazz: Class<T>,
            onSuccess: (T) -> Unit,
            onFailed: ((Exception) -> Unit)? = null,
            packageName: String? = null,
            vararg parameters: Any
    ) {
        // Same flow as safeNewInstance, but the result comes from getInstanceInService instead of
        // newInstanceInService.
        if (ipcApi.isConnected(service)) {
            getInstance(service, clazz, onFailed, onSuccess, *parameters)
        } else {
            ipcApi.addIPCListener(object : IPCListener() {
                override fun onServiceConnected(connected: Class<out IPCService>) {
                    if (connected != service) return
                    ipcApi.removeIPCListener(this)
                    getInstance(service, clazz, onFailed, onSuccess, *parameters)
                }
            })
            ipcApi.connectApp(context, packageName, service)
        }
    }

    private fun <T> newInstance(
            service: Class<out IPCService>,
            clazz: Class<T>,
            onFailed: ((Exception) -> Unit)?,
            onSuccess: (T) -> Unit,
            vararg parameters: Any
    ) {
        // A null result is the only failure signal handled here; an exception thrown by
        // newInstanceInService goes up to the caller or listener.
        val newInstance = ipcApi.newInstanceInService(service, clazz, *parameters)
        if (newInstance == null) {
            // With no onFailed given, a null result is dropped silently and neither callback runs.
            onFailed?.invoke(Exception("IPC newInstance is null class not fount ,Have you forgotten to register the class?  IPC.register(*)"))
        } else {
            onSuccess.invoke(newInstance)
        }
    }

    private fun <T> getInstance(
            service: Class<out IPCService>,
            clazz: Class<T>,
            onFailed: ((Exception) -> Unit)?,
            onSuccess: (T) -> Unit,
            vararg parameters: Any
    ) {
        // Null means failure and goes to onFailed when one was given; exceptions are not caught.
        val instance = ipcApi.getInstanceInService(service, clazz, *parameters)
        if (instance == null) {
            onFailed?.invoke(Exception("IPC getInstance is null class not fount ,Have you forgotten to register the class?  IPC.register(*)"))
        } else {
            onSuccess.invoke(instance)
        }
    }


    fun connect(context: Context, service: Class<out IPCService>) =
        ipcApi.connect(context, service)

    /**
     * Unlike the safe helpers, this starts the connection without waiting for it or registering
     * any listener.
     */
    fun connectApp(context: Context, packageName: String?, service: Class<out IPCService>) =
        ipcApi.connectApp(context, packageName, service)

    fun disconnect(context: Context, service: Class<out IPCService>) =
        ipcApi.disconnect(context, service)


    fun isConnected(service: Class<out IPCService>) = ipcApi.isConnected(service)

}
