/*
 * Shows the nearby-member grid. Its contents come from get_list.php one page at a time, together
 * with unread badges, a point balance, a wall image, a rotating banner and, after a fresh
 * registration, a chain of HTML popups. onCreate first checks the "app_state" preference. It then
 * posts member_ship and page_now, and sorts each returned row: a control row, whose list_no is a
 * negative number or "bannerN", sets one of the local display variables; any other row is appended
 * to dataList as a tile. After parsing, the view work runs through runOnUiThread. That step builds
 * VicinityAdapter over the same dataList, enables paging and sends the Firebase instance token to
 * get_instance.php, whose reply is not used. The grid's scroll listener later fetches further
 * pages from the same URL, appends them to dataList and notifies the adapter, while listGet keeps
 * one page request running at a time.
 */
package xyz.selnedor.royal

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.transition.TransitionManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.PopupWindow
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.google.firebase.iid.FirebaseInstanceId
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.android.synthetic.main.activity_vicinity.*
import org.jetbrains.anko.indeterminateProgressDialog
import java.nio.charset.Charset

/**
 * Nearly everything the screen shows is held in local variables of onCreate, which the request
 * callbacks and listeners capture and update. Only the tile list, the adapter and the banner
 * handler are fields, and the handler is one so that onDestroy can reach it.
 */
@Suppress("PrivatePropertyName", "LocalVariableName")
class VicinityActivity : AppCompatActivity() {

    // リスト
    private var dataList = ArrayList<VicinityClass>()

    // アダプタ
    private var dataView: VicinityAdapter? = null

    // A no-argument Handler binds to the looper of the thread creating the activity, which is the
    // main thread, so banner ticks run there.
    private val inHandler = Handler()    // バナーのハンドラ

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vicinity)

        //---移動制限

        // プリファレンス
        val preferences = getSharedPreferences("util_setting", Context.MODE_PRIVATE)

        // 起動時の状態
        val appState = preferences.getString("app_state", "")

        // 状態が「1」ならこのアクティビティは終了
        if (appState == "1") {
            // An app_state of "1" ends the screen before any request is made or any button
            // listener is set, so nothing below runs.
            finish()
            return
        }

        // 状態が「2」なら状態をクリア
        if (appState == "2") {
            // Only the stored value is cleared. The local appState still holds "2", so the
            // registration popups below appear on this launch and not on later ones.
            preferences.edit().putString("app_state", "").apply()
        }

        //---

        // アクティビティ用データクラス
        val util = SetMember(this).selector()

        // プログレスダイアログ
        val dialog = indeterminateProgressDialog(message = "少々お待ちください", title = "NOW LOADING")
        // The dialog is dismissed on success, and by the failure path before it leaves the screen.
        dialog.show()

        // リスト取得前の表示項目
        var getSuspensionView = "2"  // 「1」停止中
        // These defaults stand when the server sends no matching control row. "0" hides the point
        // alert and both unread badges, "-" skips a popup, "1" hides the wall and the banner, and
        // the suspension default "2" keeps the screen shown.
        var getAddPoint = "0"        // ポイント追加表示
        var getWhenHtml = "-"        // 登録日がHTML
        var getReconfirmationHtml = "-" // 再確認HTML
        var getFirstPurchaseHtml = "-" // 初回特典HTML
        var getNewsUnread = "0"      // ニュース未読数
        var getExchangeUnread = "0"  // 交換未読数
        // getPageMax and getIconCount go through toInt in the paging check, so the "-5" and "-6"
        // rows must carry digits in those positions.
        var getPageMax = "0"         // リスト最大数
        var getPossession = "0"      // 所持ポイント
        var getIconCount = "0"       // アイコン数
        var getWallView = "1"        // 「1」壁画像非表示
        var getWallUrl = ""          // 壁画像リンク
        var getWallImg = ""          // 壁画像
        var getBannerView = "1"      // 「1」バナー画像非表示
        // This is a count of seconds: the banner runnable multiplies it by 1000 to get the delay
        // in milliseconds.
        var getBannerTime = "0"      // バナー画像の表示時間
        // listGet starts false, so the scroll listener fetches nothing until a full first page has
        // arrived. listRepeat is the page number the next scroll request will send.
        var listGet = false          // リスト取得可否
        var listRepeat = 1           // リスト取得ページ
        // Slot n-1 holds the row named "bannerN", so banner1 lands in slot 0 and banner50 in slot
        // 49. The rotation treats the first null or empty slot as the end of the cycle.
        val bannerImg = arrayOfNulls<String>(50) // バナー画像
        // Each link sits in the same slot as its image. A null link is read as "" through orEmpty,
        // which makes that banner's tap do nothing.
        val bannerUrl = arrayOfNulls<String>(50) // バナーリンク

