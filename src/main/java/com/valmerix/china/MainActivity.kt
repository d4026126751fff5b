/*
 * Hosts a Capacitor-based WebView app and keeps its layout clear of the system bars. onCreate
 * builds the bridge through setUpBridge, then finds the CoordinatorLayout that holds the web view,
 * adds a colored bar over the navigation area and listens for window insets. Each inset pass runs
 * applyWindowInsets, which pads for the keyboard, sizes that bar, shifts bottom-anchored ad views
 * through applyInsetMargins and writes safe-area sizes into the page as CSS variables. Lifecycle
 * callbacks forward to the bridge's plugins and, when present, the Cordova plugin layer, and skip
 * that work when no bridge was built. startedCount makes the app report background only when its
 * last start has been stopped.
 */
package com.valmerix.china

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import appstate.AppStateListener
import com.capacitorjs.plugins.app.AppPlugin
import com.getcapacitor.Bridge
import com.getcapacitor.CapacitorWebView
import com.getcapacitor.cordova.MockCordovaInterfaceImpl
import com.getcapacitor.cordova.MockCordovaWebViewImpl
import com.getcapacitor.f_2
import com.getcapacitor.PluginCall
import com.getcapacitor.k0_2
import com.getcapacitor.q0
import com.getcapacitor.z
import com.google.android.gms.internal.ads.a22
import logging.Logger
import org.json.JSONException
import plugins.ResultHolder
import webbridge.BridgeInterface

class MainActivity : AppCompatActivity() {

	/**
	 * The four keys name entries that onSaveInstanceState writes and setUpBridge reads back, so
	 * both sides must keep using the same strings or a saved plugin call is not restored.
	 */
	companion object {
		const val INITIAL_STATE: Int = 0
		private const val LAST_ACTIVITY_PLUGIN_ID_KEY: String = "capacitorLastActivityPluginId"
		private const val LAST_ACTIVITY_PLUGIN_METHOD_KEY: String =
			"capacitorLastActivityPluginMethod"
		private const val LAST_PLUGIN_CALL_OPTIONS: String = "capacitorLastPluginCallOptions"
		private const val LAST_ACTIVITY_PLUGIN_CALL_BUNDLE_KEY: String =
			"capacitorLastPluginCallBundle"

		// Gives a bottom ad view the margins that keep it clear of the navigation bar
		@JvmStatic
		fun adjustAdView(activity: MainActivity, view: View?) {
			if (activity.isBottomAdView(view)) {
				val layout = activity.coordinatorLayout
				if (layout != null) {
					// The layout's own insets are preferred; before the layout is attached they
					// can be null, so the decor view's insets are tried next.
					val insets = ViewCompat.getRootWindowInsets(layout)
					activity.applyInsetMargins(
						view,
						insets ?: ViewCompat.getRootWindowInsets(activity.window.decorView)
					)
				}
			}
		}
	}

	/**
	 * Only classes already in this list when setUpBridge runs are added to the plugin list, after
	 * those loaded from assets.
	 */
	val extraPlugins: ArrayList<Class<*>> = arrayListOf()
	/**
	 * Built with this activity; setUpBridge stores the saved-state Bundle in it and takes the
	 * lists and the activity it hands to the bridge from it.
	 */
	val launchState: f_2 = f_2(this)
	/**
	 * Stays null when the bridge layout fails to inflate, which is why every lifecycle method
	 * checks it first.
	 */
	var bridge: Bridge? = null
	var safeAreaBar: View? = null
	/**
	 * Set only in onCreate; null when no CoordinatorLayout is found, and the inset methods then
	 * return at once.
	 */
	var coordinatorLayout: CoordinatorLayout? = null
	var isDarkMode = false
	/**
	 * Raised in onStart and lowered in onStop, never below zero.
	 */
	var startedCount = 0

