package appstate

import com.capacitorjs.plugins.app.AppPlugin

// The bridge's app-state listener: the App plugin to tell when the app comes and goes.
class AppStateListener(val plugin: AppPlugin)
