/*
 * Shows another member's profile, chosen by the "id" extra, using data fetched from the server
 * whose base URL is kept in stored settings. onCreate first creates a loading dialog and a set of
 * Ref.ObjectRef string holders. It then starts an asynchronous POST whose reply ProfileLoadTask
 * handles with those holders, and attaches click listeners that read and change the same holders.
 * Because the listeners are attached before the reply arrives, a tap can see the holders' starting
 * values. Photo taps swap URLs between the large image and the small slots; the other buttons lead
 * to limit, exclusion, block, like and exchange handlers, each given the profile id.
 */
package xyz.selnedor.royal

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.github.kittinunf.fuel.Fuel
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import java.nio.charset.Charset
import org.jetbrains.anko.indeterminateProgressDialog
import kotlin.jvm.internal.Ref

class ProfileActivity : AppCompatActivity() {
    /**
     * Order matters here. The holders are created first because both the request handler and the
     * listeners capture them. The request is sent before the listeners are attached, but it is
     * answered asynchronously, so a tap can reach a listener while every holder still has its
     * starting value.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_profile)

        // Private settings store. Its util_url entry is the server base that the profile path is
        // appended to, and the same store object is passed to the load task and to the exclusion,
        // block and like listeners.
        val sharePreference = getSharedPreferences("util_setting", Context.MODE_PRIVATE)
        // The record from selector() supplies memberShip, which is sent as the member_ship form
        // field. The record is also passed to the exclusion, block and like listeners.
        val uid = SetMember(this)
        val member_data = uid.selector()

        // One dialog is shared: the same object goes to ProfileLoadTask and to the exclusion,
        // block and like listeners.
        val LoadingDialog = indeterminateProgressDialog(
            "少々お待ちください",
            "NOW LOADING"
        )
        // Shown before Fuel.post, so it is already up while the request is pending.
        LoadingDialog.show()
        // The load task fills these holders and the listeners below read and change them. A
        // profileView of "1" means nothing could be shown; the -1 row sets it to "2".
        val profileView = Ref.ObjectRef<String>().apply { element = "1" }
        // LimitClickListener reads this through the Ref when it is tapped, so it sees whatever
        // value the load task has written by then.
        val limitView = Ref.ObjectRef<String>().apply { element = "" }
        // Shared between the load task and ExeLikeClickListener; the like listener receives the
        // holder itself, not its current value.
        val likeView = Ref.ObjectRef<String>().apply { element = "" }
        // URL of the photo in the large image. The slot listeners exchange it with a small slot's
        // value and then reload the large view from it.
        val largePhoto = Ref.ObjectRef<String>().apply { element = "" }
        // One holder per small image slot, 1 to 10. Per the note above the slot listeners, "1" and
        // "2" stand for no photo, and any other value is loaded by Picasso as an image.
        val small1Photo = Ref.ObjectRef<String>().apply { element = "" }
        val small2Photo = Ref.ObjectRef<String>().apply { element = "" }
        val small3Photo = Ref.ObjectRef<String>().apply { element = "" }
        val small4Photo = Ref.ObjectRef<String>().apply { element = "" }
        val small5Photo = Ref.ObjectRef<String>().apply { element = "" }
        val small6Photo = Ref.ObjectRef<String>().apply { element = "" }
        val small7Photo = Ref.ObjectRef<String>().apply { element = "" }
        val small8Photo = Ref.ObjectRef<String>().apply { element = "" }
        val small9Photo = Ref.ObjectRef<String>().apply { element = "" }
        val small10Photo = Ref.ObjectRef<String>().apply { element = "" }
        // Profile text fields filled by the load task; nothing else in this method reads them.
        val partnerName = Ref.ObjectRef<String>().apply { element = "" }
        val partnerProfile = Ref.ObjectRef<String>().apply { element = "" }
        val partnerComment = Ref.ObjectRef<String>().apply { element = "" }
        // Each expanNView starts at "1", like profileView, and is paired with the partnerExpanN
        // text after it; the pairs go to the load task in that order.
        val expan1View = Ref.ObjectRef<String>().apply { element = "1" }
        val partnerExpan1 = Ref.ObjectRef<String>().apply { element = "" }
        val expan2View = Ref.ObjectRef<String>().apply { element = "1" }
        val partnerExpan2 = Ref.ObjectRef<String>().apply { element = "" }
        val expan3View = Ref.ObjectRef<String>().apply { element = "1" }
        val partnerExpan3 = Ref.ObjectRef<String>().apply { element = "" }
        val expan4View = Ref.ObjectRef<String>().apply { element = "1" }
        val partnerExpan4 = Ref.ObjectRef<String>().apply { element = "" }
        val expan5View = Ref.ObjectRef<String>().apply { element = "1" }
        val partnerExpan5 = Ref.ObjectRef<String>().apply { element = "" }

        // The !! makes onCreate throw NullPointerException if the activity is started without an
        // "id" extra. The same id goes to the request, to the limit, exclusion, block and like
        // listeners, and to the exchange screen.
        val id = intent.getStringExtra("id")!!
        // Stored util_url base with the fixed profile path appended.
        val url = sharePreference.getString("util_url","") + "/profile/get_profile.php"
        // Sends member_ship and id as form parameters; the HashMap is turned into a list of pairs,
        // so their order follows the map's iteration. responseString returns at once, and Fuel
        // later calls ProfileLoadTask with the reply decoded as UTF-8. The holders are passed as
        // references, so what the task writes is what the listeners below read.
        Fuel.post(url, hashMapOf("member_ship" to member_data.memberShip, "id" to id).toList()).responseString(Charset.forName("UTF8"), ProfileLoadTask(
            this, LoadingDialog, profileView, limitView, likeView, largePhoto, sharePreference,
            small1Photo, small2Photo, small3Photo, small4Photo, small5Photo,
            small6Photo, small7Photo, small8Photo, small9Photo, small10Photo,
            partnerName, partnerProfile, partnerComment,
            expan1View, partnerExpan1, expan2View, partnerExpan2, expan3View, partnerExpan3,
            expan4View, partnerExpan4, expan5View, partnerExpan5))

        val returnButton = findViewById<ImageButton>(R.id.returnButton)
        // Ends this activity, returning to the one below it in the task.
        returnButton.setOnClickListener { finish() }

        findViewById<ImageButton>(R.id.limitButton).setOnClickListener(LimitClickListener(this, limitView, id))

        // The exclusion and block listeners get the dialog, settings, member record and id, but
        // none of the holders.
        findViewById<ImageButton>(R.id.exclusionButton).setOnClickListener(ReportExclusionClickListener(this, LoadingDialog, sharePreference, member_data, id))

        findViewById<ImageButton>(R.id.blockButton).setOnClickListener(ReportBlockClickListener(this, LoadingDialog, sharePreference, member_data, id))

        // A small slot holding "1" or "2" has no photo and shows the man / woman icon instead;
        // any other slot swaps its photo with the large one.
        findViewById<CircleImageView>(R.id.partnerSmall1Image).setOnClickListener(PhotoSwapClickListener(this, small1Photo, largePhoto))

        val partnerSmall2Image = findViewById<CircleImageView>(R.id.partnerSmall2Image)
        partnerSmall2Image.setOnClickListener {
            // This guard stops a marker slot from being swapped, so a placeholder never moves from
            // a small slot into the large image.
            if (small2Photo.element != "1" && small2Photo.element != "2") {
                // Three-step swap through s. Example: largePhoto "A" and small2Photo "B" become
                // largePhoto "B" and small2Photo "A", and both views are then reloaded.
                var s = largePhoto.element
                largePhoto.element = small2Photo.element
                small2Photo.element = s
                Picasso.with(this@ProfileActivity).load(largePhoto.element).into(findViewById<CircleImageView>(R.id.partnerpLargeImage))

                // The slot now holds the old large value, which can be a marker only if largePhoto
                // held one. Example: largePhoto "2" and small2Photo "B" give a large image loaded
                // from "B" and slot 2 showing ic_woman. That slot then holds "2", so later taps on
                // it are ignored.
                when(small2Photo.element){
                    "1" -> {
                        findViewById<CircleImageView>(R.id.partnerSmall2Image).setImageResource(R.drawable.ic_man)
                    }
                    "2" -> {
                        findViewById<CircleImageView>(R.id.partnerSmall2Image).setImageResource(R.drawable.ic_woman)
                    }
                    else -> {
                        // Any non-marker value is loaded as an image into the slot's own view.
                        Picasso.with(this@ProfileActivity).load(small2Photo.element).into(findViewById<CircleImageView>(R.id.partnerSmall2Image))
                    }
                }
            }
        }

        val partnerSmall3Image = findViewById<CircleImageView>(R.id.partnerSmall3Image)
        // Same swap and redraw as slot 2, using small3Photo and partnerSmall3Image.
        partnerSmall3Image.setOnClickListener {
            if (small3Photo.element != "1" && small3Photo.element != "2") {
                var s = largePhoto.element
                largePhoto.element = small3Photo.element
                small3Photo.element = s
                Picasso.with(this@ProfileActivity).load(largePhoto.element).into(findViewById<CircleImageView>(R.id.partnerpLargeImage))

                when(small3Photo.element){
                    "1" -> {
                        findViewById<CircleImageView>(R.id.partnerSmall3Image).setImageResource(R.drawable.ic_man)
                    }
                    "2" -> {
                        findViewById<CircleImageView>(R.id.partnerSmall3Image).setImageResource(R.drawable.ic_woman)
                    }
                    else -> {
                        Picasso.with(this@ProfileActivity).load(small3Photo.element).into(findViewById<CircleImageView>(R.id.partnerSmall3Image))
                    }
                }
            }
        }

        val partnerSmall4Image = findViewById<CircleImageView>(R.id.partnerSmall4Image)
        partnerSmall4Image.setOnClickListener {
            if (small4Photo.element != "1" && small4Photo.element != "2") {
                var s = largePhoto.element
                largePhoto.element = small4Photo.element
                small4Photo.element = s
                Picasso.with(this@ProfileActivity).load(largePhoto.element).into(findViewById<CircleImageView>(R.id.partnerpLargeImage))

                when(small4Photo.element){
                    "1" -> {
                        findViewById<CircleImageView>(R.id.partnerSmall4Image).setImageResource(R.drawable.ic_man)
                    }
                    "2" -> {
                        findViewById<CircleImageView>(R.id.partnerSmall4Image).setImageResource(R.drawable.ic_woman)
                    }
                    else -> {
                        Picasso.with(this@ProfileActivity).load(small4Photo.element).into(findViewById<CircleImageView>(R.id.partnerSmall4Image))
                    }
                }
            }
        }

        val partnerSmall5Image = findViewById<CircleImageView>(R.id.partnerSmall5Image)
        // Same swap as slot 2 for slot 5; the guard and the marker check refer to small5Photo
        // only.
        partnerSmall5Image.setOnClickListener {
            if (small5Photo.element != "1" && small5Photo.element != "2") {
                var s = largePhoto.element
                largePhoto.element = small5Photo.element
                small5Photo.element = s
                Picasso.with(this@ProfileActivity).load(largePhoto.element).into(findViewById<CircleImageView>(R.id.partnerpLargeImage))

                when(small5Photo.element){
                    "1" -> {
                        findViewById<CircleImageView>(R.id.partnerSmall5Image).setImageResource(R.drawable.ic_man)
                    }
                    "2" -> {
                        findViewById<CircleImageView>(R.id.partnerSmall5Image).setImageResource(R.drawable.ic_woman)
                    }
                    else -> {
                        Picasso.with(this@ProfileActivity).load(small5Photo.element).into(findViewById<CircleImageView>(R.id.partnerSmall5Image))
                    }
                }
            }
        }

        val partnerSmall6Image = findViewById<CircleImageView>(R.id.partnerSmall6Image)
        partnerSmall6Image.setOnClickListener {
            if (small6Photo.element != "1" && small6Photo.element != "2") {
                var s = largePhoto.element
                largePhoto.element = small6Photo.element
                small6Photo.element = s
                Picasso.with(this@ProfileActivity).load(largePhoto.element).into(findViewById<CircleImageView>(R.id.partnerpLargeImage))

                when(small6Photo.element){
                    "1" -> {
                        findViewById<CircleImageView>(R.id.partnerSmall6Image).setImageResource(R.drawable.ic_man)
                    }
                    "2" -> {
                        findViewById<CircleImageView>(R.id.partnerSmall6Image).setImageResource(R.drawable.ic_woman)
                    }
                    else -> {
                        Picasso.with(this@ProfileActivity).load(small6Photo.element).into(findViewById<CircleImageView>(R.id.partnerSmall6Image))
                    }
                }
            }
        }

        val partnerSmall7Image = findViewById<CircleImageView>(R.id.partnerSmall7Image)
        // Same swap as slot 2 for slot 7. Each block captures its own holder, so slots never
        // affect one another except through largePhoto.
        partnerSmall7Image.setOnClickListener {
            if (small7Photo.element != "1" && small7Photo.element != "2") {
                var s = largePhoto.element
                largePhoto.element = small7Photo.element
                small7Photo.element = s
                Picasso.with(this@ProfileActivity).load(largePhoto.element).into(findViewById<CircleImageView>(R.id.partnerpLargeImage))

                when(small7Photo.element){
                    "1" -> {
                        findViewById<CircleImageView>(R.id.partnerSmall7Image).setImageResource(R.drawable.ic_man)
                    }
                    "2" -> {
                        findViewById<CircleImageView>(R.id.partnerSmall7Image).setImageResource(R.drawable.ic_woman)
                    }
                    else -> {
                        Picasso.with(this@ProfileActivity).load(small7Photo.element).into(findViewById<CircleImageView>(R.id.partnerSmall7Image))
                    }
                }
            }
        }

        val partnerSmall8Image = findViewById<CircleImageView>(R.id.partnerSmall8Image)
        partnerSmall8Image.setOnClickListener {
            if (small8Photo.element != "1" && small8Photo.element != "2") {
                var s = largePhoto.element
                largePhoto.element = small8Photo.element
                small8Photo.element = s
                Picasso.with(this@ProfileActivity).load(largePhoto.element).into(findViewById<CircleImageView>(R.id.partnerpLargeImage))

                when(small8Photo.element){
                    "1" -> {
                        findViewById<CircleImageView>(R.id.partnerSmall8Image).setImageResource(R.drawable.ic_man)
                    }
                    "2" -> {
                        findViewById<CircleImageView>(R.id.partnerSmall8Image).setImageResource(R.drawable.ic_woman)
                    }
                    else -> {
                        Picasso.with(this@ProfileActivity).load(small8Photo.element).into(findViewById<CircleImageView>(R.id.partnerSmall8Image))
                    }
                }
            }
        }

        val partnerSmall9Image = findViewById<CircleImageView>(R.id.partnerSmall9Image)
        partnerSmall9Image.setOnClickListener {
            if (small9Photo.element != "1" && small9Photo.element != "2") {
                var s = largePhoto.element
                largePhoto.element = small9Photo.element
                small9Photo.element = s
                Picasso.with(this@ProfileActivity).load(largePhoto.element).into(findViewById<CircleImageView>(R.id.partnerpLargeImage))

                when(small9Photo.element){
                    "1" -> {
                        findViewById<CircleImageView>(R.id.partnerSmall9Image).setImageResource(R.drawable.ic_man)
                    }
                    "2" -> {
                        findViewById<CircleImageView>(R.id.partnerSmall9Image).setImageResource(R.drawable.ic_woman)
                    }
                    else -> {
                        Picasso.with(this@ProfileActivity).load(small9Photo.element).into(findViewById<CircleImageView>(R.id.partnerSmall9Image))
                    }
                }
            }
        }

        val partnerSmall10Image = findViewById<CircleImageView>(R.id.partnerSmall10Image)
        // Last inline slot, identical to slot 2 apart from its holder and view. A change to the
        // swap rule has to be repeated in each of the nine inline blocks.
        partnerSmall10Image.setOnClickListener {
            if (small10Photo.element != "1" && small10Photo.element != "2") {
                var s = largePhoto.element
                largePhoto.element = small10Photo.element
                small10Photo.element = s
                Picasso.with(this@ProfileActivity).load(largePhoto.element).into(findViewById<CircleImageView>(R.id.partnerpLargeImage))

                when(small10Photo.element){
                    "1" -> {
                        findViewById<CircleImageView>(R.id.partnerSmall10Image).setImageResource(R.drawable.ic_man)
                    }
                    "2" -> {
                        findViewById<CircleImageView>(R.id.partnerSmall10Image).setImageResource(R.drawable.ic_woman)
                    }
                    else -> {
                        Picasso.with(this@ProfileActivity).load(small10Photo.element).into(findViewById<CircleImageView>(R.id.partnerSmall10Image))
                    }
                }
            }
        }

        // ExeLikeClickListener receives likeView as a holder, so when it is tapped it sees the
        // like state that the load task has written.
        findViewById<ImageButton>(R.id.likeButton).setOnClickListener(ExeLikeClickListener(this, LoadingDialog, sharePreference, member_data, id, likeView))

        val ExchangeButton = findViewById<ImageButton>(R.id.exchangeButton)
        // Opens ExchangeActivity for the same id. With FLAG_ACTIVITY_CLEAR_TOP, if an
        // ExchangeActivity is already in the task, the activities above it are closed instead of
        // another copy being stacked on top.
        ExchangeButton.setOnClickListener {
            var intent = Intent(this@ProfileActivity, ExchangeActivity::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("id",id)
            startActivity(intent)
        }

    }

    /**
     * Jackson fills these properties by matching their names to JSON keys, so renaming a property
     * breaks the mapping. ProfileLoadTask reads one reply row into it.
     */
    data class GetProfile(
        val prof_no : String,
        val prof_1 : String,
        val prof_2 : String,
        val prof_3 : String,
        val prof_4 : String,
        val prof_5 : String,
        val prof_6 : String,
        val prof_7 : String,
        val prof_8 : String,
        val prof_9 : String,
        val prof_10 : String,
        val prof_11 : String
    )

    /**
     * Jackson fills exclusion_state by name, and the listener compares it with "OK".
     */
    data class ExeExclusion(
        val exclusion_state : String
    )

    /**
     * Jackson fills block_state by name, and the listener compares it with "OK".
     */
    data class ExeBlock(
        val block_state : String
    )

    /**
     * Jackson fills like_state by name. The like listener acts on "ADD" and "DEL".
     */
    data class ExeLike(
        val like_state : String
    )

}
