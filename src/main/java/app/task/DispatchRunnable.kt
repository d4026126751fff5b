/*
 * DispatchRunnable packs many unrelated deferred actions into one Runnable type. run() switches on
 * kind, casts target and argument to the types that branch expects, and performs exactly one
 * action. Kinds 0 to 24 each have their own branch, and any other value falls through to the
 * provider-queue branch. The casts are unchecked, so a mismatched pair throws ClassCastException
 * when the runnable executes. Several branches route a computed value or its Exception into a
 * future or completion source, so the caller sees the failure through that object rather than on
 * the executing thread.
 */
package app.task

import android.app.Activity
import android.app.job.JobParameters
import android.app.job.JobService
import android.graphics.Typeface
import android.os.Process
import android.os.StrictMode
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedDispatcher
import androidx.activity.g_2
import androidx.work.impl.workers.ConstraintTrackingWorker
import jobs.JobRequest
import worktasks.ConsentUpdateWork
import worktasks.SerialExecutor
import worktasks.WorkForegroundTask
import com.amazon.device.iap.model.RequestId
import com.valmerix.china.MainActivity
import com.getcapacitor.PluginCall
import com.getcapacitor.community.admob.AdMob
import com.getcapacitor.community.admob.banner.BannerAdPluginEvents
import com.getcapacitor.community.admob.banner.BannerAdSizeInfo
import com.getcapacitor.community.admob.banner.BannerExecutor
import com.getcapacitor.cordova.MockCordovaWebViewImpl
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.internal.ads.q3_2
import com.google.android.gms.internal.consent_sdk.b3_2
import com.google.android.gms.internal.consent_sdk.d_2
import com.google.android.gms.internal.consent_sdk.e2_2
import com.google.android.gms.internal.consent_sdk.h0_2
import com.google.android.gms.internal.consent_sdk.j_2
import com.google.android.gms.internal.consent_sdk.o_2
import com.google.android.gms.internal.consent_sdk.q_2
import com.google.firebase.messaging.FirebaseMessaging
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.amazon.handler.ProductDataHandler
import com.revenuecat.purchases.amazon.handler.UserDataHandler
import com.revenuecat.purchases.common.Dispatcher
import com.revenuecat.purchases.google.BillingWrapper
import java.util.concurrent.Callable
import java.util.concurrent.Future
import threading.ThreadPriorityConfig
import futures.CancellationMarker
import futures.SettableFuture
import billing.PurchaseRequest
import inject.ListenableValue
import handlers.PurchaseErrorHandler
import tasks.TaskCompletionSource
import jsbridge.JsResult
import holders.BannerHolder
import results.ResultHolder
import sources.TaskSource
import workresults.UnfinishedWorkException
import pending.PendingResult
import resolvable.ResultSetter
import processing.ScheduledJobDispatcher
import processing.TaskWrapper
import consentcallbacks.ConsentCallback
import constraints.EventListener
import trackers.EventSource
import components.LazyProvider
import components.ProviderQueue

