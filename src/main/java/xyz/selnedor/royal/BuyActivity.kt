/*
 * Builds the in-app currency purchase screen: it posts the member's membership value to the server
 * for the list of items, fills a ListView through BuyAdapter, and runs Google Play Billing
 * purchases started from list taps. Server replies are passed to BuyListHandler and
 * StartReceiptHandler, and row taps go through BuyItemClickListener. Boxed Ref cells and the
 * Handler are shared with those helpers. onPurchasesUpdated stores the receipt and signature in
 * the "util_setting" preferences before consuming the purchase. onStart posts any stored receipt
 * to the server. The BillingClient built in onCreate must exist before any purchase callback and
 * is released in onDestroy.
 */
package xyz.selnedor.royal

import android.content.Context
import android.content.Intent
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

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.github.kittinunf.fuel.Fuel
import com.squareup.picasso.Picasso

import java.nio.charset.Charset

import org.jetbrains.anko.indeterminateProgressDialog
import org.json.JSONObject

import kotlin.jvm.internal.Ref

/**
 * Implements PurchasesUpdatedListener because the BillingClient is built with setListener(this),
 * so every purchase result arrives in onPurchasesUpdated on this activity.
 */
class BuyActivity : AppCompatActivity(), PurchasesUpdatedListener {

    // サーバー応答データ
    data class GetList(
        val list_no: String,
        val list_1: String,
        val list_2: String,
        val list_3: String
    )
    /**
     * Holds the four string fields of a purchase-execution reply; ChkBuy below has the same shape
     * except its state field is check_state.
     */
    data class ExeBuy(
        val buy_state: String,
        val amount: String,
        val product_id: String,
        val possession: String
    )
    data class ChkBuy(
        val check_state: String,
        val amount: String,
        val product_id: String,
        val possession: String
    )
    // 外部変数宣言（メイン）
    lateinit var bc : BillingClient
    private var dataView: BuyAdapter? = null
    var dataList = ArrayList<BuyClass>()
    var checkList = ArrayList<BuyClass>()
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread. It is passed to BuyListHandler, and onDestroy clears everything queued on
     * it.
     */
    private val handler = Handler()

