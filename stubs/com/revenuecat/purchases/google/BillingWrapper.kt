// Stand-in for RevenueCat's Google billing wrapper: there is no billing service here, so a request
// is answered that billing is unavailable (unpaid), and errors go to their handler.
package com.revenuecat.purchases.google

import billing.PurchaseRequest
import com.revenuecat.purchases.PurchasesError
import handlers.PurchaseErrorHandler

class BillingWrapper {
    companion object {
        @JvmStatic
        fun d(request: PurchaseRequest, wrapper: BillingWrapper) =
            request.run(PurchasesError("PurchaseNotAllowedError", "Billing is not available"))

        @JvmStatic
        fun e(handler: PurchaseErrorHandler, error: PurchasesError) = handler.handle(error)
    }
}