// Runs one of several small tasks, chosen by kind, on the given target and argument.
class DispatchRunnable(val kind: Int, val target: Any?, val argument: Any?) : Runnable {
    override fun run() {
        when (kind) {
            0 -> (target as q3_2).b(argument as Typeface)
            1 -> {
                val config = target as ThreadPriorityConfig
                val inner = argument as Runnable
                // Both settings apply to the thread calling run, before inner.run(), so the
                // wrapped task executes under them; nothing here restores the previous values
                // afterwards. A null threadPolicy leaves the current StrictMode policy unchanged.
                Process.setThreadPriority(config.threadPriority)
                config.threadPolicy?.let { StrictMode.setThreadPolicy(it) }
                inner.run()
            }
            2 -> {
                val callable = target as Callable<*>
                val future: ResultSetter = (argument as ResultHolder).resultFuture
                try {
                    // Only Exception is caught, so an Error thrown by call() escapes run() and
                    // resultFuture stays unset.
                    future.set(callable.call())
                } catch (e: Exception) {
                    future.setException(e)
                }
            }
            3 -> {
                val owner = target as ComponentActivity
                val dispatcher = argument as OnBackPressedDispatcher
                // The g_2 object built from the dispatcher and owner is attached as an observer of
                // the owner's lifecycle.
                owner.lifecycle.addObserver(g_2(0, dispatcher, owner))
            }
            4 -> {
                val container = target as ViewGroup
                container.endViewTransition(argument as View)
            }
            5 -> {
                val task = target as WorkForegroundTask
                val future = argument as SettableFuture
                // If the task's own future already holds a CancellationMarker, the given future is
                // cancelled with interruption allowed; otherwise it is chained to the worker's
                // foregroundInfoAsync result.
                if (task.future.value is CancellationMarker) {
                    future.cancel(true)
                } else {
                    future.setFuture(task.worker.foregroundInfoAsync)
                }
            }
            // Kinds 6 to 10 forward the pair to static helpers, and the argument order differs per
            // helper: kind 8 passes the Runnable first and the Dispatcher second.
            6 -> ProductDataHandler.a(target as ProductDataHandler, argument as RequestId)
            7 -> UserDataHandler.a(target as UserDataHandler, argument as RequestId)
            8 -> Dispatcher.a(target as Runnable, argument as Dispatcher)
            9 -> BillingWrapper.d(target as PurchaseRequest, argument as BillingWrapper)
            10 -> BillingWrapper.e(target as PurchaseErrorHandler, argument as PurchasesError)
            11 -> {
                val worker = target as ConstraintTrackingWorker
                val result = argument as PendingResult
                // The check of worker.c and the write to worker.d happen under one lock on
                // worker.b. Code that locks the same object sees them as a single step. When
                // worker.c is true, the pending result is never chained.
                synchronized(worker.b) {
                    if (worker.c) {
                        worker.d.set(UnfinishedWorkException())
                    } else {
                        worker.d.setFuture(result)
                    }
                }
            }
            12 -> {
                val serialExecutor = target as SerialExecutor
                val inner = argument as Runnable
                try {
                    // The finally block makes scheduleNext run even when inner throws, so the
                    // serial queue keeps advancing. The exception still propagates out of run()
                    // afterwards.
                    inner.run()
                } finally {
                    serialExecutor.scheduleNext()
                }
            }
            13 -> {
                val service: JobService = target as JobInfoSchedulerService
                val params = argument as JobParameters
                // Passing false for wantsReschedule reports the job as finished with no retry
                // requested.
                service.jobFinished(params, false)
            }
            14 -> {
                val holder = target as BannerHolder
                val view = argument as View
                // holder.activity must be a MainActivity or the cast throws.
                MainActivity.adjustAdView(holder.activity as MainActivity, view)
            }
            15 -> {
                val firebaseMessaging = target as FirebaseMessaging
                val completionSource = argument as TaskCompletionSource
                try {
                    // This uses the same result-or-exception pattern as kind 16, but the value
                    // comes from firebaseMessaging.a().
                    completionSource.setResult(firebaseMessaging.a())
                } catch (e: Exception) {
                    completionSource.setException(e)
                }
            }
            16 -> {
                val taskSource = target as TaskSource
                val completionSource = argument as TaskCompletionSource
                try {
                    completionSource.setResult(taskSource.load())
                } catch (e: Exception) {
                    completionSource.setException(e)
                }
            }
            17 -> AdMob.l(target as AdMob, argument as PluginCall)
            // The job request is reported as executed, with false passed as the second argument.
            18 -> (target as ScheduledJobDispatcher).onExecuted(argument as JobRequest, false)
            19 -> {
                val wrapper = target as TaskWrapper
                val future: Future<*> = argument as PendingResult
                // This branch only cancels. When the marker is absent, the pending result is left
                // untouched.
                if (wrapper.future.value is CancellationMarker) {
                    future.cancel(true)
                }
            }
            20 -> {
                val executor = target as BannerExecutor
                val call = argument as PluginCall
                // When executor.f is null, nothing happens and call.i() is not invoked. Otherwise
                // the view is hidden, executor.g is paused, and a size-changed event with a 0 by 0
                // size is emitted before call.i() runs.
                executor.f?.let {
                    it.visibility = View.GONE
                    executor.g.pause()
                    val info = BannerAdSizeInfo(0, 0)
                    executor.a(BannerAdPluginEvents.SizeChanged.webEventName, info)
                    call.i()
                }
            }
            21 -> runConsentCheck()
            22 -> {
                val listeners = target as List<EventListener>
                val eventSource = argument as EventSource
                // currentState is re-read on every iteration, so listeners later in the list see
                // any change made while earlier callbacks ran. An empty list does nothing.
                for (listener in listeners) {
                    val value = eventSource.currentState
                    listener.currentValue = value
                    listener.updateCallback(listener.callback, value)
                }
            }
            23 -> {
                val evalBridgeMode = target as MockCordovaWebViewImpl.CapacitorEvalBridgeMode
                val result = argument as JsResult
                // A null nextScript() skips evaluation. The null callback means any return value
                // of the script is discarded.
                result.nextScript()?.let {
                    evalBridgeMode.a.evaluateJavascript(it, null)
                }
            }
            24 -> {
                val lazyProvider = target as LazyProvider
                val value = argument as ListenableValue
                // A second provide on the same LazyProvider throws here, before the lock is taken.
                if (lazyProvider.delegate != LazyProvider.UNSET) {
                    throw IllegalStateException("provide() can be called only once.")
                }
                // The pending handler is taken and cleared, and the delegate stored, in one locked
                // block, so that handler is handed back at most once. It is then invoked outside
                // the lock with the new value.
                val completion = synchronized(lazyProvider) {
                    val pending = lazyProvider.pendingHandler
                    lazyProvider.pendingHandler = null
                    lazyProvider.delegate = value
                    pending
                }
                completion?.invoke(value)
            }
            else -> {
                val providerQueue = target as ProviderQueue
                val value = argument as ListenableValue
                // While instances is null, the value is queued in pendingProviders without calling
                // get(). Once instances exists, get() is called under the lock and its result is
                // added directly.
                synchronized(providerQueue) {
                    if (providerQueue.instances == null) {
                        providerQueue.pendingProviders.add(value)
                    } else {
                        providerQueue.instances.add(value.get())
                    }
                }
            }
        }
    }

