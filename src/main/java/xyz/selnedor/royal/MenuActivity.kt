/*
 * Builds a menu screen from a list the server returns for the current member's membership value.
 * onCreate posts that value to the stored base URL plus a fixed path. The response callback sorts
 * each JSON row: "-7" and "-8" rows set up a wall image, rows named "banner" plus a number set up
 * a rotating banner, and every other row becomes a MenuClass entry in dataList. The UI step then
 * binds dataList to the ListView through MenuAdapter, shows or hides the wall and banner layouts,
 * and starts the banner runnable on handler, which onDestroy clears. Tapping a row opens an
 * activity chosen by that row's first field.
 */
package xyz.selnedor.royal

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.result.Result
import com.squareup.picasso.Picasso

import java.nio.charset.Charset

import org.jetbrains.anko.indeterminateProgressDialog

class MenuActivity : AppCompatActivity() {

    /**
     * One JSON row from the server. The Jackson Kotlin mapper matches JSON keys to these
     * constructor parameter names, so renaming a property changes which key is read.
     */
    data class GetList (val list_no: String, val list_1: String, val list_2: String)
    /**
     * Holds the three views of one inflated row, stored in the row's tag, so a recycled row skips
     * the findViewById lookups.
     */
    data class MenuHolder (val dateText: TextView, val readText: TextView, val subjectText: TextView)
    /**
     * One menu entry. classData1 takes the row number that the click listener switches on, and
     * classData2 takes the text shown in the row.
     */
    class MenuClass (tempData1: String, tempData2: String) {
        var classData1 = tempData1
        var classData2 = tempData2
    }

    private var dataView: MenuAdapter? = null
    private var dataList: ArrayList<MenuClass> = ArrayList<MenuClass>()
    // Created with the activity, this Handler posts to the main thread, so the banner runnable
    // may touch views directly.
    private val handler = Handler()

    /**
     * Feeds dataList to the ListView. It holds the same ArrayList object it was given, not a copy.
     */
    class MenuAdapter(act: Context, list: ArrayList<MenuClass>): BaseAdapter() {
        var context = act
        private var adapterList = list
        private val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun getItem(position: Int): Any {
            return adapterList[position]
        }

        // Positions double as ids, since the entries carry no id of their own.
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return adapterList.size
        }

        // Reuses convertView when the ListView passes one back, taking the holder from its tag. A
        // new row is inflated with attachToRoot false because the ListView attaches rows itself.
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var myConvertView = convertView
            val rowItems = adapterList[position]
            val listviewholder: MenuHolder

            if (myConvertView == null) {
                myConvertView = layoutInflater.inflate(R.layout.custom_listview_2, parent, false)

                val dateText = myConvertView.findViewById<TextView>(R.id.dateText)
                val readText = myConvertView.findViewById<TextView>(R.id.readText)
                val subjectText = myConvertView.findViewById<TextView>(R.id.subjectText)

                listviewholder = MenuHolder(dateText, readText, subjectText)
                myConvertView.tag = listviewholder
            } else {
                listviewholder = myConvertView.tag as MenuHolder
            }

            // The date and read fields are hidden on every call, recycled or not, so only the
            // subject text shows, filled with the entry's second field.
            listviewholder.dateText.visibility = View.GONE
            listviewholder.readText.visibility = View.GONE
            listviewholder.subjectText.text = rowItems.classData2

