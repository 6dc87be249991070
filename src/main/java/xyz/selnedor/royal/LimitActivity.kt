/*
 * Loads the lift options for the owner returned by SetMember from the server path under the saved
 * "util_url", shows them in a ListView with the owned points, and sends a lift request for the
 * chosen option against the id passed in the intent. onCreate shows one progress dialog, starts
 * the list request, and wires the return button and the list's item click. The adapter turns each
 * lift button tap into an item click, so one listener handles every row. Network failures go to
 * FailureActivity, and a lift reply leads to the purchase screen, back to the profile, or a plain
 * error dialog.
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
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import java.nio.charset.Charset
import org.jetbrains.anko.indeterminateProgressDialog

class LimitActivity : AppCompatActivity() {
    //任意値の構造体
    data class GetList(
        //機能ID
        val limit_no: String,
        //１欄目
        val limit_1: String,
        //２欄目
        val limit_2: String)
    //解除の際に返されてくる構造体
    data class ExeLift(
        //解除状態
        val lift_state: String)

    //クラスで使用する変数
    lateinit var dataView:LimitAdapter
    /**
     * Filled only by the list request's success callback, in server order, so an index here
     * matches the ListView position that the lift request later reads with dataList[position].
     */
    var dataList=ArrayList<LimitClass>()
    //listview holder
    data class LimitHolder(
        val limitDayText: TextView,
        val limitWordText: TextView,
        val limitPointText: TextView,
        val liftButton: ImageButton)
    //Listview用クラス
    class LimitClass(var classData1:String,var classData2:String,var classData3:String)
    //Listviewアダプタークラス
    class LimitAdapter(var context: Context, private var adapterList: ArrayList<LimitClass>): BaseAdapter() {
        // The inflater is taken once from the context given to the adapter and reused for every
        // new row.
        private val layoutInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        override fun getCount(): Int {
            // The adapter keeps the list reference it is given, so the row count follows whatever
            // that list holds.
            return adapterList.count()
        }
        override fun getItem(position: Int): Any {
            return adapterList[position]
        }
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }
        // Rows are recycled: a new view is inflated only when Android passes no convertView, and
        // otherwise the holder saved in its tag is reused.
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var limitClass=adapterList[position]
            val holder:LimitHolder
            val view:View
            if(convertView==null){
                view=layoutInflater.inflate(R.layout.custom_listview_3,parent,false)
                holder= LimitHolder(
                    view.findViewById(R.id.limitDayText),
                    view.findViewById(R.id.limitWordText),
                    view.findViewById(R.id.limitPointText),
                    view.findViewById(R.id.liftButton)
                )
                // Keeping the holder in the tag lets later binds of a recycled row skip the four
                // findViewById lookups.
                view.tag=holder
            }else{
                view=convertView
                holder=view.tag as LimitHolder
            }
            var limitDayText=""
            // "-" in classData2 means there is no time limit, so the day word is hidden and the
            // unlimited label is shown; a value such as "30" is shown as "30日".
            if(limitClass.classData2!="-"){
                holder.limitWordText.visibility=View.VISIBLE
                limitDayText = limitClass.classData2+"日"
            }else{
                holder.limitWordText.visibility=View.GONE
                limitDayText="無期限"
            }
            holder.limitDayText.text=limitDayText
            // classData3 holds limit_2 from the server and is shown as the point figure for the
            // row.
            holder.limitPointText.text=limitClass.classData3
            // The listener is set again on every bind, so a recycled row reports its current
            // position; performItemClick passes the button itself, which lets the item click
            // handler match R.id.liftButton.
            holder.liftButton.setOnClickListener{
                (parent as ListView).performItemClick(it,position,0)
            }
            return view
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_limit)
        //共有メモリの読み込み
        val pref= getSharedPreferences("util_setting", Context.MODE_PRIVATE)
        //オーナーのデータ取得
        val owner_data=SetMember(this).selector()
        //プログレスの読み込み
        val progress=indeterminateProgressDialog("少々お待ちください","NOW LOADING")
        // The same dialog is reused for the lift request; it is dismissed when each reply
        // arrives, on failure before this screen finishes.
        progress.show()
        //所有PTの変数
        var possession="0"
        //転送されてくるID
        val connect_id=intent.getStringExtra("id")!!
        // The endpoint is built by adding the fixed path to the base URL stored under "util_url".
        var req_url=pref.getString("util_url","")+"/limit/get_list.php"
        // The reply is decoded as UTF-8, and the callback branches on whether the request
        // succeeded or failed.
        Fuel.post(req_url,listOf("member_ship" to owner_data.memberShip)).responseString(Charset.forName("UTF8")){ _,response,result ->
            when(result){
                is Result.Failure -> {
                    // On failure the progress dialog is closed, FailureActivity opens with
                    // CLEAR_TOP and NEW_TASK, and this screen finishes.
                    progress.dismiss()
                    val FailureActivityIntent= Intent(this, FailureActivity::class.java)
                    FailureActivityIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(FailureActivityIntent)
                    finish()
                }
                is Result.Success  -> {
                    //プログレスを閉じる
                    progress.dismiss()
                    //JSONパーサー
                    val mapper = jacksonObjectMapper()
                    //読み込み
                    val obj_list=mapper.readValue<List<GetList>>(String(response.data),object : TypeReference<List<GetList>>(){})
                    //ループで変数に組み込み
                    for(id_list in obj_list){
                        // A row with limit_no "-1" is not an option but carries the owned points
                        // in limit_1; for example, rows ("-1","120",…) and ("3","30","500") give
                        // possession "120" and one list row with 30 days and 500 points.
                        if(id_list.limit_no!="-1"){
                            dataList.add(LimitClass(id_list.limit_no,id_list.limit_1,id_list.limit_2))
                        }else{
                            // If several "-1" rows arrive, the last one read sets the value that
                            // is shown.
                            possession=id_list.limit_1
                        }
                    }
                    // The views are updated through runOnUiThread; dataView is assigned only here,
                    // so it is set only after a successful list reply.
                    Thread{
                        runOnUiThread {
                            findViewById<TextView>(R.id.possessionText).text=possession
                            dataView= LimitAdapter(this,dataList)
                            findViewById<ListView>(R.id.limitList).adapter=dataView
                        }
                    }.start()
                }
            }
        }
        // Returns to ProfileActivity with the same id this screen received, then finishes.
        findViewById<ImageButton>(R.id.returnButton).setOnClickListener {
            val ProfileActivityIntent= Intent(this, ProfileActivity::class.java)
            ProfileActivityIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            ProfileActivityIntent.putExtra("id",connect_id)
            startActivity(ProfileActivityIntent)
            finish()
        }
        // Only taps whose view id is the lift button start a lift, and clicks from any other view
        // fall through the when and do nothing.
        findViewById<ListView>(R.id.limitList).setOnItemClickListener { parent, v, position, id ->
            when(v.id){
                R.id.liftButton->{
                    val builder = AlertDialog.Builder(this)
                    // The dialog cannot be cancelled, so the user must choose one of the two
                    // buttons.
                    builder.setCancelable(false)
                    builder.setMessage("お相手とのやり取りを一定期間無料にしますか？")
                    builder.setNegativeButton("しない") {_, _ -> }
                    builder.setPositiveButton("する") {_, _ ->
                        progress.show()
                        // The request sends the owner's member_ship, the id from the intent, and
                        // the chosen row's classData1 (its limit_no) as "kind".
                        var req_url=pref.getString("util_url","")+"/limit/exe_lift.php"
                        Fuel.post(req_url,listOf("member_ship" to owner_data.memberShip,
                        "id" to connect_id,
                        "kind" to dataList[position].classData1)).responseString(Charset.forName("UTF8")){ _,response,result ->
                            when(result){
                                is Result.Failure -> {
                                    // Same failure path as the list request: close progress, open
                                    // FailureActivity, finish.
                                    progress.dismiss()
                                    val FailureActivityIntent= Intent(this, FailureActivity::class.java)
                                    FailureActivityIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                                    startActivity(FailureActivityIntent)
                                    finish()
                                }
                                is Result.Success  -> {
                                    //プログレスを閉じる
                                    progress.dismiss()
                                    //JSONパーサー
                                    val mapper = jacksonObjectMapper()
                                    //読み込み
                                    val lift=mapper.readValue<ExeLift>(String(response.data),object : TypeReference<ExeLift>(){})
                                    Thread{
                                        runOnUiThread {
                                            // lift_state decides which dialog follows: "FAIL",
                                            // "OK", or any other value.
                                            when (lift.lift_state) {
                                                "FAIL" -> {
                                                    val liftBuilder = AlertDialog.Builder(this)
                                                    liftBuilder.setCancelable(false)
                                                    liftBuilder.setMessage("ポイントが不足しています。")
                                                    // When points are short, the single button opens
                                                    // BuyActivity and finishes this screen; with
                                                    // cancelling turned off, that is the only way out of
                                                    // the dialog.
                                                    liftBuilder.setPositiveButton("PT購入") {_, _ ->
                                                        val BuyActivityIntent= Intent(this, BuyActivity::class.java)
                                                        BuyActivityIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                                                        startActivity(BuyActivityIntent)
                                                        finish()
                                                    }
                                                    liftBuilder.show()
                                                }
                                                "OK" -> {
                                                    var limitTimeText=""
                                                    // The same "-" rule as the rows applies here: "30"
                                                    // becomes "30日間無料", and "-" becomes the permanent
                                                    // label.
                                                    if(dataList[position].classData2!="-"){
                                                        limitTimeText = dataList[position].classData2+"日間無料"
                                                    }else{
                                                        limitTimeText="永久無料"
                                                    }
                                                    val liftBuilder = AlertDialog.Builder(this)
                                                    liftBuilder.setCancelable(false)
                                                    liftBuilder.setMessage("お相手とのやり取りが$limitTimeText"+"になりました。")
                                                    // After a successful lift, closing the dialog
                                                    // returns to the profile for the same id.
                                                    liftBuilder.setPositiveButton("閉じる"){ _,_ ->
                                                        val ProfileActivityIntent= Intent(this, ProfileActivity::class.java)
                                                        ProfileActivityIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                                                        ProfileActivityIntent.putExtra("id",connect_id)
                                                        startActivity(ProfileActivityIntent)
                                                        finish()
                                                    }
                                                    liftBuilder.show()
                                                }
                                                else -> {
                                                    // Any other state shows a failure message, and
                                                    // closing it leaves the user on this screen with the
                                                    // list unchanged.
                                                    val liftBuilder = AlertDialog.Builder(this)
                                                    liftBuilder.setCancelable(false)
                                                    liftBuilder.setMessage("解除出来ませんでした。")
                                                    liftBuilder.setPositiveButton("閉じる") {_, _ -> }
                                                    liftBuilder.show()
                                                }
                                            }
                                        }
                                    }.start()
                                }
                            }
                        }
                    }
                    // The confirmation is shown first; the lift request runs only from its
                    // positive button.
                    builder.show()
                }
            }
        }
    }
}
