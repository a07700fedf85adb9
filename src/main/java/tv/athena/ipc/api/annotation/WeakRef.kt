package tv.athena.ipc.api.annotation

/**
 * the target parameter (held by weak reference).
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.TYPE_PARAMETER)
annotation class WeakRef
