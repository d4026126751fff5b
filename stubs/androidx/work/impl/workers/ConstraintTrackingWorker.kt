// Stand-in for WorkManager's ConstraintTrackingWorker in the minified form the app calls: b its
// lock, c whether its constraints are unmet, d its result future.
package androidx.work.impl.workers

import futures.SettableFuture

/**
 * Unlike WorkManager's ConstraintTrackingWorker, which is a ListenableWorker, this is not a worker
 * and never runs, so c and d change only when set from outside.
 */
class ConstraintTrackingWorker {
    val b = Any()
    @Volatile
    var c = false
    val d = SettableFuture()
}
