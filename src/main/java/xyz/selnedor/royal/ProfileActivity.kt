package xyz.selnedor.royal

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.github.kittinunf.fuel.Fuel
import com.google.android.material.snackbar.Snackbar
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import java.nio.charset.Charset
import org.jetbrains.anko.indeterminateProgressDialog
import org.json.JSONObject

/**
 * Shows one member's profile, chosen by the "id" intent extra, and lets the viewer like, unlike,
 * exclude or block that member. The click listeners and network callbacks capture and change the
 * local vars below, so those vars hold this screen's state. They start over from their initial
 * values whenever onCreate runs again.
 */
class ProfileActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_profile)

        // The server base URL is read from "util_url" in this preferences file. Every endpoint
        // below is that base plus a fixed path.
        val sharePreference = getSharedPreferences("util_setting", Context.MODE_PRIVATE)
        val uid = SetMember(this)
        val member_data = uid.selector()

        // This one dialog is shared by the profile load and by every button request. Each button
        // request shows it again before posting.
        val LoadingDialog = indeterminateProgressDialog(
            "少々お待ちください",
            "NOW LOADING"
        )
        LoadingDialog.show()
        // likeState follows the server's "state" value. While it is "1" the like button posts
        // add_like, while it is "3" taps are ignored, and any other value posts remove_like.
        var likeContribute = "1"
        var likeMode = "3"
        var likeState = "1"
        // largePhoto and the ten small slots hold image URLs or the markers "1"/"2". The
        // small-slot listeners swap values between a slot and largePhoto.
        var largePhoto = ""
        var small1Photo = ""
        var small2Photo = ""
        var small3Photo = ""
        var small4Photo = ""
        var small5Photo = ""
        var small6Photo = ""
        var small7Photo = ""
        var small8Photo = ""
        var small9Photo = ""
        var small10Photo = ""
        var profile1 = ""
        var profile2 = ""
        var profile3 = "1"
        var profile4 = ""
        var profile5 = "1"
        var profile6 = ""
        var profile7 = "1"
        var profile8 = ""
        var profile9 = "1"
        var profile10 = ""
        var profile11 = "1"
        var profile12 = ""
        var profile13 = ""

        // The caller must supply an "id" extra. Without it this line throws NullPointerException
        // before the layout is filled.
        val id = intent.getStringExtra("id")!!
        val url = sharePreference.getString("util_url","") + "/profile/get_profile.php"
        // The views are updated directly inside this callback, so it has to run on the main
        // thread.
        Fuel.post(url, hashMapOf("member_ship" to member_data.memberShip, "id" to id).toList()).responseString(Charset.forName("UTF8")) { request, response, result ->
            val (data, err) = result
            // When no data arrives, nothing is filled in and the views keep their layout defaults.
            // likeState stays "1", and only the dialog is dismissed.
            if (data != null) {
                var json = JSONObject(data)
                // The anonymous TypeToken subclass keeps the generic ArrayList<GetProfile> type at
                // runtime for Gson. Only the first element is used, so an empty "data" array
                // throws IndexOutOfBoundsException.
                val getProfileData = Gson().fromJson<ArrayList<ProfileActivity.GetProfile>>(json["data"].toString(), object : TypeToken<ArrayList<ProfileActivity.GetProfile>>() {}.type)[0]

                profile1 = getProfileData.prof_no
                profile2 = getProfileData.prof_1
                profile3 = getProfileData.prof_2
                profile4 = getProfileData.prof_3
                profile5 = getProfileData.prof_4
                profile6 = getProfileData.prof_5
                profile7 = getProfileData.prof_6
                profile8 = getProfileData.prof_7
                profile9 = getProfileData.prof_8
                profile10 = getProfileData.prof_9
                profile11 = getProfileData.prof_10
                profile12 = getProfileData.prof_11

                // The state comes from the top-level "state" key, not from the "data" array. A
                // value other than "1", "2" or "3" matches no branch, so the labels stay unset
                // while likeState keeps that value.
                likeState = json["state"].toString()

                when (likeState) {
                    "1" -> {
                        findViewById<TextView>(R.id.likeStateText).text = getString(R.string.LIKE_STATE_APPEAL)

                        findViewById<TextView>(R.id.profile1).text = getString(R.string.PROFILE_1)
                        findViewById<TextView>(R.id.profile2).text = getString(R.string.PROFILE_2)
                        findViewById<TextView>(R.id.profile3).text = getString(R.string.PROFILE_3)
                        findViewById<TextView>(R.id.profile4).text = getString(R.string.PROFILE_4)
                        findViewById<TextView>(R.id.profile5).text = getString(R.string.PROFILE_5)
                        findViewById<TextView>(R.id.profile6).text = getString(R.string.PROFILE_6)
                        findViewById<TextView>(R.id.profile7).text = getString(R.string.PROFILE_7)
                        findViewById<TextView>(R.id.profile8).text = getString(R.string.PROFILE_8)
                        findViewById<TextView>(R.id.profile9).text = getString(R.string.PROFILE_9)
                        findViewById<TextView>(R.id.profile10).text = getString(R.string.PROFILE_10)
                        findViewById<TextView>(R.id.profile11).text = getString(R.string.PROFILE_11)

                        Picasso.with(this@ProfileActivity).load(profile2).into(findViewById<ImageView>(R.id.profile1Value))
                        findViewById<TextView>(R.id.profile2Value).text = (profile3 + "　" + profile4 + "歳")
                        // When profile5 is empty, this second line keeps its layout default.
                        if (profile5 != ""){
                            findViewById<TextView>(R.id.profile3Value).text = (profile5 + "　" + profile6 + "歳")
                        }
                        findViewById<TextView>(R.id.profile4Value).text = NowLocation(profile7,profile8,profile9,profile10, this).check()
                        findViewById<TextView>(R.id.profile5Value).text = profile11
                        findViewById<TextView>(R.id.profile6Value).text = profile12
                    }
                    "2" -> {
                        findViewById<TextView>(R.id.likeStateText).text = getString(R.string.LIKE_STATE_DONE)

                        findViewById<TextView>(R.id.profile1).text = getString(R.string.PROFILE_1)
                        findViewById<TextView>(R.id.profile2).text = getString(R.string.PROFILE_2)
                        findViewById<TextView>(R.id.profile3).text = getString(R.string.PROFILE_3)
                        findViewById<TextView>(R.id.profile4).text = getString(R.string.PROFILE_4)
                        findViewById<TextView>(R.id.profile5).text = getString(R.string.PROFILE_5)
                        findViewById<TextView>(R.id.profile6).text = getString(R.string.PROFILE_6)
                        findViewById<TextView>(R.id.profile7).text = getString(R.string.PROFILE_7)
                        findViewById<TextView>(R.id.profile8).text = getString(R.string.PROFILE_8)
                        findViewById<TextView>(R.id.profile9).text = getString(R.string.PROFILE_9)
                        findViewById<TextView>(R.id.profile10).text = getString(R.string.PROFILE_10)
                        findViewById<TextView>(R.id.profile11).text = getString(R.string.PROFILE_11)

                        // Only this branch sets largePhoto. In state "1" the small-slot swaps
                        // start from its initial value.
                        largePhoto = profile2
                        Picasso.with(this@ProfileActivity).load(profile2).into(findViewById<ImageView>(R.id.profile1Value))
                        findViewById<TextView>(R.id.profile2Value).text = (profile3 + "　" + profile4 + "歳")
                        if (profile5 != ""){
                            findViewById<TextView>(R.id.profile3Value).text = (profile5 + "　" + profile6 + "歳")
                        }
                        findViewById<TextView>(R.id.profile4Value).text = NowLocation(profile7,profile8,profile9,profile10, this).check()
                        findViewById<TextView>(R.id.profile5Value).text = profile11
                        findViewById<TextView>(R.id.profile6Value).text = profile12
                    }
                    "3" -> {
                        findViewById<TextView>(R.id.likeStateText).text = getString(R.string.LIKE_STATE_UNJUST)

                        // All eleven rows are hidden. The profile vars are still assigned above
                        // but are never displayed.
                        findViewById<ConstraintLayout>(R.id.profile1Layout).visibility = View.GONE
                        findViewById<ConstraintLayout>(R.id.profile2Layout).visibility = View.GONE
                        findViewById<ConstraintLayout>(R.id.profile3Layout).visibility = View.GONE
                        findViewById<ConstraintLayout>(R.id.profile4Layout).visibility = View.GONE
                        findViewById<ConstraintLayout>(R.id.profile5Layout).visibility = View.GONE
                        findViewById<ConstraintLayout>(R.id.profile6Layout).visibility = View.GONE
                        findViewById<ConstraintLayout>(R.id.profile7Layout).visibility = View.GONE
                        findViewById<ConstraintLayout>(R.id.profile8Layout).visibility = View.GONE
                        findViewById<ConstraintLayout>(R.id.profile9Layout).visibility = View.GONE
                        findViewById<ConstraintLayout>(R.id.profile10Layout).visibility = View.GONE
                        findViewById<ConstraintLayout>(R.id.profile11Layout).visibility = View.GONE

                        findViewById<ImageButton>(R.id.likeButton).setBackgroundResource(R.drawable.ic_like_disable)
                        likeState = "3"
                    }
                }
            }

            // This runs whether or not data arrived, so the first load always dismisses the
            // dialog.
            LoadingDialog.dismiss()
        }

        val returnButton = findViewById<ImageButton>(R.id.returnButton)
        returnButton.setOnClickListener { finish() }

        // The limit button only changes the icons and likeMode on this screen. It sends no
        // request.
        val LimitButton = findViewById<ImageButton>(R.id.limitButton)
        LimitButton.setOnClickListener {
            likeMode = "2"
            LimitButton.setBackgroundResource(R.drawable.ic_limit)

            findViewById<ImageButton>(R.id.likeButton).setBackgroundResource(R.drawable.ic_like)

            findViewById<ImageButton>(R.id.exclusionButton).setBackgroundResource(R.drawable.ic_ban_disable)
            findViewById<ImageButton>(R.id.blockButton).setBackgroundResource(R.drawable.ic_block_disable)
        }

        val ExclusionButton = findViewById<ImageButton>(R.id.exclusionButton)
        ExclusionButton.setOnClickListener {
            val url = sharePreference.getString("util_url","") + "/exclusion/add_exclusion.php"
            LoadingDialog.show()
            Fuel.post(url, listOf("member_ship" to member_data.memberShip, "id" to id)).responseString(Charset.forName("UTF8")) { request, response, result ->
                val (data, err) = result
                if (data != null) {
                    var json = JSONObject(data)
                    LoadingDialog.dismiss()
                    val getExeData = Gson().fromJson<ArrayList<ProfileActivity.ExeExclusion>>(json["data"].toString(), object : TypeToken<ArrayList<ProfileActivity.ExeExclusion>>() {}.type)[0]

                    // Only "success" updates the icons, leaving the exclusion icon as the one
                    // active icon. Any other state leaves them unchanged.
                    if (getExeData.exclusion_state == "success") {
                        findViewById<ImageButton>(R.id.limitButton).setBackgroundResource(R.drawable.ic_limit_disable)
                        findViewById<ImageButton>(R.id.likeButton).setBackgroundResource(R.drawable.ic_like_disable)
                        findViewById<ImageButton>(R.id.exclusionButton).setBackgroundResource(R.drawable.ic_ban)
                        findViewById<ImageButton>(R.id.blockButton).setBackgroundResource(R.drawable.ic_block_disable)
                    }
                }
            }
        }

        val BlockButton = findViewById<ImageButton>(R.id.blockButton)
        BlockButton.setOnClickListener {
            val url = sharePreference.getString("util_url","") + "/block/add_block.php"
            LoadingDialog.show()
            Fuel.post(url, listOf("member_ship" to member_data.memberShip, "id" to id)).responseString(Charset.forName("UTF8")) { request, response, result ->
                val (data, err) = result
                if (data != null) {
                    var json = JSONObject(data)
                    LoadingDialog.dismiss()
                    val getExeData = Gson().fromJson<ArrayList<ProfileActivity.ExeBlock>>(json["data"].toString(), object : TypeToken<ArrayList<ProfileActivity.ExeBlock>>() {}.type)[0]

                    // Only "success" updates the icons, leaving the block icon as the one active
                    // icon. Any other state leaves them unchanged.
                    if (getExeData.block_state == "success") {
                        findViewById<ImageButton>(R.id.limitButton).setBackgroundResource(R.drawable.ic_limit_disable)
                        findViewById<ImageButton>(R.id.likeButton).setBackgroundResource(R.drawable.ic_like_disable)
                        findViewById<ImageButton>(R.id.exclusionButton).setBackgroundResource(R.drawable.ic_ban_disable)
                        findViewById<ImageButton>(R.id.blockButton).setBackgroundResource(R.drawable.ic_block)
                    }
                }
            }
        }

        // A small slot holding "1" or "2" has no photo and shows the man / woman icon instead;
        // any other slot swaps its photo with the large one.
        val partnerSmall1Image = findViewById<CircleImageView>(R.id.partnerSmall1Image)
        partnerSmall1Image.setOnClickListener {
            if (small1Photo != "1" && small1Photo != "2") {
                // Example: with largePhoto "a.jpg" and this slot "b.jpg", a tap leaves largePhoto
                // "b.jpg" and the slot "a.jpg". The large view is reloaded first, and then the
                // slot shows whatever value it received.
                var s = largePhoto
                largePhoto = small1Photo
                small1Photo = s
                Picasso.with(this@ProfileActivity).load(largePhoto).into(findViewById<CircleImageView>(R.id.partnerpLargeImage))

                // The slot can receive "1" or "2" from largePhoto. It then shows the matching
                // icon, and the check above ignores further taps on it.
                when(small1Photo){
                    "1" -> {
                        findViewById<CircleImageView>(R.id.partnerSmall1Image).setImageResource(R.drawable.ic_man)
                    }
                    "2" -> {
                        findViewById<CircleImageView>(R.id.partnerSmall1Image).setImageResource(R.drawable.ic_woman)
                    }
                    else -> {
                        Picasso.with(this@ProfileActivity).load(small1Photo).into(findViewById<CircleImageView>(R.id.partnerSmall1Image))
                    }
                }
            }
        }

        // Slots 2 to 10 repeat slot 1's swap logic, each with its own variable and view.
        val partnerSmall2Image = findViewById<CircleImageView>(R.id.partnerSmall2Image)
        partnerSmall2Image.setOnClickListener {
            if (small2Photo != "1" && small2Photo != "2") {
                var s = largePhoto
                largePhoto = small2Photo
                small2Photo = s
                Picasso.with(this@ProfileActivity).load(largePhoto).into(findViewById<CircleImageView>(R.id.partnerpLargeImage))

                when(small2Photo){
                    "1" -> {
                        findViewById<CircleImageView>(R.id.partnerSmall2Image).setImageResource(R.drawable.ic_man)
                    }
                    "2" -> {
                        findViewById<CircleImageView>(R.id.partnerSmall2Image).setImageResource(R.drawable.ic_woman)
                    }
                    else -> {
                        Picasso.with(this@ProfileActivity).load(small2Photo).into(findViewById<CircleImageView>(R.id.partnerSmall2Image))
                    }
                }
            }
        }

        val partnerSmall3Image = findViewById<CircleImageView>(R.id.partnerSmall3Image)
        partnerSmall3Image.setOnClickListener {
            if (small3Photo != "1" && small3Photo != "2") {
                var s = largePhoto
                largePhoto = small3Photo
                small3Photo = s
                Picasso.with(this@ProfileActivity).load(largePhoto).into(findViewById<CircleImageView>(R.id.partnerpLargeImage))

                when(small3Photo){
                    "1" -> {
                        findViewById<CircleImageView>(R.id.partnerSmall3Image).setImageResource(R.drawable.ic_man)
                    }
                    "2" -> {
                        findViewById<CircleImageView>(R.id.partnerSmall3Image).setImageResource(R.drawable.ic_woman)
                    }
                    else -> {
                        Picasso.with(this@ProfileActivity).load(small3Photo).into(findViewById<CircleImageView>(R.id.partnerSmall3Image))
                    }
                }
            }
        }

        val partnerSmall4Image = findViewById<CircleImageView>(R.id.partnerSmall4Image)
        partnerSmall4Image.setOnClickListener {
            if (small4Photo != "1" && small4Photo != "2") {
                var s = largePhoto
                largePhoto = small4Photo
                small4Photo = s
                Picasso.with(this@ProfileActivity).load(largePhoto).into(findViewById<CircleImageView>(R.id.partnerpLargeImage))

                when(small4Photo){
                    "1" -> {
                        findViewById<CircleImageView>(R.id.partnerSmall4Image).setImageResource(R.drawable.ic_man)
                    }
                    "2" -> {
                        findViewById<CircleImageView>(R.id.partnerSmall4Image).setImageResource(R.drawable.ic_woman)
                    }
                    else -> {
                        Picasso.with(this@ProfileActivity).load(small4Photo).into(findViewById<CircleImageView>(R.id.partnerSmall4Image))
                    }
                }
            }
        }

        val partnerSmall5Image = findViewById<CircleImageView>(R.id.partnerSmall5Image)
        partnerSmall5Image.setOnClickListener {
            if (small5Photo != "1" && small5Photo != "2") {
                var s = largePhoto
                largePhoto = small5Photo
                small5Photo = s
                Picasso.with(this@ProfileActivity).load(largePhoto).into(findViewById<CircleImageView>(R.id.partnerpLargeImage))

                when(small5Photo){
                    "1" -> {
                        findViewById<CircleImageView>(R.id.partnerSmall5Image).setImageResource(R.drawable.ic_man)
                    }
                    "2" -> {
                        findViewById<CircleImageView>(R.id.partnerSmall5Image).setImageResource(R.drawable.ic_woman)
                    }
                    else -> {
                        Picasso.with(this@ProfileActivity).load(small5Photo).into(findViewById<CircleImageView>(R.id.partnerSmall5Image))
                    }
                }
            }
        }

        val partnerSmall6Image = findViewById<CircleImageView>(R.id.partnerSmall6Image)
        partnerSmall6Image.setOnClickListener {
            if (small6Photo != "1" && small6Photo != "2") {
                var s = largePhoto
                largePhoto = small6Photo
                small6Photo = s
                Picasso.with(this@ProfileActivity).load(largePhoto).into(findViewById<CircleImageView>(R.id.partnerpLargeImage))

                when(small6Photo){
                    "1" -> {
                        findViewById<CircleImageView>(R.id.partnerSmall6Image).setImageResource(R.drawable.ic_man)
                    }
                    "2" -> {
                        findViewById<CircleImageView>(R.id.partnerSmall6Image).setImageResource(R.drawable.ic_woman)
                    }
                    else -> {
                        Picasso.with(this@ProfileActivity).load(small6Photo).into(findViewById<CircleImageView>(R.id.partnerSmall6Image))
                    }
                }
            }
        }

        val partnerSmall7Image = findViewById<CircleImageView>(R.id.partnerSmall7Image)
        partnerSmall7Image.setOnClickListener {
            if (small7Photo != "1" && small7Photo != "2") {
                var s = largePhoto
                largePhoto = small7Photo
                small7Photo = s
                Picasso.with(this@ProfileActivity).load(largePhoto).into(findViewById<CircleImageView>(R.id.partnerpLargeImage))

                when(small7Photo){
                    "1" -> {
                        findViewById<CircleImageView>(R.id.partnerSmall7Image).setImageResource(R.drawable.ic_man)
                    }
                    "2" -> {
                        findViewById<CircleImageView>(R.id.partnerSmall7Image).setImageResource(R.drawable.ic_woman)
                    }
                    else -> {
                        Picasso.with(this@ProfileActivity).load(small7Photo).into(findViewById<CircleImageView>(R.id.partnerSmall7Image))
                    }
                }
            }
        }

        val partnerSmall8Image = findViewById<CircleImageView>(R.id.partnerSmall8Image)
        partnerSmall8Image.setOnClickListener {
            if (small8Photo != "1" && small8Photo != "2") {
                var s = largePhoto
                largePhoto = small8Photo
                small8Photo = s
                Picasso.with(this@ProfileActivity).load(largePhoto).into(findViewById<CircleImageView>(R.id.partnerpLargeImage))

                when(small8Photo){
                    "1" -> {
                        findViewById<CircleImageView>(R.id.partnerSmall8Image).setImageResource(R.drawable.ic_man)
                    }
                    "2" -> {
                        findViewById<CircleImageView>(R.id.partnerSmall8Image).setImageResource(R.drawable.ic_woman)
                    }
                    else -> {
                        Picasso.with(this@ProfileActivity).load(small8Photo).into(findViewById<CircleImageView>(R.id.partnerSmall8Image))
                    }
                }
            }
        }

        val partnerSmall9Image = findViewById<CircleImageView>(R.id.partnerSmall9Image)
        partnerSmall9Image.setOnClickListener {
            if (small9Photo != "1" && small9Photo != "2") {
                var s = largePhoto
                largePhoto = small9Photo
                small9Photo = s
                Picasso.with(this@ProfileActivity).load(largePhoto).into(findViewById<CircleImageView>(R.id.partnerpLargeImage))

                when(small9Photo){
                    "1" -> {
                        findViewById<CircleImageView>(R.id.partnerSmall9Image).setImageResource(R.drawable.ic_man)
                    }
                    "2" -> {
                        findViewById<CircleImageView>(R.id.partnerSmall9Image).setImageResource(R.drawable.ic_woman)
                    }
                    else -> {
                        Picasso.with(this@ProfileActivity).load(small9Photo).into(findViewById<CircleImageView>(R.id.partnerSmall9Image))
                    }
                }
            }
        }

        val partnerSmall10Image = findViewById<CircleImageView>(R.id.partnerSmall10Image)
        partnerSmall10Image.setOnClickListener {
            if (small10Photo != "1" && small10Photo != "2") {
                var s = largePhoto
                largePhoto = small10Photo
                small10Photo = s
                Picasso.with(this@ProfileActivity).load(largePhoto).into(findViewById<CircleImageView>(R.id.partnerpLargeImage))

                when(small10Photo){
                    "1" -> {
                        findViewById<CircleImageView>(R.id.partnerSmall10Image).setImageResource(R.drawable.ic_man)
                    }
                    "2" -> {
                        findViewById<CircleImageView>(R.id.partnerSmall10Image).setImageResource(R.drawable.ic_woman)
                    }
                    else -> {
                        Picasso.with(this@ProfileActivity).load(small10Photo).into(findViewById<CircleImageView>(R.id.partnerSmall10Image))
                    }
                }
            }
        }

        val LikeButton = findViewById<ImageButton>(R.id.likeButton)
        LikeButton.setOnClickListener {
            // Taps are ignored while likeState is "3", and that includes the time after a
            // successful like.
            if (likeState != "3") {
                LoadingDialog.show()
                val contextView = findViewById<View>(R.id.profile_component)
                // Only "1" posts add_like. Every other allowed value falls to the remove_like
                // branch.
                if (likeState == "1") {
                    val url = sharePreference.getString("util_url","") + "/like/add_like.php"
                    Fuel.post(url, listOf("member_ship" to member_data.memberShip, "id" to id)).responseString(Charset.forName("UTF8")) { request, response, result ->
                        val (data, err) = result
                        if (data != null) {
                            var json = JSONObject(data)
                            LoadingDialog.dismiss()
                            val getExeData =
                                Gson().fromJson<ArrayList<ProfileActivity.ExeLike>>(
                                    json["data"].toString(),
                                    object :
                                        TypeToken<ArrayList<ProfileActivity.ExeLike>>() {}.type
                                )[0]
                            // Only "success" and an empty like_state produce a message. Any other
                            // value leaves the state and icon as they were and shows nothing.
                            when (getExeData.like_state) {
                                "success" -> {
                                    // After a successful like the state becomes "3", not "2", so
                                    // the like button ignores taps for the rest of this screen.
                                    likeState = "3"
                                    findViewById<ImageButton>(R.id.likeButton).setBackgroundResource(R.drawable.ic_like_disable)

                                    Snackbar.make(contextView, "いいね！しました", Snackbar.LENGTH_SHORT).show()
                                }
                                "" -> {
                                    Snackbar.make(contextView, "エラーです", Snackbar.LENGTH_SHORT).show()
                                }
                            }
                        } else if (err != null) {
                            Snackbar.make(contextView, "エラーです", Snackbar.LENGTH_SHORT).show()
                        }
                    }
                } else {
                    val url = sharePreference.getString("util_url","") + "/like/remove_like.php"
                    Fuel.post(url, listOf("member_ship" to member_data.memberShip, "id" to id)).responseString(Charset.forName("UTF8")) { request, response, result ->
                        val (data, err) = result
                        if (data != null) {
                            var json = JSONObject(data)
                            LoadingDialog.dismiss()
                            val getExeData =
                                Gson().fromJson<ArrayList<ProfileActivity.ExeLike>>(
                                    json["data"].toString(),
                                    object :
                                        TypeToken<ArrayList<ProfileActivity.ExeLike>>() {}.type
                                )[0]
                            when (getExeData.like_state) {
                                "success" -> {
                                    // A successful removal returns the state to "1", so the next
                                    // tap posts add_like again.
                                    likeState = "1"
                                    findViewById<ImageButton>(R.id.likeButton).setBackgroundResource(R.drawable.ic_like)

                                    Snackbar.make(contextView, "いいね！を取り消しました", Snackbar.LENGTH_SHORT).show()
                                }
                                "" -> {
                                    Snackbar.make(contextView, "エラーです", Snackbar.LENGTH_SHORT).show()
                                }
                            }
                        } else if (err != null) {
                            Snackbar.make(contextView, "エラーです", Snackbar.LENGTH_SHORT).show()
                        }
                    }
                }
            }
        }

        val ExchangeButton = findViewById<ImageButton>(R.id.exchangeButton)
        ExchangeButton.setOnClickListener {
            var intent = Intent(this@ProfileActivity, ExchangeActivity::class.java)
            // With CLEAR_TOP, an ExchangeActivity already in the task has the activities above it
            // cleared instead of another copy being stacked on top. In standard launch mode that
            // existing instance is itself recreated.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("id",id)
            startActivity(intent)
        }

    }

    /**
     * Gson fills these properties by matching their names to JSON keys, so renaming a property
     * breaks the mapping. Gson bypasses Kotlin's null checks, so a missing key leaves null in a
     * non-null String.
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
     * Gson fills exclusion_state by name, and the listener compares it with "success".
     */
    data class ExeExclusion(
        val exclusion_state : String
    )

    /**
     * Gson fills block_state by name, and the listener compares it with "success".
     */
    data class ExeBlock(
        val block_state : String
    )

    /**
     * Gson fills like_state by name. Both like requests parse their reply into this class, and
     * only "success" and an empty value are acted on.
     */
    data class ExeLike(
        val like_state : String
    )

}
