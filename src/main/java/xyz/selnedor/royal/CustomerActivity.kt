/*
 * Shows server-supplied customer content to a member and sends their inquiry message to the
 * server, with an optional image attachment. On create it reads a base URL from shared preferences
 * and posts the member id to get_view.php; the returned view_flg decides whether a WebView shows
 * HTML or the layout is hidden. The attach button either clears the held bitmap or opens an image
 * picker, whose result onActivityResult downscales and stores in bitAttached. The send button
 * posts the message plus a Base64 JPEG, or "-", to exe_send.php and reports the outcome in a
 * dialog. Either request failing opens FailureActivity and finishes this screen.
 */
package xyz.selnedor.royal

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.charset.Charset
import org.jetbrains.anko.indeterminateProgressDialog

class CustomerActivity : AppCompatActivity() {
    /**
     * The image held for the next send, where null means no attachment. The attach button,
     * onActivityResult and the send success dialog all read or reset it.
     */
    var bitAttached: Bitmap? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_customer)

        // The "util_url" entry is the prefix for both server URLs built below.
        val setting = getSharedPreferences("util_setting", Context.MODE_PRIVATE)

        val mySetMember = SetMember(this)
        val myMember = mySetMember.selector()

        //ダイアログの表示
        val dialog = indeterminateProgressDialog(message = "少々お待ちください",title = "NOW LOADING").apply {
            // The progress dialog is created and then hidden at once. The send handler shows it
            // again, and both response callbacks dismiss it.
            dismiss()
        }

        //サーバーへHTTPリクエストしてカスタマ情報を取得する。
        val getUrl = "${setting.getString("util_url", "")}/customer/get_view.php"
        // Posts member_ship as a form parameter and decodes the response as UTF-8 text before the
        // callback branches on success or failure.
        val getGet = Fuel.post(getUrl, listOf("member_ship" to myMember.memberShip)).responseString(Charset.forName("UTF8")){ request, response, result ->
            when (result) {
                is Result.Failure -> {
                    dialog.dismiss()
                    //リクエストエラー時の処理
                    val cancelIntent = Intent(this@CustomerActivity, FailureActivity::class.java)
                    // NEW_TASK with CLEAR_TOP plus finish() removes this screen, so the user can't
                    // go back to it after a failed request.
                    cancelIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    startActivity(cancelIntent)
                    this@CustomerActivity.finish()
                }
                is Result.Success -> {
                    //リクエスト成功時の処理
                    dialog.dismiss()
                    //JSON変換
                    val getViewJson = jacksonObjectMapper()
                    // Maps the JSON body onto GetView by property name. Both fields are non-null
                    // Strings, so readValue throws if the body doesn't supply them.
                    val getView: GetView = getViewJson.readValue(response.data.toString(Charsets.UTF_8))

                    //画面操作
                    val myThread = Thread(Runnable {
                        // View changes must run on the main thread, so the spawned thread only
                        // hands this block to runOnUiThread.
                        runOnUiThread {
                            //カスタマ情報を表示
                            if(getView.view_flg == "2"){
                                // Only a view_flg of exactly "2" shows the customer layout. Any
                                // other value hides it with GONE, which removes its space too.
                                val customerLayout = findViewById<LinearLayout>(R.id.customerLayout)
                                customerLayout.visibility = View.VISIBLE
                                val customerWeb = findViewById<WebView>(R.id.customerWeb)
                                // The content string is rendered as an HTML document with no base
                                // URL.
                                customerWeb.loadDataWithBaseURL(null, getView.content, "text/html", "utf-8",null)
                            }else{
                                val customerLayout = findViewById<LinearLayout>(R.id.customerLayout)
                                customerLayout.visibility = View.GONE
                            }
                        }
                    })
                    myThread.start()
                }
            }
        }

        //終了ボタン（戻るボタン）
        val returnButton = findViewById<ImageButton>(R.id.returnButton)
        returnButton.setOnClickListener {
            // Returns to MenuActivity, clearing any activities above it, and closes this screen.
            val cancelIntent = Intent(this, MenuActivity::class.java)
            cancelIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            startActivity(cancelIntent)
            this.finish()
        }

        //添付ボタン
        val attachedButton = findViewById<Button>(R.id.attachedButton)
        attachedButton.setOnClickListener {
            // The button toggles. With an image held, a press drops it and restores the "no
            // attachment" label. Otherwise it opens a picker.
            if(bitAttached != null){
                bitAttached = null
                attachedButton.text = getString(R.string.b_attached_n)
            }else{
                // API 19 and later use ACTION_OPEN_DOCUMENT, and older versions fall back to
                // ACTION_PICK. Request code 1101 must match the check in onActivityResult.
                val intent = if(Build.VERSION.SDK_INT >= 19) {
                    Intent(Intent.ACTION_OPEN_DOCUMENT)
                }else{
                    Intent(Intent.ACTION_PICK)
                }
                intent.type = "image/*"
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                startActivityForResult(intent, 1101)
            }
        }

        //キーボード入力制御
        val messageEdit = findViewById<EditText>(R.id.messageEdit)
        // Losing focus closes the keyboard. dispatchTouchEvent moves focus away on every touch, so
        // tapping outside the field triggers this.
        messageEdit.setOnFocusChangeListener { v, b ->
            if(!b) {
                //キーボードを閉じる
                val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.hideSoftInputFromWindow(v.windowToken, 0)
            }
        }

        //送信ボタン
        val sendButton = findViewById<ImageButton>(R.id.sendButton)
        sendButton.setOnClickListener {
            val messageEdit = findViewById<EditText>(R.id.messageEdit)
            val message = messageEdit.text.toString()
            // The held bitmap is compressed to JPEG at quality 100 and Base64-encoded with DEFAULT
            // flags, which wrap lines. Without an image the literal "-" is sent instead. The
            // encoding runs before the empty-message check.
            val attached = if(bitAttached != null){
                val byteStream = ByteArrayOutputStream()
                bitAttached?.compress(Bitmap.CompressFormat.JPEG, 100, byteStream)
                Base64.encodeToString(byteStream.toByteArray(), Base64.DEFAULT)
            }else{
                "-"
            }

            // An empty message stops the send with an alert, even when an image is attached.
            if(message.isEmpty()) {
                //アラートの表示
                val mAlertDialog = AlertDialog.Builder(this)
                mAlertDialog.setCancelable(false)
                mAlertDialog.setMessage("お問合せ内容を入力してください。")
                mAlertDialog.setPositiveButton("閉じる") { _, _ ->

                }
                mAlertDialog.show()

            }else {
                //ダイアログの表示
                dialog.show()

                //サーバーへHTTPリクエストしてメッセージを送信する。
                val sendUrl = "${setting.getString("util_url", "")}/customer/exe_send.php"
                // The map's pairs become form parameters member_ship, message and attached. The
                // response is handled like the view request.
                val sendGet = Fuel.post(sendUrl, hashMapOf("member_ship" to myMember.memberShip, "message" to message, "attached" to attached).toList()).responseString(Charset.forName("UTF8")){ request, response, result ->
                    when (result) {
                        is Result.Failure -> {
                            dialog.dismiss()
                            //リクエストエラー時の処理
                            val cancelIntent = Intent(this@CustomerActivity, FailureActivity::class.java)
                            cancelIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                            startActivity(cancelIntent)
                            this@CustomerActivity.finish()
                        }
                        is Result.Success -> {
                            //リクエスト成功時の処理
                            dialog.dismiss()
                            //JSON変換
                            val exeSendJson = jacksonObjectMapper()
                            val exeSend: ExeSend = exeSendJson.readValue(response.data.toString(Charsets.UTF_8))

                            //画面操作
                            val myThread = Thread(Runnable {
                                runOnUiThread {
                                    // Only a send_state of exactly "OK" counts as success. Any
                                    // other value shows the failure alert.
                                    when(exeSend.send_state){//正常処理かの判断
                                        "OK" -> {//正常処理
                                            //アラートの表示
                                            val mAlertDialog = AlertDialog.Builder(this)
                                            mAlertDialog.setCancelable(false)
                                            mAlertDialog.setMessage("お問合せを送信しました。")
                                            // The attachment, its label and the message field are
                                            // cleared only when the user closes the success
                                            // dialog.
                                            mAlertDialog.setPositiveButton("閉じる") { _, _ ->
                                                bitAttached = null
                                                attachedButton.text = getString(R.string.b_attached_n)
                                                messageEdit.setText("")
                                            }
                                            mAlertDialog.show()

                                        }
                                        else -> {//異常処理
                                            //アラートの表示
                                            val mAlertDialog = AlertDialog.Builder(this)
                                            mAlertDialog.setCancelable(false)
                                            mAlertDialog.setMessage("送信出来ませんでした。")
                                            mAlertDialog.setPositiveButton("閉じる") { _, _ ->

                                            }
                                            mAlertDialog.show()
                                        }
                                    }
                                }
                            })
                            myThread.start()
                        }
                    }
                }
            }
        }
    }

    /*添付ホタン*/
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or a missing Intent is ignored, so the current attachment stays
        // unchanged.
        if (resultCode == Activity.RESULT_OK && data != null) {
            if (requestCode == 1101) {

                try {
                    //大きなサイズのデータが選ばれた場合、縮小して読み取る。

                    val options = BitmapFactory.Options()
                    // The first pass decodes only the bounds into outWidth and outHeight without
                    // allocating pixels. It consumes the stream, so the URI is reopened before the
                    // real decode.
                    options.inJustDecodeBounds = true
                    var inputStream = contentResolver.openInputStream(data.data!!)
                    BitmapFactory.decodeStream(inputStream,null,options)
                    inputStream!!.close()

                    inputStream = contentResolver.openInputStream(data.data!!)
                    // Each ratio says how many 500-pixel units fit along that side. A 4000x3000
                    // image gives 8 and 6.
                    val targetW = options.outWidth.toFloat()/500
                    val targetH = options.outHeight.toFloat()/500
                    // Downsampling applies only when both sides exceed 1000 pixels. Smaller images
                    // decode at full size.
                    if(targetW > 2.0 && targetH > 2.0){
                        // The smaller ratio is truncated to an Int. For 8 and 6 this gives 6, and
                        // for 2.5 it gives 2.
                        var scale = (if (targetW < targetH) targetW else targetH).toInt()
                        val options2 = BitmapFactory.Options()
                        var i = 2
                        // The loop leaves inSampleSize at the largest power of two below scale.
                        // For scale 6 it sets 2, then 4, and stops at 8, so 4000x3000 decodes near
                        // 1000x750. For scale 2 it never runs, and the image decodes at full size.
                        while (i < scale) {
                            options2.inSampleSize = i
                            i *= 2
                        }
                        bitAttached = BitmapFactory.decodeStream(inputStream, null, options2)
                    }else{
                        bitAttached = BitmapFactory.decodeStream(inputStream)
                    }
                    inputStream?.close()

                    val attachedButton = findViewById<Button>(R.id.attachedButton)
                    attachedButton.text = getString(R.string.b_attached_a)

                } catch (e: OutOfMemoryError) {
                    //アラートの表示
                    val mAlertDialog = AlertDialog.Builder(this)
                    // A decode that runs out of memory lands here and is reported as an oversized
                    // file. bitAttached and the button label keep their previous values.
                    mAlertDialog.setCancelable(false)
                    mAlertDialog.setMessage("ファイルサイズが大き過ぎます。")
                    mAlertDialog.setPositiveButton("閉じる") { _, _ ->

                    }
                    mAlertDialog.show()
                } catch (e: IOException) {
                    //アラートの表示
                    val mAlertDialog = AlertDialog.Builder(this)
                    // Failures opening or reading the chosen URI are reported as unreadable.
                    mAlertDialog.setCancelable(false)
                    mAlertDialog.setMessage("読み込めませんでした。")
                    mAlertDialog.setPositiveButton("閉じる") { _, _ ->

                    }
                    mAlertDialog.show()
                }
            }
        }
    }

    /*キーボード外し*/
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        //フォーカスを外す
        val focusLayout = findViewById<LinearLayout>(R.id.focusLayout)
        // Every touch first moves focus to focusLayout and then dispatches normally. That focus
        // change is what fires messageEdit's keyboard-closing listener.
        focusLayout.requestFocus()
        return super.dispatchTouchEvent(ev)
    }

    //Jsonテンプレート群
    data class GetView(
            val view_flg:String,
            val content:String
    )
    /**
     * Response bodies are mapped onto these classes by property name. GetView supplies view_flg
     * and content, and ExeSend's send_state is compared against "OK".
     */
    data class ExeSend(
            val send_state:String
    )

}
