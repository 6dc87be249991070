/*
 * Lets the logged-in member view and change a two-choice reception setting kept on a server. On
 * open, a progress dialog covers the screen while the member's current code is posted for and read
 * back as JSON; the matching label is then preselected in a spinner. The update button sends the
 * selected code back and reports the server's answer in an alert. Any network failure, and any
 * unreadable load response, replaces this screen with FailureActivity. Two parallel arrays link
 * spinner positions to the codes the server uses, and the same progress dialog is reused for both
 * requests.
 */
package xyz.selnedor.royal

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import java.nio.charset.Charset
import org.jetbrains.anko.indeterminateProgressDialog

class ReceptionActivity : AppCompatActivity() {

    /**
     * JSON body of the load request; reception holds the stored code, expected to be one of
     * receptionInt's entries.
     */
    data class GetReception(val reception: String)

    /**
     * JSON body of the update request; the property name matches the JSON key update_state, which
     * Jackson binds by name.
     */
    data class ExeUpdate(val update_state: String)

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reception)

        //カスタムSharedPreferencesの内容を利用する
        val utilSetting: SharedPreferences = getSharedPreferences("util_setting", Context.MODE_PRIVATE)

        //セットメンバー--ログインユーザーのユーザーIDを選択する
        val setMember = SetMember(this)
        /**
         * Only memberShip is used from this, as the member key in both requests.
         */
        val setMemberData: SetData = setMember.selector()

        //ダイアログ--APIからの返答が来るまで、スクリプト(GUI内の操作)を管理する
        val dialog = indeterminateProgressDialog("少々お待ちください", "NOW LOADING")
        /**
         * Both branches of the load callback dismiss this, so it stays up exactly until the server
         * answers.
         */
        dialog.show()

        //リソース
        val receptionString = arrayOf("受け取らない", "受け取る")
        /**
         * Parallel to receptionString: index i's label stands for code receptionInt[i], e.g.
         * position 1 shows "受け取る" and sends "2".
         */
        val receptionInt = arrayOf("1", "2")

        //API通信--SpinnerにDBの情報を参照して当てはまる項目を予め選ぶ
        val getUrl = utilSetting.getString("util_url", "") + "/reception/get_reception.php"
        /**
         * Sent as form parameters; toList turns the map into the name/value pairs Fuel takes.
         */
        val getParams = hashMapOf<String, String>("member_ship" to setMemberData.memberShip)
        Fuel.post(getUrl, getParams.toList()).responseString(charset = Charset.forName("UTF8")) { _, response, result ->
            when (result) {
                is Result.Failure   ->  {
                    dialog.dismiss()
                    // On failure the dialog is closed, and this screen is finished in favour of
                    // FailureActivity.
                    val intent = Intent(this, FailureActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                    finish()
                }
                is Result.Success   ->  {

                    dialog.dismiss()

                    //Jackson
                    val mapper = jacksonObjectMapper()
                    // A body that is not JSON of this shape, such as an error page, fails like the
                    // request.
                    val getReception = try {
                        // The body is read from the raw response bytes as UTF-8; the anonymous
                        // TypeReference carries the target type to Jackson.
                        mapper.readValue(response.data.toString(Charsets.UTF_8), object : TypeReference<GetReception>() {})
                    } catch (e: JsonProcessingException) {
                        startActivity(Intent(this, FailureActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK))
                        finish()
                        return@responseString
                    }

                    // The new thread only posts the block below to the main thread, where the
                    // spinner is filled and selected.
                    val uiThread = Thread(Runnable {

                        runOnUiThread {

                            //DBから選択した情報がリソースのどこに存在するか参照する
                            var position = 0
                            // Finds the position of the server's code in receptionInt. If the code
                            // matches neither entry, the loop ends with position at 2, one past
                            // the last item, and the first item is selected instead.
                            for (receptionName in receptionInt) {
                                if (receptionName == getReception.reception) {
                                    break
                                }
                                position += 1
                            }
                            if (position == receptionInt.size) position = 0

                            //Spinnerと変数を紐付ける
                            val spinner = findViewById<Spinner>(R.id.receptionSpinner)
                            // Each label is shown with the custom_spinner row layout.
                            val adapter = ArrayAdapter(this, R.layout.custom_spinner, receptionString)
                            spinner.adapter = adapter
                            //Spinnerにさっき調べたDBの情報を当てはめる
                            findViewById<Spinner>(R.id.receptionSpinner).setSelection(position)

                        }

                    })

                    uiThread.start()

                }
            }
        }

        //Button--メニュー画面に遷移する
        findViewById<ImageButton>(R.id.returnButton).setOnClickListener() {

            val intent = Intent(this, MenuActivity::class.java)
            // CLEAR_TOP returns to an existing MenuActivity by removing screens above it, and
            // finish drops this one too.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()

        }

        //Button--選択したSpinnerの値をアップデートする
        findViewById<ImageButton>(R.id.updateButton).setOnClickListener {

            //選択中のSpinnerの項目を取得する
            val spinner = findViewById<Spinner>(R.id.receptionSpinner)
            val updateReception = spinner.selectedItemPosition
            // Nothing is selected until the current setting has loaded, so there is nothing to send.
            if (updateReception < 0) return@setOnClickListener

            //どこを選択しているか把握する
            val receptionSelect = receptionInt[updateReception]

            //ダイアログ--APIからの返答が来るまで、スクリプト(GUI内の操作)を管理する
            dialog.show()

            //API通信--選択した項目でDBの情報を更新する
            val updateUrl = utilSetting.getString("util_url", "") + "/reception/exe_update.php"
            // Sends the member key together with the chosen code.
            val updateParams = hashMapOf("member_ship" to setMemberData.memberShip, "reception" to receptionSelect)
            Fuel.post(updateUrl, updateParams.toList()).responseString(charset = Charset.forName("UTF8")) { _, response, result ->
                when (result) {
                    is Result.Failure   ->  {
                        dialog.dismiss()
                        val intent = Intent(this, FailureActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                        startActivity(intent)
                        finish()
                    }
                    is Result.Success   ->  {

                        dialog.dismiss()

                        //Jackson
                        val mapper = jacksonObjectMapper()
                        // A body that is not this JSON, such as an error page, gets the failure message.
                        val exeUpdate = try {
                            mapper.readValue(response.data.toString(Charsets.UTF_8), object : TypeReference<ExeUpdate>() {})
                        } catch (e: JsonProcessingException) {
                            ExeUpdate("")
                        }

                        val uiThread = Thread(Runnable {

                            runOnUiThread {

                                val update_state = exeUpdate.update_state

                                // Only the exact string "OK" counts as success; any other value,
                                // including the empty string from an unparseable body, shows the
                                // failure message.
                                when (update_state) {
                                    "OK" -> {

                                        //アラートダイアログ
                                        val builder = AlertDialog.Builder(this)
                                        // The alert cannot be closed with back or an outside
                                        // touch, so its button is the only way out.
                                        builder.setCancelable(false)
                                        builder.setMessage("変更しました。")

                                        // The handler is empty; pressing the button just closes
                                        // the alert and leaves the screen as it is.
                                        builder.setPositiveButton("閉じる") { dialogInterface: DialogInterface, i: Int ->

                                        }

                                        builder.show()

                                    }
                                    else -> {

                                        //アラートダイアログ
                                        val builder = AlertDialog.Builder(this)
                                        // Same non-cancelable alert as the success case, differing
                                        // only in its message.
                                        builder.setCancelable(false)
                                        builder.setMessage("変更出来ませんでした。")

                                        builder.setPositiveButton("閉じる") { dialogInterface: DialogInterface, i: Int ->

                                        }

                                        builder.show()

                                    }
                                }

                            }

                        })

                        uiThread.start()

                    }
                }
            }

        }

    }

}
