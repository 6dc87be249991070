/*
 * Holds the receipt and signature Ref holders. When run, it posts ChkBuyRequest to the UI thread,
 * so the request starts there.
 */
package xyz.selnedor.royal

import kotlin.jvm.internal.Ref

internal class ChkBuyThread(
        val outer: RefetchPurchasesListener
        , val receipt: Ref.ObjectRef<String>
        , val signature: Ref.ObjectRef<String>): Runnable {

    override fun run() {
        // Moves to the UI thread, since the next step shows a progress dialog.
        outer.outer.outer.outer.runOnUiThread(ChkBuyRequest(this))
    }
}
