package webbridge

import com.valmerix.china.MainActivity

// The object the page reaches as window.AndroidBridge.
class BridgeInterface(val activity: MainActivity)
