/*
 * Builds a search-conditions form: it posts the member's membership value to a server address
 * taken from settings, reads back a JSON list of rows, and uses them to fill up to five
 * server-defined extra spinners and a rotating banner next to fixed gender, age, prefecture and
 * sort spinners. Local variables declared in onCreate are shared state: the response callback
 * fills them, and the UI block, the banner timer and the search listener read them later. A failed
 * request sends the user to FailureActivity and closes this screen. Search turns each spinner
 * position into its code and starts ResultActivity with those codes as extras, and onDestroy stops
 * the banner timer.
 */
package xyz.selnedor.royal

import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import androidx.appcompat.app.AppCompatActivity
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.activity_conditions.*
import org.jetbrains.anko.indeterminateProgressDialog
import java.nio.charset.Charset

class ConditionsActivity : AppCompatActivity() {

    /**
     * Created with no looper argument while the activity is built on the main thread, so the
     * banner runnables posted to it run on that thread; onDestroy clears everything queued on it.
     */
    private val handler = Handler()

    //検索項目データクラス
    data class GetItem(
        val item_no: String, val item_1: String, val item_2: String, val item_3: String, val item_4: String
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conditions)

        // This store supplies the server base address under util_url and the banner image prefix
        // under util_path; both read as "" when absent.
        val preferences = getSharedPreferences("util_setting", Context.MODE_PRIVATE)
        // Only its memberShip value is used: it is the single parameter sent with the request
        // below.
        val data = SetMember(this).selector()

        //ここで配列作成
        val dialog = indeterminateProgressDialog("少々お待ちください", "NOW LOADING")
        // Both branches of the response callback dismiss this dialog first, so it stays up only
        // while the request is pending.
        dialog.show()

        // Each text array is paired with the value array below it by index: the spinner shows the
        // text, and search sends the value at the same position, so the two must keep the same
        // length and order.
        val gender_text = arrayOf("", "男性", "女性")
        val gender_value = arrayOf("-", "1", "2")
        val age_text = arrayOf("", "10代（18歳未満と高校生除く）", "20代前半", "20代後半", "30代前半", "30代後半", "40代前半", "40代後半", "50代前半", "50代後半", "60代前半", "60代後半", "70歳以上")
        // For example, age position 3 sends "25" and position 0 sends "-", which is also what
        // search sends for an unset name or hidden extra item.
        val age_value = arrayOf("-", "10", "20", "25", "30", "35", "40", "45", "50", "55", "60", "65", "70")
        val pref_text = arrayOf(
            "", "北海道", "青森", "岩手", "宮城", "秋田", "山形", "福島", "茨城", "栃木", "群馬", "埼玉", "千葉", "東京", "神奈川",
            "山梨", "長野", "新潟", "富山", "石川", "福井", "岐阜", "静岡", "愛知", "三重", "滋賀", "京都", "兵庫", "奈良", "大阪",
            "和歌山", "鳥取", "島根", "岡山", "広島", "山口", "徳島", "香川", "愛媛", "高知", "福岡", "佐賀", "長崎", "熊本", "大分",
            "宮崎", "鹿児島", "沖縄"
        )
        // These codes are not in list order (position 13 sends "001" and position 29 sends "002"),
        // so an entry added to or moved in pref_text must be added to or moved in the same place
        // here.
        val pref_value = arrayOf(
            "-", "003", "004", "005", "006", "007", "008", "009", "010", "011", "012",
            "013", "014", "001", "015", "016", "017", "018", "019", "020", "021", "022",
            "023", "024", "025", "026", "027", "028", "029", "002", "030", "031", "032",
            "033", "034", "035", "036", "037", "038", "039", "040", "041", "042", "043",
            "044", "045", "046", "047"
        )

        // Each extra slot keeps a display flag, a label, option texts and option values. Slot 1 is
        // filled from the row whose item_no is "-1", slot 2 from "-2", and so on. If no row
        // arrives for a slot, its flag stays "1", so it is hidden and search sends "-" for it.
        var expan1_view = "1"
        var expan1_item = ""
        val expan1_text = ArrayList<String>()
        val expan1_value = ArrayList<String>()

