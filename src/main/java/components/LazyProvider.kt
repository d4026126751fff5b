/*
 * A fresh UNSET object marks the empty state, so any provided value, null included, stays
 * distinguishable from it; both fields are volatile for reads across threads.
 */
package components

import inject.ListenableValue

// A value provided later, once: delegate is UNSET until then, and pendingHandler waits for it.
class LazyProvider(@Volatile var pendingHandler: ((ListenableValue) -> Unit)?) {
    @Volatile
    var delegate: Any? = UNSET

    companion object {
        @JvmField
        val UNSET = Any()
    }
}
