/*
 * Shared stateless dialog click listener whose handler ignores both the dialog and the button.
 */
package xyz.selnedor.royal

import android.content.DialogInterface

internal object BuyActivity_onPurchasesUpdated_1: DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {}

}
