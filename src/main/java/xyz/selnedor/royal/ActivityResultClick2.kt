/*
 * Dialog click listener whose onClick does nothing when a button is pressed.
 */
package xyz.selnedor.royal

import android.content.DialogInterface

internal object ActivityResultClick2 : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
    }
}