// region 接続パートユーザ

        // URL
        val serverUrl = preferences.getString("util_url", "") + "/vicinity/get_list.php"

        // パラメータ
        val jsonParams = hashMapOf("member_ship" to util.memberShip, "page_now" to listRepeat.toString())

        // The parameter map was built while listRepeat was 1, so this first request always asks
        // for page 1. Both result branches dismiss the loading dialog, and on success the raw
        // bytes are decoded again as UTF-8 for Jackson.
        Fuel.post(serverUrl, jsonParams.toList()).responseString(Charset.forName("UTF8")) { _, response, result ->

            // リザルト
            when (result) {
                is Result.Failure -> {
                    dialog.dismiss()

                    // 移動
                    val intent = Intent(this, FailureActivity::class.java)
                    // A failed first page sends the user to FailureActivity, and finish removes
                    // this screen so it is not left behind half built.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(intent)
                    finish()

                }
                is Result.Success -> {

                    // 正常に取得
                    dialog.dismiss()

                    // JSON解析用
                    val mapper = jacksonObjectMapper()

                    // JSONを戻す
                    val listData = mapper.readValue<List<GetList>>(String(response.data, Charsets.UTF_8))

                    // インデックスでループ
                    listData.indices.forEach {

                        // Rows are tested against the markers in this order by list_no. Each
                        // handled branch ends in return@forEach, which returns only from this
                        // row's lambda and moves on to the next row. The "-1" row carries the
                        // suspension flag in list_1.
                        if (listData[it].list_no == "-1") {

                            // 停止状態
                            getSuspensionView = listData[it].list_1

                            return@forEach

                        } else {

                            // In the "-2" row, list_1 is the number of added points, shown in an
                            // alert unless it is "0", and list_2 is the HTML for the first
                            // registration popup.
                            if (listData[it].list_no == "-2") {
                                getAddPoint = listData[it].list_1        // ポイント追加
                                getWhenHtml = listData[it].list_2        // 登録日のHTML
                                return@forEach
                            }

                            // The "-3" row carries HTML for the second and third popups. A value
                            // of "-" stops the chain before that popup.
                            if (listData[it].list_no == "-3") {
                                getReconfirmationHtml = listData[it].list_1        // 再確認HTML
                                getFirstPurchaseHtml = listData[it].list_2        // 初回特典のHTML
                                return@forEach
                            }

                            // In this row list_1 is the exchange count and list_2 the news count,
                            // the reverse of the order in which the variables are declared.
                            if (listData[it].list_no == "-4") {
                                getExchangeUnread = listData[it].list_1 // 交換未読数
                                getNewsUnread = listData[it].list_2    // ニュース未読数
                                return@forEach
                            }

                            // The "-5" row gives the page size used by the paging check in list_1
                            // and the point balance in list_2.
                            if (listData[it].list_no == "-5") {
                                getPageMax = listData[it].list_1    // ページ最大値
                                getPossession = listData[it].list_2    // ポイント
                                return@forEach
                            }

                            // The "-6" row gives the icon count, which the paging check adds to
                            // the expected number of rows.
                            if (listData[it].list_no == "-6") {
                                getIconCount = listData[it].list_1    // アイコンの数
                                return@forEach
                            }

                            // In the "-7" row, a list_1 of exactly "1" hides the wall image and
                            // any other value shows it.
                            if (listData[it].list_no == "-7") {
                                getWallView = listData[it].list_1  // 壁画像表示設定
                                return@forEach
                            }

                            // The wall image path is later appended to util_path to form the image
                            // URL. The wall link is opened as it stands.
                            if (listData[it].list_no == "-8") {
                                getWallUrl = listData[it].list_1  // 壁画像URL設定
                                getWallImg = listData[it].list_2  // 壁画像パス
                                return@forEach
                            }

                            // バナー
                            if (listData[it].list_no.contains("banner")) {

                                // 「banner0」～「banner50」と照合
                                (0..50).forEach { it2 ->

                                    if (listData[it].list_no == "banner$it2") {

                                        // バナーなら「0」は表示時間
                                        if (it2 == 0) {
                                            // The "banner0" row holds no image: list_1 is the show
                                            // or hide flag, where "1" hides, and list_2 is the
                                            // seconds each banner stays on screen.
                                            getBannerView = listData[it].list_1
                                            getBannerTime = listData[it].list_2
                                        } else {

                                            // バナーなら「1」からが画像
                                            bannerImg.set(it2 - 1, listData[it].list_1)
                                            // For example, "banner3" stores its image in
                                            // bannerImg[2] and its link in bannerUrl[2].
                                            bannerUrl.set(it2 - 1, listData[it].list_2)
                                        }

                                        // This return@forEach leaves only the inner lambda over
                                        // 0..50. The scan goes on over the remaining numbers, none
                                        // of which can match the same name again.
                                        return@forEach
                                    }
                                }

                                // Every list_no containing "banner" stops here, even one that
                                // matched no number 0 to 50, such as "banner51". Such rows never
                                // become tiles.
                                return@forEach
                            }

                            // パートナーIDなら処理
                            if (listData[it].list_1 == "1" || listData[it].list_1 == "2") {

                                // 「1」男性画像「2」女性画像、パート1はCLassData2を「1」or「2」のみ使う
                                dataList.add(VicinityClass(listData[it].list_no, listData[it].list_1, listData[it].list_2))
                                // Rows whose list_1 is exactly "1" or "2" keep that digit as
                                // classData2. The adapter turns the digit into the built-in man or
                                // woman drawable instead of loading a URL.
                                return@forEach

                            }

                            // 個人IDはプロファイル画像かフルアドレス
                            dataList.add(VicinityClass(listData[it].list_no, preferences.getString("util_path", "") + listData[it].list_1, listData[it].list_2))
                            // Every other row becomes a tile. Its image URL is util_path followed
                            // by list_1, list_no becomes the id checked by the grid's click
                            // listener, and list_2 is kept as the tile's link.
                            return@forEach

                        }
                    }

                    // アクティビティ設定をUIスレッドに戻す
                    Thread {
                        // The parsing above touches no views. All view changes below are queued
                        // onto the main thread through runOnUiThread, because Android views may
                        // only be changed there.
                        runOnUiThread {

                            // 停止中でなければ表示
                            if (getSuspensionView != "1") {

                                // 新規登録の状態なら
                                if (appState == "2" && getWhenHtml != "-") {

                                    // レイアウトを取得
                                    val whenInflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
                                    // The layout is inflated with no parent, so its root layout
                                    // parameters are not applied. The PopupWindow below gives it
                                    // MATCH_PARENT in both directions instead.
                                    val whenLayout = whenInflater.inflate(R.layout.layout_popupwindow, null)

                                    // ポップアップウィンドウの動作、初期位置と通常時のポップアップと動作
                                    val whenPopup = PopupWindow(whenLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                                    // beginDelayedTransition exists only from KITKAT on, so older
                                    // devices show the popup without an animated change.
                                    // popupLayout also serves as the anchor view whose window the
                                    // popup attaches to.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        TransitionManager.beginDelayedTransition(popupLayout)
                                    }

                                    // ポップアップの表示位置
                                    whenPopup.showAtLocation(popupLayout, Gravity.CENTER, 0, 0)

                                    // HTMLを設定
                                    val popupWeb = whenLayout.findViewById<WebView>(R.id.popupWeb)
                                    // With a null base URL the HTML is loaded as plain data. A
                                    // tapped link inside it is handed to the client below instead
                                    // of being followed by default.
                                    popupWeb.loadDataWithBaseURL(null, getWhenHtml, "text/html", "utf-8", null)

                                    // ウェブ上のリンク動作
                                    popupWeb.webViewClient = object : WebViewClient() {
                                        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {

                                            // アクティビティなら
                                            if (url == "activity://point") {

                                                // ポイント購入画面へ
                                                val intent = Intent(this@VicinityActivity, BuyActivity::class.java)
                                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                startActivity(intent)
                                                whenPopup.dismiss()

                                            }

                                            // ウェブ上の動作はなし
                                            return true
                                        }
                                    }

                                    // ボタン
                                    val popupButton = whenLayout.findViewById<Button>(R.id.popupButton)
                                    // Tapping this button always closes the first popup. When
                                    // reconfirmation HTML was sent, it first opens a second popup
                                    // built the same way; a value of "-" ends the chain here.
                                    popupButton.setOnClickListener {

                                        // 次を表示
                                        if (getReconfirmationHtml != "-") {

                                            // レイアウトを取得
                                            val reconfirmationInflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
                                            val reconfirmationLayout = reconfirmationInflater.inflate(R.layout.layout_popupwindow, null)

                                            // ポップアップウィンドウの動作、初期位置と通常時のポップアップと動作
                                            val reconfirmationPopup = PopupWindow(reconfirmationLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                                TransitionManager.beginDelayedTransition(popupLayout)
                                            }

                                            // ポップアップの表示位置
                                            reconfirmationPopup.showAtLocation(popupLayout, Gravity.CENTER, 0, 0)

                                            // HTMLを設定
                                            val popupWeb2 = reconfirmationLayout.findViewById<WebView>(R.id.popupWeb)
                                            // This popup uses the same single layout as the first
                                            // one, only filled with the "-3" row's first HTML.
                                            popupWeb2.loadDataWithBaseURL(null, getReconfirmationHtml, "text/html", "utf-8", null)

                                            // ウェブ上のリンク動作
                                            popupWeb2.webViewClient = object : WebViewClient() {
                                                // This follows the same link rule as the first
                                                // popup, but dismisses the reconfirmation popup.
                                                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {

                                                    // アクティビティなら
                                                    if (url == "activity://point") {

                                                        // ポイント購入画面へ
                                                        val intent = Intent(this@VicinityActivity, BuyActivity::class.java)
                                                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                        startActivity(intent)
                                                        reconfirmationPopup.dismiss()

                                                    }

                                                    // ウェブ上の動作はなし
                                                    return true
                                                }
                                            }

                                            // ボタン
                                            val popupButton2 = reconfirmationLayout.findViewById<Button>(R.id.popupButton)
                                            // The first-purchase popup, when its HTML is not "-",
                                            // is shown before the reconfirmation popup is
                                            // dismissed, so each tap replaces one popup with the
                                            // next.
                                            popupButton2.setOnClickListener {

                                                // 次を表示
                                                if (getFirstPurchaseHtml != "-") {

                                                    // レイアウトを取得
                                                    val firstPurchaseInflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
                                                    val firstPurchaseLayout = firstPurchaseInflater.inflate(R.layout.layout_popupwindow, null)

                                                    // ポップアップウィンドウの動作、初期位置と通常時のポップアップと動作
                                                    val firstPurchasePopup = PopupWindow(firstPurchaseLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                                        TransitionManager.beginDelayedTransition(popupLayout)
                                                    }

                                                    // ポップアップの表示位置
                                                    firstPurchasePopup.showAtLocation(popupLayout, Gravity.CENTER, 0, 0)

                                                    // HTMLを設定
                                                    val popupWeb3 = firstPurchaseLayout.findViewById<WebView>(R.id.popupWeb)
                                                    popupWeb3.loadDataWithBaseURL(null, getFirstPurchaseHtml, "text/html", "utf-8", null)

                                                    // ウェブ上のリンク動作
                                                    popupWeb3.webViewClient = object : WebViewClient() {
                                                        // This follows the same link rule again, here
                                                        // closing the first-purchase popup.
                                                        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {

                                                            // アクティビティなら
                                                            if (url == "activity://point") {

                                                                // ポイント購入画面へ
                                                                val intent = Intent(this@VicinityActivity, BuyActivity::class.java)
                                                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                                                                startActivity(intent)
                                                                firstPurchasePopup.dismiss()

                                                            }

                                                            // ウェブ上の動作はなし
                                                            return true
                                                        }
                                                    }

                                                    // ボタン
                                                    val popupButton3 = firstPurchaseLayout.findViewById<Button>(R.id.popupButton)
                                                    // The last popup in the chain only closes itself and
                                                    // opens nothing further.
                                                    popupButton3.setOnClickListener {

                                                        // 完了
                                                        firstPurchasePopup.dismiss()

                                                    }

                                                }

                                                // 完了
                                                reconfirmationPopup.dismiss()

                                            }
                                        }

                                        // 完了
                                        whenPopup.dismiss()

                                    }

                                }

                                // ポイント追加は「-2」に渡された値で表示化決める「0」はポイント無し
                                if (getAddPoint != "0") {

                                    // アラートダイアログボックス
                                    val alert = AlertDialog.Builder(this)

                                    // 背景タップで消えないようにする
                                    alert.setCancelable(false)

                                    // メッセージ
                                    alert.setMessage(getAddPoint + "Ptを追加しました。")
                                    // The alert cannot be cancelled, so it closes only through
                                    // this button, whose handler adds nothing beyond closing. For
                                    // example, a "-2" list_1 of "100" shows "100Ptを追加しました。".
                                    alert.setPositiveButton("閉じる") { _, _ ->
                                    }

                                    // アラートダイアログを表示させる
                                    alert.show()

                                }

                                // ニュース未読数
                                if (getNewsUnread != "0") {
                                    // Any value other than exactly "0" is shown as the badge text,
                                    // unchanged from the server.
                                    newsUnreadText.visibility = View.VISIBLE
                                    newsUnreadText.text = getNewsUnread
                                } else {
                                    newsUnreadText.visibility = View.GONE
                                }

                                // 交換未読数
                                if (getExchangeUnread != "0") {
                                    // This badge follows the same rule as the news badge and is
                                    // filled from the "-4" row's list_1.
                                    exchangeUnreadText.visibility = View.VISIBLE
                                    exchangeUnreadText.text = getExchangeUnread
                                } else {
                                    exchangeUnreadText.visibility = View.GONE
                                }

                                // 壁画像
                                if (getWallView != "1") {

                                    // The wall appears unless the "-7" row sent exactly "1". Its
                                    // image is util_path plus the "-8" image path.
                                    wallLayout.visibility = View.VISIBLE

                                    Picasso.with(this@VicinityActivity).load(preferences.getString("util_path", "") + getWallImg).into(wallButton)

                                    // ボタン
                                    wallButton.setOnClickListener {

                                        // URLあり
                                        if (getWallUrl.isNotEmpty()) {

                                            // The wall link is handed to any app that handles
                                            // ACTION_VIEW for it. An empty "-8" link makes a tap
                                            // do nothing.
                                            val i = Intent(Intent.ACTION_VIEW, Uri.parse(getWallUrl))
                                            startActivity(i)

                                        }
                                    }
                                } else {
                                    wallLayout.visibility = View.GONE
                                }

                                // 所持ポイント
                                possessionText.text = getPossession

                                // アダプター
                                dataView = VicinityAdapter(this@VicinityActivity, dataList)
                                // The adapter holds the same ArrayList object as dataList, so
                                // later pages only need to append to dataList and call
                                // notifyDataSetChanged.
                                vicinityGrid.adapter = dataView

                                // 次のページがあれば取得可
                                if (getPageMax.toInt() + getIconCount.toInt() + 59 == listData.size) {
                                    // The next page is allowed only when the row count, control
                                    // rows included, equals getPageMax + getIconCount + 59. For
                                    // example, "-5" sending 20 and "-6" sending 3 require exactly
                                    // 82 rows, and listRepeat then becomes 2 for the first scroll
                                    // request.
                                    listGet = true
                                    listRepeat += 1
                                }

                                // バナー画像を表示
                                if (getBannerView != "1") {

                                    // The banner area appears unless the "banner0" row sent
                                    // exactly "1" as its flag.
                                    bannerLayout.visibility = View.VISIBLE

                                    // ローテーション指定
                                    var i = 0
                                    // i and bUrl are shared between runs of the runnable and the
                                    // click listener, so a tap opens the link of the banner
                                    // currently on screen.
                                    var bUrl = ""
                                    val bannerRunnable = object : Runnable {
                                        // Each run shows slot i and schedules itself again after
                                        // getBannerTime seconds, so "5" gives 5000 ms. It then
                                        // advances i by one, and the runs keep going until
                                        // onDestroy clears the handler.
                                        override fun run() {

                                            // 範囲外か画像なしなら先頭へ
                                            if (1 > i || 49 < i) {
                                                // On the first run i is 0, so this test leaves it at
                                                // 0. For example, with banner1 to banner3 sent,
                                                // slots 0, 1 and 2 show in turn; i then reaches 3,
                                                // slot 3 is empty, so i returns to 0 and the cycle
                                                // starts over. An i past 49 also wraps to 0.
                                                i = 0
                                            } else {
                                                if (bannerImg[i].isNullOrEmpty()) {
                                                    i = 0
                                                }
                                            }

                                            // リンクを取得
                                            bUrl = bannerUrl[i].orEmpty()

                                            // 画像をセット
                                            Picasso.with(this@VicinityActivity).load(preferences.getString("util_path", "") + bannerImg[i]).into(bannerButton)

                                            // 表示時間後に再実行
                                            inHandler.postDelayed(this, (getBannerTime.toInt() * 1000).toLong())

                                            // 次のコンテンツ番号
                                            i += 1

                                        }
                                    }
                                    // post runs the first banner on the handler's main-thread
                                    // queue without a delay. Every later one follows from the
                                    // runnable's own delayed post.
                                    inHandler.post(bannerRunnable)

                                    // ボタン
                                    bannerButton.setOnClickListener {

                                        // URLあり
                                        if (bUrl != "") {

                                            // bUrl stays "" until the first run sets it, and also
                                            // for banners sent without a link, so a tap then does
                                            // nothing.
                                            val i = Intent(Intent.ACTION_VIEW, Uri.parse(bUrl))
                                            startActivity(i)

                                        }
                                    }
                                } else {
                                    bannerLayout.visibility = View.GONE
                                }

                                // インスタンストークンをサーバへ送信
                                try {

                                    // インス宛のURL
                                    val serverUrlIn = preferences.getString("util_url", "") + "/vicinity/get_instance.php"

                                    // トークン取得
                                    val tokenTask = FirebaseInstanceId.getInstance().instanceId

                                    // 成功
                                    tokenTask.addOnSuccessListener {

                                        // パラメータ
                                        val jsonParamsIn = hashMapOf("member_ship" to util.memberShip, "instance_token" to it.token)

                                        // 送信
                                        Fuel.post(serverUrlIn, jsonParamsIn.toList()).responseString(Charset.forName("UTF8")) { _, _, resultIn ->
                                            when (resultIn) {
                                                is Result.Failure -> {
                                                }
                                                is Result.Success -> {
                                                }
                                            }
                                        }
                                    }

                                } catch (e: Exception) {
                                }
                            } else {

                                // 移動
                                val intent = Intent(this, SuspennsionActivity::class.java)
                                // A "-1" value of "1" sends the user to SuspennsionActivity
                                // instead. The grid, popups, banner, paging and token upload are
                                // then never set up.
                                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                                startActivity(intent)
                                finish()
                            }

                        }
                    }.start()

                }
            }

        }

