/*
 * Gives the main screen its theme and default notification time, and acknowledges unacknowledged
 * subscription purchases at most once per 24-hour window. checkPostponedPurchases opens a Play
 * Billing connection and queries subscription purchases in the setup callback. It acknowledges
 * each eligible purchase in a coroutine and then ends the connection. The check time is saved as
 * soon as the connection is started, so the next attempt waits a full day from this call. The view
 * model also listens for purchase updates and marks the account unsubscribed when the user
 * cancels.
 */
package space.prireria.app.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.acknowledgePurchase
import java.util.Date
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import space.prireria.app.di.GlobalExceptionBus
import space.prireria.data.models.Themes
import space.prireria.data.repositories.AccountRepository
import space.prireria.data.repositories.SettingsRepository
import space.prireria.logger.Logger

class MainActivityViewModel(
    context: Context,
    private val settingsRepository: SettingsRepository,
    private val accountRepository: AccountRepository,
    val globalExceptionBus: GlobalExceptionBus
) : ViewModel(),
    PurchasesUpdatedListener {

    /**
     * Built on first use, with this view model registered as the purchases listener so that
     * onPurchasesUpdated receives its results.
     */
    private val billingClient by lazy {
        BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build()
    }

    fun getTheme(): Themes {
        return settingsRepository.getTheme()
    }

    fun getNotificationTime(): Int {
        return settingsRepository.getDefaultNotificationTime()
    }

    private fun setSubscriptionActive(isActive: Boolean) {
        accountRepository.userSubscribed(isActive)
    }

    fun checkPostponedPurchases() {
        val lastAcknowledgeCheck = settingsRepository.getLastAcknowledgeCheck()
        val currentTime = Date().time

        // Avoid too frequent calculation
        if (currentTime - lastAcknowledgeCheck < ACKNOWLEDGE_CHECK_TIMEOUT_MILLIS) {
            // Example: a check 10 hours ago gives 36,000,000 ms, below 86,400,000, so nothing runs
            // and the stored time stays unchanged.
            return
        }

        try {
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingServiceDisconnected() {
                    // Do nothing
                }

                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    // The purchase query runs only once setup has finished, because the client
                    // cannot be queried before the connection is ready.
                    billingClient.queryPurchases(BillingClient.SkuType.SUBS).also {
                        val purchases = it.purchasesList
                        if (purchases.isNullOrEmpty()) {
                            // With nothing to acknowledge, the connection is closed here, since
                            // the coroutine below that would otherwise close it is never launched.
                            billingClient.endConnection()
                            return
                        }

                        // handlePurchase suspends, so it runs in a coroutine, and the connection
                        // is ended only after every purchase has been handled.
                        GlobalScope.launch {
                            purchases.forEach { purchase ->
                                handlePurchase(purchase)
                            }
                            billingClient.endConnection()
                        }
                    }
                }

            })
        } catch (exception: Exception) {
            // A failure while starting the connection is only logged, and the check time below is
            // still saved.
            Logger.e(exception)
        }

        settingsRepository.setLastAcknowledgeCheck(Date().time)
    }

    private suspend fun handlePurchase(purchase: Purchase) {
        // Pending purchases and purchases that are already acknowledged are skipped, so only a
        // completed purchase is acknowledged.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged) {
            val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
            billingClient.acknowledgePurchase(acknowledgePurchaseParams.build())
        }
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // Only a user cancellation changes state here; every other response code is ignored.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Logger.d("Hiding from user canceled")
            setSubscriptionActive(false)
        }
    }

    companion object {
        /**
         * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
         */
        private const val ACKNOWLEDGE_CHECK_TIMEOUT_MILLIS = 24 * 60 * 60 * 1000L
    }
}
