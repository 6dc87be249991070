/*
 * Asks the user to confirm a block, then posts the member's member_ship and the shown id to
 * exe_block.php under the stored util_url and shows the outcome. The progress dialog is shown
 * before the request and dismissed on both success and failure. A block_state of "OK" gives a
 * dialog whose button finishes ProfileActivity. Any other state leaves the screen open with an
 * error message, while a request failure opens FailureActivity and finishes the profile.
 */
package xyz.selnedor.royal

import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import java.nio.charset.Charset

class ReportBlockClickListener(private val activity: ProfileActivity,private val ipd:ProgressDialog,private val setApp: SharedPreferences,private val getMember: SetData,private val id : String):View.OnClickListener {
    override fun onClick(view: View?) {
        val builder = AlertDialog.Builder(activity)
        builder.setCancelable(false)
        builder.setMessage("ブロックしてもよろしいですか？")
        // Declining only dismisses the dialog, and nothing is sent.
        builder.setNegativeButton("しない", DialogInterface.OnClickListener { _, _ ->
        })
        builder.setPositiveButton("する", DialogInterface.OnClickListener { _, _ ->

            ipd.show()
            // If util_url was never stored, the empty default leaves only the path.
            val exeUrl = setApp.getString("util_url", "") + "/profile/exe_block.php"

            // toList turns the map into the name/value pairs that Fuel.post sends as form
            // parameters.
            val parameters = hashMapOf(
                "member_ship" to getMember.memberShip,
                "id" to id

            ).toList()

            Fuel.post(exeUrl,parameters)
                .responseString(Charset.forName("UTF8")){ request, exeResponse, exeResult ->
                    when(exeResult){
                        is Result.Success -> {


                            ipd.dismiss()

                            val exeMapper = jacksonObjectMapper()
                            // The raw body bytes are decoded as UTF-8 and mapped onto
                            // ProfileActivity.ExeBlock, and block_state is the only field read.
                            val editProfile = exeMapper.readValue<ProfileActivity.ExeBlock>(String(exeResponse.data, Charsets.UTF_8))

                            // The thread does no work of its own: it hands the dialog code to the
                            // UI thread through runOnUiThread, where dialogs must be shown.
                            Thread{
                                //ビュー制御
                                activity.runOnUiThread{
                                    when(editProfile.block_state){

                                        "OK"-> {

                                            val builder = AlertDialog.Builder(activity)
                                            builder.setCancelable(false)
                                            builder.setMessage("ブロックしました。")
                                            builder.setPositiveButton("閉じる", DialogInterface.OnClickListener { _, _ ->
                                                activity.finish()
                                            })
                                            // The activity finishes only when the user taps close,
                                            // not when the dialog appears.
                                            builder.show()

                                        }
                                        //　予期せぬエラー
                                        else ->{

                                            val builder = AlertDialog.Builder(activity)
                                            builder.setCancelable(false)
                                            builder.setMessage("ブロック出来ませんでした。")
                                            builder.setPositiveButton("閉じる", DialogInterface.OnClickListener { _, _ ->
                                            })
                                            builder.show()

                                        }
                                    }
                                }
                            }.start()
                        }
                        is Result.Failure -> {
                            // Any Fuel failure, including a non-success status, skips parsing and
                            // replaces this screen with FailureActivity.
                            ipd.dismiss()
                            val intent = Intent(activity, FailureActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                            activity.startActivity(intent)
                            activity.finish()
                        }
                    }
                }
        })

        builder.show()



    }



}
