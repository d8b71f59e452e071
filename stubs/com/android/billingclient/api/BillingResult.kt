// Stand-in for Play Billing's BillingResult: a response code with its debug message.
package com.android.billingclient.api

class BillingResult internal constructor(
    val responseCode: Int,
    val debugMessage: String = ""
)
