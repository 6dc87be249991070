/*
 * Shows the member's news list. onCreate posts the member id from SetMember to news/get_list.php
 * under util_url, decodes the JSON reply into NewsClass rows kept in dataList, and binds them
 * through NewsAdapter. Tapping a row opens DetailActivity for that row. The request is
 * asynchronous, so the click listener is attached before any rows exist, and dataList is the one
 * list that both the adapter and the listener index by position.
 */
package xyz.selnedor.royal

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import java.nio.charset.Charset
import org.jetbrains.anko.indeterminateProgressDialog

//お知らせ画面
class NewsActivity : AppCompatActivity() {

    /**
     * Set only once the reply is decoded, and null until then.
     */
    private var dataView: NewsAdapter? = null
    /**
     * Filled from the reply and never cleared here, so a row's position matches its place in the
     * adapter.
     */
    private var dataList: ArrayList<NewsClass> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news)

        val utilSettings = getSharedPreferences("util_setting", Context.MODE_PRIVATE)
        // The member record from SetMember supplies the memberShip value sent with the request.
        val sqliteData = SetMember(this).selector()
        val progress = indeterminateProgressDialog("少々お待ちください", "NOW LOADING")
        // Shown before the request so it covers the whole wait. Both reply branches dismiss it.
        progress.show()

        // An unset util_url gives the relative path "/news/get_list.php".
        val url = utilSettings.getString("util_url", "")
        Fuel.post(url + "/news/get_list.php", listOf("member_ship" to sqliteData.memberShip))
            .responseString(Charset.forName("UTF8")) { _, response, result ->
                when (result) {
                    is Result.Failure -> {
                        // On failure the failure screen replaces this one and the activity is
                        // finished, so back does not return here.
                        progress.dismiss()
                        //エラーが発生した時
                        val intent = Intent(this, FailureActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                        startActivity(intent)
                        finish()
                    }
                    is Result.Success -> {
                        //成功した時
                        progress.dismiss()
                        // The body must be a JSON array of rows: list_no id, list_1 kind, list_2
                        // date, list_3 read flag and list_4 subject.
                        val getList: List<GetList> = jacksonObjectMapper().readValue(
                            String(response.data, Charsets.UTF_8),
                            object : TypeReference<List<GetList>>() {}
                        )
                        // Each reply row maps field for field, from list_no into classData1
                        // through list_4 into classData5.
                        for (i in getList) {
                            dataList.add(NewsClass(i.list_no, i.list_1, i.list_2, i.list_3, i.list_4))
                        }
                        // The adapter is attached on the UI thread, because only that thread may
                        // touch the ListView.
                        Thread {
                            runOnUiThread {
                                dataView = NewsAdapter(this, dataList)
                                findViewById<ListView>(R.id.newsList).adapter = dataView
                            }
                        }.start()
                    }
                }
            }

        //戻るボタンクリック
        findViewById<ImageButton>(R.id.returnButton).setOnClickListener { finish() }

        // A row opens its detail, which needs both the id and the kind.
        findViewById<ListView>(R.id.newsList).onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val intent = Intent(this@NewsActivity, DetailActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.putExtra("id", dataList[position].classData1)
            intent.putExtra("kind", dataList[position].classData2)
            startActivity(intent)
        }
    }

    //リスト格納
    data class GetList(
        val list_no: String,
        val list_1: String,
        val list_2: String,
        val list_3: String,
        val list_4: String
    )

    //ListViewマッピング用
    data class NewsHolder(
        val dateText: TextView,
        val readText: TextView,
        val subjectText: TextView
    )

    /**
     * Reuses row views through a NewsHolder kept in the view tag, so the findViewById lookups run
     * only when a row is first inflated.
     */
    class NewsAdapter(var context: Context, private var adapterList: ArrayList<NewsClass>) : BaseAdapter() {

        private val layoutInflater: LayoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        /**
         * Binds the row at position. A non-null convertView already carries a NewsHolder from an
         * earlier call.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var view = convertView
            val nc: NewsClass = adapterList[position]
            val holder: NewsHolder

            if (view == null) {
                view = layoutInflater.inflate(R.layout.custom_listview_2, parent, false)
                holder = NewsHolder(
                    view.findViewById(R.id.dateText),
                    view.findViewById(R.id.readText),
                    view.findViewById(R.id.subjectText)
                )
                view.tag = holder
            } else {
                // The cast holds because every view this adapter inflates gets its tag set above.
                holder = view.tag as NewsHolder
            }

            holder.dateText.text = nc.classData3
            // "1" is read; anything else is unread, as in the partner list.
            when (nc.classData4) {
                "1" -> {
                    holder.readText.setTextColor(ContextCompat.getColor(context, R.color.color_979797))
                    holder.readText.text = "[既読]"
                }
                else -> {
                    holder.readText.setTextColor(ContextCompat.getColor(context, R.color.color_FE1746))
                    holder.readText.text = "[未読]"
                }
            }
            holder.subjectText.text = nc.classData5

            return view
        }

        override fun getItem(position: Int): Any {
            return adapterList[position]
        }

        /**
         * Ids are simply positions, so they stay stable only while the list is not reordered.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * adapterList is the activity's own dataList instance, so the count follows that list.
         */
        override fun getCount(): Int {
            return adapterList.size
        }
    }

    /**
     * classData1 id, classData2 kind, classData3 date, classData4 read flag, classData5 subject.
     */
    class NewsClass(
        var classData1: String,
        var classData2: String,
        var classData3: String,
        var classData4: String,
        var classData5: String
    )
}
