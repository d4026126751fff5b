/*
 * Keeps a single callback and hands each run call's error, or null, to it unchanged.
 */
package billing

import com.revenuecat.purchases.PurchasesError

// A purchase to run once billing answers: with null when it may go on, else with the error.
class PurchaseRequest(private val onResult: (PurchasesError?) -> Unit) {
    fun run(error: PurchasesError?) = onResult(error)
}
