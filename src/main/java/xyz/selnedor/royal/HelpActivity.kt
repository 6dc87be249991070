/*
 * Shows a help topic list fetched from a server and opens the matching explanation screen when a
 * topic is tapped. The stored membership value is posted to a path under a base URL kept in
 * preferences, and the JSON array that comes back is parsed into GetList rows. Each row is copied
 * into dataList as a HelpClass and shown through HelpAdapter. The click handler reads the same
 * dataList, so list positions line up with adapter positions. A failed request goes to the failure
 * screen, and the back button returns to the menu.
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
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import java.nio.charset.Charset
import org.jetbrains.anko.indeterminateProgressDialog

//ヘルプ画面
@Suppress("NAME_SHADOWING", "DEPRECATION")
class HelpActivity : AppCompatActivity() {

    private var dataView: HelpAdapter? = null
    /**
     * Filled only on a successful response and handed by reference to the adapter, so an item
     * click at position n reads the same entry the row at n shows.
     */
    private var dataList: ArrayList<HelpClass> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)

        val utilSettings = getSharedPreferences("util_setting", Context.MODE_PRIVATE)
        val sqlite = SetMember(this)
        val sqliteData = sqlite.selector()
        val progress =  indeterminateProgressDialog("少々お待ちください","NOW LOADING")
        progress.show()

        // If no URL was saved the default is empty, and the request is posted to the bare path
        // with no host.
        val url = utilSettings.getString("util_url", "")
        Fuel.post(url + "/help/get_list.php", listOf("member_ship" to sqliteData.memberShip))
            .responseString(Charset.forName("UTF8")) { _, response, result ->
                when (result) {
                    is Result.Failure -> {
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
                        val mapper = jacksonObjectMapper()
                        // The body must be a JSON array of objects with list_no and list_1; with
                        // Jackson's defaults, a missing or extra field makes readValue throw here.
                        val getList: List<GetList> = mapper.readValue(
                            String(response.data, Charsets.UTF_8),
                            object : TypeReference<List<GetList>>() {}
                        )
                        // For example {"list_no":"3","list_1":"Login"} becomes
                        // HelpClass("3","Login"): "3" is what a tap passes on and "Login" is the
                        // text shown.
                        for (i in getList) {
                            dataList.add(
                                HelpClass(
                                    i.list_no,
                                    i.list_1
                                )
                            )
                        }
                        Thread {
                            // The adapter is built and attached on the UI thread because views may
                            // only be touched there.
                            runOnUiThread {
                                dataView = HelpAdapter(this, dataList)
                                val listView = findViewById<ListView>(R.id.helpList)
                                listView.adapter = dataView
                            }
                        }.start()
                    }
                }
            }

        //戻るボタンクリック

        findViewById<ImageButton>(R.id.returnButton).setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View) {
                val intent = Intent(this@HelpActivity, MenuActivity::class.java)
                // Clearing the top lands on an existing menu instance instead of stacking a new
                // one, and finish() drops this screen.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
                finish()
            }
        })

        val helpList = findViewById<ListView>(R.id.helpList)
        helpList.onItemClickListener = object : AdapterView.OnItemClickListener {
            //リストクリック時
            override fun onItemClick(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {

                val intent = Intent(this@HelpActivity, ExplanationActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                // Passes list_no as the "id" extra; this screen is not finished, so going back
                // returns to the list.
                intent.putExtra("id", dataList[position].classData1)
                startActivity(intent)
            }
        }

    }

    //リスト格納
    data class GetList(
        val list_no: String,
        val list_1: String
    )

    //ListViewマッピング用
    data class HelpHolder(
        val dateText: TextView,
        val readText: TextView,
        val subjectText: TextView
    )


    class HelpAdapter(var context: Context, private var adapterList: ArrayList<HelpClass>) : BaseAdapter() {

        private val layoutInflater: LayoutInflater =
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater


        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // 指定番目のデータを取得
            var view = convertView
            // The position comes from the ListView and stays below getCount(), which is the size
            // of this same list.
            val hc: HelpClass = adapterList[position]

            val holder: HelpHolder

            // A new row is inflated and its views looked up once, then stored in the view's tag so
            // recycled rows skip findViewById.
            if (view == null) {
                // 再利用できるViewがない場合は生成
                view = layoutInflater.inflate(R.layout.custom_listview_2, parent, false)

                val dateText = view.findViewById<TextView>(R.id.dateText)
                val readText = view.findViewById<TextView>(R.id.readText)
                val subjectText = view.findViewById<TextView>(R.id.subjectText)

                holder = HelpHolder(dateText, readText, subjectText)

                view.tag = holder
            } else {
                holder = view.tag as HelpHolder
            }

            // Only the subject line is used on this screen, so the date and read fields are hidden
            // on every row, including recycled ones.
            holder.dateText.visibility = View.GONE
            holder.readText.visibility = View.GONE
            holder.subjectText.text = hc.classData2


            return view
        }

        override fun getItem(position: Int): Any {
            return adapterList.get(position)
        }

        override fun getItemId(position: Int): Long {
            // Rows have no stable key, so the position itself serves as the id.
            return position.toLong()
        }

        override fun getCount(): Int {
            return adapterList.size
        }
    }

    /**
     * classData1 holds list_no, which is sent on a tap, and classData2 holds list_1, which is
     * shown as the row text.
     */
    class HelpClass(tempData1: String, tempData2: String) {

        var classData1: String = tempData1
        var classData2: String = tempData2
    }

}
