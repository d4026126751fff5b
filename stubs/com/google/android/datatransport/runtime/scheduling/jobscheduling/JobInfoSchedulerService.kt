// Stand-in for the Google data transport's job service: it sends nothing, and a started job is
// finished by the task that runs it.
package com.google.android.datatransport.runtime.scheduling.jobscheduling

import android.app.job.JobParameters
import android.app.job.JobService

class JobInfoSchedulerService : JobService() {
    /**
     * Returning true tells the system the job is still running, yet nothing here calls jobFinished
     * or starts an upload, so the job stays open until the system stops it.
     */
    override fun onStartJob(params: JobParameters) = true
    override fun onStopJob(params: JobParameters) = false
}