    /**
     * The callback receives o_2 with code 0, 1, 2 or 3, posted through h0_2.a, depending on state.
     * Code 0 is posted when no manager exists. Code 2 is posted when manager.b() is 2. Code 3 is
     * posted when the form has no loader. Code 1 is posted when neither manager.c.c holds a value
     * nor b() is 2. Only the loader path calls into the callback directly.
     */
    private fun runConsentCheck() {
        val activity = target as Activity
        val call = argument as PluginCall
        val callback = ConsentCallback(call)
        val form = d_2.d(activity).e.zzb() as q_2
        h0_2.a()
        val manager = d_2.d(activity).h.zzb() as b3_2?
        if (manager == null) {
            h0_2.a.post(o_2(callback, 0))
            return
        }
        // manager.b() is evaluated twice, once in this condition and again in the inner check.
        if (manager.c.c.get() != null || manager.b() == 2) {
            if (manager.b() == 2) {
                h0_2.a.post(o_2(callback, 2))
                return
            }
            val loader = form.d.get()
            if (loader == null) {
                h0_2.a.post(o_2(callback, 3))
                return
            }
            loader.a(activity, callback)
            // After the loader receives the activity and callback, j_2(1, form) is queued on
            // form.b.
            form.b.execute(j_2(1, form))
            return
        }
        // Code 1 is posted before the retry decision, so the callback gets it whether or not an
        // update starts.
        h0_2.a.post(o_2(callback, 1))
        if (manager.d()) {
            val inProgress = synchronized(manager.e) { manager.h }
            // The flag manager.h is only read or written while holding manager.e. Here it is set
            // to true before the update work is queued.
            if (!inProgress) {
                synchronized(manager.e) {
                    manager.h = true
                }
                val storage = manager.b
                val params = manager.i
                // Two separate e2_2 instances wrapping the same manager serve as the success and
                // failure callbacks.
                val successCallback = e2_2(manager)
                val failureCallback = e2_2(manager)
                val update = ConsentUpdateWork(storage, activity, params, successCallback, failureCallback, 1)
                // The update work runs on storage.c, and this path returns without logging.
                storage.c.execute(update)
                return
            }
        }
        // manager.d() and manager.h are read again here only to build the warning message. This
        // line is reached when d() was false or a retry was already in progress.
        val calledUpdate = manager.d()
        val inProgress = synchronized(manager.e) { manager.h }
        Log.w("UserMessagingPlatform", "Retry request is not executed. consentInfoUpdateHasBeenCalled=" + calledUpdate + ", retryRequestIsInProgress=" + inProgress)
    }

}
