/*
 * Completes a future at most once by writing value under lock, then waking blocked getters and
 * running the queued listeners. set, setException and cancel all go through complete, so the first
 * call wins and later ones return false. get waits up to a deadline, then turns the stored value
 * back into a result or the matching exception.
 */
package futures

import pending.PendingResult
import resolvable.ResultSetter
import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

// What a cancelled future's value holds.
class CancellationMarker(val interrupted: Boolean)

// A future completed by hand, once: set, setException, cancel, or setFuture to follow another.
// value is null while it is pending, then the result, a Failure or a CancellationMarker.
open class SettableFuture : PendingResult, ResultSetter {
    private class Failure(val cause: Throwable)
    /**
     * Stands in for a null result, because a null value means still pending.
     */
    private object Null

    @Volatile
    var value: Any? = null
        private set
    private val listeners = ArrayList<Runnable>()
    private val lock = Object()

    private fun complete(result: Any): Boolean {
        val waiting: List<Runnable>
        synchronized(lock) {
            if (value != null) return false
            value = result
            lock.notifyAll()
            waiting = listeners.toList()
            listeners.clear()
        }
        // Listeners run after the lock is released, on the thread that completed the future.
        waiting.forEach { it.run() }
        return true
    }

    override fun set(value: Any?) = complete(value ?: Null)
    override fun setException(e: Throwable) = complete(Failure(e))
    override fun cancel(mayInterruptIfRunning: Boolean) = complete(CancellationMarker(mayInterruptIfRunning))

    // Completes as the given future does, once it does.
    fun setFuture(future: PendingResult) = future.addListener {
        try {
            set(future.get())
        } catch (e: CancellationException) {
            cancel(false)
        } catch (e: ExecutionException) {
            setException(e.cause ?: e)
        }
    }

    override fun addListener(listener: Runnable) {
        synchronized(lock) {
            if (value == null) {
                listeners.add(listener)
                return
            }
        }
        // Already complete, so the listener runs now, on the caller's thread.
        listener.run()
    }

    override fun isCancelled() = value is CancellationMarker
    override fun isDone() = value != null
    override fun get(): Any? = get(Long.MAX_VALUE, TimeUnit.NANOSECONDS)

    override fun get(timeout: Long, unit: TimeUnit): Any? {
        // Capped at Long.MAX_VALUE / 2 so adding it to nanoTime cannot overflow; get() thus waits
        // with no practical limit.
        val end = System.nanoTime() + unit.toNanos(timeout).coerceAtMost(Long.MAX_VALUE / 2)
        synchronized(lock) {
            while (value == null) {
                val left = end - System.nanoTime()
                if (left <= 0) throw TimeoutException()
                // The loop recomputes the time left after every wakeup, spurious ones included.
                TimeUnit.NANOSECONDS.timedWait(lock, left)
            }
        }
        return when (val result = value) {
            is CancellationMarker -> throw CancellationException("Task was cancelled.")
            is Failure -> throw ExecutionException(result.cause)
            Null -> null
            else -> result
        }
    }
}
