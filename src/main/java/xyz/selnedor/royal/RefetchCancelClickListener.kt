/*
 * A stateless shared listener. The alert dialog dismisses itself on a button tap, so no code needs
 * to run here.
 */
package xyz.selnedor.royal

import android.content.DialogInterface

internal object RefetchCancelClickListener: DialogInterface.OnClickListener {

    /**
     * Negative button of the retry dialog; it only closes the dialog.
     */
    override fun onClick(dialog: DialogInterface?, which: Int) {}

}