            // Non-null in both branches: the view was either just inflated or passed in.
            return myConvertView!!
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu)

        // The base URL and the image path prefix come from this preferences file. With no stored
        // util_url, the request goes to "/menu/get_list.php" alone.
        val utilData = getSharedPreferences("util_setting", Context.MODE_PRIVATE)
        val memberData = SetMember(this).selector()
        // The dialog stays up until the request finishes. Both result branches dismiss it.
        val progress = indeterminateProgressDialog("少々お待ちください", "NOW LOADING")
        progress.show()

        // These defaults stand when the response has no matching row. "1" for wallView and
        // bannerView hides those layouts, and an empty wallUrl makes the wall tap do nothing.
        var wallView = "1"
        var wallUrl = ""
        var wallImg = ""
        var bannerView = "1"
        var bannerTime = "0"
        // Fifty banner slots. A row named bannerN, with N from 1 to 50, fills slot N-1, so banner1
        // lands in slot 0.
        val bannerImg = Array<String?>(50, { null })
        val bannerUrl = Array<String?>(50, { null })

        val url: String = utilData.getString("util_url", "") + "/menu/get_list.php"
        val data = HashMap<String, String>()
        data.put("member_ship", memberData.memberShip)
        // The membership value goes as the one form field, member_ship.
        val request: Request = Fuel.post(url, data.toList())
        // On failure the screen is replaced by FailureActivity and finished. On success the body
        // is parsed and fully sorted before any view is touched.
        request.responseString(Charset.forName("UTF8")) { _, response, result ->
            when (result) {
                is Result.Failure -> {
                    progress.dismiss()
                    val intent = Intent(this, FailureActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                    finish()
                }
                is Result.Success -> {
                    progress.dismiss()
                    val mapper = jacksonObjectMapper()
                    // Reads the body as a JSON array of objects with list_no, list_1 and list_2,
                    // decoded as UTF-8.
                    val callList = mapper.readValue(String(response.data, Charsets.UTF_8), object : TypeReference<List<GetList>>() {})
                    // Rows are checked in order and each falls into exactly one branch. Later
                    // duplicates of -7, -8 or a banner name overwrite earlier ones, while menu
                    // rows keep response order.
                    for (i in callList) {
                        when {
                            i.list_no == "-7" -> wallView = i.list_1
                            i.list_no == "-8" -> {
                                wallUrl = i.list_1
                                wallImg = i.list_2
                            }
                            // Any list_no containing "banner" comes here. Only an exact match to
                            // banner0 through banner50 is stored, so a row like banner51 is
                            // dropped and never becomes a menu row.
                            i.list_no.indexOf("banner") != -1 -> {
                                (0..50)
                                        .filter { i.list_no == "banner" + it }
                                        .forEach {
                                            // banner0 holds settings, not an image: list_1 is the
                                            // show flag and list_2 the number of seconds between
                                            // banner changes.
                                            if (it == 0) {
                                                bannerView = i.list_1
                                                bannerTime = i.list_2
                                            } else {
                                                bannerImg[it - 1] = i.list_1
                                                bannerUrl[it - 1] = i.list_2
                                            }
                                        }
                            }
                            else -> dataList.add(MenuClass(i.list_no, i.list_1))
                        }
                    }
                    //リストアダプター
                    val thread: Thread = Thread {
                        // Every view change below runs on the main thread, after dataList has been
                        // filled.
                        runOnUiThread( {
                            // The adapter is created only here, so the ListView has no rows to tap
                            // until the response has been handled.
                            dataView = MenuAdapter(this, dataList)
                            val listView = findViewById<ListView>(R.id.menuList)
                            listView.adapter = dataView

                            // Any value other than "1" shows the wall. Its image is loaded from
                            // util_path followed by wallImg.
                            when (wallView) {
                                "1" -> findViewById<LinearLayout>(R.id.wallLayout).visibility = View.GONE
                                else -> {
                                    findViewById<LinearLayout>(R.id.wallLayout).visibility = View.VISIBLE
                                    Picasso.with(this)
                                            .load(utilData.getString("util_path", "") + wallImg)
                                            .into(findViewById<ImageButton>(R.id.wallButton))
                                    //ウォールボタン
                                    findViewById<ImageButton>(R.id.wallButton).setOnClickListener(View.OnClickListener {
                                        // An empty wallUrl makes the tap do nothing. Otherwise the
                                        // URL goes to whichever app handles ACTION_VIEW for it.
                                        if (wallUrl.length > 0) {
                                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(wallUrl))
                                            startActivity(intent)
                                        }
                                    })
                                }
                            }

                            // The same rule as the wall: "1" hides the banner, and any other value
                            // starts the rotation.
                            when (bannerView) {
                                "1" -> findViewById<LinearLayout>(R.id.bannerLayout).visibility = View.GONE
                                else -> {
                                    findViewById<LinearLayout>(R.id.bannerLayout).visibility = View.VISIBLE
                                    // count and tmpUrl live outside the runnable, so each run sees
                                    // the previous run's index and the click listener sees the URL
                                    // of the banner now shown.
                                    var count: Int = 0
                                    var tmpUrl = ""
                                    val r: Runnable = object : Runnable {
                                        override fun run() {
                                            // The first run starts from slot 0, and any count
                                            // outside 1..49 or an empty or absent image wraps to
                                            // 0. With images in slots 0-2 and "" in slot 3, the
                                            // rotation shows 0, 1, 2, 0, 1, 2 and so on.
                                            if (count < 1 || count > 49) {
                                                count = 0
                                            } else if (bannerImg[count].isNullOrEmpty()) {
                                                count = 0
                                            }
                                            // tmpUrl changes together with the image, so a tap
                                            // opens the link of the banner on screen. A null slot
                                            // gives an empty URL, which the tap ignores.
                                            tmpUrl = bannerUrl[count].orEmpty()
                                            Picasso.with(this@MenuActivity)
                                                    .load(utilData.getString("util_path", "") + bannerImg[count])
                                                    .into(findViewById<ImageButton>(R.id.bannerButton))
                                            // The next run is queued before count moves on,
                                            // delayed by bannerTime seconds; for example, "5"
                                            // gives 5000 ms.
                                            handler.postDelayed(this, bannerTime.toInt() * 1000.toLong())
                                            count++
                                        }
                                    }
                                    // Posting once, with no delay, shows the first image at once
                                    // rather than after one interval.
                                    handler.post(r)
                                    //バナーボタン
                                    findViewById<ImageButton>(R.id.bannerButton).setOnClickListener(View.OnClickListener {
                                        if (tmpUrl != "") {
                                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(tmpUrl))
                                            startActivity(intent)
                                        }
                                    })
                                }
                            }
                        })
                    }
                    thread.start()
                }
            }
        }

        //戻るボタン
        findViewById<ImageButton>(R.id.returnButton).setOnClickListener(View.OnClickListener {
            finish()
        })

        //リストタップ
        findViewById<ListView>(R.id.menuList).setOnItemClickListener { _, _, position, _ ->
            when (dataList[position].classData1) {
                "-1" -> {
                    val intent = Intent(this, LikeActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                }
                "-2" -> {
                    val intent = Intent(this, ReceptionActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                }
                "-3" -> {
                    val intent = Intent(this, CustomerActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                }
                "-4" -> {
                    val intent = Intent(this, IssueActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                }
                "-5" -> {
                    val intent = Intent(this, HelpActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                }
                "-6" -> {
                    val intent = Intent(this, LeaveActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                }
            }
        }

    }

    override fun onDestroy() {
        // Stops the banner rotation, which would otherwise keep running and holding this screen.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

}
