/*
 * Lets a member enter a transfer code, checks it with the server, then replaces the stored member
 * data and moves on. onCreate reads the server base URL from the "util_setting" preferences and
 * the stored member through SetMember, then wires up the back button, the code field and the
 * certification button. The certification button posts the member ship, device ID, device model
 * and typed code, parses the JSON reply into ExeCertification and branches on certification_state.
 * A failed request leads to FailureActivity, "OK" rewrites the stored member and opens
 * VicinityActivity, and any other state shows an error dialog and stays here. A touch anywhere
 * pulls focus off the field so the keyboard closes.
 */
package xyz.selnedor.royal

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.MotionEvent
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import java.nio.charset.Charset
import org.jetbrains.anko.indeterminateProgressDialog

/**
 * Keeps no state in fields: the preferences, the member record read once in onCreate and the
 * progress dialog are locals captured by the listeners, so every certification request uses the
 * member ship as it was when the screen opened.
 */
class InheritingActivity : AppCompatActivity() {

    // データクラス
    data class ExeCertification(
        val certification_state: String
    )

    // アクティビティ開始処理
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // layout設定（今作業中のXMLファイル指定）
        setContentView(R.layout.activity_inheriting)

        // util情報取得処理
        val util = getSharedPreferences("util_setting", Context.MODE_PRIVATE)

        // データ取り出しインスタンス生成処理
        val setMember = SetMember(this)

        // データ取り出し処理
        val setData = setMember.selector()

        // プログレスダイアログ
        val progressDialog = indeterminateProgressDialog("少々お待ちください", "NOW LOADING")

        // プログレスダイアログ非表示化
        progressDialog.dismiss()

        // 戻るボタン（XMLのID指定）
        val backButton = findViewById<ImageButton>(R.id.returnButton)

        // タップ時処理（匿名関数）
        backButton.setOnClickListener {

            // 画面移動処理
            val intent = Intent(this, HelloActivity::class.java)
            // CLEAR_TOP removes any activities stacked above an existing HelloActivity, and
            // finish() below also drops this screen, so pressing back from there does not return
            // here.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)

            // アクティビティ終了処理
            finish()

        }

        // 引継ぎフォーカス制御処理（XMLのID指定）
        val inheritingEdit = findViewById<EditText>(R.id.inheritingEdit)
        // フォーカス処理（匿名関数）
        inheritingEdit.setOnFocusChangeListener { v, hasFocus ->

            // フォーカス判定処理
            if (!hasFocus) {

                // キーボード制御インスタンス生成処理
                val inputMethodManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

                // キーボード非表示処理
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0)

            }

        }

        // 認証ボタン（XMLのID指定）
        val certificationButton = findViewById<ImageButton>(R.id.certificationButton)

        // タップ時処理（匿名関数）
        certificationButton.setOnClickListener {

            // terminal_id取得処理
            var terminalId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
            // An empty ANDROID_ID is sent as "-" so the terminal_id parameter is not blank.
            if (terminalId == "") {
                terminalId = "-"
            }

            // terminal_model取得処理
            var terminalModel = Build.MODEL
            // Same rule for the model name: a blank Build.MODEL is sent as "-".
            if (terminalModel == "") {
                terminalModel = "-"
            }

            // inheriting_code取得処理
            var inheritingCode = inheritingEdit.text.toString()

            // 入力情報チェック
            if (inheritingCode.isEmpty()) {

                // アラートダイアログビルダー生成
                var alertDialogBuilder = AlertDialog.Builder(this)

                // タップ時無効処理
                alertDialogBuilder.setCancelable(false)

                // メッセージ設定処理
                alertDialogBuilder.setMessage("引継ぎコードを入力してください。")

                // ポジティブボタン設定処理
                alertDialogBuilder.setPositiveButton("閉じる") { _, _ ->
                }

                // アラートダイアログ表示処理
                alertDialogBuilder.show()

            } else {

                // プログレスダイアログ表示処理
                progressDialog.show()

                // URL情報設定処理
                val url = util?.getString("util_url", "") + "/inheriting/exe_certification.php"

                // パラメータ設定処理
                val parameters = hashMapOf<String, String>()
                // These four pairs form the POST parameters; member_ship comes from the record
                // selected in onCreate, not re-read on each tap, while the device values and the
                // code are read fresh on every tap.
                parameters["member_ship"] = setData.memberShip
                parameters["terminal_id"] = terminalId
                parameters["terminal_model"] = terminalModel
                parameters["inheriting_code"] = inheritingCode

                // 通信処理
                Fuel.post(url, parameters.toList()).responseString(Charset.forName("UTF8")) { _, response, result ->

                    // レスポンス判定
                    when (result) {

                        // 通信失敗時処理
                        is Result.Failure -> {
                            // The loading dialog is dismissed before navigating so it is not left
                            // showing when this activity finishes.
                            progressDialog.dismiss()

                            // 画面移動処理
                            val intent = Intent(
                                this,
                                FailureActivity::class.java
                            )
                            // Any Result.Failure from Fuel ends this screen and opens
                            // FailureActivity; the typed code is not kept.
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(intent)

                            // アクティビティ終了処理
                            finish()

                        }

                        // 通信成功時処理
                        is Result.Success -> {

                            // プログレスダイアログ非表示化
                            progressDialog.dismiss()

                            // jackson生成処理
                            val mapper = jacksonObjectMapper()

                            // レスポンス情報設定処理
                            val exeCertification = mapper.readValue<ExeCertification>(response.data.toString(Charset.forName("UTF8")))

                            // スレッド処理
                            Thread(Runnable {

                                // UI処理
                                runOnUiThread {

                                    // 範囲チェック
                                    when (exeCertification.certification_state) {

                                        // OK時処理
                                        "OK" -> {

                                            // データ削除処理
                                            SetMember(this).deleter()

                                            // データ登録処理
                                            SetMember(this).register(SetData(setData.memberShip, "2"))

                                            // 画面移動処理
                                            val intent = Intent(this, VicinityActivity::class.java)
                                            // Reached only after the stored member was deleted and
                                            // then registered again with the same member ship and
                                            // "2" as its second value; the match on "OK" is exact
                                            // and case-sensitive, so a reply of "ok" falls to the
                                            // error dialog instead.
                                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                                            startActivity(intent)

                                            // アクティビティ終了処理
                                            finish()

                                        }
                                        else -> {

                                            // アラートダイアログビルダー生成
                                            var alertDialogBuilder = AlertDialog.Builder(this)

                                            // タップ時無効処理
                                            alertDialogBuilder.setCancelable(false)

                                            // メッセージ設定処理
                                            alertDialogBuilder.setMessage("引継ぎコードにお間違いがないかご確認ください。")

                                            // ポジティブボタン設定処理
                                            alertDialogBuilder.setPositiveButton("閉じる") { _, _ ->
                                            }

                                            // アラートダイアログ表示処理
                                            alertDialogBuilder.show()

                                        }

                                    }

                                }

                            }).start()

                        }

                    }

                }

            }

        }

    }

    /**
     * Runs before every touch reaches its view: moving focus to focusLayout makes inheritingEdit
     * lose focus, which fires its listener and hides the keyboard; the event is then dispatched as
     * usual, so a tap on the field still focuses it again.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        findViewById<LinearLayout>(R.id.focusLayout).requestFocus()
        return super.dispatchTouchEvent(ev)
    }

}
