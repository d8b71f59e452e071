// Stand-in for Play Billing's SkuDetails: a product described by the JSON the store gives
// (keys productId, type, price, price_amount_micros, price_currency_code, original_price,
// original_price_micros, title, description, subscriptionPeriod).
package com.android.billingclient.api

import org.json.JSONObject

class SkuDetails(val originalJson: String) {

    private val json = JSONObject(originalJson)

    val sku: String = json.getString("productId")
    val type: String = json.optString("type", BillingClient.SkuType.INAPP)
    val price: String = json.optString("price")
    val priceAmountMicros: Long = json.optLong("price_amount_micros")
    val priceCurrencyCode: String = json.optString("price_currency_code")
    val originalPrice: String = json.optString("original_price", price)
    val originalPriceAmountMicros: Long = json.optLong("original_price_micros", priceAmountMicros)
    val title: String = json.optString("title")
    val description: String = json.optString("description")
    val subscriptionPeriod: String = json.optString("subscriptionPeriod")

    override fun equals(other: Any?): Boolean = other is SkuDetails && other.originalJson == originalJson

    override fun hashCode(): Int = originalJson.hashCode()

    override fun toString(): String = "SkuDetails: $originalJson"
}

/**
 * Stand-in for billing-ktx's SkuDetailsResult.
 */
class SkuDetailsResult internal constructor(
    val billingResult: BillingResult,
    val skuDetailsList: List<SkuDetails>?
)