        var expan2_view = "1"
        var expan2_item = ""
        val expan2_text = ArrayList<String>()
        val expan2_value = ArrayList<String>()

        var expan3_view = "1"
        var expan3_item = ""
        val expan3_text = ArrayList<String>()
        val expan3_value = ArrayList<String>()

        var expan4_view = "1"
        var expan4_item = ""
        val expan4_text = ArrayList<String>()
        val expan4_value = ArrayList<String>()

        var expan5_view = "1"
        var expan5_item = ""
        val expan5_text = ArrayList<String>()
        val expan5_value = ArrayList<String>()

        val sort_text = arrayOf("登録順", "ログイン順")
        val sort_value = arrayOf("1", "2")

        // banner_view "1" hides the banner; banner_time is the number of seconds between images.
        // The 50 slots hold images and links from rows banner1 to banner50.
        var banner_view = "1"
        var banner_time = "0"
        val banner_img = arrayOfNulls<String>(50)
        val banner_address = arrayOfNulls<String>(50)

        //パラメータにセット
        val param = HashMap<String, Any?>()
        param["member_ship"] = data.memberShip

        val url = preferences.getString("util_url", "") + "/conditions/get_item.php"
        // Sends the parameter map as request parameters, and the callback gets the body decoded as
        // UTF-8. The search and return listeners below are registered right away, so the user can
        // press them before this callback runs.
        Fuel.post(url, param.toList())
            .responseString(Charset.forName("UTF8")) { _, response, result ->
                when (result) {
                    is Result.Failure -> {
                        // On failure, the dialog is closed, FailureActivity opens with the back
                        // stack cleared, and this screen finishes.
                        dialog.dismiss()
                        val intent = Intent(this, FailureActivity::class.java)
                        intent.flags = FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                        finish()
                    }
                    is Result.Success -> {
                        //成功
                        dialog.dismiss()

                        val mapper = jacksonObjectMapper()
                        // Each element must be an object with the five string fields of GetItem. A
                        // body that does not map to that type throws from readValue inside this
                        // callback and is not caught here.
                        val getItemList = mapper.readValue<List<GetItem>>(String(response.data, Charsets.UTF_8), object : TypeReference<List<GetItem>>() {})

                        // Rows go to a slot by item_no: "-1" to "-5" fill the extra slots, and any
                        // id containing "banner" goes to the banner slots. All other rows are
                        // ignored. A repeated id overwrites the flag and label but appends to the
                        // lists, so its options accumulate.
                        getItemList.forEach {
                            if (it.item_no == "-1") {
                                expan1_view = it.item_1
                                expan1_item = it.item_2

                                // Kotlin splits "" into one empty element, so this check keeps an
                                // empty field from adding a single blank option.
                                if (it.item_3 != "") {
                                    // For example, "A#_#_#_#_#B" becomes the two options A and B.
                                    // Texts and values are split separately, so they only line up
                                    // if the server sends them in the same order.
                                    val expan_text = it.item_3.split("#_#_#_#_#")
                                    expan_text.forEach { value ->
                                        expan1_text.add(value)
                                    }
                                }

                                if (it.item_4 != "") {
                                    val expan_value = it.item_4.split("#_#_#_#_#")
                                    expan_value.forEach { no ->
                                        expan1_value.add(no)
                                    }
                                }
                            } else if (it.item_no == "-2") {
                                expan2_view = it.item_1
                                expan2_item = it.item_2

                                if (it.item_3 != "") {
                                    val expan_text = it.item_3.split("#_#_#_#_#")
                                    expan_text.forEach { value ->
                                        expan2_text.add(value)
                                    }
                                }

                                if (it.item_4 != "") {
                                    val expan_value = it.item_4.split("#_#_#_#_#")
                                    expan_value.forEach { no ->
                                        expan2_value.add(no)
                                    }
                                }
                            } else if (it.item_no == "-3") {
                                expan3_view = it.item_1
                                expan3_item = it.item_2

                                if (it.item_3 != "") {
                                    val expan_text = it.item_3.split("#_#_#_#_#")
                                    expan_text.forEach { value ->
                                        expan3_text.add(value)
                                    }
                                }

                                if (it.item_4 != "") {
                                    val expan_value = it.item_4.split("#_#_#_#_#")
                                    expan_value.forEach { no ->
                                        expan3_value.add(no)
                                    }
                                }
                            } else if (it.item_no == "-4") {
                                expan4_view = it.item_1
                                expan4_item = it.item_2

                                if (it.item_3 != "") {
                                    val expan_text = it.item_3.split("#_#_#_#_#")
                                    expan_text.forEach { value ->
                                        expan4_text.add(value)
                                    }
                                }

                                if (it.item_4 != "") {
                                    val expan_value = it.item_4.split("#_#_#_#_#")
                                    expan_value.forEach { no ->
                                        expan4_value.add(no)
                                    }
                                }
                            } else if (it.item_no == "-5") {
                                expan5_view = it.item_1
                                expan5_item = it.item_2

                                if (it.item_3 != "") {
                                    val expan_text = it.item_3.split("#_#_#_#_#")
                                    expan_text.forEach { value ->
                                        expan5_text.add(value)
                                    }
                                }

                                if (it.item_4 != "") {
                                    val expan_value = it.item_4.split("#_#_#_#_#")
                                    expan_value.forEach { no ->
                                        expan5_value.add(no)
                                    }
                                }
                            } else if (it.item_no.indexOf("banner") != -1) {
                                //バナー
                                for (count in 0..50) {
                                    // The loop tries banner0 through banner50 against the id.
                                    // banner0 carries the display flag and interval, and bannerN
                                    // fills slot N-1. An id such as banner51, or banner followed
                                    // by anything else, matches no count and is ignored.
                                    if (it.item_no == ("banner" + count)) {
                                        if (count == 0) {
                                            banner_view = it.item_1
                                            banner_time = it.item_2
                                        } else {
                                            // For example, a row with item_no "banner1" stores its
                                            // image in slot 0 and its link in slot 0.
                                            banner_img[count - 1] = it.item_1
                                            banner_address[count - 1] = it.item_2
                                        }
                                    }
                                }
                            }
                        }

                        // The new thread only hands the block to runOnUiThread, so every view
                        // change below runs on the main thread after the lists above are complete.
                        val thread = Thread(Runnable {
                            //スピナー反映
                            runOnUiThread {
                                // Each fixed spinner starts at position 0, the blank entry that
                                // maps to "-".
                                genderSpinner.adapter = ArrayAdapter(this, R.layout.custom_spinner, gender_text)
                                genderSpinner.setSelection(0)

                                ageSpinner.adapter = ArrayAdapter(this, R.layout.custom_spinner, age_text)
                                ageSpinner.setSelection(0)

                                prefSpinner.adapter = ArrayAdapter(this, R.layout.custom_spinner, pref_text)
                                prefSpinner.setSelection(0)

                                // Any flag other than "1" shows the slot, so "2" and "0" both make
                                // it visible. The search listener reads the selected value only
                                // when the flag is exactly "2".
                                if (expan1_view != "1") {
                                    //表示ON
                                    expan1Text.visibility = View.VISIBLE
                                    expan1Spinner.visibility = View.VISIBLE

                                    expan1Text.text = expan1_item
                                    // The adapter wraps the list filled from the response. If the
                                    // row's third field was empty, the spinner has no entries.
                                    expan1Spinner.adapter = ArrayAdapter(this,
                                        R.layout.custom_spinner,
                                        expan1_text)
                                    expan1Spinner.setSelection(0)
                                } else {
                                    //表示OFF
                                    expan1Text.visibility = View.GONE
                                    expan1Spinner.visibility = View.GONE
                                }

                                if (expan2_view != "1") {
                                    //表示ON
                                    expan2Text.visibility = View.VISIBLE
                                    expan2Spinner.visibility = View.VISIBLE

                                    expan2Text.text = expan2_item
                                    expan2Spinner.adapter = ArrayAdapter(this,
                                        R.layout.custom_spinner,
                                        expan2_text)
                                    expan2Spinner.setSelection(0)
                                } else {
                                    //表示OFF
                                    expan2Text.visibility = View.GONE
                                    expan2Spinner.visibility = View.GONE
                                }

                                if (expan3_view != "1") {
                                    //表示ON
                                    expan3Text.visibility = View.VISIBLE
                                    expan3Spinner.visibility = View.VISIBLE

                                    expan3Text.text = expan3_item
                                    expan3Spinner.adapter = ArrayAdapter(this,
                                        R.layout.custom_spinner,
                                        expan3_text)
                                    expan3Spinner.setSelection(0)
                                } else {
                                    //表示OFF
                                    expan3Text.visibility = View.GONE
                                    expan3Spinner.visibility = View.GONE
                                }

                                if (expan4_view != "1") {
                                    //表示ON
                                    expan4Text.visibility = View.VISIBLE
                                    expan4Spinner.visibility = View.VISIBLE

                                    expan4Text.text = expan4_item
                                    expan4Spinner.adapter = ArrayAdapter(this,
                                        R.layout.custom_spinner,
                                        expan4_text)
                                    expan4Spinner.setSelection(0)
                                } else {
                                    //表示OFF
                                    expan4Text.visibility = View.GONE
                                    expan4Spinner.visibility = View.GONE
                                }

                                if (expan5_view != "1") {
                                    //表示ON
                                    expan5Text.visibility = View.VISIBLE
                                    expan5Spinner.visibility = View.VISIBLE

                                    expan5Text.text = expan5_item
                                    expan5Spinner.adapter = ArrayAdapter(this,
                                        R.layout.custom_spinner,
                                        expan5_text)
                                    expan5Spinner.setSelection(0)
                                } else {
                                    //表示OFF
                                    expan5Text.visibility = View.GONE
                                    expan5Spinner.visibility = View.GONE
                                }

                                // Sort has no blank entry, so position 0 sends "1". Its adapter is
                                // set only here, which is what the search listener's guard relies
                                // on.
                                sortSpinner.adapter = ArrayAdapter(this, R.layout.custom_spinner, sort_text)
                                sortSpinner.setSelection(0)

                                // Only a banner0 row with a flag other than "1" turns the banner
                                // on; otherwise the layout is removed from view.
                                if (banner_view != "1") {
                                    //表示ON
                                    bannerLayout.visibility = View.VISIBLE

                                    //バナータイマー
                                    var count = 0
                                    // The timer and the click listener share count and address:
                                    // count picks the next slot, and address holds the link of the
                                    // image currently shown.
                                    var address = ""

                                    // The runnable reschedules itself on every run, so the
                                    // rotation continues until onDestroy clears the handler.
                                    val timer = object : Runnable {
                                        override fun run() {
                                            // Wrap back to slot 0 when the next slot holds an
                                            // empty string or no row, or count has passed the
                                            // last slot (49).
                                            // For example, with banner1 to banner3 filled and slot
                                            // 3 set to "", the images cycle 0, 1, 2, 0.
                                            if (count in 1..49) {
                                                if (banner_img[count].isNullOrEmpty()) {
                                                    //最初から
                                                    count = 0
                                                }
                                            } else {
                                                //最初から
                                                count = 0
                                            }

                                            // The link always comes from the same slot as the
                                            // image, and a slot with no link gives "", which makes
                                            // taps do nothing.
                                            address = banner_address[count].orEmpty()

                                            // The image location is the util_path prefix followed
                                            // by the slot's image name. Slot 0 is loaded even when
                                            // it is empty, because only slots 1 to 49 are checked.
                                            Picasso.with(this@ConditionsActivity).load(preferences.getString("util_path", "") + banner_img[count]).into(bannerButton)

                                            //次のタイマー
                                            handler.postDelayed(this, (banner_time.toInt() * 1000).toLong())

                                            // The increment happens after the next run is queued.
                                            // That run happens later on the same thread, so it
                                            // sees the new count. banner_time is read in seconds:
                                            // "5" gives a 5000 ms delay, "0" reposts at once, and
                                            // a non-numeric value throws from toInt.
                                            count++
                                        }
                                    }
                                    // The first image is shown immediately; postDelayed then
                                    // spaces out the images that follow.
                                    handler.post(timer)

                                    bannerButton.setOnClickListener {
                                        // Opens the current banner's link with ACTION_VIEW only
                                        // when that slot had a non-empty address.
                                        if (address != "") {
                                            val uri = Uri.parse(address)
                                            val intent = Intent(Intent.ACTION_VIEW, uri)
                                            startActivity(intent)
                                        }
                                    }
                                } else {
                                    //表示OFF
                                    bannerLayout.visibility = View.GONE
                                }
                            }
                        })
                        thread.start()
                    }
                }
            }

