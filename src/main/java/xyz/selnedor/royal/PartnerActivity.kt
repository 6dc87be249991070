package xyz.selnedor.royal

import android.annotation.SuppressLint
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import java.nio.charset.Charset
import kotlinx.android.synthetic.main.activity_partner.*
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.textColor

class PartnerActivity : AppCompatActivity() {

    data class GetList(
        val list_no: String,
        val list_1: String,
        val list_2: String,
        val list_3: String,
        val list_4: String,
        val list_5: String,
        val list_6: String,
        val list_7: String,
        val list_8: String,
        val list_9: String
    )

    data class PartnerHolder(
        val partnerProfileImage: CircleImageView,
        val partnerNameText: TextView,
        val partnerProfileText: TextView,
        val partnerDataLayout: LinearLayout,
        val partnerTimeText: TextView,
        val partnerReadText: TextView,
        val partnerMessageText: TextView,
        val listImage: ImageView
    )

    class PartnerClass(
        var classData1: String,
        var classData2: String,
        var classData3: String,
        var classData4: String,
        var classData5: String,
        var classData6: String,
        var classData7: String,
        var classData8: String
    )

    class PartnerAdapter(var context: Context, private var adapterList: ArrayList<PartnerClass>) : BaseAdapter() {

        private val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        override fun getItem(position: Int): Any {
            return adapterList[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getCount(): Int {
            return adapterList.size
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val itemList = adapterList[position]
            val holder: PartnerHolder
            val view: View

            if (convertView == null) {
                view = layoutInflater.inflate(R.layout.custom_listview_1, parent, false)
                holder = PartnerHolder(
                    view.findViewById(R.id.partnerProfileImage),
                    view.findViewById(R.id.partnerNameText),
                    view.findViewById(R.id.partnerProfileText),
                    view.findViewById(R.id.partnerDataLayout),
                    view.findViewById(R.id.partnerTimeText),
                    view.findViewById(R.id.partnerReadText),
                    view.findViewById(R.id.partnerMessageText),
                    view.findViewById(R.id.listImage)
                )
                view.tag = holder
            } else {
                view = convertView
                holder = convertView.tag as PartnerHolder
            }

            holder.partnerDataLayout.visibility = View.VISIBLE
            holder.partnerMessageText.visibility = View.VISIBLE
            holder.listImage.visibility = View.GONE
            // A download still running for a recycled row is cancelled first.
            Picasso.with(context).cancelRequest(holder.partnerProfileImage)
            // "1" / "2" select the default man / woman icon, anything else is an image URL
            when (itemList.classData2) {
                "1" -> holder.partnerProfileImage.setImageResource(R.drawable.ic_man)
                "2" -> holder.partnerProfileImage.setImageResource(R.drawable.ic_woman)
                else -> Picasso.with(context).load(itemList.classData2).into(holder.partnerProfileImage)
            }

            holder.partnerNameText.text = itemList.classData5
            holder.partnerProfileText.text = itemList.classData6
            holder.partnerTimeText.text = itemList.classData3
            when (itemList.classData4) {
                "1" -> {
                    holder.partnerReadText.textColor = ContextCompat.getColor(context, R.color.color_979797)
                    holder.partnerReadText.text = "[既読]"
                }
                else -> {
                    holder.partnerReadText.textColor = ContextCompat.getColor(context, R.color.color_FE1746)
                    holder.partnerReadText.text = "[未読]"
                }
            }
            when (itemList.classData8) {
                "1" -> holder.partnerMessageText.textColor = ContextCompat.getColor(context, R.color.color_979797)
                else -> holder.partnerMessageText.textColor = ContextCompat.getColor(context, R.color.color_000000)
            }
            holder.partnerMessageText.text = itemList.classData7

            return view
        }
    }

    private var dataList = ArrayList<PartnerClass>()
    private var dataView: PartnerAdapter? = null
    private val bannerHandler = Handler()

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_partner)

        val sharedPreferences: SharedPreferences = getSharedPreferences("util_setting", Context.MODE_PRIVATE)
        val data = SetMember(this).selector()
        val dialog: ProgressDialog = this.indeterminateProgressDialog("少々お待ちください", "NOW LOADING")

        dialog.show()

        var unreadNews = "0"
        var unreadExchange = "0"
        var possession = "0"
        var maxPage = "0"
        var nowPage = 1
        var nextFlag = false

        var bannerFlag = "1"
        var bannerTime = "0"
        val bannerImgData = arrayOfNulls<String>(50)
        val bannerUrlData = arrayOfNulls<String>(50)

