// Stand-in for a minified androidx.activity observer that the served androidx.activity keeps
// private (g_2): once its owner is created, it hands the owner's back invoker to the dispatcher.
package androidx.activity

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class g_2(val kind: Int, val dispatcher: OnBackPressedDispatcher, val owner: ComponentActivity) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_CREATE) dispatcher.setOnBackInvokedDispatcher(owner.onBackInvokedDispatcher)
    }
}
