// Stand-in for the Capacitor App plugin (the minified build the app calls): once registered it
// becomes the bridge's app-state listener, and keeps the foreground state it is told.
package com.capacitorjs.plugins.app

import appstate.AppStateListener
import com.getcapacitor.Plugin

class AppPlugin : Plugin() {
    var isActive: Boolean? = null

    override fun load() {
        bridge.p.b = AppStateListener(this)
    }

    companion object {
        @JvmStatic
        fun c(plugin: AppPlugin, isActive: Boolean) {
            // Only stored; Capacitor's App plugin also sends appStateChange to the page.
            plugin.isActive = isActive
        }
    }
}
