// Stand-in for Play Billing 3.x's BillingClient (a billing service). It answers unpaid: the
// connection succeeds, the user owns no purchase, the subscriptions are described from the class
// path resource billing/skus.json (stubs/billing/skus.json, in the JSON shape of SkuDetails), and a
// billing flow never ends in a purchase (the purchase sheet is closed: USER_CANCELED).
// Test-only hook, set by tests and by no run of the app: BillingClient.testPurchases (purchases the
// user owns, empty by default) and BillingClient.testSellsInFlow (a flow then buys its SKU).
// Callbacks come on the main thread, as the real client's do.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import java.util.UUID

class BillingClient private constructor(
    private val listener: PurchasesUpdatedListener
) {

    @Volatile
    private var connected = false
    private val mainHandler = Handler(Looper.getMainLooper())

    fun startConnection(listener: BillingClientStateListener) {
        mainHandler.post {
            connected = true
            listener.onBillingSetupFinished(BillingResult(BillingResponseCode.OK))
        }
    }

    fun endConnection() {
        connected = false
    }

    fun queryPurchases(skuType: String): Purchase.PurchasesResult {
        if (!connected) {
            return Purchase.PurchasesResult(BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null)
        }
        val owned = synchronized(testPurchases) { testPurchases.filter { it.skuType == skuType } }
        return Purchase.PurchasesResult(BillingResult(BillingResponseCode.OK), owned.toMutableList())
    }

    internal fun querySkuDetailsNow(params: SkuDetailsParams): SkuDetailsResult {
        if (!connected) return SkuDetailsResult(BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null)
        val catalogue = catalogue()
            ?: return SkuDetailsResult(BillingResult(BillingResponseCode.ERROR, "No $SKU_RESOURCE on the class path"), null)
        val found = catalogue.filter { it.type == params.skuType && it.sku in params.skusList }
        return SkuDetailsResult(BillingResult(BillingResponseCode.OK), found)
    }

    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!connected) return BillingResult(BillingResponseCode.SERVICE_DISCONNECTED)
        val skuDetails = params.skuDetails
        mainHandler.post {
            if (testSellsInFlow) {
                val purchase = Purchase(skuDetails.sku, UUID.randomUUID().toString(), skuType = skuDetails.type)
                synchronized(testPurchases) { testPurchases.add(purchase) }
                listener.onPurchasesUpdated(BillingResult(BillingResponseCode.OK), mutableListOf(purchase))
            } else {
                listener.onPurchasesUpdated(BillingResult(BillingResponseCode.USER_CANCELED), null)
            }
        }
        return BillingResult(BillingResponseCode.OK)
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val result = acknowledgeNow(params)
        mainHandler.post { listener.onAcknowledgePurchaseResponse(result) }
    }

    internal fun acknowledgeNow(params: AcknowledgePurchaseParams): BillingResult {
        if (!connected) return BillingResult(BillingResponseCode.SERVICE_DISCONNECTED)
        val purchase = synchronized(testPurchases) { testPurchases.firstOrNull { it.purchaseToken == params.purchaseToken } }
            ?: return BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Unknown purchase token")
        purchase.isAcknowledged = true
        return BillingResult(BillingResponseCode.OK)
    }

    class Builder internal constructor(private val context: Context) {
        private var listener: PurchasesUpdatedListener? = null
        private var pendingPurchasesEnabled = false

        fun setListener(listener: PurchasesUpdatedListener): Builder = apply { this.listener = listener }

        fun enablePendingPurchases(): Builder = apply { pendingPurchasesEnabled = true }

        fun build(): BillingClient {
            require(pendingPurchasesEnabled) { "Support for pending purchases must be enabled." }
            return BillingClient(requireNotNull(listener) { "Please provide a valid listener for purchases updates." })
        }
    }

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val ERROR = 6
        const val ITEM_NOT_OWNED = 8
    }

    object SkuType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    companion object {
        private const val SKU_RESOURCE = "billing/skus.json"

        /**
         * Test-only: the purchases the user owns. Empty by default; no run of the app sets it.
         */
        @JvmStatic
        val testPurchases: MutableList<Purchase> = mutableListOf()

        /**
         * Test-only: when true a billing flow ends in a purchase of its SKU. False by default.
         */
        @JvmStatic
        @Volatile
        var testSellsInFlow: Boolean = false

        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder(context)

        private fun catalogue(): List<SkuDetails>? {
            val stream = BillingClient::class.java.classLoader?.getResourceAsStream(SKU_RESOURCE) ?: return null
            val items = JSONArray(stream.bufferedReader().use { it.readText() })
            return (0 until items.length()).map { SkuDetails(items.getJSONObject(it).toString()) }
        }
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(billingResult: BillingResult)

    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(billingResult: BillingResult)
}
