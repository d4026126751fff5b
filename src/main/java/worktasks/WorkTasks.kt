/*
 * Holds work helpers: a serial executor, a consent-update runnable, and plain holders.
 * SerialExecutor wraps each command in a kind 12 DispatchRunnable with the executor as its target,
 * and hands the underlying executor one wrapper at a time.
 */
package worktasks

import android.app.Activity
import app.task.DispatchRunnable
import com.google.android.gms.internal.consent_sdk.b3_2
import com.google.android.gms.internal.consent_sdk.e2_2
import futures.SettableFuture
import pending.PendingResult
import java.util.concurrent.Executor

// Starts a worker in the foreground: future is the work's own future, and the worker gives the
// foreground info to show.
class WorkForegroundTask(val future: SettableFuture, val worker: Worker) {
    class Worker(val foregroundInfoAsync: PendingResult)
}

// Runs its tasks one after another on the given executor.
class SerialExecutor(private val executor: Executor) : Executor {
    private val tasks = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    @Synchronized
    override fun execute(command: Runnable) {
        tasks.addLast(DispatchRunnable(12, this, command))
        // A command arriving while another is active waits in tasks.
        if (active == null) scheduleNext()
    }

    @Synchronized
    fun scheduleNext() {
        // When tasks is empty, active becomes null, so the next execute starts the chain again.
        active = tasks.removeFirstOrNull()
        active?.let { executor.execute(it) }
    }
}

// Asks the consent storage for an update, then tells the success or the failure callback.
class ConsentUpdateWork(
    private val storage: b3_2.Storage,
    private val activity: Activity,
    private val params: Any?,
    private val success: e2_2,
    private val failure: e2_2,
    val kind: Int
) : Runnable {
    override fun run() {
        try {
            storage.update(activity, params)
        } catch (e: Exception) {
            failure.onConsentInfoUpdateFailure(e)
            return
        }
        // Success is called outside the try, so an exception from the success callback never
        // reaches failure.
        success.onConsentInfoUpdateSuccess()
    }
}
