// Stand-ins for the RevenueCat billing classes the app calls, in their minified form. No store is
// reached and nothing is ever paid: each answers as an unpaid store would.
package com.revenuecat.purchases

class PurchasesError(val code: String, val message: String)
