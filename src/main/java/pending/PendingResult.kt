/*
 * Adds listener registration to the standard Future, whose results here are typed Any?.
 */
package pending

import java.util.concurrent.Future

// A future that runs listeners once it completes.
interface PendingResult : Future<Any?> {
    fun addListener(listener: Runnable)
}
