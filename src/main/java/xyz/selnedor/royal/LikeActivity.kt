/*
 * Fetches a list from the server's like/get_list.php endpoint and shows it in a ListView. onCreate
 * posts the member_ship value, parses the JSON reply into GetList rows, turns each into a
 * LikeClass in dataList and binds LikeAdapter to that same list. dataList is the one state shared
 * by the network callback, the adapter and the item click handler, so rows only appear after a
 * successful reply. Tapping a row opens ProfileActivity with the row's list_no, while a failed
 * request sends the user to FailureActivity.
 */
package xyz.selnedor.royal

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.nio.charset.Charset
import java.util.ArrayList

import org.jetbrains.anko.indeterminateProgressDialog

class LikeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState) // スーパーの呼び出し

        setContentView(R.layout.activity_like) // レイアウトの指定

        // 設定データ取得
        val utilSetting = getSharedPreferences("util_setting", Context.MODE_PRIVATE)

        // データ取得
        val data : SetData = SetMember(this).selector()

        // The dialog is shown before the request starts and is dismissed in both result branches,
        // so it never stays up once the reply arrives.
        val progressDialog = indeterminateProgressDialog("少々お待ちください", "NOW LOADING")
        progressDialog.show()

        // URL作成
        val url : String = utilSetting?.getString("util_url", "") + "/like/get_list.php"

        // データ収集
        val collectData : MutableMap<String, String> = hashMapOf(
            "member_ship" to data.memberShip
        )

        // post
        Fuel.post(url, collectData.toList())
            .responseString(Charset.forName("UTF8")) { _, response, result ->

                when (result) {
                    is Result.Failure -> {
                        progressDialog.dismiss()
                        // The failure screen replaces this one, and finish() removes this activity
                        // from the back stack.
                        val intent = Intent(this, FailureActivity::class.java)
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)
                        finish()
                    }

                    is Result.Success -> {
                        progressDialog.dismiss()

                        // データ情報取得
                        val data = String(response.data, Charsets.UTF_8)

                        // JSONからデータ取得
                        val mapper = jacksonObjectMapper()
                        // The TypeReference keeps the element type List<GetList>, which type
                        // erasure would otherwise lose. readValue throws on malformed JSON, and by
                        // default also on missing or unrecognized keys.
                        val collectData = mapper.readValue<List<GetList>>(
                            data,
                            object : TypeReference<List<GetList>>() {}
                        )

                        // リストへの格納
                        for (getDataList in collectData) {
                            // The three text fields are joined with single spaces, so "a", "b" and
                            // "c" become "a b c".
                            val listStrData = "${getDataList.list_3} ${getDataList.list_4} ${getDataList.list_5}"

                            // The codes "1" and "2" are stored unchanged so that getView can map
                            // them to built-in icons. Any other value is treated as a relative
                            // image path and prefixed with util_path, so prefix P with "x.jpg"
                            // gives "Px.jpg".
                            when(getDataList.list_1){
                                "1" -> dataList.add(LikeClass(getDataList.list_no, getDataList.list_1, getDataList.list_2, listStrData))

                                "2" -> dataList.add(LikeClass(getDataList.list_no, getDataList.list_1, getDataList.list_2, listStrData))

                                else -> dataList.add(LikeClass(getDataList.list_no, utilSetting.getString("util_path", "") + getDataList.list_1, getDataList.list_2, listStrData))
                            }
                        }

                        (Thread {
                            // UIスレッド
                            runOnUiThread {

                                // リスト作成
                                dataView = LikeAdapter(this, dataList)

                                // リスト表示
                                val listView : ListView = findViewById(R.id.likeList)
                                // The adapter holds the same dataList reference, so list positions
                                // match the dataList indices used by the click handler.
                                listView.adapter = dataView
                            }
                        }).start()
                    }
                }
            }

        // ボタンを取得
        val returnButton : ImageButton = findViewById(R.id.returnButton)

        // ボタン押下
        returnButton.setOnClickListener() {
            finish()
        }

        // リスト取得
        val likeListView = findViewById<ListView>(R.id.likeList)

        // 項目押下
        likeListView.setOnItemClickListener { parent, view, position, l ->
            // インテント作成
            val intent = Intent(this, ProfileActivity::class.java)
            // Only the id is passed; ProfileActivity looks up the rest itself.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

            // データ収集
            intent.putExtra("id", dataList[position].classData1)

            // インテント起動
            startActivity(intent)
        }
    }

    // 変数定義
    var dataView : LikeAdapter? = null
    /**
     * This list is filled only in the success callback and never cleared. It stays empty until the
     * reply is parsed.
     */
    var dataList = ArrayList<LikeClass>()

    // クラス定義
    class LikeAdapter(context: Context, adapterList: ArrayList<LikeClass>): BaseAdapter() {
        // The inflater is fetched once in init and reused for every new row.
        private val layoutInflater: LayoutInflater
        private var adapterList = adapterList
        var context : Context = context

        // 初期化
        init {
            layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }

        // サイズ指定
        override fun getCount(): Int {
            // The count tracks the shared list, so it is zero until data is loaded.
            return adapterList.count()
        }

        // アイテム取得
        override fun getItem(position: Int): Any {
            return adapterList[position]
        }

        // アイテムID受け取り
        override fun getItemId(position: Int): Long {
            // There are no stable ids, so the position doubles as the id.
            return position.toLong()
        }

        // ビュー設定
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // This uses the view holder pattern. A new row is inflated and its child views cached
            // in a LikeHolder, while a recycled convertView reuses the holder stored in its tag.
            val view: View?
            val listRowHolder: LikeHolder
            val data = adapterList[position]

            // ビュー初期化
            if (convertView == null) {
                // ビュー作成
                view = layoutInflater.inflate(R.layout.custom_listview_1, parent, false)

                // 要素
                val partnerProfileImage = view.findViewById<CircleImageView>(R.id.partnerProfileImage)

                // 取得
                val partnerNameText = view.findViewById<TextView>(R.id.partnerNameText)
                val partnerProfileText = view.findViewById<TextView>(R.id.partnerProfileText)
                val partnerDataLayout = view.findViewById<LinearLayout>(R.id.partnerDataLayout)
                val partnerTimeText = view.findViewById<TextView>(R.id.partnerTimeText)
                val partnerReadText = view.findViewById<TextView>(R.id.partnerReadText)
                val partnerMessageText = view.findViewById<TextView>(R.id.partnerMessageText)
                val listImage = view.findViewById<ImageView>(R.id.listImage)

                listRowHolder = LikeHolder(partnerProfileImage, partnerNameText, partnerProfileText, partnerDataLayout, partnerTimeText, partnerReadText, partnerMessageText, listImage)
                // Storing the holder in the tag lets recycled rows skip the findViewById lookups.
                view.tag = listRowHolder
            }else {
                view = convertView
                listRowHolder = view.tag as LikeHolder
            }

            // 表示切替
            listRowHolder.partnerDataLayout.visibility = View.GONE
            // The shared row layout also contains data, time, read and message views. These are
            // set on every bind so each row, new or reused, ends up in the same state.
            listRowHolder.partnerMessageText.visibility = View.GONE
            listRowHolder.listImage.visibility = View.VISIBLE

            // 値設定
            // A download still running for a recycled row is cancelled first.
            Picasso.with(context).cancelRequest(listRowHolder.partnerProfileImage)
            // This mirrors the mapping in onCreate. "1" and "2" show local drawables, and any
            // other value is loaded by Picasso as a full image path.
            when (data.classData2){
                "1" -> listRowHolder.partnerProfileImage.setImageResource(R.drawable.ic_man)

                "2" -> listRowHolder.partnerProfileImage.setImageResource(R.drawable.ic_woman)

                else -> Picasso.with(context).load(data.classData2).into(listRowHolder.partnerProfileImage)
            }
            listRowHolder.partnerNameText.text = data.classData3
            listRowHolder.partnerProfileText.text = data.classData4

            // view is assigned in both branches above, so the non-null assertion cannot fail.
            return view!!
        }
    }

    /**
     * This caches one row's child views; only some of them are changed by LikeAdapter.
     */
    data class LikeHolder(
        val partnerProfileImage: CircleImageView,
        val partnerNameText: TextView,
        val partnerProfileText: TextView,
        val partnerDataLayout: LinearLayout,
        val partnerTimeText: TextView,
        val partnerReadText: TextView,
        val partnerMessageText: TextView,
        val listImage: ImageView
    )

    /**
     * classData1 holds list_no (sent as the profile id), classData2 holds the icon code or full
     * image path, classData3 holds the name, and classData4 holds the joined text.
     */
    class LikeClass(tempData1: String, tempData2: String, tempData3: String, tempData4: String) {
        var classData1 = tempData1
        var classData2 = tempData2
        var classData3 = tempData3
        var classData4 = tempData4
    }

    // 取得したデータ一覧クラス
    data class GetList(
        val list_no: String,
        val list_1: String,
        val list_2: String,
        val list_3: String,
        val list_4: String,
        val list_5: String
    )
}
