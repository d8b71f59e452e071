/*
 * Connects to Google Play Billing, publishes the monthly and annual subscription offers, and
 * reports purchase outcomes. startSKUsSync opens the connection, and once setup reports OK it
 * restores any existing subscription and then queries SKU details, posting the mapped Subscription
 * list to the LiveData it returned. subscribe starts the purchase flow, and
 * purchaseUpdateListener, attached when the client is built, receives the outcome. That listener
 * acknowledges new purchases, marks the account subscribed and posts success or failure to
 * subscriptionResult. onCleared ends the connection.
 */
package space.prireria.app.ui.billing

import android.app.Activity
import android.app.Application
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.querySkuDetails
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import space.prireria.app.models.Result
import space.prireria.app.models.Subscription
import space.prireria.data.models.Profile
import space.prireria.data.repositories.AccountRepository

class SubscriptionViewModel(
    private val accountRepository: AccountRepository,
    application: Application
) : ViewModel() {

    /**
     * Backing store for the LiveData returned by startSKUsSync, written with postValue from the IO
     * coroutine in querySkuDetails.
     */
    private val subscriptions = MutableLiveData<List<Subscription>>()
    /**
     * Gets success from both the purchase listener and renewSubscriptionIfExist, but failure only
     * from the listener.
     */
    val subscriptionResult = MutableLiveData<space.prireria.app.models.Result<Unit>>()

    private val purchaseUpdateListener = object : PurchasesUpdatedListener {
        // Only PURCHASED items count, so an update holding only pending purchases, or a non-OK
        // code such as a cancelled flow, posts failure.
        override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
            val purchased = purchases
                ?.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                .orEmpty()
            if (result.responseCode == BillingClient.BillingResponseCode.OK && purchased.isNotEmpty()) {
                purchased.forEach { acknowledgeIfNeeded(it) }
                accountRepository.userSubscribed(true)
                subscriptionResult.postValue(space.prireria.app.models.Result.success())
            } else {
                subscriptionResult.postValue(space.prireria.app.models.Result.failure())
            }
        }
    }

    /**
     * The billing library requires enablePendingPurchases before build, and the listener set here
     * receives every purchase update for this client.
     */
    private val billingClient = BillingClient.newBuilder(application)
            .setListener(purchaseUpdateListener)
            .enablePendingPurchases()
            .build()


    /**
     * Reads the cached subscription purchases and runs only after setup succeeds. With none found
     * it posts nothing, leaving subscriptionResult as it was.
     */
    private fun renewSubscriptionIfExist() {
        val billingResult: Purchase.PurchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS)
        val purchased = billingResult.purchasesList
            ?.filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
            .orEmpty()
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchased.isNotEmpty()) {
            purchased.forEach { acknowledgeIfNeeded(it) }
            accountRepository.userSubscribed(true)
            subscriptionResult.postValue(space.prireria.app.models.Result.success())
        }
    }

    /**
     * Google Play refunds purchases that stay unacknowledged, so each purchased item found is
     * acknowledged once, and already-acknowledged ones are skipped.
     */
    private fun acknowledgeIfNeeded(purchase: Purchase) {
        if (!purchase.isAcknowledged) {
            val params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            billingClient.acknowledgePurchase(params) { }
        }
    }

    companion object {
        /**
         * These IDs are the only products requested by querySkuDetails.
         */
        private const val SKU_ID_MONTH : String = "first_subscription_month"
        private const val SKU_ID_YEAR  : String = "first_subscription_annual"
        /**
         * ISO 8601 period strings, compared against SkuDetails.subscriptionPeriod to tell monthly
         * from annual offers.
         */
        private const val PERIOD_MONTH : String = "P1M"
        private const val PERIOD_YEAR  : String = "P1Y"
    }

    /**
     * Returns at once, and values arrive later only if setup reports OK. Each call starts a new
     * connection attempt.
     */
    fun startSKUsSync(): LiveData<List<Subscription>> {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    renewSubscriptionIfExist()
                    querySkuDetails()
                }
            }
            override fun onBillingServiceDisconnected() {}
        })
        return subscriptions
    }

    private fun querySkuDetails() {
        val skuList = ArrayList<String>()
        skuList.add(SKU_ID_MONTH)
        skuList.add(SKU_ID_YEAR)

        val params = SkuDetailsParams.newBuilder().apply {
            setSkusList(skuList).setType(BillingClient.SkuType.SUBS)
        }

        // The suspending querySkuDetails extension runs in viewModelScope, so it is cancelled when
        // the ViewModel is cleared.
        viewModelScope.launch(Dispatchers.IO) {
            val skuDetailsResult = billingClient.querySkuDetails(params.build())

            skuDetailsResult.skuDetailsList?.let { products ->
                val priceMonth = products.find { it.subscriptionPeriod == PERIOD_MONTH }?.priceAmountMicros
                subscriptions.postValue(products.map { skuToSubscription(it, priceMonth) })
            }
        }
    }

    /**
     * Any period other than P1Y is treated as MONTH. For example, an annual price of 9,600,000
     * micros gives 800,000 per month, which is shown as "0.80".
     */
    private fun skuToSubscription(it: SkuDetails, baseMonthPriceMicros: Long?) : Subscription {
        val subsType =
                if (it.subscriptionPeriod == PERIOD_YEAR) Subscription.Type.YEAR
                else Subscription.Type.MONTH

        val monthPrice = if (subsType != Subscription.Type.MONTH)
            it.priceAmountMicros / 12.0 else it.priceAmountMicros.toDouble()
        val monthTextPrice = monthPrice / 1000000.0

        val saved = when (subsType) {
            Subscription.Type.MONTH -> ""
            // With a monthly price of 1,000,000 micros the yearly baseline is 12,000,000, and
            // (12,000,000 - 9,600,000) / 12,000,000 = 0.2 gives "20%". When there is no saving or
            // no baseline the text is empty.
            Subscription.Type.YEAR ->
                baseMonthPriceMicros?.let { basePrice ->
                    val yearBasePrice = basePrice * 12
                    val percent = (yearBasePrice - it.priceAmountMicros).toFloat()/yearBasePrice
                    if (percent > 0) "${(percent * 100).toInt()}%"  else ""
                } ?: ""
        }
        return Subscription(it.originalPrice,String.format("%.2f", monthTextPrice),
                            it.title, it.description, saved, subsType, it)
    }


    /**
     * The purchase result is not returned here; it arrives through purchaseUpdateListener.
     */
    fun subscribe(skuDetails: SkuDetails, activity: Activity) {
        val billingFlowParams = BillingFlowParams.newBuilder()
                .setSkuDetails(skuDetails)
                .build()
        val responseCode = billingClient.launchBillingFlow(activity, billingFlowParams).responseCode
    }

    fun getProfile(): LiveData<Profile> {
        return accountRepository.getProfile()
    }

    override fun onCleared() {
        // Releases the billing service binding made by startSKUsSync.
        billingClient.endConnection()
    }
}
