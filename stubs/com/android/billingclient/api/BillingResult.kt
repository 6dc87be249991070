// Stand-in for the Play Billing library (not rebuilt here): the answer code of a billing call.
package com.android.billingclient.api

class BillingResult(val responseCode: Int)
