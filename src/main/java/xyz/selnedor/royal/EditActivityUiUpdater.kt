/*
 * Fills a profile-editing screen from values held on a GetProfileHandler, and moves to the UI
 * thread before it touches any view. The run method reads each value through its element field.
 * For each value it then hides a view, shows it with text, picks a drawable, passes a string to
 * Picasso, or fills a spinner and selects the entry that matches the stored choice. The handler is
 * the only shared state, and its values are read when the posted block runs rather than when run
 * is called, so they should be fully set before that block executes. Nothing is written back to
 * the handler.
 */
package xyz.selnedor.royal

import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

/**
 * Holds only the handler it reads from. As a Runnable it can be handed to a thread or executor,
 * and each call of run applies every value to the screen again.
 */
internal class EditActivityUiUpdater (private val callback: GetProfileHandler) : Runnable {
    override fun run() {
        // Views may only be touched on the main thread. runOnUiThread runs the block at once when
        // already on that thread and otherwise posts it to the main thread's queue, in which case
        // run returns without waiting for the views to change.
        callback.activity.runOnUiThread {
            // The unread value is compared as a string, so only the exact text "0" hides the
            // badge. Values such as "00" or an empty string fall to the else branch and are shown.
            when (callback.unreadNews.element) {
                "0" -> {
                    val newsUnreadText = callback.activity.findViewById<TextView>(R.id.newsUnreadText)
                    // GONE takes the badge out of the layout instead of leaving a blank gap where
                    // it was.
                    newsUnreadText.visibility = View.GONE
                    val newsCountText = callback.activity.findViewById<TextView>(R.id.newsCountText)
                    // The count text is still written in this branch, so it reads "0" rather than
                    // keeping an older number.
                    newsCountText.text = callback.unreadNews.element}

                else -> {
                    val newsUnreadText = callback.activity.findViewById<TextView>(R.id.newsUnreadText)
                    newsUnreadText.visibility = View.VISIBLE
                    // The badge displays the raw unread string.
                    newsUnreadText.text = callback.unreadNews.element
                    val newsCountText = callback.activity.findViewById<TextView>(R.id.newsCountText)
                    newsCountText.text = callback.unreadNews.element
                }
            }
            // Exchange has only a badge and no separate count text, so "0" just hides it and any
            // other string makes it visible with that string as its text.
            when (callback.unreadExchange.element) {
                "0" -> {
                    val exchangeUnreadText = callback.activity.findViewById<TextView>(R.id.exchangeUnreadText)
                    exchangeUnreadText.visibility = View.GONE}
                else -> {
                    val exchangeUnreadText = callback.activity.findViewById<TextView>(R.id.exchangeUnreadText)
                    exchangeUnreadText.visibility = View.VISIBLE
                    exchangeUnreadText.text = callback.unreadExchange.element
                }
            }
            val possessionText = callback.activity.findViewById<TextView>(R.id.possessionText)
            // Copied with no check, so whatever string the handler holds, including an empty one,
            // replaces the previous text.
            possessionText.text = callback.possession.element
            // Each photo slot uses the same codes: "1" shows the built-in man drawable, "2" shows
            // the woman drawable, and any other string is passed to Picasso as the image to load.
            // A value of "1" therefore never reaches Picasso.
            when (callback.largePhoto.element) {
                "1" -> {
                    callback.activity.findViewById<CircleImageView>(R.id.largeImage)
                        .setImageResource(R.drawable.ic_man)
                }
                "2" -> {
                    callback.activity.findViewById<CircleImageView>(R.id.largeImage)
                        .setImageResource(R.drawable.ic_woman)
                }
                else -> {
                    // Picasso loads asynchronously, so the image can appear after run has
                    // returned. The target view is looked up here and handed to Picasso to fill
                    // once loading finishes.
                    Picasso.with(callback.activity)
                        .load(callback.largePhoto.element)
                        .into(callback.activity.findViewById<CircleImageView>(R.id.largeImage))
                }
            }
            // The same three-way choice, now for the first small slot. The ten small slots differ
            // only in which handler value and which view id they use, so any change to the codes
            // has to be repeated in all eleven photo blocks.
            when (callback.small1Photo.element) {
                "1" -> {
                    callback.activity.findViewById<CircleImageView>(R.id.small1Image)
                        .setImageResource(R.drawable.ic_man)
                }
                "2" -> {
                    callback.activity.findViewById<CircleImageView>(R.id.small1Image)
                        .setImageResource(R.drawable.ic_woman)
                }
                else -> {
                    Picasso.with(callback.activity)
                        .load(callback.small1Photo.element)
                        .into(callback.activity.findViewById<CircleImageView>(R.id.small1Image))
                }
            }
            when (callback.small2Photo.element) {
                "1" -> {
                    callback.activity.findViewById<CircleImageView>(R.id.small2Image)
                        .setImageResource(R.drawable.ic_man)
                }
                "2" -> {
                    callback.activity.findViewById<CircleImageView>(R.id.small2Image)
                        .setImageResource(R.drawable.ic_woman)
                }
                else -> {
                    Picasso.with(callback.activity)
                        .load(callback.small2Photo.element)
                        .into(callback.activity.findViewById<CircleImageView>(R.id.small2Image))
                }
            }
            when (callback.small3Photo.element) {
                "1" -> {
                    callback.activity.findViewById<CircleImageView>(R.id.small3Image)
                        .setImageResource(R.drawable.ic_man)
                }
                "2" -> {
                    callback.activity.findViewById<CircleImageView>(R.id.small3Image)
                        .setImageResource(R.drawable.ic_woman)
                }
                else -> {
                    Picasso.with(callback.activity)
                        .load(callback.small3Photo.element)
                        .into(callback.activity.findViewById<CircleImageView>(R.id.small3Image))
                }
            }
            // Slots are started in order, but the Picasso loads are independent and may finish in
            // any order, so a later slot can show its image before an earlier one.
            when (callback.small4Photo.element) {
                "1" -> {
                    callback.activity.findViewById<CircleImageView>(R.id.small4Image)
                        .setImageResource(R.drawable.ic_man)
                }
                "2" -> {
                    callback.activity.findViewById<CircleImageView>(R.id.small4Image)
                        .setImageResource(R.drawable.ic_woman)
                }
                else -> {
                    Picasso.with(callback.activity)
                        .load(callback.small4Photo.element)
                        .into(callback.activity.findViewById<CircleImageView>(R.id.small4Image))
                }
            }
            when (callback.small5Photo.element) {
                "1" -> {
                    callback.activity.findViewById<CircleImageView>(R.id.small5Image)
                        .setImageResource(R.drawable.ic_man)
                }
                "2" -> {
                    callback.activity.findViewById<CircleImageView>(R.id.small5Image)
                        .setImageResource(R.drawable.ic_woman)
                }
                else -> {
                    Picasso.with(callback.activity)
                        .load(callback.small5Photo.element)
                        .into(callback.activity.findViewById<CircleImageView>(R.id.small5Image))
                }
            }
            when (callback.small6Photo.element) {
                "1" -> {
                    callback.activity.findViewById<CircleImageView>(R.id.small6Image)
                        .setImageResource(R.drawable.ic_man)
                }
                "2" -> {
                    callback.activity.findViewById<CircleImageView>(R.id.small6Image)
                        .setImageResource(R.drawable.ic_woman)
                }
                else -> {
                    Picasso.with(callback.activity)
                        .load(callback.small6Photo.element)
                        .into(callback.activity.findViewById<CircleImageView>(R.id.small6Image))
                }
            }
            when (callback.small7Photo.element) {
                "1" -> {
                    callback.activity.findViewById<CircleImageView>(R.id.small7Image)
                        .setImageResource(R.drawable.ic_man)
                }
                "2" -> {
                    callback.activity.findViewById<CircleImageView>(R.id.small7Image)
                        .setImageResource(R.drawable.ic_woman)
                }
                else -> {
                    Picasso.with(callback.activity)
                        .load(callback.small7Photo.element)
                        .into(callback.activity.findViewById<CircleImageView>(R.id.small7Image))
                }
            }
            when (callback.small8Photo.element) {
                "1" -> {
                    callback.activity.findViewById<CircleImageView>(R.id.small8Image)
                        .setImageResource(R.drawable.ic_man)
                }
                "2" -> {
                    callback.activity.findViewById<CircleImageView>(R.id.small8Image)
                        .setImageResource(R.drawable.ic_woman)
                }
                else -> {
                    Picasso.with(callback.activity)
                        .load(callback.small8Photo.element)
                        .into(callback.activity.findViewById<CircleImageView>(R.id.small8Image))
                }
            }
            when (callback.small9Photo.element) {
                "1" -> {
                    callback.activity.findViewById<CircleImageView>(R.id.small9Image)
                        .setImageResource(R.drawable.ic_man)
                }
                "2" -> {
                    callback.activity.findViewById<CircleImageView>(R.id.small9Image)
                        .setImageResource(R.drawable.ic_woman)
                }
                else -> {
                    Picasso.with(callback.activity)
                        .load(callback.small9Photo.element)
                        .into(callback.activity.findViewById<CircleImageView>(R.id.small9Image))
                }
            }
            when (callback.small10Photo.element) {
                "1" -> {
                    callback.activity.findViewById<CircleImageView>(R.id.small10Image)
                        .setImageResource(R.drawable.ic_man)
                }
                "2" -> {
                    callback.activity.findViewById<CircleImageView>(R.id.small10Image)
                        .setImageResource(R.drawable.ic_woman)
                }
                else -> {
                    Picasso.with(callback.activity)
                        .load(callback.small10Photo.element)
                        .into(callback.activity.findViewById<CircleImageView>(R.id.small10Image))
                }
            }

            // setText replaces whatever is already in the name field, so running this again after
            // the user has typed overwrites those edits.
            callback.activity.findViewById<EditText>(R.id.nameEdit).setText(callback.myName.element)

            // Position of the stored age among the age values
            var ageNo = 0
            // A linear search using equality on each entry. It stops at the first match, so with
            // duplicate values the earliest position wins. Example: for ageValue ["18","19","20"]
            // and myAge "19", the loop skips "18" (ageNo becomes 1), then matches "19" and stops
            // at 1. A myAge of "30" runs through all three entries and leaves ageNo at 3.
            for (ageMy in callback.ageValue) {
                if (ageMy == callback.myAge.element) {
                    break
                }
                // Only entries before a match are counted, so after the loop ageNo equals the list
                // size exactly when nothing matched.
                ageNo++
            }
            // No match selects the first entry
            if (ageNo == callback.ageValue.size) ageNo = 0

            // The spinner shows ageData while the index comes from ageValue, so the two lists must
            // hold matching entries at the same positions for the selected row to reflect the
            // stored age. With an empty ageValue the index stays 0.
            callback.activity.findViewById<Spinner>(R.id.ageSpinner).adapter =
                ArrayAdapter(callback.activity, R.layout.custom_spinner, callback.ageData)
            // This must follow the adapter assignment. Setting an adapter on a Spinner resets its
            // selection to the first row, so a selection made before it would be lost.
            callback.activity.findViewById<Spinner>(R.id.ageSpinner).setSelection(ageNo)
            // An expan1View of "1" hides both the label and its spinner, and every other value
            // shows and fills them. The same pattern is repeated for expan2 through expan5 below.
            when (callback.expan1View.element) {
                "1" -> {
                    callback.activity.findViewById<TextView>(R.id.expan1Text).visibility = View.GONE
                    callback.activity.findViewById<Spinner>(R.id.expan1Spinner).visibility =
                        View.GONE
                }

                else -> {
                    callback.activity.findViewById<TextView>(R.id.expan1Text).visibility =
                        View.VISIBLE
                    callback.activity.findViewById<Spinner>(R.id.expan1Spinner).visibility =
                        View.VISIBLE
                    // The label text is set only when the row is shown, so a hidden row keeps
                    // whatever text it had from before.
                    callback.activity.findViewById<TextView>(R.id.expan1Text).text =
                        callback.expan1Item.element
                    // The same first-match search as for age, run against expan1Value. For
                    // example, if myExpan1 equals the third entry, ex1No ends at 2.
                    var ex1No = 0
                    for (ex1 in callback.expan1Value) {
                        if (ex1 == callback.myExpan1.element) {
                            break
                        }
                        ex1No++
                    }
                    // No match selects the first entry
                    if (ex1No == callback.expan1Value.size) ex1No = 0
                    // A new adapter is built on every run from expan1Data, whose positions must
                    // line up with expan1Value for ex1No to pick the right row.
                    callback.activity.findViewById<Spinner>(R.id.expan1Spinner).adapter =
                        ArrayAdapter(callback.activity, R.layout.custom_spinner, callback.expan1Data)
                    // Set after the adapter for the same reason as the age spinner, so the
                    // adapter's reset to the first row does not override it.
                    callback.activity.findViewById<Spinner>(R.id.expan1Spinner).setSelection(ex1No)
                }
            }
            // The second optional row, which is the same as the first apart from its expan2 values
            // and view ids.
            when (callback.expan2View.element) {
                "1" -> {
                    callback.activity.findViewById<TextView>(R.id.expan2Text).visibility = View.GONE
                    callback.activity.findViewById<Spinner>(R.id.expan2Spinner).visibility =
                        View.GONE
                }
                else -> {
                    callback.activity.findViewById<TextView>(R.id.expan2Text).visibility =
                        View.VISIBLE
                    callback.activity.findViewById<Spinner>(R.id.expan2Spinner).visibility =
                        View.VISIBLE
                    callback.activity.findViewById<TextView>(R.id.expan2Text).text =
                        callback.expan2Item.element
                    // If myExpan2 matches nothing, the counter reaches the size of expan2Value and
                    // is then reset to the first row.
                    var ex2No = 0
                    for (ex2 in callback.expan2Value) {
                        if (ex2 == callback.myExpan2.element) {
                            break
                        }
                        ex2No++
                    }
                    // No match selects the first entry
                    if (ex2No == callback.expan2Value.size) ex2No = 0
                    callback.activity.findViewById<Spinner>(R.id.expan2Spinner).adapter =
                        ArrayAdapter(callback.activity, R.layout.custom_spinner, callback.expan2Data)
                    callback.activity.findViewById<Spinner>(R.id.expan2Spinner).setSelection(ex2No)
                }}
            // The third optional row, which follows the same hide-on-"1" rule and
            // value-to-position lookup.
            when (callback.expan3View.element) {
                "1" -> {
                    callback.activity.findViewById<TextView>(R.id.expan3Text).visibility = View.GONE
                    callback.activity.findViewById<Spinner>(R.id.expan3Spinner).visibility =
                        View.GONE
                }
                else -> {
                    callback.activity.findViewById<TextView>(R.id.expan3Text).visibility =
                        View.VISIBLE
                    callback.activity.findViewById<Spinner>(R.id.expan3Spinner).visibility =
                        View.VISIBLE
                    callback.activity.findViewById<TextView>(R.id.expan3Text).text =
                        callback.expan3Item.element
                    var ex3No = 0
                    for (ex3 in callback.expan3Value) {
                        if (ex3 == callback.myExpan3.element) {
                            break
                        }
                        ex3No++
                    }
                    // No match selects the first entry
                    if (ex3No == callback.expan3Value.size) ex3No = 0
                    callback.activity.findViewById<Spinner>(R.id.expan3Spinner).adapter =
                        ArrayAdapter(callback.activity, R.layout.custom_spinner, callback.expan3Data)
                    callback.activity.findViewById<Spinner>(R.id.expan3Spinner).setSelection(ex3No)
                }
            }
            // The fourth optional row, with the same structure. Its spinner index is valid only
            // while expan4Value and expan4Data stay aligned.
            when (callback.expan4View.element) {
                "1" -> {
                    callback.activity.findViewById<TextView>(R.id.expan4Text).visibility = View.GONE
                    callback.activity.findViewById<Spinner>(R.id.expan4Spinner).visibility =
                        View.GONE
                }
                else -> {
                    callback.activity.findViewById<TextView>(R.id.expan4Text).visibility =
                        View.VISIBLE
                    callback.activity.findViewById<Spinner>(R.id.expan4Spinner).visibility =
                        View.VISIBLE
                    callback.activity.findViewById<TextView>(R.id.expan4Text).text =
                        callback.expan4Item.element
                    var ex4No = 0
                    for (ex4 in callback.expan4Value) {
                        if (ex4 == callback.myExpan4.element) {
                            break
                        }
                        ex4No++
                    }
                    // No match selects the first entry
                    if (ex4No == callback.expan4Value.size) ex4No = 0
                    callback.activity.findViewById<Spinner>(R.id.expan4Spinner).adapter =
                        ArrayAdapter(callback.activity, R.layout.custom_spinner, callback.expan4Data)
                    callback.activity.findViewById<Spinner>(R.id.expan4Spinner).setSelection(ex4No)
                }
            }
            // The fifth and last optional row. Only "1" hides it, and any other value, including
            // an empty string, shows it.
            when (callback.expan5View.element) {
                "1" -> {
                    callback.activity.findViewById<TextView>(R.id.expan5Text).visibility = View.GONE
                    callback.activity.findViewById<Spinner>(R.id.expan5Spinner).visibility =
                        View.GONE
                }
                else -> {
                    callback.activity.findViewById<TextView>(R.id.expan5Text).visibility = View.VISIBLE
                    callback.activity.findViewById<Spinner>(R.id.expan5Spinner).visibility = View.VISIBLE
                    callback.activity.findViewById<TextView>(R.id.expan5Text).text = callback.expan5Item.element
                    // The search compares each expan5Value entry with myExpan5 by equality and
                    // stops at the first hit.
                    var ex5No = 0
                    for (ex5 in callback.expan5Value) {
                        if (ex5 == callback.myExpan5.element) {
                            break
                        }
                        ex5No++
                    }
                    // No match selects the first entry
                    if (ex5No == callback.expan5Value.size) ex5No = 0
                    callback.activity.findViewById<Spinner>(R.id.expan5Spinner).adapter =
                        ArrayAdapter(callback.activity, R.layout.custom_spinner, callback.expan5Data)
                    callback.activity.findViewById<Spinner>(R.id.expan5Spinner).setSelection(ex5No)
                }
            }
            // The comment field is filled last. Like the name field, setText discards any text
            // already in it.
            callback.activity.findViewById<EditText>(R.id.commnetEdit).setText(callback.myComment.element)
        }
    }
}
