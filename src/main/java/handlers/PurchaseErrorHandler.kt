/*
 * Hands each error, as the same instance, to the one callback given at construction.
 */
package handlers

import com.revenuecat.purchases.PurchasesError

// Where a purchase's error is handed.
class PurchaseErrorHandler(private val onError: (PurchasesError) -> Unit) {
    fun handle(error: PurchasesError) = onError(error)
}
