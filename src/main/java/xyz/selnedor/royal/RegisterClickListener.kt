/*
 * Handles the tap on the registration form. It reads the device ID and model and the form's
 * fields, rejects an empty or over-long name or an empty comment with a dialog, then posts
 * everything as form fields to the server's register script. The JSON reply decides the outcome:
 * "OK" calls SetMember's deleter and register, tracks an Adjust event and moves to
 * VicinityActivity; "NG" or any other reply shows a dialog and leaves the form open. A network
 * failure goes to FailureActivity instead.
 */
package xyz.selnedor.royal

import android.app.ProgressDialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import kotlin.jvm.internal.Ref

/**
 * The five Ref.ObjectRef holders are shared references, so the listener sees whatever element the
 * activity sets after construction, read at click time. The progress dialog, preferences and
 * member data come from the caller and are used as given.
 */
class RegisterClickListener(
    private val activity: RegisterActivity,               // アクティビティ
    private val genderValue: Array<String>,               // 性別
    private val ageValue: Array<String>,                  // 年齢
    private val expan1View: Ref.ObjectRef<String>,        // 追加項目
    private val expan1Values: ArrayList<String>,          // 追加項目
    private val expan2View: Ref.ObjectRef<String>,        // 追加項目
    private val expan2Values: ArrayList<String>,          // 追加項目
    private val expan3View: Ref.ObjectRef<String>,        // 追加項目
    private val expan3Values: ArrayList<String>,          // 追加項目
    private val expan4View: Ref.ObjectRef<String>,        // 追加項目
    private val expan4Values: ArrayList<String>,          // 追加項目
    private val expan5View: Ref.ObjectRef<String>,        // 追加項目
    private val expan5Values: ArrayList<String>,          // 追加項目
    private val progressDialog: ProgressDialog,           // プログレスダイアログ
    private val appPrefs: SharedPreferences,              // 共通設定
    private val member: SetData                           // 会員情報
) : View.OnClickListener {
    override fun onClick(v: View) {
        // 情報取得⑴
        var id =
            Settings.Secure.getString(activity.contentResolver, Settings.Secure.ANDROID_ID)
        // An empty ANDROID_ID is sent as "-", so the terminal_id field is never an empty string.
        if (id == "") {
            id = "-"
        }
        var type = Build.MODEL
        // Same rule for the model string: an empty Build.MODEL becomes "-".
        if (type == "") {
            type = "-"
        }

        // 情報取得⑵
        val name = activity.findViewById<EditText>(R.id.nameEdit).text.toString()
        // Gender and age send the value at the spinner's position, not the shown text, so
        // genderValue and ageValue must match the spinner entries one to one; a position past the
        // array end throws.
        val gender = genderValue[activity.findViewById<Spinner>(R.id.genderSpinner).selectedItemPosition]
        val age = ageValue[activity.findViewById<Spinner>(R.id.ageSpinner).selectedItemPosition]
        // Prefecture and city send the selected item's display text as it is.
        val pref = activity.findViewById<Spinner>(R.id.prefSpinner).selectedItem.toString()
        val city = activity.findViewById<Spinner>(R.id.citySpinner).selectedItem.toString()
        val comment = activity.findViewById<EditText>(R.id.commnetEdit).text.toString()
        // Each extra item reads its spinner only when its holder's element is exactly "2". Any
        // other element, including null, sends "-", and the spinner is never looked up.
        val expan1 = if (expan1View.element == "2") {
            expan1Values[activity.findViewById<Spinner>(R.id.expan1Spinner).selectedItemPosition]
        } else {
            "-"
        }
        val expan2 = if (expan2View.element == "2") {
            expan2Values[activity.findViewById<Spinner>(R.id.expan2Spinner).selectedItemPosition]
        } else {
            "-"
        }
        val expan3 = if (expan3View.element == "2") {
            expan3Values[activity.findViewById<Spinner>(R.id.expan3Spinner).selectedItemPosition]
        } else {
            "-"
        }
        val expan4 = if (expan4View.element == "2") {
            expan4Values[activity.findViewById<Spinner>(R.id.expan4Spinner).selectedItemPosition]
        } else {
            "-"
        }
        val expan5 = if (expan5View.element == "2") {
            expan5Values[activity.findViewById<Spinner>(R.id.expan5Spinner).selectedItemPosition]
        } else {
            "-"
        }

        // チェック⑴
        if (name.isEmpty()) {
            // All values are read before validation, but each failed check returns before the
            // progress dialog or the request, so nothing is sent.
            val builder = AlertDialog.Builder(activity)
            builder.setCancelable(false)
            builder.setMessage("お名前を入力してください。")
            builder.setPositiveButton("閉じる") { _, _ -> }
            builder.show()
            return
        }

        // チェック⑵
        if (name.length > 8) {
            // The length counts UTF-16 code units: "ABCDEFGH" (8) passes, while "ABCDEFGHI" (9) is
            // rejected.
            val builder = AlertDialog.Builder(activity)
            builder.setCancelable(false)
            builder.setMessage("お名前を８文字以内にしてください。")
            builder.setPositiveButton("閉じる") { _, _ -> }
            builder.show()
            return
        }

        // チェック⑶
        if (comment.isEmpty()) {
            val builder = AlertDialog.Builder(activity)
            builder.setCancelable(false)
            builder.setMessage("コメントを入力してください。")
            builder.setPositiveButton("閉じる") { _, _ -> }
            builder.show()
            return
        }

        // プログレスダイアログ
        progressDialog.show()

        // URL取得
        val registerUrl = appPrefs.getString("util_url", "") + "/register/exe_register.php"

        // 項目設定
        val param = HashMap<String, String>()
        // The membership comes from the SetData passed in, and the same value is later sent to
        // Adjust and stored on success.
        param["member_ship"] = member.memberShip                   // メンバーシップ
        param["terminal_id"] = id                                  // 端末ＩＤ
        param["terminal_model"] = type                             // 端末機種
        param["member_name"] = name                                // 氏名
        param["member_gender"] = gender                            // 性別
        param["member_age"] = age                                  // 年齢
        param["member_pref"] = pref                                // 都道府県
        param["member_city"] = city                                // 市群区
        param["member_expan1"] = expan1                            // 追加項目
        param["member_expan2"] = expan2                            // 追加項目
        param["member_expan3"] = expan3                            // 追加項目
        param["member_expan4"] = expan4                            // 追加項目
        param["member_expan5"] = expan5                            // 追加項目
        param["member_comment"] = comment                          // コメント

        // リクエスト
        Fuel.post(registerUrl, param.toList()).responseString(charset("UTF8")) { _: Request, response: Response, result: Result<String, FuelError> ->
            // 例外
            if (result is Result.Failure) {
                // On a network failure the dialog is closed and the app moves to FailureActivity.
                // CLEAR_TOP removes activities above it. The return skips JSON parsing, which
                // would otherwise read the failed response.
                progressDialog.dismiss()
                val intent = Intent(activity, FailureActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivity(intent)
                activity.finish()

                // 終了
                return@responseString
            }

            // プログレスダイアログ
            if (result is Result.Success) {
                // On success the dialog is dismissed here.
                progressDialog.dismiss()
            }

            // リソース
            val mapper = jacksonObjectMapper()

            // オブジェクト
            // A body that is not this JSON, such as an error page, gets the failure message below.
            val data = try {
                // The body bytes are turned into a String before Jackson maps it onto ExeRegister.
                mapper.readValue(String(response.data), object : TypeReference<RegisterActivity.ExeRegister>() {})
            } catch (e: JsonProcessingException) {
                // A parse failure yields an ExeRegister built from "", which matches neither "OK"
                // nor "NG".
                RegisterActivity.ExeRegister("")
            }

            // アクション
            Thread(Runnable {
                // The reply is handled on a new thread that posts straight back to the UI thread,
                // because dialogs and activity starts must run there.
                activity.runOnUiThread {

                    // ＯＫか？
                    if (data.register_state == "OK") {

                        // 登録
                        SetMember(activity).deleter()
                        // deleter runs before register, so the stored record is cleared and then
                        // written with the same membership and "2".
                        SetMember(activity).register(SetData(member.memberShip, "2"))

                        // Adjustトラッキング
                        val event = AdjustEvent("klf290")
                        // The event carries the membership as "user_key" so the tracking callback
                        // can be matched to this member.
                        event.addCallbackParameter("user_key", member.memberShip)
                        Adjust.trackEvent(event)

                        // インテント
                        val intent = Intent(activity, VicinityActivity::class.java)
                        // After success the form is finished and VicinityActivity is started with
                        // CLEAR_TOP, so Back does not return to registration.
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                        activity.startActivity(intent)
                        activity.finish()

                        // 終了
                        return@runOnUiThread
                    }

                    // ＮＧか？
                    if (data.register_state == "NG") {
                        // On "NG" the form stays open with its entries, so the user can edit them
                        // and submit again.
                        val builder = AlertDialog.Builder(activity)
                        builder.setCancelable(false)
                        builder.setMessage("使用が禁止されている内容があります。")
                        builder.setPositiveButton("閉じる") { _, _ -> }
                        builder.show()

                        // 終了
                        return@runOnUiThread
                    }

                    // 例外
                    val builder = AlertDialog.Builder(activity)
                    // Any other state, including a reply that could not be parsed, gets this
                    // general failure message. The form is kept for a retry.
                    builder.setCancelable(false)
                    builder.setMessage("登録出来ませんでした。")
                    builder.setPositiveButton("閉じる") { _, _ -> }
                    builder.show()
                }
            }).start()
        }
    }
}
