/*
 * nextScript returns scripts front first, one per call, then null once none remain.
 */
package jsbridge

// The scripts waiting to be sent to the page, in order.
class JsResult(vararg scripts: String) {
    private val queue = ArrayDeque(scripts.toList())

    @Synchronized
    fun nextScript(): String? = queue.removeFirstOrNull()
}
