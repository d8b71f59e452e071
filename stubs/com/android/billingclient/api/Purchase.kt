// Stand-in for Play Billing's Purchase and Purchase.PurchasesResult. Only tests create purchases
// (see BillingClient.testPurchases); the constructor is the stand-in's own.
package com.android.billingclient.api

class Purchase(
    val sku: String,
    val purchaseToken: String,
    val purchaseState: Int = PurchaseState.PURCHASED,
    isAcknowledged: Boolean = false,
    internal val skuType: String = BillingClient.SkuType.SUBS
) {

    @Volatile
    var isAcknowledged: Boolean = isAcknowledged
        internal set

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }

    class PurchasesResult internal constructor(
        val billingResult: BillingResult,
        val purchasesList: MutableList<Purchase>?
    ) {
        val responseCode: Int
            get() = billingResult.responseCode
    }
}
