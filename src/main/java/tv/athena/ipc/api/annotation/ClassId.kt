package tv.athena.ipc.api.annotation

/**
 * the ClassID of the Class.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class ClassId(
    /**
     * the ClassID of the Class.
     */
    val value: String
)