	override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
		if (bridge != null) {
			// Handle plugin requests in Cordova
			Logger.info("Unable to find a Capacitor plugin to handle requestCode, trying Cordova plugins $requestCode")
			// The Cordova layer sees the result first; super gets it only when that call reports
			// it was not handled.
			if (!bridge!!.l.onActivityResult(requestCode, resultCode, intent)) {
				super.onActivityResult(requestCode, resultCode, intent)
			}
		}
	}

	override fun onConfigurationChanged(newConfig: Configuration) {
		super.onConfigurationChanged(newConfig)
		if (bridge != null) {
			bridge!!.v.values.forEach { plugin ->
				plugin.e.handleOnConfigurationChanged(newConfig)
			}
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {

        // setUpBridge calls super.onCreate itself, so the splash screen is installed before that
        // call, as the splash screen library requires.
        installSplashScreen()
        setUpBridge(savedInstanceState)

        enableEdgeToEdge()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            a22.n(window)
        }
        // Only the night bits of uiMode are compared, so dark mode means UI_MODE_NIGHT_YES and any
        // other value, including undefined, counts as light.
        isDarkMode = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

        // The web view's parent is tried first; when it is not a CoordinatorLayout, the first
        // child of the content frame is checked instead.
        if (bridge != null && bridge!!.k != null) {
            val parent = bridge!!.k.parent
            if (parent is CoordinatorLayout) {
                coordinatorLayout = parent
            }
        }

        // Proactively find CoordinatorLayout if not found via bridge
        if (coordinatorLayout == null) {
            val contentView = findViewById<ViewGroup>(android.R.id.content)
            if (contentView != null && contentView.childCount > 0) {
                val rootView = contentView.getChildAt(0)
                if (rootView is CoordinatorLayout) {
                    coordinatorLayout = rootView
                }
            }
        }

        if (coordinatorLayout != null) {
            // The bar starts with zero height at the bottom; applyWindowInsets later sets its
            // size, edge and visibility. Ad views are raised to elevation 25, so they draw above
            // this bar at 10.
            safeAreaBar = View(this).apply {
                layoutParams = CoordinatorLayout.LayoutParams(
                    CoordinatorLayout.LayoutParams.MATCH_PARENT,
                    0 // Height set in applyWindowInsets
                ).apply {
                    gravity = Gravity.BOTTOM
                }
                elevation = 10f
                setBackgroundColor(if (isDarkMode) Color.parseColor("#121212") else Color.WHITE)
            }
            coordinatorLayout!!.addView(safeAreaBar)
        }

        if (coordinatorLayout != null) {
            // Each child added later is checked at once, so an ad container inserted after startup
            // gets its margins without waiting for the next inset pass.
            coordinatorLayout!!.setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
                override fun onChildViewAdded(parent: View?, child: View?) {
                    adjustAdView(this@MainActivity, child)
                }

                override fun onChildViewRemoved(parent: View?, child: View?) {
                }
            })

            ViewCompat.setOnApplyWindowInsetsListener(coordinatorLayout!!) { _, insets ->
                applyWindowInsets(insets)
                // The insets are returned unconsumed, so children of the layout still receive
                // them.
                insets
            }

            // Posting defers the request until the layout is attached, so a first inset pass runs
            // even if insets were sent before the listener was set.
            coordinatorLayout!!.post {
                coordinatorLayout!!.requestApplyInsets()
            }

            bridge?.A?.add(com.getcapacitor.plugin.f_2(1, this))
        }

        // The object becomes available to page scripts as the global AndroidBridge; the WebView
        // exposes an injected object only from the next page load onward.
        bridge?.k?.addJavascriptInterface(BridgeInterface(this), "AndroidBridge")
	}

	override fun onDestroy() {
		super.onDestroy()
		if (bridge != null) {
			bridge!!.v.values.forEach { plugin -> plugin.e.handleOnDestroy() }
			bridge!!.r.quitSafely()

			val cordovaPlugins = bridge!!.m
			if (cordovaPlugins != null) {
				cordovaPlugins.handleDestroy()
			}

			Logger.info("App destroyed")
		}
	}

	override fun onDetachedFromWindow() {
		super.onDetachedFromWindow()
		if (bridge != null) {
			val wv: WebView = bridge!!.k

			// Child views are removed before the WebView is destroyed; after destroy no further
			// calls may be made on it.
			wv.removeAllViews()
			wv.destroy()
		}
	}

	override fun onNewIntent(intent: Intent) {
		super.onNewIntent(intent)
		if (bridge != null) {
			// setUpBridge also routes the launch intent through this method, so plugins receive
			// the starting intent and later ones by the same path.
			bridge!!.v.values.forEach { plugin -> plugin.e.handleOnNewIntent(intent) }

			val cordovaPlugins = bridge!!.m
			if (cordovaPlugins != null) {
				cordovaPlugins.onNewIntent(intent)
			}

		}
	}

	override fun onPause() {
		super.onPause()
		if (bridge != null) {
			bridge!!.v.values.forEach { plugin -> plugin.e.handleOnPause() }

			val cordovaPlugins = bridge!!.m
			if (cordovaPlugins != null) {
				// True when the KeepRunning preference is absent or set, and also whenever a
				// Cordova activity-result callback is pending, whatever the preference says.
				val keepRunning = bridge!!.n.getBoolean("KeepRunning", true) ||
										bridge!!.l.activityResultCallback != null
				bridge!!.m.handlePause(keepRunning)
			}

			Logger.info("App paused")
		}
	}

	override fun onRequestPermissionsResult(
		requestCode: Int,
		permissions: Array<String>,
		grantResults: IntArray
	) {
		if (bridge != null) {

			// Handle plugin requests in Cordova
			Logger.info("Unable to find a Capacitor plugin to handle permission requestCode, trying Cordova plugins $requestCode")
			// Stays false when the Cordova handler throws, so super then receives the permission
			// result.
			var result = false
			try {
				result = bridge!!.l.handlePermissionResult(requestCode, permissions, grantResults)
			} catch (ex: JSONException) {
				Logger.info("Error on Cordova plugin permissions request " + ex.message)
			}

			if (!result) {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults)
			}
		}
	}

	override fun onRestart() {
		super.onRestart()
		if (bridge != null) {
			bridge!!.v.values.forEach { plugin -> plugin.e.handleOnRestart() }

			Logger.info("App restarted")
		}
	}

	override fun onResume() {
		super.onResume()
		if (bridge != null) {
			val appState = bridge!!.p
			// The app is marked active and the app-state listener is told before plugins get their
			// resume call.
			appState.a = true
			val listener: AppStateListener? = appState.b as AppStateListener?
			if (listener != null) {
				AppPlugin.c(listener.plugin, true)
			}

			bridge!!.v.values.forEach { plugin -> plugin.e.handleOnResume() }

			val cordovaPlugins = bridge!!.m
			if (cordovaPlugins != null) {
				val keepRunning = bridge!!.n.getBoolean("KeepRunning", true)
				cordovaPlugins.handleResume(keepRunning)
			}

			Logger.info("App resumed")
		}
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)

		if (bridge != null) {
			Logger.info("Saving instance state!")
			// State is saved only when a last call exists, its plugin is found and that plugin
			// returns a non-null bundle; the call options are stored as JSON text for setUpBridge
			// to parse again.
			val lastPluginCall = bridge!!.y
			if (lastPluginCall != null) {
				val pluginId = lastPluginCall.b
				val method = lastPluginCall.d
				val plugin = bridge!!.v[pluginId]
				if (plugin != null) {
					val instanceState: Bundle? = plugin.e.saveInstanceState()
					if (instanceState != null) {
						// We have the plugin call and the instance state, store it in the outgoing bundle
						outState.putString(LAST_ACTIVITY_PLUGIN_ID_KEY, pluginId)
						outState.putString(LAST_ACTIVITY_PLUGIN_METHOD_KEY, method)
						outState.putString(LAST_PLUGIN_CALL_OPTIONS, lastPluginCall.e.toString())
						outState.putBundle(LAST_ACTIVITY_PLUGIN_CALL_BUNDLE_KEY, instanceState)
					} else {
						Logger.error("Couldn't save last $pluginId's Plugin $method call")
					}
				}
			}
		}
	}

	override fun onStart() {
		super.onStart()
		// Counted on every start; for example start, start, stop leaves 1, so the app stays marked
		// active until the second stop.
		startedCount++

		if (bridge != null) {
			bridge!!.v.values.forEach { plugin -> plugin.e.handleOnStart() }

			val cordovaPlugins = bridge!!.m
			if (cordovaPlugins != null) {
				cordovaPlugins.handleStart()
			}

			Logger.info("App started")
		}
	}

	override fun onStop() {
		super.onStop()

		if (bridge != null) {
			startedCount = Math.max(0, startedCount - 1)
			if (startedCount == 0) {
				val appState = bridge!!.p
				appState.a = false
				val listener: AppStateListener? = appState.b as AppStateListener?
				if (listener != null) {
					AppPlugin.c(listener.plugin, false)
				}
			}

			bridge!!.v.values.forEach { plugin -> plugin.e.handleOnStop() }

			val cordovaPlugins = bridge!!.m
			if (cordovaPlugins != null) {
				cordovaPlugins.handleStop()
			}

			Logger.info("App stopped")
		}
	}

	// A view other than the WebView and the safe-area bar that holds an ad view or is a bottom-anchored RelativeLayout
	fun isBottomAdView(view: View?): Boolean {
		if (view == null || view == safeAreaBar) return false
		if (bridge != null && view == bridge!!.k) return false
		if (view is ViewGroup) {
			for (i in 0 until view.childCount) {
				val child = view.getChildAt(i)
				// Matching is by substring of the class name, and only direct children are
				// checked, so an ad view nested two levels down is not found this way.
				if (child != null && child.javaClass.name.contains("AdView")) return true
			}
			if (view.javaClass.name.contains("RelativeLayout")) {
				val params = view.layoutParams
				if (params is CoordinatorLayout.LayoutParams) {
					// The gravity test masks the BOTTOM bits, so BOTTOM or CENTER_HORIZONTAL also
					// qualifies, while TOP does not.
					if ((params.gravity and Gravity.BOTTOM) == Gravity.BOTTOM) return true
				}
			}
		}
		return false
	}

	fun setUpBridge(savedInstanceState: Bundle?) {
		// The superclass onCreate runs here, so callers must not call it a second time. When the
		// bridge layout cannot be inflated, the fallback layout is shown and the method returns
		// with the bridge left null.
		super.onCreate(savedInstanceState)
		launchState.a = savedInstanceState
		val plugins = launchState.b as ArrayList<Class<*>>

		application.setTheme(R.style.AppTheme_NoActionBar)
		setTheme(R.style.AppTheme_NoActionBar)

		try {
			setContentView(R.layout.capacitor_bridge_layout_main)
		} catch (e: Exception) {
			setContentView(R.layout.no_webview)
			return
		}

		val pluginLoader = ResultHolder(10, assets)

		try {
			// A load failure is logged and startup continues without the asset plugins.
			for (plugin in pluginLoader.loadPluginClasses()) {
				plugins.add(plugin)
			}
		} catch (e: k0_2) {
			Logger.error("Error loading plugins.", e)
		}

		Logger.info("Starting BridgeActivity")

		for (plugin in extraPlugins) {
			plugins.add(plugin)
		}

		val configParser = q0()
		val activity = launchState.e as MainActivity

		configParser.f(activity.applicationContext)

		val config = configParser.e

		// Initialize Cordova toolbox
		val cordovaInterface = MockCordovaInterfaceImpl(activity)
		if (savedInstanceState != null) {
			// Saved Cordova state is restored before the plugin manager is created and passed back
			// in through onCordovaInit.
			cordovaInterface.restoreInstanceState(savedInstanceState)
		}
		// Cordova uses a webView that needs to be passed to the CordovaWebView
		val webView = activity.findViewById<WebView>(R.id.webview)
		val cordovaWebView = MockCordovaWebViewImpl(activity.applicationContext)
		cordovaWebView.init(cordovaInterface, configParser.b, config, webView)
		val pluginManager = cordovaWebView.getPluginManager()
		cordovaInterface.onCordovaInit(pluginManager)

		bridge = Bridge(
			activity, // Activity
			webView, // Main WebView
			plugins, // Plugins
			launchState.c as ArrayList<*>,
			cordovaInterface,
			pluginManager,
			config // Config
		)
		if (webView is CapacitorWebView) {
			// Cast WebView
			webView.setBridge(bridge)
		}

		bridge!!.m = cordovaWebView
		bridge!!.A = launchState.d as ArrayList<*>

		// The last plugin call is rebuilt from the saved JSON with call id "-1". A parse failure
		// only skips the rebuilt call, and the saved plugin state is still offered to the plugin.
		if (launchState.a != null) {
			val localState: Bundle = launchState.a as Bundle

			val pluginId = localState.getString(LAST_ACTIVITY_PLUGIN_ID_KEY)
			val method = localState.getString(LAST_ACTIVITY_PLUGIN_METHOD_KEY)
			val fakeCallOptions = localState.getString(LAST_PLUGIN_CALL_OPTIONS)
			if (pluginId != null) {
				if (fakeCallOptions != null) {
					try {
						val rebuiltCallData = z(fakeCallOptions)
						val fakeCall = PluginCall(
							bridge!!.q,
							pluginId,
							"-1",
							method,
							rebuiltCallData
						)
						bridge!!.y = fakeCall
					} catch (exception: JSONException) {
						Logger.error(
							"Unable to restore plugin call, unable to parse persisted JSON object",
							exception
						)
					}
				}

				val pluginState = localState.getBundle(LAST_ACTIVITY_PLUGIN_CALL_BUNDLE_KEY)
				val plugin = bridge!!.v[pluginId]
				// The error is logged when either the saved bundle or the plugin is missing.
				if (pluginState != null && plugin != null) {
					plugin.e.restoreState(pluginState)
				} else {
					Logger.error("Unable to restore last plugin call")
				}
			}
		}

		onNewIntent(intent)
	}

	fun applyInsetMargins(view: View?, insets: WindowInsetsCompat?) {
		val cl = coordinatorLayout ?: return
		// Insets are taken from the argument, then the layout, then the decor view; when all three
		// are null, the method returns without changing anything.
		val applyInsets = insets ?: ViewCompat.getRootWindowInsets(cl) ?: ViewCompat.getRootWindowInsets(window.decorView) ?: return

		val navInsets = applyInsets.getInsets(
			WindowInsetsCompat.Type.navigationBars() or WindowInsetsCompat.Type.displayCutout()
		)
		val isKeyboardVisible = applyInsets.isVisible(WindowInsetsCompat.Type.ime())

		view?.let {
			val params = it.layoutParams as? CoordinatorLayout.LayoutParams
			if (params != null && (params.gravity and Gravity.BOTTOM) == Gravity.BOTTOM) {
				// While the keyboard shows, the layout is already padded for it, so the bottom
				// margin drops to 0. For example, with a 126 px bottom bar and no keyboard,
				// margins become (left, unchanged top, right, 126).
				val targetBottom = if (isKeyboardVisible) 0 else navInsets.bottom
				val targetLeft = navInsets.left
				val targetRight = navInsets.right
				
				// Layout params are reassigned only on a real change, so repeated inset passes do
				// not request layout again and again.
				if (params.bottomMargin != targetBottom
                    || params.leftMargin != targetLeft
                    || params.rightMargin != targetRight) {
					params.setMargins(targetLeft, params.topMargin, targetRight, targetBottom)
					it.layoutParams = params
					it.requestLayout()
				}
			}
		}
	}

	// Pads for the keyboard, places the safe-area bar over the navigation bar and passes the insets to the page as CSS variables
	fun applyWindowInsets(insets: WindowInsetsCompat) {
		val cl = coordinatorLayout ?: return
		val statusInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
		val navInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
		val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
		val isKeyboardVisible = insets.isVisible(WindowInsetsCompat.Type.ime())

		// The whole layout is padded by the keyboard height when the keyboard shows and by 0
		// otherwise, so content ends above the keyboard.
		val bottomInset = if (isKeyboardVisible) imeInsets.bottom else 0
		cl.setPadding(0, 0, 0, bottomInset)

		if (isKeyboardVisible || bottomInset > 0) {
			safeAreaBar?.visibility = View.GONE
		} else {
			val sb = safeAreaBar
			if (sb != null) {
				val params = sb.layoutParams as CoordinatorLayout.LayoutParams?
				if (params != null) {
					// The bar covers whichever edge has the navigation bar, checked bottom, then
					// right, then left. For example, insets of 126 on the right only give a strip
					// 126 px wide at the right edge, full height.
					if (navInsets.bottom > 0) {
						params.width = CoordinatorLayout.LayoutParams.MATCH_PARENT
						params.height = navInsets.bottom
						params.gravity = Gravity.BOTTOM
						sb.layoutParams = params
						sb.visibility = View.VISIBLE
					} else if (navInsets.right > 0) {
						params.width = navInsets.right
						params.height = CoordinatorLayout.LayoutParams.MATCH_PARENT
						params.gravity = Gravity.RIGHT
						sb.layoutParams = params
						sb.visibility = View.VISIBLE
					} else if (navInsets.left > 0) {
						params.width = navInsets.left
						params.height = CoordinatorLayout.LayoutParams.MATCH_PARENT
						params.gravity = Gravity.LEFT
						sb.layoutParams = params
						sb.visibility = View.VISIBLE
					} else {
						sb.visibility = View.GONE
					}
				}
			}
		}

		for (i in 0 until cl.childCount) {
			val child = cl.getChildAt(i)
			if (isBottomAdView(child)) {
				ViewCompat.setElevation(child, 25f)
				applyInsetMargins(child, insets)
			}
		}

		val density = resources.displayMetrics.density
		// Pixels are divided by density to get CSS pixels; for example, a 63 px status bar at
		// density 2.625 gives 24, and the bottom value is 0 while the keyboard shows.
		val scaledTop = Math.round(statusInsets.top / density)
		val scaledBottom = Math.round(if (isKeyboardVisible) 0f else navInsets.bottom / density)
		val scaledRight = Math.round(navInsets.right / density)
		val scaledLeft = Math.round(navInsets.left / density)

		if (bridge != null && bridge!!.k != null) {
			// Any script error is caught and ignored. --nav-bar-height carries the same value as
			// the bottom inset.
			val js = "try {  " +
				"document.documentElement.style.setProperty('--safe-area-inset-top', '${scaledTop}px');  " +
				"document.documentElement.style.setProperty('--safe-area-inset-bottom', '${scaledBottom}px');  " +
				"document.documentElement.style.setProperty('--safe-area-inset-right', '${scaledRight}px');  " +
				"document.documentElement.style.setProperty('--safe-area-inset-left', '${scaledLeft}px');  " +
				"document.documentElement.style.setProperty('--nav-bar-height', '${scaledBottom}px');" +
				"} catch(e) {}"
			bridge!!.k.evaluateJavascript(js, null)
		}
	}
}
