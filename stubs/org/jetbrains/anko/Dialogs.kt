// Stand-in for the Anko library (not served by any registry): the dialog helpers the app calls,
// doing the real work with Android's ProgressDialog.
@file:Suppress("DEPRECATION")

package org.jetbrains.anko

import android.app.ProgressDialog
import android.content.Context

/** Creates an indeterminate progress dialog and shows it at once, as Anko did. */
fun Context.indeterminateProgressDialog(
    message: CharSequence? = null,
    title: CharSequence? = null
): ProgressDialog {
    // Anko's version also takes an init block to configure the dialog before it is shown; this one
    // does not.
    val dialog = ProgressDialog(this)
    dialog.isIndeterminate = true
    if (title != null) dialog.setTitle(title)
    if (message != null) dialog.setMessage(message)
    dialog.show()
    return dialog
}
