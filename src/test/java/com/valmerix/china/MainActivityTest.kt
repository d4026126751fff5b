/*
 * Runs MainActivity under Robolectric and checks how it builds the bridge and its plugins, applies
 * window insets to the safe-area bar, bottom views and page, and passes lifecycle, saved state,
 * results and detach on to plugins and Cordova. launch sets the activity up, from a saved bundle
 * when given, and idles the main looper so posted work has run before any assertion. dispatch
 * feeds synthetic insets in, and the other helpers read the plugin map, the last evaluated script
 * and the bar's layout.
 */
package com.valmerix.china

import android.content.Intent
import android.content.res.AssetManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.capacitorjs.plugins.app.AppPlugin
import com.getcapacitor.CapacitorWebView
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.community.admob.AdMob
import com.getcapacitor.k0_2
import com.getcapacitor.z
import com.google.android.gms.ads.AdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import webbridge.BridgeInterface
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * An empty Plugin subclass, so registration of extra plugins can be checked by its name.
 */
class ExtraPlugin : Plugin()

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun launch(saved: Bundle? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).run { if (saved == null) setup() else setup(saved) }.also { shadowOf(Looper.getMainLooper()).idle() }

    private fun MainActivity.plugin(id: String) = bridge!!.v[id]!!.e
    private fun MainActivity.lastScript() = shadowOf(bridge!!.k).lastEvaluatedJavascript
    private fun MainActivity.bar() = safeAreaBar!!.layoutParams as CoordinatorLayout.LayoutParams

    /**
     * The status bar is fixed at 63 px; the ime counts as visible only for a positive bottom, and
     * the insets enter through coordinatorLayout.
     */
    private fun MainActivity.dispatch(nav: Insets, imeBottom: Int = 0) {
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 63, 0, 0))
            .setInsets(WindowInsetsCompat.Type.navigationBars(), nav)
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, imeBottom))
            .setVisible(WindowInsetsCompat.Type.ime(), imeBottom > 0)
            .build()
        ViewCompat.dispatchApplyWindowInsets(coordinatorLayout!!, insets)
    }

    /**
     * A 10 by 10 bottom-gravity view with margins of 5 all round: a FrameLayout around the child,
     * or an empty RelativeLayout when there is none.
     */
    private fun MainActivity.bottomView(child: View?) = (if (child == null) RelativeLayout(this) else FrameLayout(this)).apply {
        child?.let { addView(it) }
        layoutParams = CoordinatorLayout.LayoutParams(10, 10).apply { gravity = Gravity.BOTTOM; setMargins(5, 5, 5, 5) }
    }

    @Test
    fun launchBuildsTheBridgeWithTheListedAndExtraPlugins() {
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        // Added on the activity before setup runs, so the bridge built during setup includes it.
        controller.get().extraPlugins.add(ExtraPlugin::class.java)
        val activity = controller.setup().get()
        val bridge = activity.bridge!!
        // Key order: the listed plugins first, then the extra one.
        assertEquals(listOf("AppPlugin", "AdMob", "ExtraPlugin"), bridge.v.keys.toList())
        assertSame(bridge, (bridge.k as CapacitorWebView).bridge)
        assertTrue(shadowOf(bridge.k).getJavascriptInterface("AndroidBridge") is BridgeInterface)
        assertEquals(Color.TRANSPARENT, activity.window.statusBarColor)
        assertSame(activity.coordinatorLayout, activity.safeAreaBar!!.parent)
        assertEquals(Color.WHITE, (activity.safeAreaBar!!.background as ColorDrawable).color)
        // Every plugin's first event is a newIntent with a null intent.
        bridge.v.values.forEach { assertEquals("newIntent null", it.e.events.first()) }
    }

    @Test
    fun aMissingPluginClassIsLoggedAndTheAppStillStarts() {
        // A throwaway APK whose plugin list names a class that cannot be found, added to the app's
        // assets by reflection.
        val apk = File.createTempFile("plugins", ".apk")
        ZipOutputStream(apk.outputStream()).use {
            it.putNextEntry(ZipEntry("assets/capacitor.plugins.json"))
            it.write("""[{"pkg": "gone", "classpath": "gone.Plugin"}]""".toByteArray())
        }
        val assets = RuntimeEnvironment.getApplication().assets
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, apk.path)
        val activity = launch().get()
        assertTrue(activity.bridge!!.v.isEmpty())
        // The k0_2 from loading is logged, and the activity still starts, with no plugins.
        assertTrue(ShadowLog.getLogs().any { it.msg == "Error loading plugins." && it.throwable is k0_2 })
    }

    @Test
    @Config(qualifiers = "night")
    fun safeAreaBarIsDarkInNightMode() {
        val activity = launch().get()
        // Night mode turns the bar from white to #121212.
        assertEquals(Color.parseColor("#121212"), (activity.safeAreaBar!!.background as ColorDrawable).color)
    }

    @Test
    @Config(qualifiers = "420dpi")
    fun insetsPlaceTheBarAndReachThePage() {
        val activity = launch().get()
        // At 420dpi the density is 2.625, so the 63 px status bar becomes 24px and the 126 px nav
        // bar 48px in the page's CSS values.
        activity.dispatch(Insets.of(0, 0, 0, 126))
        assertEquals(126, activity.bar().height)
        assertEquals(Gravity.BOTTOM, activity.bar().gravity)
        assertEquals(View.VISIBLE, activity.safeAreaBar!!.visibility)
        val script = activity.lastScript()
        listOf("--safe-area-inset-top', '24px'", "--safe-area-inset-bottom', '48px'", "--nav-bar-height', '48px'")
            .forEach { assertTrue(it, script.contains(it)) }

        // A right-hand nav bar sizes the bar's width and pins it right; a left-hand one pins it
        // left.
        activity.dispatch(Insets.of(0, 0, 126, 0))
        assertEquals(126, activity.bar().width)
        assertEquals(Gravity.RIGHT, activity.bar().gravity)
        activity.dispatch(Insets.of(126, 0, 0, 0))
        assertEquals(Gravity.LEFT, activity.bar().gravity)

        // With the keyboard shown, its 800 px height pads the layout, the bar hides and the page's
        // bottom inset becomes 0px.
        activity.dispatch(Insets.of(0, 0, 0, 126), imeBottom = 800)
        assertEquals(800, activity.coordinatorLayout!!.paddingBottom)
        assertEquals(View.GONE, activity.safeAreaBar!!.visibility)
        assertTrue(activity.lastScript().contains("--safe-area-inset-bottom', '0px'"))

        // A newly loaded page gets the values too.
        val webView = activity.bridge!!.k
        // Overwrites the last script, so the check below passes only if page load sends the values
        // again.
        webView.evaluateJavascript("other", null)
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://localhost/")
        shadowOf(Looper.getMainLooper()).runToEndOfTasks()
        assertTrue(activity.lastScript().contains("--safe-area-inset-top"))
    }

    @Test
    fun bottomAdViewsGetMarginsAndElevation() {
        val activity = launch().get()
        val layout = activity.coordinatorLayout!!
        val ad = activity.bottomView(AdView(activity))
        val relative = activity.bottomView(null)
        val other = activity.bottomView(View(activity))
        listOf(ad, relative, other).forEach { layout.addView(it) }
        // Insets 7, 0, 9, 30: the AdView holder and the empty RelativeLayout take left 7, right 9
        // and bottom 30, keep top 5 and rise to elevation 25; the other view and the web view stay
        // as they were.
        activity.dispatch(Insets.of(7, 0, 9, 30))
        for (view in listOf(ad, relative)) {
            val params = view.layoutParams as CoordinatorLayout.LayoutParams
            assertEquals(listOf(7, 5, 9, 30), listOf(params.leftMargin, params.topMargin, params.rightMargin, params.bottomMargin))
            assertEquals(25f, view.elevation)
        }
        assertEquals(5, (other.layoutParams as CoordinatorLayout.LayoutParams).bottomMargin)
        assertEquals(0f, other.elevation)
        assertEquals(0f, activity.bridge!!.k.elevation)

        activity.dispatch(Insets.of(0, 0, 0, 30), imeBottom = 800)
        // A shown keyboard drops the bottom margin to 0.
        assertEquals(0, (ad.layoutParams as CoordinatorLayout.LayoutParams).bottomMargin)

        // Margins come as soon as the view is added, from the window's own insets.
        val late = activity.bottomView(AdView(activity))
        layout.addView(late)
        // The view's own margin of 5 is replaced at once, here by 0.
        assertEquals(0, (late.layoutParams as CoordinatorLayout.LayoutParams).bottomMargin)
    }

    @Test
    fun lifecycleReachesPluginsAndCordova() {
        val controller = launch()
        val activity = controller.get()
        val app = activity.plugin("AppPlugin") as AppPlugin
        // AppPlugin is active once launched, inactive after stop and active again after resume.
        assertEquals(true, app.isActive)
        controller.configurationChange(Configuration(activity.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        controller.newIntent(Intent("open"))
        controller.pause().stop()
        assertEquals(false, app.isActive)
        controller.restart().resume()
        assertEquals(true, app.isActive)
        // Read before destroy, so Cordova's events can be checked afterwards.
        val cordova = activity.bridge!!.m
        controller.pause().stop().destroy()
        // AppPlugin sees every step, configurationChanged and restart included.
        assertEquals(
            listOf("newIntent null", "start", "resume", "configurationChanged", "newIntent open", "pause", "stop",
                "restart", "start", "resume", "pause", "stop", "destroy"),
            app.events
        )
        // Cordova's list has no configurationChanged or restart, and its resume and pause carry
        // true.
        assertEquals(
            listOf("newIntent null", "start", "resume true", "newIntent open", "pause true", "stop",
                "start", "resume true", "pause true", "stop", "destroy"),
            cordova.events
        )
    }

    @Test
    fun lastPluginCallIsSavedAndRestored() {
        val controller = launch()
        val activity = controller.get()
        val bridge = activity.bridge!!
        bridge.y = PluginCall(bridge.q, "AdMob", "7", "show", z("{\"id\":3}"))
        val out = Bundle()
        controller.saveInstanceState(out)
        // Before the plugin has saved state, the save keeps no plugin id and logs that the show
        // call could not be saved.
        assertFalse(out.containsKey("capacitorLastActivityPluginId"))
        assertTrue(ShadowLog.getLogs().any { it.msg == "Couldn't save last AdMob's Plugin show call" })

        activity.plugin("AdMob").savedState = Bundle().apply { putString("shown", "yes") }
        controller.saveInstanceState(out)
        val restored = launch(out).get()
        val call = restored.bridge!!.y!!
        // The restored call keeps plugin, method and options, but its callback id becomes -1.
        assertEquals(listOf("AdMob", "show", "-1", "{\"id\":3}"), listOf(call.b, call.d, call.c, call.e.toString()))
        assertEquals("yes", restored.plugin("AdMob").restoredState!!.getString("shown"))

        // Options that are not JSON drop the restored call with a log line, yet the plugin's own
        // state still comes back.
        out.putString("capacitorLastPluginCallOptions", "not json")
        val broken = launch(out).get()
        assertNull(broken.bridge!!.y)
        assertTrue(ShadowLog.getLogs().any { it.msg.startsWith("Unable to restore plugin call") })
        assertEquals("yes", broken.plugin("AdMob").restoredState!!.getString("shown"))
    }

    @Test
    fun resultsGoToCordovaWhenACallbackWaits() {
        val activity = launch().get()
        val cordova = activity.bridge!!.l
        val seen = ArrayList<Int>()
        cordova.activityResultCallback = { request, _, _ -> seen.add(request) }
        cordova.permissionCallbacks[4] = { _, grants -> seen.add(grants[0]) }
        shadowOf(activity).callOnActivityResult(3, 0, null)
        activity.onRequestPermissionsResult(4, arrayOf("android.permission.CAMERA"), intArrayOf(9))
        shadowOf(activity).callOnActivityResult(5, 0, null)
        // Request 3 reaches the result callback and request 4's grant of 9 its permission
        // callback; the later result 5 reaches neither, so seen is [3, 9].
        assertEquals(listOf(3, 9), seen)
    }

    @Test
    fun detachDestroysTheWebView() {
        val activity = launch().get()
        val webView = activity.bridge!!.k
        webView.addView(View(activity))
        // Detaching empties the web view and destroys it.
        activity.onDetachedFromWindow()
        assertEquals(0, webView.childCount)
        assertTrue(shadowOf(webView).wasDestroyCalled())
    }
}
