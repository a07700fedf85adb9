package tv.athena.ipc.api.annotation

/**
 * marks the method used to get an instance of the class.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class GetInstance
