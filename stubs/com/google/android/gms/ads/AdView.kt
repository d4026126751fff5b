// Stand-in for the Google Mobile Ads banner view: a plain view that can be paused; it loads no ads.
package com.google.android.gms.ads

import android.content.Context
import android.widget.FrameLayout

class AdView(context: Context) : FrameLayout(context) {
    var paused = false
    /**
     * Only sets a flag; Google's AdView.pause also pauses the ad's own processing.
     */
    fun pause() { paused = true }
}
