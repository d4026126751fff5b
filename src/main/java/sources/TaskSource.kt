/*
 * load calls the loader afresh every time; nothing is cached.
 */
package sources

// Loads a value when asked.
class TaskSource(private val loader: () -> Any?) {
    fun load() = loader()
}
