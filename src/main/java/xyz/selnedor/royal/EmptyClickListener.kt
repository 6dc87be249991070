/*
 * A shared button listener that ignores clicks; the alert dialog closes itself.
 */
package xyz.selnedor.royal

import android.content.DialogInterface

// 何もしないダイアログ
object EmptyClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // 何もしない
    }
}
