/*
 * Lets one process create or look up objects of registered classes in another process and call
 * them through Java dynamic proxies, with every step carried as a Binder transaction. connectApp
 * binds a service and stores its IBinder in binders. request sends [class id, method name, wrapped
 * arguments] to that binder. The binder returned by getBinder answers with an ObjectBinder for the
 * object it built or found, and proxy turns that reply into an interface implementation whose
 * calls are CALL transactions carrying [method id, arguments]. Arguments a Parcel can't hold
 * travel as ObjectBinders, so the receiver gets a proxy back from unwrap and callbacks run in the
 * sender's process.
 */
package tv.athena.ipc

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import tv.athena.ipc.api.IPCApi
import tv.athena.ipc.api.IPCListener
import tv.athena.ipc.api.IPCService
import tv.athena.ipc.api.annotation.Background
import tv.athena.ipc.api.annotation.ClassId
import tv.athena.ipc.api.annotation.GetInstance
import tv.athena.ipc.api.annotation.MethodId
import tv.athena.ipc.api.annotation.WeakRef
import java.io.Serializable
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.lang.reflect.Proxy
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The IPCApi found through Axis: serves registered classes from getBinder() and, in the calling
 * process, hands out proxies whose calls cross to the service as Binder transactions.
 */
class IPCImpl : IPCApi {
    private val classes = ConcurrentHashMap<String, Class<*>>()
    /**
     * Filled only by onServiceConnected and emptied by disconnect or onServiceDisconnected;
     * request reads it and yields null while no binder is stored for the service.
     */
    private val binders = ConcurrentHashMap<Class<out IPCService>, IBinder>()
    /**
     * One ServiceConnection per service class; its presence is what stops connectApp from binding
     * the same service twice.
     */
    private val connections = ConcurrentHashMap<Class<out IPCService>, ServiceConnection>()
    /**
     * A copy-on-write list, so adding or removing a listener while a connection event is iterating
     * doesn't disturb that iteration.
     */
    private val listeners = CopyOnWriteArrayList<IPCListener>()
    /**
     * Set by init; getContext before init throws UninitializedPropertyAccessException.
     */
    private lateinit var context: Context

    override fun register(clazz: Class<*>) {
        classes[idOf(clazz)] = clazz
    }

    override fun init(context: Context) {
        this.context = context.applicationContext ?: context
    }

    override fun getContext() = context

    override fun <T> newInstance(clazz: Class<T>, vararg parameters: Any) =
        newInstanceInService(DEFAULT, clazz, *parameters)

    /**
     * The serving side picks the first public constructor whose parameter count equals the number
     * of arguments, so overloads are told apart only by count.
     */
    override fun <T> newInstanceInService(service: Class<out IPCService>, clazz: Class<T>, vararg parameters: Any) =
        request(service, NEW_INSTANCE, clazz, null, parameters)

    override fun <T> getInstanceInService(service: Class<out IPCService>, clazz: Class<T>, vararg parameters: Any) =
        request(service, GET_INSTANCE, clazz, null, parameters)

    override fun <T> getInstance(clazz: Class<T>, vararg parameters: Any) =
        getInstanceInService(DEFAULT, clazz, *parameters)

    override fun <T> getInstanceWithMethodName(clazz: Class<T>, methodName: String, vararg parameters: Any) =
        getInstanceWithMethodNameInService(DEFAULT, clazz, methodName, *parameters)

    override fun <T> getInstanceWithMethodNameInService(
        service: Class<out IPCService>,
        clazz: Class<T>,
        methodName: String,
        vararg parameters: Any
    ) = request(service, GET_INSTANCE, clazz, methodName, parameters)

    override fun <T> getUtilityClass(clazz: Class<T>) = getUtilityClassInService(DEFAULT, clazz)

    override fun <T> getUtilityClassInService(service: Class<out IPCService>, clazz: Class<T>) =
        request(service, UTILITY_CLASS, clazz, null, emptyArray())

    override fun connect(context: Context) = connect(context, DEFAULT)

    override fun connect(context: Context, service: Class<out IPCService>) = connectApp(context, null, service)

    /**
     * Searches the nested classes of IPCService for one with this simple name; first throws
     * NoSuchElementException when none matches.
     */
    @Suppress("UNCHECKED_CAST")
    override fun connectApp(context: Context, packageName: String, serviceName: String) = connectApp(
        context, packageName, IPCService::class.java.classes.first { it.simpleName == serviceName } as Class<out IPCService>
    )

