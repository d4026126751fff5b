// Stand-in for Capacitor's system-bars web view listener (minified as f_2): once a page has
// loaded it asks for a new window insets pass, so the page gets the inset values too.
package com.getcapacitor.plugin

import android.app.Activity
import android.webkit.WebView
import com.getcapacitor.WebViewListener

class f_2(val kind: Int, val activity: Activity) : WebViewListener() {
    override fun onPageLoaded(webView: WebView) {
        activity.window.decorView.requestApplyInsets()
    }
}