// endregion

        //---

        // メニューボタン
        menuButton.setOnClickListener {

            // 別画面へ
            val intent = Intent(this, MenuActivity::class.java)
            // Each navigation button starts its screen with NEW_TASK and CLEAR_TOP and does not
            // finish this screen itself.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)

        }

        // 編集ボタン
        editButton.setOnClickListener {

            // 別画面へ
            val intent = Intent(this, EditActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)

        }

        // 周辺ボタン
        vicinityButton.setOnClickListener {

            // 別画面へ
            val intent = Intent(this, VicinityActivity::class.java)
            // This button starts this same activity class again with the same flags.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)

        }

        // チャットリストボタン
        partnerButton.setOnClickListener {

            // 別画面へ
            val intent = Intent(this, PartnerActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)

        }

        // ポイント購入ボタン
        buyButton.setOnClickListener {

            // 別画面へ
            val intent = Intent(this, BuyActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)

        }

        // グリッド
        vicinityGrid.setOnItemClickListener { _, _, position, _ ->

            // アイコンのアイテムIDによって振り分け
            if (dataList[position].classData1 != "-9") {

                // プロファイルアクティビティへ
                val intentS = Intent(this, ProfileActivity::class.java)
                // Any tile whose classData1 is not "-9" opens ProfileActivity with that value as
                // the "id" extra. A "-9" tile instead opens its classData3 link, or does nothing
                // when that link is empty.
                intentS.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP

                // インテント：Extra
                intentS.putExtra("id", dataList[position].classData1)

                // 起動
                startActivity(intentS)

            } else {
                // アイコンならリンク
                if (dataList[position].classData3.isNotEmpty()) {

                    // The link is given to any app that handles ACTION_VIEW; the grid position
                    // indexes dataList directly.
                    val i = Intent(Intent.ACTION_VIEW, Uri.parse(dataList[position].classData3))
                    startActivity(i)

                }
            }

        }

        // グリッドのスクロール
        vicinityGrid.setOnScrollListener(object : AbsListView.OnScrollListener {

            // Only onScroll is used; changes of scroll state are ignored.
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
            }

            // onScroll fires often, so the fetch needs three things: paging allowed, a non-empty
            // grid and the last item in view. For example, 60 items with the first visible at 48
            // and 12 visible give 48 + 12 = 60 and start a fetch. listGet is cleared first so that
            // later calls do nothing until the page is handled, and the shared dialog is shown
            // again.
            override fun onScroll(
                view: AbsListView, firstVisibleItem: Int,
                visibleItemCount: Int, totalItemCount: Int
            ) {

                // スクロール中の最終投稿取得
                if (listGet && totalItemCount != 0 && totalItemCount == firstVisibleItem + visibleItemCount) {

                    // 2重取得制御
                    listGet = false

                    // プログレスダイアログ
                    dialog.show()

                    // 次のページを取得
                    fun scrollList() {

                        // パラメータ
                        val jsonParams = hashMapOf("member_ship" to util.memberShip, "page_now" to listRepeat.toString())

                        // The request is built with the listRepeat value current at call time, for
                        // example 2 after one full page. It posts to the same serverUrl with the
                        // same util.memberShip as onCreate.
                        Fuel.post(serverUrl, jsonParams.toList()).responseString(Charset.forName("UTF8")) { _, response, result ->

                            // リザルト
                            when (result) {
                                is Result.Failure -> {
                                    // A failed later page also leaves for FailureActivity and
                                    // finishes this screen, discarding what was already loaded.
                                    dialog.dismiss()

                                    // 移動
                                    val intent = Intent(this@VicinityActivity, FailureActivity::class.java)
                                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    startActivity(intent)
                                    finish()

                                }
                                is Result.Success -> {

                                    // 正常に取得
                                    dialog.dismiss()

                                    // JSON解析用
                                    val mapper = jacksonObjectMapper()

                                    // JSONを戻す
                                    val listData = mapper.readValue<List<GetList>>(String(response.data, Charsets.UTF_8))

                                    // インデックスでループ
                                    listData.indices.forEach {

                                        // On later pages the suspension row, point row, popup HTML
                                        // row and all banner rows are ignored. The badge, point
                                        // balance, wall and paging rows are applied again, and
                                        // tile rows are appended by the same two rules as on the
                                        // first page.
                                        if (listData[it].list_no == "-1") {
                                            // 未使用
                                        } else {
                                            if (listData[it].list_no == "-2") {
                                                // 未使用
                                            } else {
                                                if (listData[it].list_no == "-3") {
                                                    // 未使用
                                                } else {
                                                    if (listData[it].list_no == "-4") {
                                                        getExchangeUnread = listData[it].list_1 // 交換未読数
                                                        getNewsUnread = listData[it].list_2    // ニュース未読数
                                                        return@forEach
                                                    }

                                                    if (listData[it].list_no == "-5") {
                                                        getPageMax = listData[it].list_1    // ページ最大値
                                                        getPossession = listData[it].list_2    // ポイント
                                                        return@forEach
                                                    }

                                                    if (listData[it].list_no == "-6") {
                                                        getIconCount = listData[it].list_1    // アイコンの数
                                                        return@forEach
                                                    }

                                                    if (listData[it].list_no == "-7") {
                                                        getWallView = listData[it].list_1  // 壁画像表示設定
                                                        return@forEach
                                                    }

                                                    if (listData[it].list_no == "-8") {
                                                        getWallUrl = listData[it].list_1  // 壁画像URL設定
                                                        getWallImg = listData[it].list_2  // 壁画像パス
                                                        return@forEach
                                                    }

                                                    // バナーは無視
                                                    if (listData[it].list_no.contains("banner")) {
                                                        // 未使用
                                                    } else {
                                                        // パートナーIDなら処理
                                                        if (listData[it].list_1 == "1" || listData[it].list_1 == "2") {

                                                            // 「1」男性画像「2」女性画像、パート1はCLassData2を「1」or「2」のみ使う
                                                            dataList.add(VicinityClass(listData[it].list_no, listData[it].list_1, listData[it].list_2))
                                                            // A digit "1" or "2" is kept as classData2, so the
                                                            // adapter shows a built-in drawable for this tile,
                                                            // as on the first page.
                                                            return@forEach

                                                        }

                                                        // 個人IDはプロファイル画像かフルアドレス
                                                        dataList.add(VicinityClass(listData[it].list_no, preferences.getString("util_path", "") + listData[it].list_1, listData[it].list_2))

                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // アクティビティ設定をUIスレッドに戻す
                                    Thread {
                                        // The grid and badge changes below run on the main thread.
                                        // That thread is also where notifyDataSetChanged must be
                                        // called.
                                        runOnUiThread {

                                            // ニュース未読数
                                            if (getNewsUnread != "0") {
                                                // The badges are refreshed from this page's "-4"
                                                // row, or keep their previous values when the page
                                                // sent none.
                                                newsUnreadText.visibility = View.VISIBLE
                                                newsUnreadText.text = getNewsUnread
                                            } else {
                                                newsUnreadText.visibility = View.GONE
                                            }

                                            // 交換未読数
                                            if (getExchangeUnread != "0") {
                                                exchangeUnreadText.visibility = View.VISIBLE
                                                exchangeUnreadText.text = getExchangeUnread
                                            } else {
                                                exchangeUnreadText.visibility = View.GONE
                                            }

                                            // 壁画像
                                            if (getWallView != "1") {

                                                wallLayout.visibility = View.VISIBLE

                                                // Each page sets the wall image and listener again
                                                // from the latest "-7" and "-8" values, which the
                                                // listener reads when tapped.
                                                Picasso.with(this@VicinityActivity).load(preferences.getString("util_path", "") + getWallImg).into(wallButton)

                                                // ボタン
                                                wallButton.setOnClickListener {

                                                    // URLあり
                                                    if (getWallUrl.isNotEmpty()) {

                                                        val i = Intent(Intent.ACTION_VIEW, Uri.parse(getWallUrl))
                                                        startActivity(i)

                                                    }
                                                }
                                            } else {
                                                wallLayout.visibility = View.GONE
                                            }

                                            // 所持ポイント
                                            possessionText.text = getPossession

                                            // notifyDataSetChangedはmainThreadで呼び出す
                                            dataView?.notifyDataSetChanged()

                                            // 次のページがあれば取得可
                                            if (getPageMax.toInt() + getIconCount.toInt() + 59 == listData.size) {
                                                // Paging reopens only when this page was full by the
                                                // same count as the first. A short page leaves
                                                // listGet false, so further scrolling fetches
                                                // nothing.
                                                listGet = true
                                                listRepeat += 1
                                            }

                                        }
                                    }.start()

                                }
                            }

                        }
                    }

                    // The local function is called once, right after it is declared. The next
                    // fetch happens only through another qualifying onScroll call.
                    scrollList()

                }
            }
        })

        // サービス規約ボタン
        conditionsButton.setOnClickListener {

            // 別画面へ
            val intent = Intent(this, ConditionsActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(intent)

        }
    }

    override fun onDestroy() {
        // Stops the banner rotation, which would otherwise keep running and holding this screen.
        inHandler.removeCallbacksAndMessages(null)
        // The base class is called after the handler is cleared, so no banner run queued on this
        // handler remains afterwards.
        super.onDestroy()
    }

    //---

    // アダプタ・コンストラクタ
    class VicinityAdapter(context: Context, adapterList: ArrayList<VicinityClass>) : BaseAdapter() {

        // 引数のチェイン処理
        var context: Context
        /**
         * The adapter stores the list it was given, not a copy of it, so getCount always reflects
         * the rows appended to dataList.
         */
        private var adapterList: ArrayList<VicinityClass>

        /**
         * Kotlin runs the init blocks and property initializers in the order they are written.
         * These assignments therefore happen before the second block sets layoutInflater.
         */
        init {
            this.context = context
            this.adapterList = adapterList
        }

        // レイアウト
        private val layoutInflater: LayoutInflater

        //---

        init {

            // レイアウトセット
            layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        }

        // アイテムを渡す
        override fun getItem(position: Int): Any {
            return adapterList[position]
        }

        // アイテムIDを渡す
        override fun getItemId(position: Int): Long {
            // The id is simply the position. The grid's click listener also reads dataList by
            // position and ignores this id.
            return position.toLong()
        }

        // リストの件数
        override fun getCount(): Int {
            // This size grows as pages are appended, and the grid picks up the new rows after
            // notifyDataSetChanged.
            return adapterList.size
        }

        // リストの内容を渡す
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

            // アイテム
            val item: VicinityClass = this.adapterList[position]

            // 1行目
            val row: View
            // The holder keeps the found image view in the row's tag, so a recycled row skips
            // findViewById.
            val holder: GridHolder

            // 再利用できるビューがなければ作成
            if (convertView == null) {

                // レイアウトをセット
                row = layoutInflater.inflate(R.layout.custom_gridview_1, parent, false)

                // コントローラセット
                val gridImage = row.findViewById<CircleImageView>(R.id.partnerProfileImage)

                // ホルダーを保持
                holder = GridHolder(gridImage)
                // Every row is made in this branch, so the tag read back from any recycled row is
                // a GridHolder.
                row.tag = holder

            } else {
                // A recycled row still shows the previous tile's image until the code below
                // cancels that load and sets the new one.
                row = convertView
                holder = row.tag as GridHolder
            }

            // A download still running for a recycled tile is cancelled first.
            Picasso.with(context).cancelRequest(holder.partnerProfileImage)

            // パートナーかチェック
            when (item.classData2) {
                "2" -> holder.partnerProfileImage.setImageResource(R.drawable.ic_woman)
                "1" -> holder.partnerProfileImage.setImageResource(R.drawable.ic_man)
                else -> Picasso.with(context).load(item.classData2).into(holder.partnerProfileImage)
            }

            // The same row view is returned whether it was just inflated or recycled.
            return row

        }

    }

    // アダプタ・グリッドホルダー
    data class GridHolder(
            val partnerProfileImage: CircleImageView
    )

    // JSON用
    data class GetList(
            val list_no: String,
            val list_1: String,
            val list_2: String
    )

    // リスト・アイテムクラス
    class VicinityClass(
            tempData1: String,
            tempData2: String,
            tempData3: String
    ) {
        /**
         * This holds list_no: either the id sent to ProfileActivity as "id", or "-9" for a tile
         * that opens a link.
         */
        var classData1: String = tempData1
        /**
         * This is either "1" or "2" for a built-in drawable, or a full image URL built from
         * util_path.
         */
        var classData2: String = tempData2
        /**
         * This is list_2, used only as the link opened by "-9" tiles.
         */
        var classData3: String = tempData3
    }

}
