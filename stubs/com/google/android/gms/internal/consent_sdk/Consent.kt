// Stand-ins for the minified User Messaging Platform (consent) classes the app calls. No consent
// server is reached: each part answers from the state it was given.
package com.google.android.gms.internal.consent_sdk

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import consentcallbacks.ConsentCallback
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicReference

/** Holds one made value (zzb). */
class e7_2(private val value: Any?) {
    fun zzb() = value
}

/** The app's consent parts: e the form (q_2), h the consent manager (b3_2). */
class d_2 {
    var e = e7_2(q_2(Executor { it.run() }))
    var h = e7_2(b3_2(b3_2.Storage(Executor { it.run() }), null))

    companion object {
        private val instances = HashMap<Context, d_2>()

        @JvmStatic
        fun d(context: Context): d_2 = synchronized(instances) {
            instances.getOrPut(context.applicationContext) { d_2() }
        }
    }
}

/** The consent form: d its loader (m_2) once one is set, b the executor it works on. */
class q_2(val b: Executor) {
    val d = AtomicReference<m_2?>()
}

object h0_2 {
    @JvmField
    val a = Handler(Looper.getMainLooper())

    @JvmStatic
    fun a() = check(Looper.myLooper() == Looper.getMainLooper()) { "Must be called on the main thread." }
}

/**
 * The consent manager: c.c the form that is due, b() the consent status, d() whether an update was
 * asked for, e its lock, h an update in progress, b the storage doing updates, i the request params.
 */
class b3_2(val b: Storage, val i: Any?) {
    class FormState {
        val c = AtomicReference<Any?>()
    }

    /** Runs consent updates on c; keeps the params of each update it was asked for. */
    class Storage(val c: Executor) {
        val updates = ArrayList<Any>()

        fun update(activity: Activity, params: Any?) {
            // Only records the params and reaches no consent server, so this never calls either
            // e2_2 callback.
            updates.add(requireNotNull(params) { "No consent request parameters" })
        }
    }

    val c = FormState()
    val e = Any()
    var h = false
    var status = 0
    var updateRequested = false

    fun b() = status
    fun d() = updateRequested
}

/** The form loader: shows the form and gives the callback its answer. */
class m_2(private val answer: Any?) {
    /**
     * Shows no form: the callback gets the fixed answer at once, where a real consent form waits
     * for the user.
     */
    fun a(activity: Activity, callback: ConsentCallback) = callback.onResult(answer)
}

class o_2(private val callback: ConsentCallback, private val code: Int) : Runnable {
    override fun run() = callback.onResult(code)
}

/** Once a form was shown, its loader is used up. */
class j_2(val kind: Int, private val form: q_2) : Runnable {
    override fun run() = form.d.set(null)
}

/** The update's success and failure callbacks: either ends the update in progress. */
class e2_2(private val manager: b3_2) {
    fun onConsentInfoUpdateSuccess() = finish()
    fun onConsentInfoUpdateFailure(error: Exception) = finish()

    private fun finish() = synchronized(manager.e) { manager.h = false }
}
