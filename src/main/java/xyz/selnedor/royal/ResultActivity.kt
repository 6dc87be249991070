/*
 * Shows member search results as a paged list. onCreate reads the search conditions from intent
 * extras and posts them, with the membership and page number, to get_list.php. The JSON reply
 * becomes ResultClass rows in dataList, which ResultAdapter reads directly. When a full page
 * arrives, pageView is switched on; the scroll listener then posts the next page once the bottom
 * is reached and appends to the same list. Any failed request leaves for FailureActivity, and
 * tapping a row opens ProfileActivity with that row's number.
 */
package xyz.selnedor.royal

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import java.nio.charset.Charset
import org.jetbrains.anko.indeterminateProgressDialog

class ResultActivity : AppCompatActivity() {
    /**
     * Shared with ResultAdapter by reference. Rows that either request appends here appear after
     * notifyDataSetChanged, and item clicks index this list by position.
     */
    var dataList = ArrayList<ResultClass>()
    /**
     * Created once, after the first page loads. It stays null until then, so the paging callback
     * calls it through ?.
     */
    var dataView: ResultAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result)

        // Holds the server base URL (util_url), read before each request, and the image path
        // prefix (util_path), read for each image entry.
        val sp = getSharedPreferences("util_setting", Context.MODE_PRIVATE)

        val setMember = SetMember(this)
        val myProfile = setMember.selector()

        // One dialog serves the first load and every later page. It is shown again before each
        // page request and dismissed on both success and failure.
        val dialog = indeterminateProgressDialog("少々お待ちください", "NOW LOADING")
        dialog.show()

        // These locals are captured and changed by both response callbacks and by the scroll
        // listener. pageView stays false until a full page arrives, pageNow is the page to request
        // next, and pageMax holds the count from the server's marker entry.
        var pageView: Boolean = false
        var pageNow = 1
        var pageMax = "0"

        // Every extra must be present, because !! throws if the calling activity left one out. The
        // same ten values are resent unchanged with each page request.
        val getName = intent.getStringExtra("name")!!
        val getGender = intent.getStringExtra("gender")!!
        val getAge = intent.getStringExtra("age")!!
        val getPref = intent.getStringExtra("pref")!!
        val getExpan1 = intent.getStringExtra("expan1")!!
        val getExpan2 = intent.getStringExtra("expan2")!!
        val getExpan3 = intent.getStringExtra("expan3")!!
        val getExpan4 = intent.getStringExtra("expan4")!!
        val getExpan5 = intent.getStringExtra("expan5")!!
        val getSort = intent.getStringExtra("sort")!!

        val urlA = sp.getString("util_url", "")
        val urlB = "$urlA/result/get_list.php"

        // The map becomes a list of name-value pairs sent as the form body of the POST. This first
        // request always asks for page 1.
        Fuel.post(urlB, hashMapOf(
                "member_ship" to myProfile.memberShip,
                "page_now" to pageNow.toString(),
                "name" to getName,
                "gender" to getGender,
                "age" to getAge,
                "pref" to getPref,
                "expan1" to getExpan1,
                "expan2" to getExpan2,
                "expan3" to getExpan3,
                "expan4" to getExpan4,
                "expan5" to getExpan5,
                "sort" to getSort
        ).toList()).responseString(Charset.forName("UTF8")) { _, response, result ->

            when (result) {

                is Result.Failure -> {
                    dialog.dismiss()
                    val intent = Intent(this, FailureActivity::class.java)
                    // CLEAR_TOP removes any activities above an existing FailureActivity, and
                    // finishing this activity takes the result screen off the back stack.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    finish()
                }

                is Result.Success -> {
                    // The dialog is dismissed on success; on failure it is dismissed before the
                    // activity finishes.
                    dialog.dismiss()

                    val mapper = jacksonObjectMapper()
                    // The raw bytes are decoded as UTF-8 and mapped to GetList objects. A body
                    // that is not a JSON array of such objects makes readValue throw.
                    val pack: List<GetList> = mapper.readValue(String(response.data, Charsets.UTF_8), object : TypeReference<List<GetList>>() {})
                    for (entry in pack) {

                        // An entry numbered "-1" carries the page count instead of a member
                        if (entry.list_no == "-1") {
                            // The marker's list_1 must be numeric, because it is later passed to
                            // toInt.
                            pageMax = entry.list_1
                            continue
                        }

                        val age = entry.list_3
                        val gender = entry.list_4
                        val pref = entry.list_5
                        // For example, list_3 "30", list_4 "F" and list_5 "Osaka" give "30 F
                        // Osaka", shown as the second text line of the row.
                        val data = "$age $gender $pref"

                        // "1" and "2" stand for the default icons; anything else is an image path
                        if (entry.list_1 == "1") {
                            dataList.add(ResultClass(entry.list_no, entry.list_1, entry.list_2, data, entry.list_6))
                        } else if (entry.list_1 == "2") {
                            dataList.add(ResultClass(entry.list_no, entry.list_1, entry.list_2, data, entry.list_6))
                        } else {
                            // The stored prefix is joined to list_1, so ResultAdapter receives a
                            // full URL for Picasso instead of an icon code.
                            val path = sp.getString("util_path", "")
                            dataList.add(ResultClass(entry.list_no, "$path${entry.list_1}", entry.list_2, data, entry.list_6))
                        }
                    }

                    val thread = Thread(Runnable {
                        this.runOnUiThread {
                            // The adapter gets the same dataList instance, not a copy, so later
                            // pages only need notifyDataSetChanged.
                            dataView = ResultAdapter(this, dataList)
                            val dataList = findViewById<ListView>(R.id.resultList)
                            dataList.adapter = dataView

                            // Paging turns on only when the reply held as many members as the
                            // marker states. A marker of "20" with 21 entries (20 members plus the
                            // marker) enables it and advances pageNow to 2. A reply of 15 entries
                            // leaves it off, so no further request is made.
                            if (pageMax.toInt() + 1 == pack.size) {
                                pageView = true
                                pageNow++
                            }

                        }
                    })
                    thread.start()
                }
            }
        }


        // Returns to the conditions screen and finishes this one, so the current results are
        // discarded.
        val resultReturnButton = findViewById<ImageButton>(R.id.returnButton)
        resultReturnButton.setOnClickListener {
            val intent = Intent(this, ConditionsActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)
            finish()
        }


        val resultList = findViewById<ListView>(R.id.resultList)
        resultList.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                if (pageView) {
                    // Without this check an empty list would pass the bottom test below, since 0
                    // equals 0 + 0.
                    if (totalItemCount == 0) {
                        return
                    }

                    // Load the next page once the bottom of the list is reached
                    if (totalItemCount == firstVisibleItem + visibleItemCount) {
                        // Cleared before the request so that further scroll events during loading
                        // cannot post the same page again. Only a later full page sets it back to
                        // true.
                        pageView = false
                        dialog.show()

                        val urlA = sp.getString("util_url", "")
                        val urlB = "$urlA/result/get_list.php"

                        // Uses the same form as the first request, but page_now now carries the
                        // value advanced after the previous full page.
                        Fuel.post(urlB, hashMapOf(
                                "member_ship" to myProfile.memberShip,
                                "page_now" to pageNow.toString(),
                                "name" to getName,
                                "gender" to getGender,
                                "age" to getAge,
                                "pref" to getPref,
                                "expan1" to getExpan1,
                                "expan2" to getExpan2,
                                "expan3" to getExpan3,
                                "expan4" to getExpan4,
                                "expan5" to getExpan5,
                                "sort" to getSort
                        ).toList()).responseString(Charset.forName("UTF8")) { _, response, result ->

                            when (result) {

                                is Result.Failure -> {
                                    dialog.dismiss()
                                    val intent = Intent(this@ResultActivity, FailureActivity::class.java)
                                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    startActivity(intent)
                                    finish()
                                }

                                is Result.Success -> {
                                    dialog.dismiss()

                                    val mapper = jacksonObjectMapper()
                                    val pack: List<GetList> = mapper.readValue(String(response.data, Charsets.UTF_8), object : TypeReference<List<GetList>>() {})
                                    // New entries are appended after the existing rows, and the
                                    // marker again overwrites pageMax for this page's check.
                                    for (entry in pack) {

                                        if (entry.list_no == "-1") {
                                            pageMax = entry.list_1
                                            continue
                                        }

                                        val age = entry.list_3
                                        val gender = entry.list_4
                                        val pref = entry.list_5
                                        val data = "$age $gender $pref"

                                        if (entry.list_1 == "1") {
                                            dataList.add(ResultClass(entry.list_no, entry.list_1, entry.list_2, data, entry.list_6))
                                        } else if (entry.list_1 == "2") {
                                            dataList.add(ResultClass(entry.list_no, entry.list_1, entry.list_2, data, entry.list_6))
                                        } else {
                                            val path = sp.getString("util_path", "")
                                            dataList.add(ResultClass(entry.list_no, "$path${entry.list_1}", entry.list_2, data, entry.list_6))
                                        }
                                    }

                                    val thread = Thread(Runnable {
                                        this@ResultActivity.runOnUiThread {
                                            // Redraws the rows from the shared list, which now
                                            // includes this page's entries.
                                            dataView?.notifyDataSetChanged()

                                            // Uses the same full-page test as the first load. A
                                            // shorter page leaves pageView false, so paging ends
                                            // for good.
                                            if (pageMax.toInt() + 1 == pack.size) {
                                                pageView = true
                                                pageNow++
                                            }
                                        }
                                    })
                                    thread.start()
                                }
                            }
                        }
                    }
                }
            }

            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {

            }
        })


        // Looks up the same resultList view as the scroll listener above.
        val resultProfile = findViewById<ListView>(R.id.resultList)
        resultProfile.setOnItemClickListener(object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {

                val intent = Intent(this@ResultActivity, ProfileActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                // classData1 holds list_no, so the profile screen receives the server's member
                // number rather than the row position.
                intent.putExtra("id", dataList[position].classData1)
                startActivity(intent)
            }
        })
    }


    /**
     * Binds ResultClass rows to custom_listview_1 rows, reusing recycled views through a
     * ResultHolder kept in each view's tag.
     */
    class ResultAdapter internal constructor(con: Context, list: ArrayList<ResultClass>): BaseAdapter() {

        private var adapterList = list
        var context = con
        private val layoutInflater: LayoutInflater = con.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        override fun getCount(): Int { return adapterList.size }
        override fun getItem(position: Int): Any { return adapterList[position] }
        /**
         * Rows have no stable id of their own, so the position is returned.
         */
        override fun getItemId(position: Int): Long { return position.toLong() }


        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view: View
            val holder: ResultHolder
            val rc = getItem(position) as ResultClass

            // A new row looks up its child views once and keeps them in the tag, and a recycled
            // row reads them back. This way findViewById runs only when a row is inflated.
            if (convertView == null) {
                view = layoutInflater.inflate(R.layout.custom_listview_1, parent, false)
                val partnerProfileImage = view.findViewById<CircleImageView>(R.id.partnerProfileImage)
                val partnerNameText = view.findViewById<TextView>(R.id.partnerNameText)
                val partnerProfileText = view.findViewById<TextView>(R.id.partnerProfileText)
                val partnerDataLayout = view.findViewById<LinearLayout>(R.id.partnerDataLayout)
                val partnerTimeText = view.findViewById<TextView>(R.id.partnerTimeText)
                val partnerReadText = view.findViewById<TextView>(R.id.partnerReadText)
                val partnerMessageText = view.findViewById<TextView>(R.id.partnerMessageText)
                val listImage = view.findViewById<ImageView>(R.id.listImage)

                holder = ResultHolder(partnerProfileImage, partnerNameText, partnerProfileText, partnerDataLayout, partnerTimeText, partnerReadText, partnerMessageText, listImage)
                view.tag = holder
            } else {
                view = convertView
                holder = convertView.tag as ResultHolder
            }

            // These are set on every bind, so a recycled row shows the same parts whatever its
            // earlier state.
            holder.partnerDataLayout.visibility = View.GONE
            holder.partnerMessageText.visibility = View.VISIBLE
            holder.listImage.visibility = View.VISIBLE

            // The image is always assigned, and a download still running for the row is cancelled,
            // so a recycled row never keeps or later gets the previous member's picture.
            Picasso.with(context).cancelRequest(holder.partnerProfileImage)
            // Codes "1" and "2" select built-in icons. Any other value was prefixed with util_path
            // in onCreate and is loaded from the network.
            if (rc.classData2 == "1") {
                holder.partnerProfileImage.setImageResource(R.drawable.ic_man)
            } else if (rc.classData2 == "2") {
                holder.partnerProfileImage.setImageResource(R.drawable.ic_woman)
            } else {
                Picasso.with(context).load(rc.classData2).into(holder.partnerProfileImage)
            }

            holder.partnerNameText.text = rc.classData3
            holder.partnerProfileText.text = rc.classData4
            // The message line always gets color_000000 here, whatever colour the layout defines.
            holder.partnerMessageText.setTextColor(ContextCompat.getColor(context, R.color.color_000000))
            holder.partnerMessageText.text = rc.classData5
            return view
        }
    }


    /**
     * Keeps a row's child views so that getView can bind without searching the view tree again.
     */
    data class ResultHolder(val partnerProfileImage: CircleImageView, val partnerNameText: TextView, val partnerProfileText: TextView, val partnerDataLayout: LinearLayout, val partnerTimeText: TextView, val partnerReadText: TextView, val partnerMessageText: TextView, val listImage: ImageView)


    /**
     * One result row: classData1 is list_no, classData2 is the icon code or image URL, classData3
     * is list_2, classData4 is the joined list_3, list_4 and list_5 text, and classData5 is
     * list_6.
     */
    class ResultClass internal constructor(tempData1: String, tempData2: String, tempData3: String, tempData4: String, tempData5: String) {
        var classData1 = tempData1
        var classData2 = tempData2
        var classData3 = tempData3
        var classData4 = tempData4
        var classData5 = tempData5
    }


    /**
     * One element of the server's JSON array, which Jackson's Kotlin module binds to the
     * constructor by these property names. An entry with list_no "-1" carries the page count
     * instead of a member.
     */
    data class GetList (val list_no: String, val list_1: String, val list_2: String, val list_3: String, val list_4: String, val list_5: String, val list_6: String)
}
