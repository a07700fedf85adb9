/*
 * Stand-in for the Axis service locator, which is not published: it finds the implementation
 * registered for a type in META-INF/services and hands out the same instance on every call.
 */
package tv.athena.core.axis

import java.util.ServiceLoader

object Axis {
    private val services = HashMap<Class<*>, Any>()

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    fun <T> getService(clazz: Class<T>): T? =
        services.getOrPut(clazz) { ServiceLoader.load(clazz, clazz.classLoader).firstOrNull() ?: return null } as T
}
