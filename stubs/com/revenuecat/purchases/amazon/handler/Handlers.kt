// Stand-ins for RevenueCat's Amazon handlers: the stand-in store has no products and no
// signed-in user, so each request is answered with none.
package com.revenuecat.purchases.amazon.handler

import com.amazon.device.iap.model.RequestId
import com.revenuecat.purchases.PurchasesError

class ProductDataHandler {
    val responses = LinkedHashMap<RequestId, List<String>>()

    companion object {
        @JvmStatic
        fun a(handler: ProductDataHandler, requestId: RequestId) {
            handler.responses[requestId] = emptyList()
        }
    }
}

class UserDataHandler {
    val responses = LinkedHashMap<RequestId, PurchasesError>()

    companion object {
        @JvmStatic
        fun a(handler: UserDataHandler, requestId: RequestId) {
            handler.responses[requestId] = PurchasesError("StoreProblemError", "No user is signed in to the store")
        }
    }
}
