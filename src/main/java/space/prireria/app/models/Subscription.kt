package space.prireria.app.models

import com.android.billingclient.api.SkuDetails

/**
 * A subscription plan as shown to the user, built from the store's SkuDetails.
 */
data class Subscription(
    val fullPrice: String,
    val monthPrice: String,
    val title: String,
    val description: String,
    val discountInPercent: String,
    val type: Type,
    val skuDetails: SkuDetails
) {
    enum class Type { MONTH, YEAR }
}
