// Stand-in for RevenueCat's Dispatcher: runs commands on its executor.
package com.revenuecat.purchases.common

import java.util.concurrent.Executor

class Dispatcher(private val executor: Executor) {
    companion object {
        @JvmStatic
        fun a(command: Runnable, dispatcher: Dispatcher) = dispatcher.executor.execute(command)
    }
}
