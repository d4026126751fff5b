/*
 * Backed by Kotlin's default synchronized lazy, so concurrent first calls run the factory once.
 */
package inject

// A value made on first get().
class ListenableValue(factory: () -> Any?) {
    private val value by lazy(factory)

    fun get() = value
}
