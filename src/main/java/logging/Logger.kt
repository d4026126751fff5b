/*
 * Forwards info and error messages to android.util.Log at matching levels; the three-argument
 * error also passes the throwable for Log to print.
 */
package logging

import android.util.Log

// The app's log, under one tag.
object Logger {
    private const val TAG = "Capacitor"

    fun info(message: String) {
        Log.i(TAG, message)
    }

    fun error(message: String) {
        Log.e(TAG, message)
    }

    fun error(message: String, throwable: Throwable) {
        Log.e(TAG, message, throwable)
    }
}
