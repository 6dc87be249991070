/*
 * Stateless object usable as a dialog button's listener that does nothing when clicked.
 */
package xyz.selnedor.royal

import android.content.DialogInterface

internal object BuyActivity_onPurchasesUpdated_2_1_1_1_1_1_3: DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {}

}
