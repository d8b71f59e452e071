// Stand-in for Play Billing's SkuDetailsParams, BillingFlowParams and AcknowledgePurchaseParams
// with their builders.
package com.android.billingclient.api

/**
 * Each params class can only be made through its builder, whose build() uses requireNotNull to
 * check that every field it needs was set, and throws IllegalArgumentException otherwise.
 */
class SkuDetailsParams private constructor(val skuType: String, val skusList: List<String>) {

    class Builder internal constructor() {
        private var skuType: String? = null
        private var skusList: List<String>? = null

        fun setSkusList(skusList: List<String>): Builder = apply { this.skusList = ArrayList(skusList) }

        fun setType(type: String): Builder = apply { skuType = type }

        fun build(): SkuDetailsParams = SkuDetailsParams(
            requireNotNull(skuType) { "SKU type must be set" },
            requireNotNull(skusList) { "SKU list must be set" }
        )
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

class BillingFlowParams private constructor(val skuDetails: SkuDetails) {

    class Builder internal constructor() {
        private var skuDetails: SkuDetails? = null

        fun setSkuDetails(skuDetails: SkuDetails): Builder = apply { this.skuDetails = skuDetails }

        fun build(): BillingFlowParams =
            BillingFlowParams(requireNotNull(skuDetails) { "SkuDetails must be provided." })
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {

    class Builder internal constructor() {
        private var purchaseToken: String? = null

        fun setPurchaseToken(purchaseToken: String): Builder = apply { this.purchaseToken = purchaseToken }

        fun build(): AcknowledgePurchaseParams =
            AcknowledgePurchaseParams(requireNotNull(purchaseToken) { "Purchase token must be set" })
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}