    //画面起動処理（画面生成）
    override fun onCreate(savedInstanceState: Bundle?) {
        //画面生成
        super.onCreate(savedInstanceState)
        // Must run before any findViewById call below, or those lookups find no views.
        setContentView(R.layout.activity_buy)
        //共有変数読込
        val sh_setting = getSharedPreferences("util_setting", Context.MODE_PRIVATE)
        //プロフィール読込
        val myProfile = SetMember(this).selector()
        //ローディング画面表示
        val progressDialog = indeterminateProgressDialog("少々お待ちください", "NOW LOADING")
        // Stays on screen while get_list.php is in flight; the dialog object is handed to
        // BuyListHandler and BuyItemClickListener.
        progressDialog.show()

        //外部変数代入
        bc = BillingClient.newBuilder(this)
            .setListener(this)
            .enablePendingPurchases()
            .build()

        //内部変数宣言
        val possession = Ref.ObjectRef<String>().apply { element = "0" }
        // Ref.ObjectRef boxes let a value be replaced later while every holder keeps the same
        // cell. For example, possession goes to both BuyListHandler and BuyItemClickListener, so a
        // value written by one is read by the other. All start as "0" except bannerView, which
        // starts as "1".
        val unreadExchange = Ref.ObjectRef<String>().apply { element = "0" }
        val unreadNews = Ref.ObjectRef<String>().apply { element = "0" }
        val bannerView = Ref.ObjectRef<String>().apply { element = "1" }
        val bannerTime = Ref.ObjectRef<String>().apply { element = "0" }
        // Fixed-size arrays of 50 slots, each starting as null, shared with BuyListHandler.
        val bannerImgData = arrayOfNulls<String>(50)
        val bannerUrlData = arrayOfNulls<String>(50)

        //スクロールビュー更新イベント（サーバーダウンロード＞データ格納＞スクロールビュー更新）
        run {
            // The base URL comes from the "util_url" preference, so the server address is set
            // outside this screen.
            val getUrl = sh_setting.getString("util_url", "") + "/buy/get_list.php"
            val getParams = HashMap<String, Any?>()
            getParams["member_ship"] = myProfile.memberShip
            // Fuel sends the POST asynchronously and decodes the reply as UTF-8 before calling
            // BuyListHandler, so onCreate returns before the list is filled.
            Fuel.post(getUrl, getParams.toList()).responseString(Charset.forName("UTF8"), BuyListHandler(
                this, progressDialog, possession, unreadExchange, unreadNews, bannerView, bannerTime,
                bannerImgData, bannerUrlData, sh_setting, handler))
        }

        //メニューボタンイベント
        run {
            // Every navigation button uses NEW_TASK|CLEAR_TOP, so if the target activity is
            // already in the task, the activities above it are closed instead of a second copy
            // being stacked.
            findViewById<ImageButton>(R.id.menuButton).setOnClickListener {
                // 画面遷移
                val intent = Intent(this@BuyActivity, MenuActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
            }
        }
        //編集ボタンイベント
        run {
            findViewById<ImageButton>(R.id.editButton).setOnClickListener {
                // 画面遷移
                val intent = Intent(this@BuyActivity, EditActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
            }
        }
        //近辺ボタンイベント
        run {
            findViewById<ImageButton>(R.id.vicinityButton).setOnClickListener {
                // 画面遷移
                val intent = Intent(this@BuyActivity, VicinityActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
            }
        }
        //パートナーボタンイベント
        run {
            findViewById<ImageButton>(R.id.partnerButton).setOnClickListener {
                // 画面遷移
                val intent = Intent(this@BuyActivity, PartnerActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
            }
        }
        //購入ボタンイベント
        run {
            // Targets BuyActivity itself; with CLEAR_TOP and no SINGLE_TOP flag, a standard-mode
            // instance is finished and recreated, which runs onCreate again and refetches the
            // list.
            findViewById<ImageButton>(R.id.buyButton).setOnClickListener {
                // 画面遷移
                val intent = Intent(this@BuyActivity, BuyActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
            }
        }

        //画面項目イベント
        run {
            // 内部変数宣言
            val listView = findViewById<ListView>(R.id.buyList)
            // A single item listener serves every row; the adapter's buttons forward their taps to
            // it through performItemClick.
            listView.onItemClickListener = BuyItemClickListener(this, progressDialog, sh_setting, myProfile, possession)
        }
    }

    //画面起動時処理
    override fun onStart() {
        //画面再起動
        super.onStart()
        //共有変数読込
        val sharedSetting = getSharedPreferences("util_setting", Context.MODE_PRIVATE)
        //プロフィール読込
        val setMember = SetMember(this)
        val myProfile = setMember.selector()
        //ローディング画面表示
        val progressDialog = indeterminateProgressDialog("少々お待ちください", "NOW LOADING")
        // Dismissed at once so the dialog appears only when the branch below finds a stored
        // receipt and calls show().
        progressDialog.dismiss()

        //サーバー処理確認処理
        run {
            // getString with a non-null default returns a non-null String here, which is what the
            // !! relies on.
            val downReceipt = sharedSetting.getString("receipt", "")!!
            val downSignature = sharedSetting.getString("signature", "")!!

            // A non-empty stored receipt means onPurchasesUpdated saved a purchase, so it is
            // resent each time the screen starts; an empty one skips the request.
            when(downReceipt.length > 0) {
                true -> {
                    progressDialog.show()

                    val chkUrl = sharedSetting.getString("util_view", "") + "/exe_buy.php"
                    val chkParams = HashMap<String, Any?>()
                    chkParams["member_ship"] = myProfile.memberShip
                    chkParams["receipt"] = downReceipt
                    chkParams["signature"] = downSignature
                    // StartReceiptHandler receives the preferences and the dialog along with the
                    // server's reply.
                    Fuel.post(chkUrl, chkParams.toList()).responseString(Charset.forName("UTF8"), StartReceiptHandler(this, progressDialog, sharedSetting))
                }
                false -> {}
            }
        }
    }

    //購入時処理
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // 内部変数宣言
        when (billingResult.responseCode) {
            /*
            * 購入成功後のコード
            */
            BillingClient.BillingResponseCode.OK -> {
                // An OK result can arrive with a null list; then there is nothing to record or
                // consume.
                if (purchases == null) return

                // Each purchase is handled on its own: any state other than PENDING is stored and
                // consumed, while PENDING only shows a notice and is neither stored nor consumed.
                for (purchase in purchases) {
                    /*
                    * 保留中以外は購入完了として処理
                    */
                    if (purchase.purchaseState != Purchase.PurchaseState.PENDING) {
                        // 課金完了時に値を取得する
                        val sharedPurchase = getSharedPreferences("util_setting", Context.MODE_PRIVATE)
                        // The receipt and signature are saved before consuming, so onStart can
                        // resend them to the server if this screen is closed before exe_buy.php
                        // answers.
                        sharedPurchase.edit().putString("receipt", purchase.originalJson).apply()
                        // Both keys are written with apply(), which updates the in-memory
                        // preferences at once and saves to disk in the background.
                        sharedPurchase.edit().putString("signature", purchase.signature).apply()
                        // プロファイルの読み込み
                        val setMember = SetMember(this)
                        val myProfile = setMember.selector()
                        // ローディングダイアログ生成
                        val progressDialog = indeterminateProgressDialog("少々お待ちください", "NOW LOADING")
                        // The dismissed dialog is handed to PurchaseConsumeListener along with the
                        // preferences and profile.
                        progressDialog.dismiss()
                        // 課金を消費する処理
                        val consumeParams = ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                            .build()
                        val listener = PurchaseConsumeListener(this, sharedPurchase, progressDialog, myProfile)
                        // Consuming tells Play the item was used up, which lets the same product
                        // be bought again. The result arrives asynchronously in
                        // PurchaseConsumeListener.
                        bc.consumeAsync(consumeParams, listener)
                    } else {
                        /*
                        * 未完了の処理
                        */
                        val builder = AlertDialog.Builder(this)
                        builder.apply {
                            setCancelable(false)
                            setMessage("購入はまだ完了していません。\nお支払い完了後、ポイントが反映されます。")
                            setPositiveButton("閉じる") { _, _ -> }
                        }
                        builder.show()
                    }
                }
            }

            /*
            * キャンセル時の処理
            */
            BillingClient.BillingResponseCode.USER_CANCELED -> {
                // Only OK and USER_CANCELED are handled; any other response code leaves the screen
                // unchanged with no message.
                val builder = AlertDialog.Builder(this)
                builder.apply {
                    setCancelable(false)
                    setMessage("購入をキャンセルしました。")
                    setPositiveButton("閉じる") { _, _ -> }
                }
                builder.show()
            }
        }
    }

    //画面終了処理
    override fun onDestroy() {
        // Releases the billing client built in onCreate and stops the banner rotation before the
        // activity is torn down.
        bc.endConnection()
        // Passing null removes every pending callback and message on this Handler, so nothing
        // posted through it runs after teardown.
        handler.removeCallbacksAndMessages(null)

        super.onDestroy()
    }

    //アイテムビュークラス
    class BuyClass(tempData1: String, tempData2: String, tempData3: String, tempData4: String, tempData5: SkuDetails?){
        /**
         * Row type code read by getView: "999", "200" and "020" each pick a layout, and any other
         * value falls to the overview text row.
         */
        var classData1: String
        /**
         * In "020" rows this is the product id that picks the background image; in overview rows
         * it is the text shown.
         */
        var classData2: String
        var classData3: String
        /**
         * Image location loaded by Picasso for "200" rows.
         */
        var classData4: String
        /**
         * Nullable Play product details stored with the row.
         */
        var classData5: SkuDetails?
        init {
            this.classData1 = tempData1
            this.classData2 = tempData2
            this.classData3 = tempData3
            this.classData4 = tempData4
            this.classData5 = tempData5
        }
    }

    //アイテムホルダー
    data class BuyHolder(
        val overviewLayout: LinearLayout,
        val overviewText: TextView,
        val wallLayout: LinearLayout,
        val wallButton: ImageButton,
        val buyLayout: LinearLayout,
        val exeBuyButton: ImageButton,
        val chkBuyButton: ImageButton
    )

    //内部アダプタークラス定義
    class BuyAdapter(context: Context, adapterList: ArrayList<BuyClass>)
        : BaseAdapter() {
        //内部変数宣言（クラス専用）
        var context: Context = context
        private var adapterList: ArrayList<BuyClass>
        private val layoutInflater: LayoutInflater
        init {
            this.context = context
            this.adapterList = adapterList
            // The inflater is fetched once per adapter and reused for every new row.
            layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        }

        //リストサイズ
        override fun getCount(): Int {
            // Row count always matches the list passed in; the adapter keeps a reference to it
            // rather than a copy.
            return adapterList.size
        }

        //リストアイテム取得
        override fun getItem(position: Int): Any {
            return adapterList[position]
        }

        //リストアイテムID取得
        override fun getItemId(position: Int): Long {
            // The position doubles as the id, which is why performItemClick passes 0 yet the
            // listener can still use the position.
            return position.toLong()
        }

        //リスト描画処理
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            // 内部変数宣言
            val buyClass = adapterList[position]
            val listHolder: BuyHolder
            var listView = convertView

            // リストが表示されていない場合（初回処理）
            if (listView == null) {
                // Passing parent with attachToRoot false gives the row the ListView's layout
                // params without adding it to the parent; the ListView adds it itself.
                listView = layoutInflater.inflate(R.layout.custom_listview_5, parent, false)
                val overviewLayout: LinearLayout = listView.findViewById(R.id.overviewLayout)
                val overviewText: TextView = listView.findViewById(R.id.overviewText)
                val wallLayout: LinearLayout = listView.findViewById(R.id.wallLayout)
                val wallButton: ImageButton = listView.findViewById(R.id.wallButton)
                val buyLayout: LinearLayout = listView.findViewById(R.id.buyLayout)
                val exeBuyButton: ImageButton = listView.findViewById(R.id.exeBuyButton)
                val chkBuyButton: ImageButton = listView.findViewById(R.id.chkBuyButton)

                // ホルダーに表示コンポーネントを登録
                listHolder = BuyHolder(
                    overviewLayout,
                    overviewText,
                    wallLayout,
                    wallButton,
                    buyLayout,
                    exeBuyButton,
                    chkBuyButton
                )

                // リストにホルダーを追加
                listView.tag = listHolder

            // リストが表示済みの場合（スクロール時の処理・使いまわし）
            } else {
                // A recycled row already holds its views in the tag, so the findViewById lookups
                // are skipped.
                listHolder = listView.tag as BuyHolder
            }

            // ホルダーから表示コンポーネントを呼び出し
            val overviewLayout = listHolder.overviewLayout
            val overviewText = listHolder.overviewText
            val wallLayout = listHolder.wallLayout
            val wallButton = listHolder.wallButton
            val buyLayout = listHolder.buyLayout
            val exeBuyButton = listHolder.exeBuyButton
            val chkBuyButton = listHolder.chkBuyButton

            // 振る舞いルールでアイテムを表示
            when (buyClass.classData1) {
                /*
                * 999の場合（1行テキスト）の処理
                */
                "999" -> {
                    // Every branch sets all four visibilities because a recycled row keeps
                    // whatever was shown for its previous position.
                    overviewLayout.visibility = View.GONE
                    wallLayout.visibility = View.GONE
                    buyLayout.visibility = View.GONE
                    // The button forwards its tap with the current position, so the activity's
                    // item listener handles it; the cast assumes the adapter is attached to a
                    // ListView.
                    chkBuyButton.visibility = View.VISIBLE

                    // アイテムクリック処理の呼出
                    chkBuyButton.setOnClickListener { (parent as ListView).performItemClick(it, position, 0) }
                }
                /*
                * 200の場合（WallPaper）の処理
                */
                "200" -> {
                    overviewLayout.visibility = View.GONE
                    wallLayout.visibility = View.VISIBLE
                    buyLayout.visibility = View.GONE
                    chkBuyButton.visibility = View.GONE

                    // Picasso loads the image asynchronously into wallButton.
                    Picasso.with(context).load(buyClass.classData4).into(wallButton)

                    // アイテムクリック処理の呼出
                    wallButton.setOnClickListener { (parent as ListView).performItemClick(it, position, 0) }
                }
                /*
                * 020の場合（購入欄）の処理
                */
                "020" -> {
                    overviewLayout.visibility = View.GONE
                    wallLayout.visibility = View.GONE
                    buyLayout.visibility = View.VISIBLE
                    chkBuyButton.visibility = View.GONE

                    // Maps each known product id to its price banner; an id not listed leaves the
                    // background unchanged.
                    when(buyClass.classData2) {
                        "product00250" -> buyLayout.setBackgroundResource(R.drawable.buy_list_250)
                        "product00500" -> buyLayout.setBackgroundResource(R.drawable.buy_list_500)
                        "product01000" -> buyLayout.setBackgroundResource(R.drawable.buy_list_1000)
                        "product03000" -> buyLayout.setBackgroundResource(R.drawable.buy_list_3000)
                        "product05000" -> buyLayout.setBackgroundResource(R.drawable.buy_list_5000)
                        "product10000" -> buyLayout.setBackgroundResource(R.drawable.buy_list_10000)
                        "product20000" -> buyLayout.setBackgroundResource(R.drawable.buy_list_20000)
                        "product30000" -> buyLayout.setBackgroundResource(R.drawable.buy_list_30000)
                        "product48000" -> buyLayout.setBackgroundResource(R.drawable.buy_list_48000)
                    }

                    // アイテムクリック処理の呼出
                    exeBuyButton.setOnClickListener { (parent as ListView).performItemClick(it, position, 0) }
                }
                /*
                * 030の場合（バナー）の処理
                */
                else -> {
                    // Catches every code other than "999", "200" and "020", not only "030".
                    overviewLayout.visibility = View.VISIBLE
                    wallLayout.visibility = View.GONE
                    buyLayout.visibility = View.GONE
                    chkBuyButton.visibility = View.GONE
                    overviewText.text = buyClass.classData2

                    // アイテムクリック処理の呼出
                    overviewLayout.setOnClickListener { (parent as ListView).performItemClick(it, position, 0) }
                }
            }
            // Non-null here because both branches above either inflated a view or reused
            // convertView.
            return listView!!
        }
    }
}
