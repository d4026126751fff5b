// Stand-in for the AdMob community plugin (the minified build the app calls): no ads are served
// here; a plugin method (l) answers its call.
package com.getcapacitor.community.admob

import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall

class AdMob : Plugin() {
    companion object {
        @JvmStatic
        fun l(plugin: AdMob, call: PluginCall) = call.i()
    }
}
