/*
 * Shows and edits the signed-in member's profile screen. onCreate posts member_ship to
 * get_profile.php under the util_url preference and passes a progress dialog, the age tables and
 * many mutable holders to GetProfileHandler. The five genre check-state holders and id lists are
 * the same objects later given to SaveClickListener on the update button, so they are the state
 * the load response and the save click share. Each of the eleven photo views opens a picker under
 * its own request code from 1101 to 1111. onActivityResult uses that code to decode the chosen
 * image, downsampled when large, into the matching bitmap field and view.
 */
package xyz.selnedor.royal

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.github.kittinunf.fuel.Fuel
import de.hdodenhof.circleimageview.CircleImageView
import java.io.IOException
import java.nio.charset.Charset
import org.jetbrains.anko.indeterminateProgressDialog
import kotlin.jvm.internal.Ref

class EditActivity : AppCompatActivity() {

    /**
     * Stays null until a photo is picked for request code 1101; onActivityResult assigns it and
     * then shows it in largeImage.
     */
    var bitLarge:Bitmap? = null
    /**
     * bitSmall1 to bitSmall10 follow request codes 1102 to 1111 in order, each paired with the
     * small1Image to small10Image view of the same number.
     */
    var bitSmall1:Bitmap? = null
    var bitSmall2:Bitmap? = null
    var bitSmall3:Bitmap? = null
    var bitSmall4:Bitmap? = null
    var bitSmall5:Bitmap? = null
    var bitSmall6:Bitmap? = null
    var bitSmall7:Bitmap? = null
    var bitSmall8:Bitmap? = null
    var bitSmall9:Bitmap? = null
    var bitSmall10:Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_edit)

        // The util_url entry in this store is the base that the get_profile.php endpoint path is
        // appended to.
        val utilSetting = getSharedPreferences("util_setting", Context.MODE_PRIVATE)

        val setMember = SetMember(this)
        // The selector's memberShip is the only request parameter sent to get_profile.php; the
        // selector itself is also handed to SaveClickListener.
        val selector = setMember.selector()

        // This one dialog instance is shown before the request starts and is passed to both
        // GetProfileHandler and SaveClickListener.
        val dialog = indeterminateProgressDialog(message = "少々お待ちください", title = "NOW LOADING")
        dialog.show()

        // Age labels and the matching ids sent to the server
        val age_name_array = arrayOf(
            "10代（18歳未満と高校生除く）",
            "20代前半",
            "20代後半",
            "30代前半",
            "30代後半",
            "40代前半",
            "40代後半",
            "50代前半",
            "50代後半",
            "60代前半",
            "60代後半",
            "70歳以上"
        )
        // Matched to age_name_array by index, so both arrays must keep the same 12 entries in the
        // same order; for example index 2 pairs the label 20代後半 with the id "25".
        val age_id_array = arrayOf(
            "10",
            "20",
            "25",
            "30",
            "35",
            "40",
            "45",
            "50",
            "55",
            "60",
            "65",
            "70"
        )

        // Ref.ObjectRef is a mutable box, so a value written through element by a handler object
        // is visible to the activity and to the save listener holding the same box. Each of the
        // five genre groups gets a check state starting at "1", a genre name starting empty and
        // two empty lists for checked ids and names.
        val one_check_state = Ref.ObjectRef<String>().apply { element = "1" }
        val one_genre_name  = Ref.ObjectRef<String>().apply { element = "" }
        val one_check_id_array   = arrayListOf<String>()
        val one_check_name_array = arrayListOf<String>()

        val two_check_state = Ref.ObjectRef<String>().apply { element = "1" }
        val two_genre_name  = Ref.ObjectRef<String>().apply { element = "" }
        val two_check_id_array   = arrayListOf<String>()
        val two_check_name_array = arrayListOf<String>()

        val three_check_state = Ref.ObjectRef<String>().apply { element = "1" }
        val three_genre_name  = Ref.ObjectRef<String>().apply { element = "" }
        val three_check_id_array   = arrayListOf<String>()
        val three_check_name_array = arrayListOf<String>()

        val four_check_state = Ref.ObjectRef<String>().apply { element = "1" }
        val four_genre_name  = Ref.ObjectRef<String>().apply { element = "" }
        val four_check_id_array   = arrayListOf<String>()
        val four_check_name_array = arrayListOf<String>()

        val five_check_state = Ref.ObjectRef<String>().apply { element = "1" }
        val five_genre_name  = Ref.ObjectRef<String>().apply { element = "" }
        val five_check_id_array   = arrayListOf<String>()
        val five_check_name_array = arrayListOf<String>()

        // These holders all start empty and are given only to GetProfileHandler; none of them
        // reaches SaveClickListener.
        val unreadExchange = Ref.ObjectRef<String>().apply { element = "" }
        val unreadNews = Ref.ObjectRef<String>().apply { element = "" }
        val largePhoto = Ref.ObjectRef<String>().apply { element = "" }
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
        val possession = Ref.ObjectRef<String>().apply { element = "" }
        val myName = Ref.ObjectRef<String>().apply { element = "" }
        val myAge = Ref.ObjectRef<String>().apply { element = "" }
        val myExpan1 = Ref.ObjectRef<String>().apply { element = "" }
        val myExpan2 = Ref.ObjectRef<String>().apply { element = "" }
        val myExpan3 = Ref.ObjectRef<String>().apply { element = "" }
        val myExpan4 = Ref.ObjectRef<String>().apply { element = "" }
        val myExpan5 = Ref.ObjectRef<String>().apply { element = "" }
        val myComment = Ref.ObjectRef<String>().apply { element = "" }

        val url = "${utilSetting.getString("util_url","")}/edit/get_profile.php"
        val params: MutableMap<String, Any?> = HashMap()
        params["member_ship"] = selector.memberShip
        // Fuel sends the map entries as form parameters, and the reply body is decoded as UTF-8
        // before GetProfileHandler receives it. The handler's argument order (name list before id
        // list for each genre) must match its constructor exactly.
        Fuel.post(url, params.toList())
            .responseString(Charset.forName("UTF8"), GetProfileHandler(this, dialog, unreadExchange, unreadNews,
                one_check_state, one_genre_name, one_check_name_array, one_check_id_array,
                two_check_state, two_genre_name, two_check_name_array, two_check_id_array,
                three_check_state, three_genre_name, three_check_name_array, three_check_id_array,
                four_check_state, four_genre_name, four_check_name_array, four_check_id_array,
                five_check_state, five_genre_name, five_check_name_array, five_check_id_array,
                largePhoto, utilSetting, small1Photo, small2Photo, small3Photo, small4Photo, small5Photo,
                small6Photo, small7Photo, small8Photo, small9Photo, small10Photo,
                possession, myName, myAge, myExpan1, myExpan2, myExpan3, myExpan4, myExpan5, myComment,
                age_id_array, age_name_array))

        // Every navigation button uses NEW_TASK together with CLEAR_TOP, so an instance of the
        // target that is already in the task is brought forward and the activities above it are
        // finished.
        findViewById<ImageButton>(R.id.menuButton).setOnClickListener{
            val menuIntent = Intent(this, MenuActivity::class.java)
            menuIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(menuIntent)
        }
        // Because of CLEAR_TOP without SINGLE_TOP, a standard-mode EditActivity is finished and
        // recreated, which runs onCreate again and re-requests the profile.
        findViewById<ImageButton>(R.id.editButton).setOnClickListener{
            val editIntent = Intent(this, EditActivity::class.java)
            editIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(editIntent)
        }
        findViewById<ImageButton>(R.id.vicinityButton).setOnClickListener{
            val vicinityIntent = Intent(this, VicinityActivity::class.java)
            vicinityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(vicinityIntent)
        }
        findViewById<ImageButton>(R.id.partnerButton).setOnClickListener{
            val partnerIntent = Intent(this, PartnerActivity::class.java)
            partnerIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(partnerIntent)
        }
        findViewById<ImageButton>(R.id.buyButton).setOnClickListener{
            val buyIntent = Intent(this, BuyActivity::class.java)
            buyIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(buyIntent)
        }
        findViewById<ImageButton>(R.id.newsButton).setOnClickListener{
            val newsIntent = Intent(this, NewsActivity::class.java)
            newsIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(newsIntent)
        }
        findViewById<ImageButton>(R.id.likeButton).setOnClickListener{
            val likeIntent = Intent(this, LikeActivity::class.java)
            likeIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(likeIntent)
        }

        // The request code identifies the slot: 1101 is the large image and 1102 to 1111 are
        // small1 to small10. onActivityResult relies on this same numbering.
        findViewById<CircleImageView>(R.id.largeImage).setOnClickListener {
            openImagePicker(1101)
        }
        findViewById<CircleImageView>(R.id.small1Image).setOnClickListener {
            openImagePicker(1102)
        }
        findViewById<CircleImageView>(R.id.small2Image).setOnClickListener {
            openImagePicker(1103)
        }
        findViewById<CircleImageView>(R.id.small3Image).setOnClickListener {
            openImagePicker(1104)
        }
        findViewById<CircleImageView>(R.id.small4Image).setOnClickListener {
            openImagePicker(1105)
        }
        findViewById<CircleImageView>(R.id.small5Image).setOnClickListener {
            openImagePicker(1106)
        }
        findViewById<CircleImageView>(R.id.small6Image).setOnClickListener {
            openImagePicker(1107)
        }
        findViewById<CircleImageView>(R.id.small7Image).setOnClickListener {
            openImagePicker(1108)
        }
        findViewById<CircleImageView>(R.id.small8Image).setOnClickListener {
            openImagePicker(1109)
        }
        findViewById<CircleImageView>(R.id.small9Image).setOnClickListener {
            openImagePicker(1110)
        }
        findViewById<CircleImageView>(R.id.small10Image).setOnClickListener {
            openImagePicker(1111)
        }

        // Focus loss is usually caused by dispatchTouchEvent moving focus to focusLayout; the
        // keyboard is then hidden using the edit field's window token.
        findViewById<EditText>(R.id.nameEdit).onFocusChangeListener = View.OnFocusChangeListener{
            view: View, b: Boolean ->
            if (!b) {
                val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                manager.hideSoftInputFromWindow(view.windowToken,0)
            }
        }

        findViewById<EditText>(R.id.commnetEdit).onFocusChangeListener = View.OnFocusChangeListener{
            view: View, b: Boolean ->
            if (!b) {
                val manager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                manager.hideSoftInputFromWindow(view.windowToken,0)
            }
        }

        // SaveClickListener receives only the check states and id lists, not the genre names or
        // name lists, together with age_id_array, the shared dialog, the settings store and the
        // selector.
        findViewById<ImageButton>(R.id.updateButton).setOnClickListener(SaveClickListener(this, age_id_array,
            one_check_state, one_check_id_array, two_check_state, two_check_id_array,
            three_check_state, three_check_id_array, four_check_state, four_check_id_array,
            five_check_state, five_check_id_array, dialog, utilSetting, selector))

    }

    /**
     * ACTION_OPEN_DOCUMENT is used from API 19 (KITKAT) and ACTION_PICK below it.
     * CATEGORY_OPENABLE limits results to URIs that contentResolver.openInputStream can read,
     * which onActivityResult relies on.
     */
    private fun openImagePicker(requestCode: Int){

        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent(Intent.ACTION_OPEN_DOCUMENT)
        } else {
            Intent(Intent.ACTION_PICK)
        }
        intent.type = "image/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)

        startActivityForResult(intent, requestCode)

    }

    /**
     * Every touch moves focus to focusLayout before normal dispatch, so tapping outside an edit
     * field takes focus away from it and triggers its keyboard-hiding listener.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        findViewById<LinearLayout>(R.id.focusLayout).requestFocus()
        return super.dispatchTouchEvent(ev)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled picker or a result without an Intent leaves every bitmap field and view
        // unchanged.
        if (resultCode != RESULT_OK) return
        if (data == null) return

        // Only the eleven picker codes are handled; any other request code falls through and
        // nothing happens.
        if (requestCode == 1101 ||
            requestCode == 1102 ||
            requestCode == 1103 ||
            requestCode == 1104 ||
            requestCode == 1105 ||
            requestCode == 1106 ||
            requestCode == 1107 ||
            requestCode == 1108 ||
            requestCode == 1109 ||
            requestCode == 1110 ||
            requestCode == 1111) {
            try {

                // The first pass, with inJustDecodeBounds set, reads only the image size and
                // allocates no pixels. It consumes the stream, which is why a second stream is
                // opened for the real decode.
                val oldOptions = BitmapFactory.Options()
                oldOptions.inJustDecodeBounds = true
                var input = contentResolver.openInputStream(data.data!!)
                BitmapFactory.decodeStream(input,null,oldOptions)
                input!!.close()

                input = contentResolver.openInputStream(data.data!!)

                // Each ratio says how many times 500 px fits in that side; for example a 3000x2000
                // image gives photoW 6.0 and photoH 4.0.
                val photoW = oldOptions.outWidth / 500f
                val photoH = oldOptions.outHeight / 500f

                // Downsampling happens only when both sides exceed 1000 px. An image such as
                // 3000x900 gives photoH 1.8, so it is decoded at full size.
                if ((photoW > 2) && (photoH > 2)) {

                    // The smaller ratio is truncated to an integer. Because the loop below keeps
                    // the sample size strictly below it, the shorter side still decodes to more
                    // than 500 px; for 3000x2000 the factor is 4.
                    val scaleFactor:Int = if (photoW < photoH) {
                        photoW.toInt()
                    } else {
                        photoH.toInt()
                    }

                    val options = BitmapFactory.Options()

                    // Largest power of two below the scale factor
                    var i = 2
                    // Worked values: scaleFactor 4 leaves inSampleSize 2, scaleFactor 9 ends at 8,
                    // and scaleFactor 2 never enters the loop, so the default sample size keeps
                    // full resolution. For 3000x2000 the result is 1500x1000.
                    while (i < scaleFactor){
                        options.inSampleSize = i
                        i *= 2
                    }

                    // decodeStream returns null when the stream is not a decodable image, and that
                    // null is stored in the slot's field.
                    when (requestCode) {
                        1101 -> bitLarge = BitmapFactory.decodeStream(input,null,options)
                        1102 -> bitSmall1 = BitmapFactory.decodeStream(input,null,options)
                        1103 -> bitSmall2 = BitmapFactory.decodeStream(input,null,options)
                        1104 -> bitSmall3 = BitmapFactory.decodeStream(input,null,options)
                        1105 -> bitSmall4 = BitmapFactory.decodeStream(input,null,options)
                        1106 -> bitSmall5 = BitmapFactory.decodeStream(input,null,options)
                        1107 -> bitSmall6 = BitmapFactory.decodeStream(input,null,options)
                        1108 -> bitSmall7 = BitmapFactory.decodeStream(input,null,options)
                        1109 -> bitSmall8 = BitmapFactory.decodeStream(input,null,options)
                        1110 -> bitSmall9 = BitmapFactory.decodeStream(input,null,options)
                        1111 -> bitSmall10 = BitmapFactory.decodeStream(input,null,options)
                    }

                }else{

                    when (requestCode) {
                        1101 -> bitLarge = BitmapFactory.decodeStream(input)
                        1102 -> bitSmall1 = BitmapFactory.decodeStream(input)
                        1103 -> bitSmall2 = BitmapFactory.decodeStream(input)
                        1104 -> bitSmall3 = BitmapFactory.decodeStream(input)
                        1105 -> bitSmall4 = BitmapFactory.decodeStream(input)
                        1106 -> bitSmall5 = BitmapFactory.decodeStream(input)
                        1107 -> bitSmall6 = BitmapFactory.decodeStream(input)
                        1108 -> bitSmall7 = BitmapFactory.decodeStream(input)
                        1109 -> bitSmall8 = BitmapFactory.decodeStream(input)
                        1110 -> bitSmall9 = BitmapFactory.decodeStream(input)
                        1111 -> bitSmall10 = BitmapFactory.decodeStream(input)
                    }

                }
                // Only the second stream is closed here; the bounds-pass stream was already closed
                // above.
                input?.close()

                // The view is updated from the field rather than from a local, so it shows
                // whatever the decode just stored, including null.
                when (requestCode) {
                    1101 -> findViewById<CircleImageView>(R.id.largeImage).setImageBitmap(bitLarge)
                    1102 -> findViewById<CircleImageView>(R.id.small1Image).setImageBitmap(bitSmall1)
                    1103 -> findViewById<CircleImageView>(R.id.small2Image).setImageBitmap(bitSmall2)
                    1104 -> findViewById<CircleImageView>(R.id.small3Image).setImageBitmap(bitSmall3)
                    1105 -> findViewById<CircleImageView>(R.id.small4Image).setImageBitmap(bitSmall4)
                    1106 -> findViewById<CircleImageView>(R.id.small5Image).setImageBitmap(bitSmall5)
                    1107 -> findViewById<CircleImageView>(R.id.small6Image).setImageBitmap(bitSmall6)
                    1108 -> findViewById<CircleImageView>(R.id.small7Image).setImageBitmap(bitSmall7)
                    1109 -> findViewById<CircleImageView>(R.id.small8Image).setImageBitmap(bitSmall8)
                    1110 -> findViewById<CircleImageView>(R.id.small9Image).setImageBitmap(bitSmall9)
                    1111 -> findViewById<CircleImageView>(R.id.small10Image).setImageBitmap(bitSmall10)
                }

            }catch(e: OutOfMemoryError){
                val alert = AlertDialog.Builder(this)
                alert.setCancelable(false)
                alert.setMessage("ファイルサイズが大き過ぎます。")
                alert.setPositiveButton("閉じる") { _, _ -> }
                alert.show()
            }catch(e: IOException){
                val alert = AlertDialog.Builder(this)
                alert.setCancelable(false)
                alert.setMessage("読み込めませんでした。")
                alert.setPositiveButton("閉じる") { _, _ -> }
                alert.show()
            }
        }

    }

    /**
     * This class is the JSON shape of one get_profile.php row, which GetProfileHandler reads.
     */
    data class GetProfile(
        val prof_no:String,
        val prof_1:String,
        val prof_2:String,
        val prof_3:String,
        val prof_4:String,
        val prof_5:String,
        val prof_6:String,
        val prof_7:String,
        val prof_8:String,
        val prof_9:String,
        val prof_10:String,
        val prof_11:String
    )

    data class ExeUpdate(
        val update_state:String
    )

}
