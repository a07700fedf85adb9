package tv.athena.ipc.api.annotation

/**
 * the MethodID of the Method.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class MethodId(
    /**
     * the MethodID of the Method.
     */
    val value: String
)
