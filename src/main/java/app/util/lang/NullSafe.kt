package app.util.lang

/**
 * Null-safe value helpers, called under several names: each "or default" form gives the value, or
 * the default where the value is null.
 */
object NullSafe {

    /**
     * All six forms are the same Elvis expression. The default is taken only for null, never for
     * an empty text.
     */
    @JvmStatic
    fun <T : Any> coalesce(value: T?, default: T): T = value ?: default

    @JvmStatic
    fun <T : Any> orDefault(value: T?, default: T): T = value ?: default

    @JvmStatic
    fun <T : Any> valueOr(value: T?, default: T): T = value ?: default

    @JvmStatic
    fun <T : Any> valueOrDefault(value: T?, default: T): T = value ?: default

    @JvmStatic
    fun <T : Any> suppressNull(value: T?, default: T): T = value ?: default

    @JvmStatic
    fun <T : Any> vrnSuppressNull(value: T?, default: T): T = value ?: default

    /** Equal when both are null or a.equals(b). */
    @JvmStatic
    fun areEqual(a: Any?, b: Any?): Boolean = a == b

    @JvmStatic
    fun isEqual(a: Any?, b: Any?): Boolean = a == b

    /** The value's text, "null" for null. */
    @JvmStatic
    fun asString(value: Any?): String = value.toString()
}

/**
 * Infix form of NullSafe.suppressNull: value suppressNull default.
 */
infix fun <T : Any> T?.suppressNull(default: T): T = this ?: default
