/*
 * Robolectric drives MainActivity through its lifecycle, then the main looper is drained so the
 * work queued during startup runs. Only after that are three things read and printed: the view
 * tree under the content root with each view's size, the plugin ids registered on the bridge, and
 * the last script handed to the bridge's web view. The bridge must exist by then, since both reads
 * of it use !! and would throw otherwise.
 */
package com.valmerix.china

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The app's start: Robolectric, its host here, takes MainActivity through create, start and resume,
// and this prints what the app then holds. Run with: mvn -q test -Dtest=Start
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).create().start().resume().visible().get()
        // Runs the tasks queued on the main looper during startup, so what is printed below
        // already reflects them.
        shadowOf(Looper.getMainLooper()).idle()
        fun show(view: View, indent: String) {
            println("$indent${view.javaClass.name} ${view.width}x${view.height}")
            // Recurses depth first, adding two spaces of indent per level, so a child is printed
            // under its parent one step further in.
            if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i), "$indent  ")
        }
        show(activity.findViewById<View>(android.R.id.content)!!, "")
        println("Plugins on the bridge: ${activity.bridge!!.v.keys}")
        // Gives the last script passed to evaluateJavascript on the bridge's web view k, or null
        // if none was.
        println("Script evaluated in the web view: ${shadowOf(activity.bridge!!.k).lastEvaluatedJavascript}")
    }
}
