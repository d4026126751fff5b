// Stand-ins for the AdMob plugin's banner parts: the executor holding the banner view (f) and its
// ad view (g), which keeps the events it sends to the page; the size info; the event names.
package com.getcapacitor.community.admob.banner

import android.view.ViewGroup
import com.google.android.gms.ads.AdView

class BannerAdSizeInfo(val width: Int, val height: Int)

enum class BannerAdPluginEvents(val webEventName: String) {
    SizeChanged("bannerAdSizeChanged")
}

class BannerExecutor(var f: ViewGroup?, val g: AdView) {
    val events = ArrayList<Pair<String, Any>>()

    fun a(eventName: String, info: Any) {
        events.add(eventName to info)
    }
}