        //前画面へ戻る
        returnButton.setOnClickListener {
            // Goes back to VicinityActivity with the back stack cleared, then finishes this
            // screen.
            val intent = Intent(this, VicinityActivity::class.java)
            intent.flags = FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
        }

        //フォーカスが外れたらキーボードを閉じる
        nameEdit.setOnFocusChangeListener { view, b ->
            if (!b) {
                // Hides the keyboard whenever the name field loses focus. dispatchTouchEvent
                // causes this on every touch by moving focus to focusLayout.
                val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                imm.hideSoftInputFromWindow(view.windowToken, 0)
            }
        }

        //検索ボタン
        searchButton.setOnClickListener {
            // The spinners get their entries with the items, so before that there is nothing to search.
            if (sortSpinner.selectedItemPosition < 0) return@setOnClickListener
            // Spinner positions index straight into the value arrays, so position 2 on gender
            // sends "2".
            val gender_sec = gender_value[genderSpinner.selectedItemPosition]
            val age_sec = age_value[ageSpinner.selectedItemPosition]
            val pref_sec = pref_value[prefSpinner.selectedItemPosition]
            val sort_sec = sort_value[sortSpinner.selectedItemPosition]

            val name_sec: String
            // A name of zero length is sent as "-".
            name_sec = if (nameEdit.text.length > 0) {
                nameEdit.text.toString()
            } else {
                "-"
            }

            val expan1_sec: String
            if (expan1_view == "2") {
                // The spinner position indexes the value list, so that list needs at least as many
                // entries as the text list for this to stay in range. Any flag other than "2"
                // sends "-".
                expan1_sec = expan1_value[expan1Spinner.selectedItemPosition]
            } else {
                expan1_sec = "-"
            }

            val expan2_sec: String
            if (expan2_view == "2") {
                expan2_sec = expan2_value[expan2Spinner.selectedItemPosition]
            } else {
                expan2_sec = "-"
            }

            val expan3_sec: String
            if (expan3_view == "2") {
                expan3_sec = expan3_value[expan3Spinner.selectedItemPosition]
            } else {
                expan3_sec = "-"
            }

            val expan4_sec: String
            if (expan4_view == "2") {
                expan4_sec = expan4_value[expan4Spinner.selectedItemPosition]
            } else {
                expan4_sec = "-"
            }

            val expan5_sec: String
            if (expan5_view == "2") {
                expan5_sec = expan5_value[expan5Spinner.selectedItemPosition]
            } else {
                expan5_sec = "-"
            }

            //結果画面へ
            val intent = Intent(this, ResultActivity::class.java)
            // ResultActivity gets exactly these ten string extras. Every key is always present,
            // and "-" marks a condition that was not given.
            intent.flags = FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_NEW_TASK
            intent.putExtra("name", name_sec)
            intent.putExtra("gender", gender_sec)
            intent.putExtra("age", age_sec)
            intent.putExtra("pref", pref_sec)
            intent.putExtra("expan1", expan1_sec)
            intent.putExtra("expan2", expan2_sec)
            intent.putExtra("expan3", expan3_sec)
            intent.putExtra("expan4", expan4_sec)
            intent.putExtra("expan5", expan5_sec)
            intent.putExtra("sort", sort_sec)
            startActivity(intent)
        }
    }

    override fun onDestroy() {
        // Stops the banner rotation, which would otherwise keep running and holding this screen.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    //タップした時にフォーカス
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Every touch first pulls focus to focusLayout, then dispatches the event as normal. This
        // is what takes focus off nameEdit and closes the keyboard.
        focusLayout.requestFocus()

        return super.dispatchTouchEvent(ev)
    }
}
