/*
 * Asks the user to confirm a report, then posts member_ship and the shown id to exe_exclusion.php
 * under the stored util_url and shows the outcome. The progress dialog opens before the request
 * and closes on either result. An exclusion_state of "OK" gives a dialog whose close button
 * finishes ProfileActivity. Any other state only shows an error message, and a request failure
 * opens FailureActivity and finishes the profile.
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

class ReportExclusionClickListener(private val activity: ProfileActivity,private val ipd:ProgressDialog,private val setApp: SharedPreferences,private val getMember: SetData,private val id : String):View.OnClickListener {
    override fun onClick(view: View?) {
        val builder = AlertDialog.Builder(activity)
        builder.setCancelable(false)
        builder.setMessage("通報してもよろしいですか？")
        // Choosing not to report closes the dialog without sending a request.
        builder.setNegativeButton("しない", DialogInterface.OnClickListener { _, _ ->
        })
        builder.setPositiveButton("する", DialogInterface.OnClickListener { _, _ ->

            ipd.show()
            // With no stored util_url, the empty default leaves just the path.
            val exeUrl = setApp.getString("util_url", "") + "/profile/exe_exclusion.php"

            // These are the same two form fields as the block request, and only the endpoint
            // differs.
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
                            // Unlike the block listener, the byte array goes straight to Jackson,
                            // which detects the JSON encoding itself, and exclusion_state is the
                            // only field read.
                            val exclusion = exeMapper.readValue<ProfileActivity.ExeExclusion>(exeResponse.data)

                            // runOnUiThread moves the dialog work onto the UI thread, and the
                            // extra thread only makes that call.
                            Thread{
                                //ビュー制御
                                activity.runOnUiThread{
                                    when(exclusion.exclusion_state){

                                        "OK"-> {

                                            val builder = AlertDialog.Builder(activity)
                                            builder.setCancelable(false)
                                            builder.setMessage("通報を受け付けました。")
                                            builder.setPositiveButton("閉じる", DialogInterface.OnClickListener { _, _ ->
                                                activity.finish()
                                            })
                                            // finish runs from the close button, so the
                                            // confirmation stays until the user dismisses it.
                                            builder.show()

                                        }
                                        //　予期せぬエラー
                                        else ->{

                                            val builder = AlertDialog.Builder(activity)
                                            builder.setCancelable(false)
                                            builder.setMessage("通報出来ませんでした。")
                                            builder.setPositiveButton("閉じる", DialogInterface.OnClickListener { _, _ ->
                                            })
                                            builder.show()

                                        }
                                    }
                                }
                            }.start()
                        }
                        is Result.Failure -> {
                            // On failure the response is never parsed, and the progress dialog is
                            // dismissed before navigating away.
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
