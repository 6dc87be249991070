/*
 * Turns the profile edit screen into an update request. One click reads the name, age, comment, up
 * to eleven bitmaps and five optional spinner choices, then checks the text. If the checks pass,
 * it posts everything as form fields to the server and answers the JSON reply with dialogs. The
 * listener keeps nothing between clicks: it reads the activity's bitmaps and views and the
 * caller's Ref holders at click time, so any change made to them before the click is picked up.
 * Every field, images included, is gathered before any check runs, and a failed check only shows a
 * dialog and sends nothing.
 */
package xyz.selnedor.royal

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.Spinner

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result

import java.io.ByteArrayOutputStream
import java.nio.charset.Charset

import kotlin.jvm.internal.Ref

/**
 * Each expanN pair works together. The Ref holder's element, read at click time, decides whether
 * the field is sent, and the list supplies the value for the spinner's position, so list N must be
 * in the same order as the entries of spinner expanN. ageValues plays the same role for the age
 * spinner. setApp supplies the base URL under the util_url key, and getMember supplies the
 * member_ship value sent with every update.
 */
internal class SaveClickListener(
    private val activity: EditActivity,
    private val ageValues: Array<String>,
    private val expan1View: Ref.ObjectRef<String>,
    private val expan1Value: ArrayList<String>,
    private val expan2View: Ref.ObjectRef<String>,
    private val expan2Value: ArrayList<String>,
    private val expan3View: Ref.ObjectRef<String>,
    private val expan3Value: ArrayList<String>,
    private val expan4View: Ref.ObjectRef<String>,
    private val expan4Value: ArrayList<String>,
    private val expan5View: Ref.ObjectRef<String>,
    private val expan5Value: ArrayList<String>,
    private val ipd: ProgressDialog,
    private val setApp: SharedPreferences,
    private val getMember: SetData
) : View.OnClickListener {
    /**
     * Runs on the UI thread up to the network call. The view argument is not read; every value
     * comes from views looked up on the activity by id. The method returns early, without
     * contacting the server, on the first failed check.
     */
    override fun onClick(v: View?) {
        val actName = this.activity.findViewById<EditText>(R.id.nameEdit)
        val name: String = actName.getText().toString()
        val actAge = this.activity.findViewById<Spinner>(R.id.ageSpinner)
        // The spinner position indexes ageValues directly, so position 3 sends ageValues[3],
        // whatever text the spinner shows at that position.
        val age = this.ageValues[actAge.getSelectedItemPosition()]
        val actComment = this.activity.findViewById<EditText>(R.id.commnetEdit)
        val comment: String = actComment.getText().toString()
        val bitLarge = this.activity.bitLarge
        // A present bitmap becomes a JPEG at quality 100 and then Base64 text; Base64.DEFAULT
        // wraps the output with line breaks every 76 characters, so the server receives multi-line
        // text. An absent bitmap sends the placeholder "-", so the large key is always present in
        // the request.
        val large = if ((bitLarge != null)) {
            val stream = ByteArrayOutputStream().also { byteArray ->
                val bitLarge = activity.bitLarge
                if (bitLarge != null) {
                    bitLarge.compress(Bitmap.CompressFormat.JPEG, 100, byteArray)
                }
            }
            // A bitmap that compresses to 3,000 bytes yields 4,000 Base64 characters plus line
            // breaks. All eleven strings live in memory together until the request is built.
            Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)
        } else {
            "-"
        }
        // The ten small slots follow the same pattern as the large one, each on its own: any mix
        // of present and absent bitmaps is allowed, and each absent one sends "-".
        val small1 = if ((this.activity.bitSmall1 != null)) {
            val stream = ByteArrayOutputStream().also { byteArray ->
                val bitSmall1 = this.activity.bitSmall1
                if (bitSmall1 != null) {
                    bitSmall1.compress(Bitmap.CompressFormat.JPEG, 100, byteArray)
                }
            }
            Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)
        } else {
            "-"
        }
        val small2 = if ((this.activity.bitSmall2 != null)) {
            val stream = ByteArrayOutputStream().also { byteArray ->
                val bitSmall2 = this.activity.bitSmall2
                if (bitSmall2 != null) {
                    bitSmall2.compress(Bitmap.CompressFormat.JPEG, 100, byteArray)
                }
            }
            Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)
        } else {
            "-"
        }

        val small3 = if ((this.activity.bitSmall3 != null)) {
            val stream = ByteArrayOutputStream().also { byteArray ->
                val bitSmall3 = this.activity.bitSmall3
                if (bitSmall3 != null) {
                    bitSmall3.compress(Bitmap.CompressFormat.JPEG, 100, byteArray)
                }
            }
            Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)
        } else {
            "-"
        }
        val small4 = if ((this.activity.bitSmall4 != null)) {
            val stream = ByteArrayOutputStream().also { byteArray ->
                val bitSmall4 = this.activity.bitSmall4
                if (bitSmall4 != null) {
                    bitSmall4.compress(Bitmap.CompressFormat.JPEG, 100, byteArray)
                }
            }
            Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)
        } else {
            "-"
        }
        val small5 = if ((this.activity.bitSmall5 != null)) {
            val stream = ByteArrayOutputStream().also { byteArray ->
                val bitSmall5 = this.activity.bitSmall5
                if (bitSmall5 != null) {
                    bitSmall5.compress(Bitmap.CompressFormat.JPEG, 100, byteArray)
                }
            }
            Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)
        } else {
            "-"
        }
        val small6 = if ((this.activity.bitSmall6 != null)) {
            val stream = ByteArrayOutputStream().also { byteArray ->
                val bitSmall6 = this.activity.bitSmall6
                if (bitSmall6 != null) {
                    bitSmall6.compress(Bitmap.CompressFormat.JPEG, 100, byteArray)
                }
            }
            Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)
        } else {
            "-"
        }
        val small7 = if ((this.activity.bitSmall7 != null)) {
            val stream = ByteArrayOutputStream().also { byteArray ->
                val bitSmall7 = this.activity.bitSmall7
                if (bitSmall7 != null) {
                    bitSmall7.compress(Bitmap.CompressFormat.JPEG, 100, byteArray)
                }
            }
            Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)
        } else {
            "-"
        }
        val small8 = if ((this.activity.bitSmall8 != null)) {
            val stream = ByteArrayOutputStream().also { byteArray ->
                val bitSmall8 = this.activity.bitSmall8
                if (bitSmall8 != null) {
                    bitSmall8.compress(Bitmap.CompressFormat.JPEG, 100, byteArray)
                }
            }
            Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)
        } else {
            "-"
        }
        val small9 = if ((this.activity.bitSmall9 != null)) {
            val stream = ByteArrayOutputStream().also { byteArray ->
                val bitSmall9 = this.activity.bitSmall9
                if (bitSmall9 != null) {
                    bitSmall9.compress(Bitmap.CompressFormat.JPEG, 100, byteArray)
                }
            }
            Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)
        } else {
            "-"
        }
        val small10 = if ((this.activity.bitSmall10 != null)) {
            val stream = ByteArrayOutputStream().also { byteArray ->
                val bitSmall10 = this.activity.bitSmall10
                if (bitSmall10 != null) {
                    bitSmall10.compress(Bitmap.CompressFormat.JPEG, 100, byteArray)
                }
            }
            Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)
        } else {
            "-"
        }
        // An optional field is read from its spinner only when the holder's element is exactly
        // "2". Any other value sends "-" and the spinner is not looked up, so that spinner need
        // not exist in the layout in that case.
        val expan1 = if ((this.expan1View.element == "2")) {
            val expan1Value = this.expan1Value
            expan1Value[this.activity.findViewById<Spinner>(R.id.expan1Spinner).selectedItemPosition]
        } else {
            "-"
        }
        val expan2 = if ((this.expan2View.element == "2")) {
            val expan2Value = this.expan2Value
            expan2Value[this.activity.findViewById<Spinner>(R.id.expan2Spinner).selectedItemPosition]
        } else {
            "-"
        }
        val expan3 = if ((this.expan3View.element == "2")) {
            val expan3Value = this.expan3Value
            expan3Value[this.activity.findViewById<Spinner>(R.id.expan3Spinner).selectedItemPosition]
        } else {
            "-"
        }
        val expan4 = if ((this.expan4View.element == "2")) {
            val expan4Value = this.expan4Value
            expan4Value[this.activity.findViewById<Spinner>(R.id.expan4Spinner).selectedItemPosition]
        } else {
            "-"
        }
        // This is the last of the five; all five expan keys are sent on every request, each either
        // a list entry or "-".
        val expan5 = if ((this.expan5View.element == "2")) {
            val expan5Value = this.expan5Value
            expan5Value[this.activity.findViewById<Spinner>(R.id.expan5Spinner).selectedItemPosition]
        } else {
            "-"
        }

        when {
            // Checks run in this order and stop at the first failure: empty name, then a name
            // longer than 8, then an empty comment. A 9-character name fails the second check even
            // if the comment is also empty, and only that one message appears.
            name.length == 0 -> {
                // Each validation dialog cannot be cancelled, and its button only closes it,
                // leaving the form as entered so the user can correct it.
                AlertDialog.Builder(this.activity).run {
                    setCancelable(false)
                    setMessage("お名前を入力してください。")
                    setPositiveButton("閉じる") { _, _ -> }
                    show()
                }
                return
            }
            // length counts UTF-16 code units. A name of 8 characters that includes one character
            // outside the Basic Multilingual Plane counts as 9 and is rejected.
            name.length > 8 -> {
                AlertDialog.Builder(this.activity).run {
                    setCancelable(false)
                    setMessage("お名前を８文字以内にしてください。")
                    setPositiveButton("閉じる") { _, _ -> }
                    show()
                }
                return
            }
            // The comment gets only an empty check and no upper bound. A comment made only of
            // spaces passes, because no trimming is done; the same holds for the name.
            comment.length == 0 -> {
                AlertDialog.Builder(this.activity).run {
                    setCancelable(false)
                    setMessage("コメントを入力してください。")
                    setPositiveButton("閉じる") { _, _ -> }
                    show()
                }
                return
            }
            else -> {
                // The progress dialog is dismissed on success and on OutOfMemoryError. On request
                // failure it is dismissed and this activity finishes.
                this.ipd.show()
                try {
                    // Fuel sends the pairs as a form-encoded POST body to exe_update.php under the
                    // stored base URL, and all 20 keys go on every request. Field order in the
                    // body follows the HashMap's iteration order, not the order written here. The
                    // call returns at once, and the lambda runs later with the outcome.
                    Fuel.post(
                        this.setApp.getString("util_url", "") + "/edit/exe_update.php",
                        hashMapOf(
                            "member_ship" to this.getMember.memberShip,
                            "large" to large,
                            "small1" to small1,
                            "small2" to small2,
                            "small3" to small3,
                            "small4" to small4,
                            "small5" to small5,
                            "small6" to small6,
                            "small7" to small7,
                            "small8" to small8,
                            "small9" to small9,
                            "small10" to small10,
                            "name" to name,
                            "age" to age,
                            "expan1" to expan1,
                            "expan2" to expan2,
                            "expan3" to expan3,
                            "expan4" to expan4,
                            "expan5" to expan5,
                            "comment" to comment
                        ).toList()
                    ).responseString(
                        Charset.forName("UTF8")
                    ) { _, r, result ->
                        when (result) {
                            is Result.Failure -> {
                                // Under Fuel's default validation, a Failure covers transport
                                // errors and non-2xx statuses. Both start FailureActivity with
                                // CLEAR_TOP and NEW_TASK and finish this activity, so the edit
                                // form is not left on the back stack.
                                this.ipd.dismiss()
                                Intent(this.activity, FailureActivity::class.java).run {
                                    setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                                    this@SaveClickListener.activity.startActivity(this)
                                    this@SaveClickListener.activity.finish()
                                }
                            }
                            is Result.Success -> {
                                this.ipd.dismiss()
                                // The raw body bytes are decoded with String(ByteArray), which
                                // uses Android's default UTF-8, and mapped onto ExeUpdate by
                                // Jackson. Any other body, such as an error page, gets the
                                // generic failure message.
                                val exeUpdate = try {
                                    jacksonObjectMapper().readValue<EditActivity.ExeUpdate>(String(r.data))
                                } catch (e: JsonProcessingException) {
                                    EditActivity.ExeUpdate("")
                                }
                                // The reply is shown through runOnUiThread from a new thread, so
                                // the dialogs are created on the UI thread whatever thread
                                // delivered the callback.
                                Thread {
                                    this.activity?.runOnUiThread {
                                        // Only the exact strings "OK" and "NG" are recognised; a
                                        // difference in case or any other state falls through to
                                        // the generic message.
                                        when (exeUpdate.update_state) {
                                            "OK" -> {
                                                AlertDialog.Builder(this.activity).run {
                                                    setCancelable(false)
                                                    setMessage("プロフィールを変更しました。")
                                                    // After a successful update, closing the dialog
                                                    // relaunches EditActivity with CLEAR_TOP and
                                                    // NEW_TASK. For a standard launch mode this finishes
                                                    // the current instance and creates a fresh one, so
                                                    // the form is rebuilt rather than keeping the values
                                                    // just sent.
                                                    setPositiveButton("閉じる") { _, _ ->
                                                        this@SaveClickListener.activity.startActivity(
                                                            Intent(
                                                                this@SaveClickListener.activity,
                                                                EditActivity::class.java
                                                            ).also { intent ->
                                                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                                                            }
                                                        )
                                                    }
                                                    show()
                                                }
                                                return@runOnUiThread
                                            }
                                            "NG" -> {
                                                // NG leaves the form untouched, so the user can edit
                                                // the rejected content and press save again. No
                                                // field is named as the cause.
                                                AlertDialog.Builder(this.activity).run {
                                                    setCancelable(false)
                                                    setMessage("使用が禁止されている内容があります。")
                                                    setPositiveButton("閉じる") { _, _ -> }
                                                    show()
                                                }
                                                return@runOnUiThread
                                            }
                                            else -> {
                                                AlertDialog.Builder(this.activity).run {
                                                    setCancelable(false)
                                                    setMessage("変更出来ませんでした。")
                                                    setPositiveButton("閉じる") { _, _ -> }
                                                    show()
                                                }
                                                return@runOnUiThread
                                            }
                                        }
                                    }
                                }.start()
                            }
                        }
                    }
                } catch (e: OutOfMemoryError) {
                    // Catches an OutOfMemoryError thrown inside the try block, that is, while the
                    // request is assembled and queued. The image encoding above runs before the
                    // try.
                    this.ipd.dismiss()
                    AlertDialog.Builder(this.activity).run {
                        setCancelable(false)
                        setMessage("画像の合計サイズが大き過ぎます。やり直して下さい。")
                        // Unlike the validation dialogs, closing this one relaunches EditActivity
                        // the same way as after a successful save. The user starts over with a
                        // fresh form, as the message asks.
                        setPositiveButton("閉じる") { _, _ ->
                            this@SaveClickListener.activity.startActivity(
                                Intent(
                                    this@SaveClickListener.activity,
                                    EditActivity::class.java
                                ).also { intent ->
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                                }
                            )
                        }
                        show()
                    }
                    return
                }
            }
        }
    }
}
