// Stand-in for billing-ktx's suspend extensions querySkuDetails and acknowledgePurchase.
package com.android.billingclient.api

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Each call suspends while its billing call runs on Dispatchers.IO.
 */
suspend fun BillingClient.querySkuDetails(params: SkuDetailsParams): SkuDetailsResult =
    withContext(Dispatchers.IO) { querySkuDetailsNow(params) }

suspend fun BillingClient.acknowledgePurchase(params: AcknowledgePurchaseParams): BillingResult =
    withContext(Dispatchers.IO) { acknowledgeNow(params) }
