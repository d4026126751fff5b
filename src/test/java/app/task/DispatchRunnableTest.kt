/*
 * Exercises DispatchRunnable one kind number at a time: each check builds a target and an
 * argument, runs the pair on the test thread, and asserts the effect on real or
 * Robolectric-shadowed objects. Because run is synchronous, thrown exceptions and completed
 * futures show at once, except where work goes to a queue or the main looper and is run by hand.
 */
package app.task

import android.app.Activity
import android.app.job.JobParameters
import android.graphics.Typeface
import android.os.Looper
import android.os.Process
import android.os.StrictMode
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.activity.OnBackPressedDispatcher
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.lifecycle.LifecycleRegistry
import androidx.work.impl.workers.ConstraintTrackingWorker
import billing.PurchaseRequest
import com.amazon.device.iap.model.RequestId
import com.getcapacitor.MessageHandler
import com.getcapacitor.PluginCall
import com.getcapacitor.community.admob.AdMob
import com.getcapacitor.community.admob.banner.BannerAdSizeInfo
import com.getcapacitor.community.admob.banner.BannerExecutor
import com.getcapacitor.cordova.MockCordovaWebViewImpl.CapacitorEvalBridgeMode
import com.getcapacitor.z
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.ads.AdView
import com.google.android.gms.internal.ads.q3_2
import com.google.android.gms.internal.consent_sdk.b3_2
import com.google.android.gms.internal.consent_sdk.d_2
import com.google.android.gms.internal.consent_sdk.e7_2
import com.google.android.gms.internal.consent_sdk.m_2
import com.google.android.gms.internal.consent_sdk.q_2
import com.google.firebase.messaging.FirebaseMessaging
import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.amazon.handler.ProductDataHandler
import com.revenuecat.purchases.amazon.handler.UserDataHandler
import com.revenuecat.purchases.common.Dispatcher
import com.revenuecat.purchases.google.BillingWrapper
import com.valmerix.china.MainActivity
import components.LazyProvider
import components.ProviderQueue
import constraints.EventListener
import futures.SettableFuture
import handlers.PurchaseErrorHandler
import holders.BannerHolder
import inject.ListenableValue
import jobs.JobRequest
import jsbridge.JsResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import processing.ScheduledJobDispatcher
import processing.TaskWrapper
import results.ResultHolder
import sources.TaskSource
import tasks.TaskCompletionSource
import threading.ThreadPriorityConfig
import trackers.EventSource
import workresults.UnfinishedWorkException
import worktasks.SerialExecutor
import worktasks.WorkForegroundTask
import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class DispatchRunnableTest {
    private fun run(kind: Int, target: Any?, argument: Any?) = DispatchRunnable(kind, target, argument).run()
    private fun call() = PluginCall(MessageHandler(), "AdMob", "1", "m", z("{}"))
    /**
     * Already cancelled; sharing it changes nothing, since a second cancel only returns false.
     */
    private val cancelled = SettableFuture().apply { cancel(false) }

    @Test
    fun futureTasks() {
        val holder = ResultHolder()
        // Kind 2 sets the callable's value on the holder's future; a thrown IOException becomes
        // that future's failure instead.
        run(2, Callable { 4 }, holder)
        assertEquals(4, holder.resultFuture.get())
        val failed = ResultHolder()
        run(2, Callable { throw IOException() }, failed)
        assertThrows(ExecutionException::class.java) { failed.resultFuture.get() }
        // An Error is not stored in the future: it escapes from run itself.
        assertThrows(AssertionError::class.java) { run(2, Callable { throw AssertionError() }, ResultHolder()) }

        val given = SettableFuture()
        // With the work future already cancelled, kind 5 cancels the given future too, without
        // waiting on the foreground info.
        run(5, WorkForegroundTask(cancelled, WorkForegroundTask.Worker(SettableFuture())), given)
        assertTrue(given.isCancelled)
        val info = SettableFuture()
        val follows = SettableFuture()
        // Otherwise the given future follows the foreground info: pending here, then holding
        // "info" once that completes.
        run(5, WorkForegroundTask(SettableFuture(), WorkForegroundTask.Worker(info)), follows)
        assertFalse(follows.isDone)
        info.set("info")
        assertEquals("info", follows.get())

        // With c set true, kind 11 has completed d with an UnfinishedWorkException by the time run
        // returns.
        val unmet = ConstraintTrackingWorker().apply { c = true }
        run(11, unmet, SettableFuture())
        assertTrue(unmet.d.get() is UnfinishedWorkException)
        val met = ConstraintTrackingWorker()
        val pending = SettableFuture()
        // Without c, d follows the passed future, so failing that future afterwards makes d.get()
        // throw.
        run(11, met, pending)
        pending.setException(IOException())
        assertThrows(ExecutionException::class.java) { met.d.get() }

        val kept = SettableFuture()
        // Kind 19 copies cancellation onto the argument: an open task future leaves kept alone, a
        // cancelled one cancels it.
        run(19, TaskWrapper(SettableFuture()), kept)
        assertFalse(kept.isCancelled)
        run(19, TaskWrapper(cancelled), kept)
        assertTrue(kept.isCancelled)
    }

    @Test
    fun threadTasks() {
        val policy = StrictMode.ThreadPolicy.Builder().detectDiskReads().build()
        var seen = listOf<Any>()
        // Kind 1 applies the configured priority and StrictMode policy on this thread before the
        // body runs and reads both back.
        run(1, ThreadPriorityConfig(Process.THREAD_PRIORITY_BACKGROUND, policy), Runnable {
            seen = listOf(Process.getThreadPriority(Process.myTid()), StrictMode.getThreadPolicy().toString())
        })
        assertEquals(listOf(Process.THREAD_PRIORITY_BACKGROUND, policy.toString()), seen)

        val queue = ArrayDeque<Runnable>()
        val serial = SerialExecutor { queue.addLast(it) }
        var second = false
        serial.execute { throw IllegalStateException() }
        serial.execute { second = true }
        // The lambda executor only queues; running the first wrapper rethrows, yet still hands the
        // second to the queue, so one failure does not stall the chain.
        assertThrows(IllegalStateException::class.java) { queue.removeFirst().run() }
        queue.removeFirst().run()
        assertTrue(second)
    }

    @Test
    fun billingTasksAnswerUnpaid() {
        val id = RequestId()
        val products = ProductDataHandler()
        // Kind 6 records an empty product list under the request id; kind 7 records a
        // StoreProblemError for users.
        run(6, products, id)
        assertEquals(emptyList<String>(), products.responses[id])
        val users = UserDataHandler()
        run(7, users, id)
        assertEquals("StoreProblemError", users.responses[id]!!.code)
        var ran = false
        // Kind 8 posts the runnable to the Dispatcher, here one that runs it inline.
        run(8, Runnable { ran = true }, Dispatcher { it.run() })
        assertTrue(ran)
        var error: PurchasesError? = null
        // Kind 9 answers the purchase request with PurchaseNotAllowedError from the
        // BillingWrapper.
        run(9, PurchaseRequest { error = it }, BillingWrapper())
        assertEquals("PurchaseNotAllowedError", error!!.code)
        val given = PurchasesError("NetworkError", "offline")
        // Kind 10 hands over the very error instance, not a copy.
        run(10, PurchaseErrorHandler { error = it }, given)
        assertSame(given, error)
    }

    @Test
    fun viewTasks() {
        val ads = q3_2()
        // Kind 0 gives the typeface to the q3_2 target as is.
        run(0, ads, Typeface.MONOSPACE)
        assertSame(Typeface.MONOSPACE, ads.typeface)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val lifecycle = activity.lifecycle as LifecycleRegistry
        val observers = lifecycle.observerCount
        // Kind 3 adds exactly one observer to the activity's lifecycle.
        run(3, activity, OnBackPressedDispatcher())
        assertEquals(observers + 1, lifecycle.observerCount)
        val adView = AdView(activity)
        val banner = FrameLayout(activity).apply {
            addView(adView)
            layoutParams = CoordinatorLayout.LayoutParams(1, 1).apply { gravity = Gravity.BOTTOM; setMargins(5, 5, 5, 5) }
        }
        // Kind 14 sets the banner's bottom margin, 5 above, to 0.
        run(14, BannerHolder(activity), banner)
        assertEquals(0, (banner.layoutParams as CoordinatorLayout.LayoutParams).bottomMargin)
        val parent = FrameLayout(activity)
        // Removed during a view transition, the child is still held by parent as a disappearing
        // child; kind 4 ends that, leaving it parentless.
        val leaving = View(activity).also { parent.addView(it); parent.startViewTransition(it); parent.removeView(it) }
        run(4, parent, leaving)
        assertNull(leaving.parent)

        val hide = call()
        // With no banner view, kind 20 leaves the call unanswered.
        run(20, BannerExecutor(null, adView), hide)
        assertTrue(hide.a.responses.isEmpty())
        val executor = BannerExecutor(banner, adView)
        // With a banner, kind 20 hides it, pauses the ad, sends one bannerAdSizeChanged event of 0
        // by 0, and answers the call once.
        run(20, executor, hide)
        assertEquals(View.GONE, banner.visibility)
        assertTrue(adView.paused)
        val (event, size) = executor.events.single()
        assertEquals("bannerAdSizeChanged", event)
        assertEquals(listOf(0, 0), (size as BannerAdSizeInfo).let { listOf(it.width, it.height) })
        assertEquals(1, hide.a.responses.size)

        val webView = WebView(activity)
        // Kind 23 evaluates the next queued script; an empty JsResult evaluates nothing, so the
        // last script stays a().
        run(23, CapacitorEvalBridgeMode(webView), JsResult("a()"))
        run(23, CapacitorEvalBridgeMode(webView), JsResult())
        assertEquals("a()", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun serviceTasks() {
        val service = Robolectric.setupService(JobInfoSchedulerService::class.java)
        // JobParameters has no public constructor, so Unsafe allocates one without running any.
        val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        run(13, service, unsafe.allocateInstance(JobParameters::class.java))
        // Kind 13 finishes the job and asks for no reschedule.
        assertTrue(shadowOf(service).isJobFinished)
        assertFalse(shadowOf(service).isRescheduleNeeded)

        val token = TaskCompletionSource()
        // Kind 15 sets the messaging token as the result; a null token fails the task instead.
        run(15, FirebaseMessaging("token"), token)
        assertEquals("token", token.get())
        val noToken = TaskCompletionSource()
        run(15, FirebaseMessaging(null), noToken)
        assertThrows(ExecutionException::class.java) { noToken.get() }
        val loaded = TaskCompletionSource()
        // Kind 16 sets the loader's value, or fails the task with what the loader threw.
        run(16, TaskSource { 7 }, loaded)
        assertEquals(7, loaded.get())
        val notLoaded = TaskCompletionSource()
        run(16, TaskSource { throw IOException() }, notLoaded)
        assertThrows(ExecutionException::class.java) { notLoaded.get() }

        val adCall = call()
        // Kind 17 answers the AdMob call with a single response for that same call.
        run(17, AdMob(), adCall)
        assertSame(adCall, adCall.a.responses.single().first)
        val dispatcher = ScheduledJobDispatcher()
        val job = JobRequest("sync")
        dispatcher.scheduled.add(job)
        // Kind 18 takes the job off the scheduled list and does not put it back.
        run(18, dispatcher, job)
        assertTrue(dispatcher.scheduled.isEmpty())
    }

    @Test
    fun consentCheck() {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val parts = d_2.d(activity)
        val form = parts.e.zzb() as q_2
        // check installs the manager, runs kind 21 on the activity, idles the main looper so
        // posted work finishes, and returns the result the call was resolved with.
        fun check(manager: b3_2?): Any? {
            parts.h = e7_2(manager)
            val call = call()
            run(21, activity, call)
            shadowOf(Looper.getMainLooper()).idle()
            return call.a.responses.single().second!!.opt("result")
        }
        fun manager(params: Any?) = b3_2(b3_2.Storage(Executor { it.run() }), params)

        // No manager gives 0; a manager with status 2 and a form set gives 2.
        assertEquals(0, check(null))
        assertEquals(2, check(manager(null).apply { status = 2; c.c.set("form") }))
        val due = manager(null).apply { c.c.set("form") }
        // A form with the default status gives 3; once an m_2 is set on form.d, check returns its
        // message and form.d reads null afterwards.
        assertEquals(3, check(due))
        form.d.set(m_2("dismissed"))
        assertEquals("dismissed", check(due))
        assertNull(form.d.get())

        val update = manager("params").apply { updateRequested = true }
        // A requested update with params gives 1, passes the params to storage exactly once, and
        // leaves h false.
        assertEquals(1, check(update))
        assertEquals(listOf("params"), update.b.updates)
        assertFalse(update.h)
        val failing = manager(null).apply { updateRequested = true }
        // The failing update also ends with h false.
        check(failing)
        assertFalse(failing.h)
        val busy = manager("params").apply { updateRequested = true; h = true }
        // With h already true, the check still gives 1 but skips the update and logs one
        // UserMessagingPlatform line ending retryRequestIsInProgress=true.
        assertEquals(1, check(busy))
        assertTrue(busy.b.updates.isEmpty())
        assertTrue(ShadowLog.getLogsForTag("UserMessagingPlatform").single().msg.endsWith("retryRequestIsInProgress=true"))
    }

    @Test
    fun valueTasks() {
        val values = ArrayList<Any?>()
        val listeners = listOf(EventListener { values.add(it) }, EventListener { values.add(it) })
        // Kind 22 gives the source's state to each listener's callback and stores it as the
        // current value.
        run(22, listeners, EventSource("on"))
        assertEquals(listOf("on", "on"), values)
        assertEquals("on", listeners[1].currentValue)

        val provider = LazyProvider { values.add(it) }
        val value = ListenableValue { 1 }
        // Kind 24 stores the value as delegate and passes that same instance to the pending
        // handler.
        run(24, provider, value)
        assertSame(value, provider.delegate)
        assertSame(value, values.last())
        run(24, LazyProvider(null), value)
        // The handler is cleared after use, and a second provide on the same provider throws.
        assertNull(provider.pendingHandler)
        val twice = assertThrows(IllegalStateException::class.java) { run(24, provider, value) }
        assertEquals("provide() can be called only once.", twice.message)

        val queue = ProviderQueue()
        val first = ListenableValue { "a" }
        // Kinds 99 and -1 act alike here: before get the provider joins pendingProviders, after it
        // the value goes straight into instances.
        run(99, queue, first)
        assertEquals(setOf(first), queue.pendingProviders)
        queue.get()
        run(-1, queue, ListenableValue { "b" })
        assertEquals(setOf("a", "b"), queue.instances)
    }
}
