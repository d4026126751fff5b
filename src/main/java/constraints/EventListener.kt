/*
 * updateCallback invokes the callback it is passed, not the stored one, and skips a null one.
 */
package constraints

// Keeps the latest value a tracker reported and hands it to its callback.
class EventListener(var callback: ((Any?) -> Unit)?) {
    @Volatile
    var currentValue: Any? = null

    fun updateCallback(callback: ((Any?) -> Unit)?, value: Any?) {
        callback?.invoke(value)
    }
}
