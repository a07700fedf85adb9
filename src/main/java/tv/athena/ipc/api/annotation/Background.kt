package tv.athena.ipc.api.annotation

/**
 * the target parameter (execute at background).
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.TYPE_PARAMETER)
annotation class Background
