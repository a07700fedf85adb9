/*
 * Callback base for connection events: connects must be handled, while disconnects are ignored
 * unless overridden.
 */
package tv.athena.ipc.api

abstract class IPCListener {

    abstract fun onServiceConnected(service: Class<out IPCService>)

    open fun onServiceDisconnected(service: Class<out IPCService>) {

    }

}
