// Stand-in for the Anko library (not served by any registry): the `textColor` property on
// TextView, reading and setting the view's text colour.
package org.jetbrains.anko

import android.widget.TextView

/**
 * Anko's getter throws; this one returns currentTextColor.
 */
var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)
