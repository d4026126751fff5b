// Stand-ins for Capacitor's plugin classes, in the minified names the app calls (no registry serves
// them): the plugin base, its handle (j0_2), calls, the launch state (f_2), the Cordova settings
// (q0) and the call data (z).
package com.getcapacitor

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Xml
import android.webkit.WebView
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

/** A plugin: the bridge registers it under its id and forwards the activity's events to it. */
open class Plugin {
    lateinit var bridge: Bridge
    val events = ArrayList<String>()
    /** What saveInstanceState hands back, and what restoreState was given. */
    var savedState: Bundle? = null
    var restoredState: Bundle? = null

    val id: String get() = javaClass.simpleName
    open fun load() {}
    /**
     * Capacitor's Plugin handlers do nothing by default; these stub handlers record each event in
     * events instead.
     */
    fun handleOnStart() { events.add("start") }
    fun handleOnRestart() { events.add("restart") }
    fun handleOnResume() { events.add("resume") }
    fun handleOnPause() { events.add("pause") }
    fun handleOnStop() { events.add("stop") }
    fun handleOnDestroy() { events.add("destroy") }
    fun handleOnNewIntent(intent: Intent) { events.add("newIntent ${intent.action}") }
    fun handleOnConfigurationChanged(config: Configuration) { events.add("configurationChanged") }
    fun saveInstanceState(): Bundle? = savedState
    fun restoreState(state: Bundle) { restoredState = state }
}

open class WebViewListener {
    open fun onPageLoaded(webView: WebView) {}
}

/** Keeps each answer sent back to the web page: the call and its data. */
class MessageHandler {
    val responses = ArrayList<Pair<PluginCall, JSONObject?>>()
}

class PluginCall(val a: MessageHandler, val b: String, val c: String, val d: String?, val e: z) {
    fun i() = resolve(null)
    /**
     * Only recorded in a's responses; Capacitor's PluginCall.resolve sends the result to the page
     * through the message handler.
     */
    fun resolve(data: JSONObject?) { a.responses.add(this to data) }
}

class j0_2(val e: Plugin)

/** a saved state, b plugin classes, c plugin instances, d web view listeners, e the activity. */
class f_2(var e: Any?) {
    var a: Any? = null
    var b: Any? = ArrayList<Class<*>>()
    var c: Any? = ArrayList<Plugin>()
    var d: Any? = ArrayList<WebViewListener>()
}

class k0_2(message: String, cause: Throwable? = null) : Exception(message, cause)

class z(json: String) : JSONObject(json)

/** Reads the Cordova settings, assets/config.xml: b the feature names, e the preferences. */
class q0 {
    val b = ArrayList<String>()
    val e = Preferences()

    class Preferences {
        val values = HashMap<String, String>()
        fun getBoolean(name: String, default: Boolean): Boolean =
            values[name.lowercase()]?.toBoolean() ?: default
    }

    fun f(context: Context) {
        val parser = Xml.newPullParser()
        context.assets.open("config.xml").use { input ->
            parser.setInput(input, null)
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType != XmlPullParser.START_TAG) continue
                val name = parser.getAttributeValue(null, "name") ?: continue
                when (parser.name) {
                    "feature" -> b.add(name)
                    "preference" -> e.values[name.lowercase()] = parser.getAttributeValue(null, "value")
                }
            }
        }
    }
}
