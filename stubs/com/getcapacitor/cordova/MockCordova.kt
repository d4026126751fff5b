// Stand-ins for Capacitor's Cordova shims (the minified build the app calls): the Cordova interface
// that takes activity and permission results while a Cordova callback waits, and the Cordova web
// view that the activity's lifecycle reaches.
package com.getcapacitor.cordova

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import com.getcapacitor.q0
import org.json.JSONException

class PluginManager(val entries: List<String>)

class MockCordovaInterfaceImpl(val activity: Activity) {
    /** The Cordova plugin waiting for an activity result, and those waiting for permissions. */
    var activityResultCallback: ((Int, Int, Intent?) -> Unit)? = null
    val permissionCallbacks = HashMap<Int, (Array<String>, IntArray) -> Unit>()

    // No Cordova callback outlives the activity here, so there is nothing to restore or hand on.
    fun restoreInstanceState(state: Bundle) {}
    fun onCordovaInit(pluginManager: PluginManager) {}

    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?): Boolean {
        val callback = activityResultCallback ?: return false
        activityResultCallback = null
        callback(requestCode, resultCode, intent)
        return true
    }

    @Throws(JSONException::class)
    fun handlePermissionResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean {
        val callback = permissionCallbacks.remove(requestCode) ?: return false
        callback(permissions, grantResults)
        return true
    }
}

class MockCordovaWebViewImpl(val context: Context) {
    val events = ArrayList<String>()
    private var pluginManager = PluginManager(emptyList())

    class CapacitorEvalBridgeMode(val a: WebView)

    fun init(cordova: MockCordovaInterfaceImpl, entries: List<String>, preferences: q0.Preferences, webView: WebView?) {
        pluginManager = PluginManager(entries)
    }

    fun getPluginManager() = pluginManager
    /**
     * Capacitor's Cordova web view hands these to its Cordova plugin manager; this stub only
     * records them in events.
     */
    fun handleStart() { events.add("start") }
    fun handleStop() { events.add("stop") }
    fun handleDestroy() { events.add("destroy") }
    fun handlePause(keepRunning: Boolean) { events.add("pause $keepRunning") }
    fun handleResume(keepRunning: Boolean) { events.add("resume $keepRunning") }
    fun onNewIntent(intent: Intent) { events.add("newIntent ${intent.action}") }
}
