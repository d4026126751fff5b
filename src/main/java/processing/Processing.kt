/*
 * Jobs are tracked in a plain list, changed by onExecuted under the dispatcher's monitor.
 */
package processing

import futures.SettableFuture
import jobs.JobRequest

// Keeps the jobs scheduled: an executed job leaves, and comes back when it needs a reschedule.
class ScheduledJobDispatcher {
    val scheduled = ArrayList<JobRequest>()

    @Synchronized
    fun onExecuted(job: JobRequest, needsReschedule: Boolean) {
        // remove takes this very instance, so a rescheduled job moves to the list's end.
        scheduled.remove(job)
        if (needsReschedule) scheduled.add(job)
    }
}

// A task and the future of its work.
class TaskWrapper(val future: SettableFuture)
