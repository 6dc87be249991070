/*
 * Singleton dialog button listener; a click runs no code and keeps no state.
 */
package xyz.selnedor.royal

import android.content.DialogInterface

internal object BuyActivity_onPurchasesUpdated_2_1_1_1_1_1_2: DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {}

}
