/*
 * SettableFuture implements this; its setters return false after the first completion.
 */
package resolvable

// Something a result or a failure can be set on, once.
interface ResultSetter {
    fun set(value: Any?): Boolean
    fun setException(e: Throwable): Boolean
}
