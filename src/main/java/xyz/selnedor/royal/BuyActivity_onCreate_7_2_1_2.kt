package xyz.selnedor.royal

import kotlin.jvm.internal.Ref

internal class BuyActivity_onCreate_7_2_1_2(
        val outer: BuyActivity_onCreate_7_2_1
        , val receipt: Ref.ObjectRef<String>
        , val signature: Ref.ObjectRef<String>): Runnable {

    override fun run() {
        // Moves to the UI thread, since the next step shows a progress dialog.
        outer.outer.outer.outer.runOnUiThread(BuyActivity_onCreate_7_2_1_2_1(this))
    }
}
