/*
 * When run, this Runnable moves to the activity's UI thread and copies the values held in
 * loadTask's fields into the profile screen's views. If the profileView flag is not "1", it sets
 * the limit button, one large photo and ten small photos, the name and profile texts, five
 * optional extra texts, the comment and the like icon. If the flag is "1", none of those views are
 * touched. Instead, an alert is shown whose button closes the activity. Every value is read when
 * the UI block executes, not when this object is built, so loadTask must be filled before then.
 */
package xyz.selnedor.royal

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView

/**
 * Keeps only a reference to loadTask. Repeated runs therefore show whatever loadTask holds at each
 * moment, rather than a copy taken at construction.
 */
internal class ProfileUiUpdate(private val loadTask: ProfileLoadTask) : Runnable {
    override fun run() {
        // Views may only be changed on the main thread. If run() is already called there, the
        // block executes at once; otherwise it is queued on the main thread.
        loadTask.activity.runOnUiThread {
            // The test is a plain inequality, so null or any value other than exactly "1" takes
            // the display branch.
            if (loadTask.profileView.element != "1") {
                // This when has no else branch. A value other than "1", "2" or "3" leaves the
                // button's visibility and image as the layout or an earlier run left them.
                when (loadTask.limitView.element) {
                    "1" -> {
                        // Visibility is set explicitly because an earlier run with "3" may have
                        // hidden the button. "1" and "2" differ only in the drawable chosen.
                        val button = loadTask.activity.findViewById<ImageButton>(R.id.limitButton)
                        button.visibility = View.VISIBLE
                        loadTask.activity.findViewById<ImageButton>(R.id.limitButton).setImageResource(R.drawable.r_limit_a)
                    }
                    "2" -> {
                        val button = loadTask.activity.findViewById<ImageButton>(R.id.limitButton)
                        button.visibility = View.VISIBLE
                        loadTask.activity.findViewById<ImageButton>(R.id.limitButton).setImageResource(R.drawable.r_limit_d)
                    }
                    "3" -> {
                        val button = loadTask.activity.findViewById<ImageButton>(R.id.limitButton)
                        // GONE removes the button from the layout so it takes no space. No image
                        // is assigned in this case.
                        button.visibility = View.GONE
                    }
                }
                // Every photo slot follows the same rule. "1" shows the ic_man drawable and "2"
                // shows ic_woman, neither needing the network. Any other value is handed to
                // Picasso as the image location, which loads asynchronously into the view. For
                // example, "2" shows ic_woman at once, while a URL string appears only after
                // Picasso finishes fetching it.
                when (loadTask.largePhoto.element) {
                    "1" -> loadTask.activity.findViewById<CircleImageView>(R.id.partnerpLargeImage).setImageResource(R.drawable.ic_man)
                    "2" -> loadTask.activity.findViewById<CircleImageView>(R.id.partnerpLargeImage).setImageResource(R.drawable.ic_woman)
                    else -> Picasso.with(loadTask.activity).load(loadTask.largePhoto.element).into(loadTask.activity.findViewById<CircleImageView>(R.id.partnerpLargeImage))
                }

                // Small slots 1 to 10 each pair their own loadTask field with their own view id.
                // Adding or removing a slot means changing both the field and the layout id.
                when (loadTask.small1Photo.element) {
                    "1" -> loadTask.activity.findViewById<CircleImageView>(R.id.partnerSmall1Image).setImageResource(R.drawable.ic_man)
                    "2" -> loadTask.activity.findViewById<CircleImageView>(R.id.partnerSmall1Image).setImageResource(R.drawable.ic_woman)
                    else -> Picasso.with(loadTask.activity).load(loadTask.small1Photo.element).into(loadTask.activity.findViewById<CircleImageView>(R.id.partnerSmall1Image))
                }

                when (loadTask.small2Photo.element) {
                    "1" -> loadTask.activity.findViewById<CircleImageView>(R.id.partnerSmall2Image).setImageResource(R.drawable.ic_man)
                    "2" -> loadTask.activity.findViewById<CircleImageView>(R.id.partnerSmall2Image).setImageResource(R.drawable.ic_woman)
                    else -> Picasso.with(loadTask.activity).load(loadTask.small2Photo.element).into(loadTask.activity.findViewById<CircleImageView>(R.id.partnerSmall2Image))
                }

                when (loadTask.small3Photo.element) {
                    "1" -> loadTask.activity.findViewById<CircleImageView>(R.id.partnerSmall3Image).setImageResource(R.drawable.ic_man)
                    "2" -> loadTask.activity.findViewById<CircleImageView>(R.id.partnerSmall3Image).setImageResource(R.drawable.ic_woman)
                    else -> Picasso.with(loadTask.activity).load(loadTask.small3Photo.element).into(loadTask.activity.findViewById<CircleImageView>(R.id.partnerSmall3Image))
                }

                when (loadTask.small4Photo.element) {
                    "1" -> loadTask.activity.findViewById<CircleImageView>(R.id.partnerSmall4Image).setImageResource(R.drawable.ic_man)
                    "2" -> loadTask.activity.findViewById<CircleImageView>(R.id.partnerSmall4Image).setImageResource(R.drawable.ic_woman)
                    else -> Picasso.with(loadTask.activity).load(loadTask.small4Photo.element).into(loadTask.activity.findViewById<CircleImageView>(R.id.partnerSmall4Image))
                }

                when (loadTask.small5Photo.element) {
                    "1" -> loadTask.activity.findViewById<CircleImageView>(R.id.partnerSmall5Image).setImageResource(R.drawable.ic_man)
                    "2" -> loadTask.activity.findViewById<CircleImageView>(R.id.partnerSmall5Image).setImageResource(R.drawable.ic_woman)
                    else -> Picasso.with(loadTask.activity).load(loadTask.small5Photo.element).into(loadTask.activity.findViewById<CircleImageView>(R.id.partnerSmall5Image))
                }

                when (loadTask.small6Photo.element) {
                    "1" -> loadTask.activity.findViewById<CircleImageView>(R.id.partnerSmall6Image).setImageResource(R.drawable.ic_man)
                    "2" -> loadTask.activity.findViewById<CircleImageView>(R.id.partnerSmall6Image).setImageResource(R.drawable.ic_woman)
                    else -> Picasso.with(loadTask.activity).load(loadTask.small6Photo.element).into(loadTask.activity.findViewById<CircleImageView>(R.id.partnerSmall6Image))
                }

                when (loadTask.small7Photo.element) {
                    "1" -> loadTask.activity.findViewById<CircleImageView>(R.id.partnerSmall7Image).setImageResource(R.drawable.ic_man)
                    "2" -> loadTask.activity.findViewById<CircleImageView>(R.id.partnerSmall7Image).setImageResource(R.drawable.ic_woman)
                    else -> Picasso.with(loadTask.activity).load(loadTask.small7Photo.element).into(loadTask.activity.findViewById<CircleImageView>(R.id.partnerSmall7Image))
                }

                when (loadTask.small8Photo.element) {
                    "1" -> loadTask.activity.findViewById<CircleImageView>(R.id.partnerSmall8Image).setImageResource(R.drawable.ic_man)
                    "2" -> loadTask.activity.findViewById<CircleImageView>(R.id.partnerSmall8Image).setImageResource(R.drawable.ic_woman)
                    else -> Picasso.with(loadTask.activity).load(loadTask.small8Photo.element).into(loadTask.activity.findViewById<CircleImageView>(R.id.partnerSmall8Image))
                }

                when (loadTask.small9Photo.element) {
                    "1" -> loadTask.activity.findViewById<CircleImageView>(R.id.partnerSmall9Image).setImageResource(R.drawable.ic_man)
                    "2" -> loadTask.activity.findViewById<CircleImageView>(R.id.partnerSmall9Image).setImageResource(R.drawable.ic_woman)
                    else -> Picasso.with(loadTask.activity).load(loadTask.small9Photo.element).into(loadTask.activity.findViewById<CircleImageView>(R.id.partnerSmall9Image))
                }

                when (loadTask.small10Photo.element) {
                    "1" -> loadTask.activity.findViewById<CircleImageView>(R.id.partnerSmall10Image).setImageResource(R.drawable.ic_man)
                    "2" -> loadTask.activity.findViewById<CircleImageView>(R.id.partnerSmall10Image).setImageResource(R.drawable.ic_woman)
                    else -> Picasso.with(loadTask.activity).load(loadTask.small10Photo.element).into(loadTask.activity.findViewById<CircleImageView>(R.id.partnerSmall10Image))
                }

                // The name and profile texts are assigned on every display run, with no flag to
                // hide them.
                val partnerNameView = loadTask.activity.findViewById<TextView>(R.id.partnerNameText)
                partnerNameView.text = loadTask.partnerName.element
                val partnerProfileView = loadTask.activity.findViewById<TextView>(R.id.partnerProfileText)
                partnerProfileView.text = loadTask.partnerProfile.element

                // Each extra text has a separate flag field and text field. For example,
                // expan1View "0" with partnerExpan1 "abc" shows "abc", while expan1View "1" hides
                // the view and ignores the text. VISIBLE is set explicitly so a view hidden by an
                // earlier run reappears.
                if (loadTask.expan1View.element != "1") {
                    loadTask.activity.findViewById<TextView>(R.id.partnerExpan1Text).visibility = View.VISIBLE
                    loadTask.activity.findViewById<TextView>(R.id.partnerExpan1Text).text = loadTask.partnerExpan1.element
                } else {
                    loadTask.activity.findViewById<TextView>(R.id.partnerExpan1Text).visibility = View.GONE
                }
                // Same rule as above for the second extra text, using expan2View and
                // partnerExpan2.
                if (loadTask.expan2View.element != "1") {
                    loadTask.activity.findViewById<TextView>(R.id.partnerExpan2Text).visibility = View.VISIBLE
                    loadTask.activity.findViewById<TextView>(R.id.partnerExpan2Text).text = loadTask.partnerExpan2.element
                } else {
                    loadTask.activity.findViewById<TextView>(R.id.partnerExpan2Text).visibility = View.GONE
                }
                // Same rule for the third extra text, using expan3View and partnerExpan3.
                if (loadTask.expan3View.element != "1") {
                    loadTask.activity.findViewById<TextView>(R.id.partnerExpan3Text).visibility = View.VISIBLE
                    loadTask.activity.findViewById<TextView>(R.id.partnerExpan3Text).text = loadTask.partnerExpan3.element
                } else {
                    loadTask.activity.findViewById<TextView>(R.id.partnerExpan3Text).visibility = View.GONE
                }
                // Same rule for the fourth extra text, using expan4View and partnerExpan4.
                if (loadTask.expan4View.element != "1") {
                    loadTask.activity.findViewById<TextView>(R.id.partnerExpan4Text).visibility = View.VISIBLE
                    loadTask.activity.findViewById<TextView>(R.id.partnerExpan4Text).text = loadTask.partnerExpan4.element
                } else {
                    loadTask.activity.findViewById<TextView>(R.id.partnerExpan4Text).visibility = View.GONE
                }
                // Same rule for the fifth extra text, using expan5View and partnerExpan5.
                if (loadTask.expan5View.element != "1") {
                    loadTask.activity.findViewById<TextView>(R.id.partnerExpan5Text).visibility = View.VISIBLE
                    loadTask.activity.findViewById<TextView>(R.id.partnerExpan5Text).text = loadTask.partnerExpan5.element
                } else {
                    loadTask.activity.findViewById<TextView>(R.id.partnerExpan5Text).visibility = View.GONE
                }
                // The comment is assigned unconditionally, like the name and profile.
                val commentView = loadTask.activity.findViewById<TextView>(R.id.partnerCommentText)
                commentView.text = loadTask.partnerComment.element

                // Exactly "1" selects r_like_a; every other value, null included, selects
                // r_like_d. Both branches set an image, so the icon always reflects the current
                // flag.
                if (loadTask.likeView.element != "1") {
                    loadTask.activity.findViewById<ImageButton>(R.id.likeButton).setImageResource(R.drawable.r_like_d)
                } else {
                    loadTask.activity.findViewById<ImageButton>(R.id.likeButton).setImageResource(R.drawable.r_like_a)
                }
            } else {
                // This branch is reached only when profileView is exactly "1". It leaves all the
                // views above untouched and shows a dialog saying the partner could not be
                // displayed.
                val builder = AlertDialog.Builder(loadTask.activity)
                builder.setMessage("お相手を表示出来ませんでした。")
                // The "Close" button finishes the activity. The dialog stays cancelable by
                // default, so dismissing it with Back closes only the dialog and leaves the
                // activity open.
                builder.setPositiveButton("閉じる") { _, _ ->
                    loadTask.activity.finish()
                }
                // Showing the dialog is safe here because the whole block runs on the UI thread,
                // and the activity passed to the builder is still alive at that point.
                builder.show()
            }
        }
    }
}