        val valuesGetPartner = "${sharedPreferences.getString("util_url", "")}/partner/get_list.php"
        val httpValuesGetPartner: MutableMap<String, String> = HashMap()
        httpValuesGetPartner["member_ship"] = data.memberShip
        httpValuesGetPartner["page_now"] = nowPage.toString()
        val httpValuesRequestGetPartner = Fuel.post(valuesGetPartner, httpValuesGetPartner.toList())
        httpValuesRequestGetPartner.responseString(Charset.forName("UTF8")) { _, _, result ->
            when (result) {
                is Result.Failure -> {
                    dialog.dismiss()
                    startActivity(
                        Intent(this@PartnerActivity, FailureActivity::class.java)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                    finish()
                }
                is Result.Success -> {
                    dialog.dismiss()
                    val jsonObject = jacksonObjectMapper()
                    val readPartner: List<GetList> = jsonObject.readValue(result.value)
                    for (getData1 in readPartner) {
                        when (getData1.list_no) {
                            // status row: page count, possession and unread counters
                            "-1" -> {
                                maxPage = getData1.list_1
                                possession = getData1.list_2
                                unreadExchange = getData1.list_3
                                unreadNews = getData1.list_4
                            }
                            else -> when {
                                // "banner0" holds the banner settings, "bannerN" the N-th image and link
                                getData1.list_no.indexOf("banner", 0, false) != -1 -> {
                                    for (i in 0..50) {
                                        if (getData1.list_no == "banner$i") {
                                            if (i == 0) {
                                                bannerFlag = getData1.list_1
                                                bannerTime = getData1.list_2
                                            } else {
                                                bannerImgData[i - 1] = getData1.list_1
                                                bannerUrlData[i - 1] = getData1.list_2
                                            }
                                        }
                                    }
                                }
                                else -> {
                                    val joinText = "${getData1.list_5} ${getData1.list_6} ${getData1.list_7}"
                                    when (getData1.list_1) {
                                        "1" -> dataList.add(
                                            PartnerClass(
                                                getData1.list_no,
                                                getData1.list_1,
                                                getData1.list_2,
                                                getData1.list_3,
                                                getData1.list_4,
                                                joinText,
                                                getData1.list_8,
                                                getData1.list_9
                                            )
                                        )
                                        "2" -> dataList.add(
                                            PartnerClass(
                                                getData1.list_no,
                                                getData1.list_1,
                                                getData1.list_2,
                                                getData1.list_3,
                                                getData1.list_4,
                                                joinText,
                                                getData1.list_8,
                                                getData1.list_9
                                            )
                                        )
                                        else -> dataList.add(
                                            PartnerClass(
                                                getData1.list_no,
                                                "${sharedPreferences.getString(
                                                    "util_path",
                                                    ""
                                                )}${getData1.list_1}",
                                                getData1.list_2,
                                                getData1.list_3,
                                                getData1.list_4,
                                                joinText,
                                                getData1.list_8,
                                                getData1.list_9
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }
                    Thread(Runnable {
                        this.runOnUiThread {
                            when (unreadNews) {
                                "0" -> newsUnreadText.visibility = View.GONE
                                else -> {
                                    newsUnreadText.visibility = View.VISIBLE
                                    newsUnreadText.text = unreadNews
                                }
                            }
                            when (unreadExchange) {
                                "0" -> exchangeUnreadText.visibility = View.GONE
                                else -> {
                                    exchangeUnreadText.visibility = View.VISIBLE
                                    exchangeUnreadText.text = unreadExchange
                                }
                            }
                            possessionText.text = possession
                            dataView = PartnerAdapter(this@PartnerActivity, dataList)
                            partnerList.adapter = dataView
                            // a full page means more entries can be loaded on scroll
                            if (readPartner.size == maxPage.toInt() + 52) {
                                nextFlag = true
                                ++nowPage
                            }
                            when (bannerFlag) {
                                "1" -> bannerLayout.visibility = View.GONE
                                else -> {
                                    bannerLayout.visibility = View.VISIBLE
                                    var bannerNo = 0
                                    var bannerUrl = ""
                                    // rotates the banner image every bannerTime seconds
                                    val bannerRunnable: Runnable = object : Runnable {
                                        override fun run() {
                                            if (bannerNo !in 1..49) bannerNo = 0 else if (bannerImgData[bannerNo].isNullOrEmpty()) bannerNo =
                                                0
                                            bannerUrl = bannerUrlData[bannerNo].orEmpty()
                                            Picasso.with(this@PartnerActivity)
                                                .load("${sharedPreferences.getString("util_path", "")}${bannerImgData[bannerNo]}")
                                                .into(bannerButton)
                                            bannerHandler.postDelayed(this, (bannerTime.toInt() * 1_000).toLong())
                                            bannerNo++
                                        }
                                    }
                                    bannerHandler.post(bannerRunnable)
                                    bannerButton.setOnClickListener(object : View.OnClickListener {
                                        override fun onClick(v: View?) {
                                            when (bannerUrl) {
                                                "" -> {}
                                                else -> {
                                                    val urlIntent = Intent("android.intent.action.VIEW", Uri.parse(bannerUrl))
                                                    startActivity(urlIntent)
                                                }
                                            }
                                        }
                                    })
                                }
                            }
                        }
                    }).start()
                }
            }
        }

        menuButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(
                    Intent(this@PartnerActivity, MenuActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        })

        editButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(
                    Intent(this@PartnerActivity, EditActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        })

        vicinityButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(
                    Intent(this@PartnerActivity, VicinityActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        })

        partnerButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(
                    Intent(this@PartnerActivity, PartnerActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        })

        buyButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                startActivity(
                    Intent(this@PartnerActivity, BuyActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        })

        partnerList.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {}

            @SuppressLint("SetTextI18n")
            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                // load the next page once the end of the list is visible
                if (nextFlag && totalItemCount != 0 && totalItemCount == firstVisibleItem + visibleItemCount) {
                    nextFlag = false
                    dialog.show()
                    val valuesGetPartner2 = "${sharedPreferences.getString("util_url", "")}/partner/get_list.php"
                    val httpValuesGetPartner2: MutableMap<String, String> = HashMap()
                    httpValuesGetPartner2["member_ship"] = data.memberShip
                    httpValuesGetPartner2["page_now"] = nowPage.toString()
                    val httpValuesRequestGetPartner2 = Fuel.post(valuesGetPartner2, httpValuesGetPartner2.toList())
                    httpValuesRequestGetPartner2.responseString(Charset.forName("UTF8")) { _, _, result ->
                        when (result) {
                            is Result.Failure -> {
                                dialog.dismiss()
                                startActivity(
                                    Intent(this@PartnerActivity, FailureActivity::class.java)
                                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                                )
                                finish()
                            }
                            is Result.Success -> {
                                dialog.dismiss()
                                val jsonObject2 = jacksonObjectMapper()
                                val readPartner2: List<GetList> = jsonObject2.readValue(result.value)
                                for (getData2 in readPartner2) {
                                    when (getData2.list_no) {
                                        "-1" -> {
                                            maxPage = getData2.list_1
                                            possession = getData2.list_2
                                            unreadExchange = getData2.list_3
                                            unreadNews = getData2.list_4
                                        }
                                        else -> when {
                                            getData2.list_no.indexOf("banner", 0, false) != -1 -> {}
                                            else -> {
                                                val joinText = "${getData2.list_5} ${getData2.list_6} ${getData2.list_7}"
                                                when (getData2.list_1) {
                                                    "1" -> dataList.add(
                                                        PartnerClass(
                                                            getData2.list_no,
                                                            getData2.list_1,
                                                            getData2.list_2,
                                                            getData2.list_3,
                                                            getData2.list_4,
                                                            joinText,
                                                            getData2.list_8,
                                                            getData2.list_9
                                                        )
                                                    )
                                                    "2" -> dataList.add(
                                                        PartnerClass(
                                                            getData2.list_no,
                                                            getData2.list_1,
                                                            getData2.list_2,
                                                            getData2.list_3,
                                                            getData2.list_4,
                                                            joinText,
                                                            getData2.list_8,
                                                            getData2.list_9
                                                        )
                                                    )
                                                    else -> dataList.add(
                                                        PartnerClass(
                                                            getData2.list_no,
                                                            "${sharedPreferences.getString(
                                                                "util_path",
                                                                ""
                                                            )}${getData2.list_1}",
                                                            getData2.list_2,
                                                            getData2.list_3,
                                                            getData2.list_4,
                                                            joinText,
                                                            getData2.list_8,
                                                            getData2.list_9
                                                        )
                                                    )
                                                }
                                            }
                                        }
                                    }
                                }
                                Thread(Runnable {
                                    this@PartnerActivity.runOnUiThread {
                                        when (unreadNews) {
                                            "0" -> newsUnreadText.visibility = View.GONE
                                            else -> {
                                                newsUnreadText.visibility = View.VISIBLE
                                                newsUnreadText.text = unreadNews
                                            }
                                        }
                                        when (unreadExchange) {
                                            "0" -> exchangeUnreadText.visibility = View.GONE
                                            else -> {
                                                exchangeUnreadText.visibility = View.VISIBLE
                                                exchangeUnreadText.text = unreadExchange
                                            }
                                        }
                                        possessionText.text = possession
                                        dataView?.notifyDataSetChanged()
                                        if (readPartner2.size == maxPage.toInt() + 52) {
                                            nextFlag = true
                                            ++nowPage
                                        }
                                    }
                                }).start()
                            }
                        }
                    }
                }
            }
        })

        partnerList.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                startActivity(
                    Intent(this@PartnerActivity, ExchangeActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("id", dataList[position].classData1)
                )
            }
        }
    }

    override fun onDestroy() {
        // Stops the banner rotation, which would otherwise keep running and holding this screen.
        bannerHandler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
