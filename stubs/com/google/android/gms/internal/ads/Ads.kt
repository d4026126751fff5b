// Stand-ins for two minified Google Mobile Ads helpers the app calls: q3_2, a typeface callback,
// and a22.n, the API 29 window call.
package com.google.android.gms.internal.ads

import android.graphics.Typeface
import android.view.Window

class q3_2 {
    var typeface: Typeface? = null
    fun b(typeface: Typeface) { this.typeface = typeface }
}

object a22 {
    @JvmStatic
    fun n(window: Window) {
        window.isNavigationBarContrastEnforced = false
    }
}