    override fun connectApp(context: Context, packageName: String) = connectApp(context, packageName, DEFAULT)

    override fun connectApp(context: Context, packageName: String?, service: Class<out IPCService>) {
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName, binder: IBinder) {
                binders[service] = binder
                listeners.forEach { it.onServiceConnected(service) }
            }

            override fun onServiceDisconnected(name: ComponentName) {
                binders.remove(service)
                listeners.forEach { it.onServiceDisconnected(service) }
            }
        }
        // putIfAbsent makes a repeat call for a service already present a no-op, and the
        // connection built above is then dropped; only disconnect clears the entry for a new bind.
        if (connections.putIfAbsent(service, connection) == null) {
            // The target component is the given package, or the caller's own when null, plus the
            // full name of the service class.
            val intent = Intent().setClassName(packageName ?: context.packageName, service.name)
            context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
        }
    }

    override fun disconnect(context: Context) = disconnect(context, DEFAULT)

    override fun disconnect(context: Context, service: Class<out IPCService>) {
        // Unbinds only when a connection was recorded; removing the binder directly makes
        // isConnected false at once.
        connections.remove(service)?.let { context.unbindService(it) }
        binders.remove(service)
    }

    override fun isConnected() = isConnected(DEFAULT)

    /**
     * False both when no binder is stored and when the stored one is dead.
     */
    override fun isConnected(service: Class<out IPCService>) = binders[service]?.isBinderAlive == true

    override fun addIPCListener(listener: IPCListener) {
        listeners.add(listener)
    }

    override fun removeIPCListener(listener: IPCListener) {
        listeners.remove(listener)
    }

    /** Answers requests for registered classes with the binder of the object, or null. */
    private val binder = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            // Only the three request codes are served here; CALL and any other code go to Binder's
            // default handling.
            if (code !in NEW_INSTANCE..UTILITY_CLASS) return super.onTransact(code, data, reply, flags)
            // Layout written by request: [class id, method name or null, arguments...].
            val values = data.readValue(loader) as Array<*>
            // An id that was never registered gives null, which makes the reply null.
            val clazz = classes[values[0]]
            val name = values[1] as String?
            val args = values.copyOfRange(2, values.size)
            val instance = when (code) {
                // Example: Calc with arguments [10] matches the one-parameter constructor and
                // builds Calc(10).
                NEW_INSTANCE -> clazz?.constructors?.firstOrNull { it.parameterTypes.size == args.size }
                    ?.let { it.newInstance(*unwrap(args, it.parameterTypes)) }
                // Only public static methods with a matching count qualify: without a name the one
                // marked @GetInstance, otherwise the one with that name; e.g. "withBase" with [5]
                // returns Calc(5).
                GET_INSTANCE -> clazz?.methods?.firstOrNull {
                    Modifier.isStatic(it.modifiers) && it.parameterTypes.size == args.size &&
                        if (name == null) it.isAnnotationPresent(GetInstance::class.java) else it.name == name
                }?.let { it.invoke(null, *unwrap(args, it.parameterTypes)) }
                else -> null
            }
            reply?.writeNoException()
            // The reply holds the object strongly with background set, so calls to it run on the
            // binder thread. For UTILITY_CLASS it is sent with no instance, so calls later invoke
            // static methods. It is null when the class is unknown or nothing was built.
            reply?.writeValue(clazz?.takeIf { instance != null || code == UTILITY_CLASS }?.let { ObjectBinder(instance, it, true, false) })
            return true
        }
    }

    override fun getBinder(): Binder = binder

    private fun <T> request(
        service: Class<out IPCService>,
        code: Int,
        clazz: Class<T>,
        methodName: String?,
        parameters: Array<out Any>
    ): T? {
        // Returns null without a transaction when this service has no binder yet.
        val binder = binders[service] ?: return null
        // Each parameter is wrapped so a value that is neither Parcelable, Serializable nor a
        // binder reaches the other side as an ObjectBinder.
        val answer = transact(binder, code, arrayOf<Any?>(idOf(clazz), methodName, *parameters.map { wrap(it) }.toTypedArray()))
        // A null reply gives null; otherwise the binder becomes a proxy implementing clazz.
        return (answer as IBinder?)?.let { proxy(clazz, it) }
    }

    /**
     * Runs each call that reaches it on [target], or on the static methods of [clazz] when there
     * is none. A callback held [weak]ly is skipped once collected; one not run in [background]
     * goes to the main thread, its result dropped when it has to be posted there.
     */
    private inner class ObjectBinder(target: Any?, private val clazz: Class<*>, private val background: Boolean, weak: Boolean) : Binder() {
        /**
         * Exactly one of reference and strong is set, decided by weak; with neither holding a
         * target, calls go to static methods.
         */
        private val reference = if (weak) WeakReference(target) else null
        private val strong = if (weak) null else target

        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            if (code != CALL) return super.onTransact(code, data, reply, flags)
            val values = data.readValue(loader) as Array<*>
            val args = values.copyOfRange(1, values.size)
            // Matched by id and parameter count over the public methods of the target's runtime
            // class; e.g. a proxy call to double(7) sends "twice" and lands on times2.
            val method = clazz.methods.firstOrNull { idOf(it) == values[0] && it.parameterTypes.size == args.size }
            val call = {
                val receiver = reference?.get() ?: strong
                if (method == null || (reference != null && receiver == null)) null
                else method.apply { isAccessible = true }.invoke(receiver, *unwrap(args, method.parameterTypes))
            }
            val result = if (background || Looper.myLooper() == Looper.getMainLooper()) call() else {
                Handler(Looper.getMainLooper()).post { call() }
                null
            }
            reply?.writeNoException()
            // The result is wrapped too, so a returned object that a Parcel can't hold comes back
            // as a binder and the caller's unwrap makes it a proxy when the return type is an
            // interface.
            reply?.writeValue(wrap(result))
            return true
        }
    }

    private fun <T> proxy(clazz: Class<T>, binder: IBinder): T =
        clazz.cast(Proxy.newProxyInstance(clazz.classLoader, arrayOf(clazz)) { _, method, args ->
            val values = (args ?: emptyArray()).mapIndexed { i, arg -> wrap(arg, method.parameterAnnotations[i]) }
            // The answer is unwrapped against the declared return type.
            unwrap(transact(binder, CALL, arrayOf<Any?>(idOf(method), *values.toTypedArray())), method.returnType)
        })

    /** A value that a Parcel can't carry crosses as the binder of an object held by the sender. */
    private fun wrap(value: Any?, annotations: Array<Annotation> = emptyArray()): Any? =
        if (value == null || value is Parcelable || value is Serializable || value is IBinder) value
        else ObjectBinder(value, value.javaClass, annotations.any { it is Background }, annotations.any { it is WeakRef })

    /**
     * Only a binder meant for an interface type it doesn't already implement is turned into a
     * proxy; anything else passes through unchanged.
     */
    private fun unwrap(value: Any?, type: Class<*>): Any? =
        if (value is IBinder && type.isInterface && !type.isInstance(value)) proxy(type, value) else value

    private fun unwrap(values: Array<*>, types: Array<Class<*>>) = Array(values.size) { unwrap(values[it], types[it]) }

    /**
     * Synchronous transaction (flags 0). readException rethrows an exception the other side
     * reported, and both parcels are recycled in finally even when something throws.
     */
    private fun transact(binder: IBinder, code: Int, values: Array<Any?>): Any? {
        val data = Parcel.obtain()
        val reply = Parcel.obtain()
        try {
            data.writeValue(values)
            binder.transact(code, data, reply, 0)
            reply.readException()
            return reply.readValue(loader)
        } finally {
            data.recycle()
            reply.recycle()
        }
    }

    /**
     * The same id must result on both sides, which is why CalcApi and Calc carry the same ClassId.
     */
    private fun idOf(clazz: Class<*>) = clazz.getAnnotation(ClassId::class.java)?.value ?: clazz.name

    private fun idOf(method: Method) = method.getAnnotation(MethodId::class.java)?.value ?: method.name

    private companion object {
        /**
         * Service used by every overload that takes no service class.
         */
        val DEFAULT = IPCService.IPCService0::class.java
        /**
         * Four consecutive codes; onTransact of the request binder relies on
         * NEW_INSTANCE..UTILITY_CLASS being contiguous and on CALL lying outside that range.
         */
        const val NEW_INSTANCE = IBinder.FIRST_CALL_TRANSACTION
        const val GET_INSTANCE = NEW_INSTANCE + 1
        const val UTILITY_CLASS = NEW_INSTANCE + 2
        const val CALL = NEW_INSTANCE + 3
        /**
         * Class loader passed to readValue so Parcelable and Serializable values can be resolved.
         */
        val loader: ClassLoader = IPCImpl::class.java.classLoader
    }
}
