/*
 * Handles a tap on the profile's like button by posting the member's membership value and the
 * profile id to a server script, then reporting whether the like was added or removed. The
 * script's address is built from a base URL read from shared preferences. A failed request closes
 * the profile screen and opens an error screen. A successful one is parsed as JSON into
 * ProfileActivity.ExeLike, and its like_state chooses the dialog to show. The shared likeView box
 * carries the current like state between taps as "1" or "2".
 */
package xyz.selnedor.royal

import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import java.nio.charset.Charset
import kotlin.jvm.internal.Ref

/**
 * likeView is a mutable reference box, so values written here are seen by whoever created and
 * shares it.
 */
class ExeLikeClickListener(private var activity: ProfileActivity,
                           private var ipd: ProgressDialog,
                           private var setApp: SharedPreferences,
                           private var getMember: SetData,
                           private var id: String,
                           private var likeView: Ref.ObjectRef<String>
)
    :View.OnClickListener {
    override fun onClick(v: View?) {

        // Shown before the request. It is dismissed when the reply arrives.
        ipd.show()

        // URL設定
        val url = setApp.getString("util_url","")+"/profile/exe_like.php"

        // パラメタ設定
        val parameters = hashMapOf(
            "member_ship" to getMember.memberShip,
            "id" to id
        ).toList()

        // フレームワークによる通信メソッドの呼び出し
        val request = Fuel.post(url, parameters)
        // The callback gets both the raw response and a Result that separates a failed transport
        // from a successful one.
        request.responseString(Charset.forName("UTF8"),{ _, response, result ->

            when(result){
                is Result.Failure -> {
                    ipd.dismiss()
                    val intent = Intent(activity, FailureActivity::class.java).apply {
                        // NEW_TASK with CLEAR_TOP opens the error screen and clears any activities
                        // above it if it is already in the stack.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                    }
                    activity.startActivity(intent)

                    // Finishing the profile screen keeps Back from returning to a profile whose
                    // like state is unknown.
                    activity.finish()
                }
                is Result.Success -> {
                    ipd.dismiss()

                    // The raw body bytes are decoded as UTF-8, and Jackson maps the fields onto
                    // ExeLike's properties.
                    val exeLike = jacksonObjectMapper()
                        .readValue<ProfileActivity.ExeLike>(response.data.toString(Charsets.UTF_8))

                    // UIの操作はUiスレッドで実行する
                    Thread(Runnable {
                        // Dialogs and views must be changed on the UI thread, so the thread only
                        // posts this block there.
                        activity.runOnUiThread {

                            // "DEL" and "ADD" are the only replies treated as success. Any other
                            // value, including an unexpected spelling, falls to the failure
                            // branch.
                            when(exeLike.like_state) {
                                "DEL" -> {
                                    // Storing "1" after a removal means a failure on the next tap
                                    // is reported as a failed add.
                                    likeView.element = "1"
                                    val builder = AlertDialog.Builder(activity)
                                    // With cancel disabled, the dialog closes only through its
                                    // button, so the image swap in that listener always runs.
                                    builder.setCancelable(false)
                                    builder.setMessage("お気に入りから削除しました。")
                                    builder.setPositiveButton("閉じる",
                                        DialogInterface.OnClickListener { dialogInterface, i ->
                                            // likeの編集
                                            activity.findViewById<ImageButton>(R.id.likeButton).setImageResource(R.drawable.r_like_a)
                                        })
                                    builder.show()
                                }
                                "ADD" -> {
                                    // Storing "2" after an add means a failure on the next tap is
                                    // reported as a failed removal.
                                    likeView.element = "2"
                                    val builder = AlertDialog.Builder(activity)
                                    builder.setCancelable(false)
                                    builder.setMessage("お気に入りに追加しました。")
                                    builder.setPositiveButton("閉じる",
                                        DialogInterface.OnClickListener { dialogInterface, i ->
                                            // likeの編集
                                            activity.findViewById<ImageButton>(R.id.likeButton).setImageResource(R.drawable.r_like_d)
                                        })
                                    builder.show()
                                }
                                else -> {
                                    // likeView holds the state loaded with the profile and is
                                    // updated by each toggle above. "1" is read as an attempted add,
                                    // anything else as an attempted removal.
                                    if (likeView.element=="1") {
                                        val builder = AlertDialog.Builder(activity)
                                        builder.setCancelable(false)
                                        builder.setMessage("お気に入りに追加出来ませんでした。")
                                        // The button only closes the dialog, leaving the image and
                                        // likeView unchanged.
                                        builder.setPositiveButton("閉じる",
                                            DialogInterface.OnClickListener { dialogInterface, i ->
                                            })
                                        builder.show()
                                    }else{
                                        val builder = AlertDialog.Builder(activity)
                                        builder.setCancelable(false)
                                        builder.setMessage("お気に入りから削除出来ませんでした。")
                                        builder.setPositiveButton("閉じる",
                                            DialogInterface.OnClickListener { dialogInterface, i ->
                                            })
                                        builder.show()
                                    }
                                }
                            }
                        }}).start()

                }
            }
        })


    }



}
