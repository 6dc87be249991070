/*
 * A shared callback that does nothing; it keeps no state, so one instance serves every purchase
 * that the re-fetch consumes.
 */
package xyz.selnedor.royal

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeResponseListener

internal object RefetchConsumeListener : ConsumeResponseListener {
    /**
     * Consume results are not checked; the receipt upload goes ahead on its own.
     */
    override fun onConsumeResponse(billingResult: BillingResult, outToken: String) {}
}
