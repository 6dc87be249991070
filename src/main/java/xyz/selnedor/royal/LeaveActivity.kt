/*
 * Shows a withdrawal screen: the back and cancel buttons return to MenuActivity, and the leave
 * button asks for confirmation before posting the member's membership value to the server's leave
 * endpoint. The server base URL comes from the util_setting preferences and the membership value
 * from SetMember, both read once in onCreate. A network failure opens FailureActivity. A reply is
 * parsed into ExeLeave, and only a leave_state of "OK" thanks the user, writes app_state to the
 * preferences and moves to VicinityActivity. One progress dialog is reused: it is shown while the
 * request runs and dismissed on either result.
 */
package xyz.selnedor.royal

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import org.jetbrains.anko.indeterminateProgressDialog
import java.nio.charset.Charset
import java.util.HashMap

class LeaveActivity : AppCompatActivity() {

    /**
     * Holds the JSON reply of the leave endpoint; only leave_state is read.
     */
    data class ExeLeave (
        val leave_state: String
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_leave)

        val utilSettings:SharedPreferences = getSharedPreferences("util_setting", Context.MODE_PRIVATE)
        val setMember = SetMember(this@LeaveActivity).selector()
        val nowLoad = indeterminateProgressDialog("少々お待ちください", "NOW LOADING")
        /**
         * Anko's helper shows the dialog as soon as it is built, so it is hidden at once and kept
         * to be shown again when the request starts.
         */
        nowLoad.dismiss()

        val backButton = findViewById<ImageButton>(R.id.returnButton)
        backButton.setOnClickListener {
            val back = Intent(this@LeaveActivity, MenuActivity::class.java)
            // With CLEAR_TOP, an existing MenuActivity in the stack is reused and the activities
            // above it are removed; finish() also drops this one.
            back.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(back)
            finish()
        }

        val cancelButton = findViewById<ImageButton>(R.id.cancelButton)
        cancelButton.setOnClickListener {
            val back = Intent(this@LeaveActivity, MenuActivity::class.java)
            back.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(back)
            finish()
        }

        val leaveButton = findViewById<ImageButton>(R.id.leaveButton)
        leaveButton.setOnClickListener{
            val confirm = AlertDialog.Builder(this@LeaveActivity)
            confirm.setCancelable(false)
            confirm.setMessage("退会申請をしてもよろしいですか？")
            // The negative choice does nothing, so the dialog just closes and the user stays on
            // this screen.
            confirm.setNegativeButton("しない"){_, _ ->

            }
            confirm.setPositiveButton("する"){_, _ ->
                nowLoad.show()

                val url = utilSettings.getString("util_url", "")+"/leave/exe_leave.php"
                val body = HashMap<String, String?>()
                // Only the membership value is sent, as a form field named member_ship.
                body["member_ship"] = setMember.memberShip
                Fuel.post(url, body.toList()).responseString(Charset.forName("UTF8")){_, response, result ->
                    when(result) {
                        is Result.Failure-> {
                            nowLoad.dismiss()
                            val failure = Intent(this, FailureActivity::class.java)
                            failure.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(failure)
                            finish()
                        }
                        is Result.Success-> {
                            nowLoad.dismiss()

                            // The body must be JSON with a leave_state field. Any other body, such
                            // as an error page, gets the failure message below.
                            val data = try {
                                jacksonObjectMapper().readValue<ExeLeave>(String(response.data))
                            } catch (e: JsonProcessingException) {
                                ExeLeave("")
                            }
                            // Dialogs must be built on the UI thread, so this work is handed to it
                            // through runOnUiThread.
                            Thread{runOnUiThread{
                                // Only the exact text "OK" counts as success; any other value,
                                // including the empty one from a parse error, shows the error
                                // dialog and leaves the user here.
                                when(data.leave_state) {
                                    "OK"-> {
                                        val leave = AlertDialog.Builder(this@LeaveActivity)
                                        leave.setCancelable(false)
                                        leave.setMessage("ご利用いただき、ありがとうございました。")
                                        leave.setPositiveButton("終了"){_, _ ->
                                            utilSettings.edit().putString("app_state", "1").apply()

                                            val finish = Intent(this, VicinityActivity::class.java)
                                            finish.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                                            startActivity(finish)
                                            finish()
                                        }
                                        leave.show()
                                    }
                                    else-> {
                                        val error = AlertDialog.Builder(this@LeaveActivity)
                                        error.setCancelable(false)
                                        error.setMessage("申請出来ませんでした。")
                                        // Closing the error dialog keeps this activity open, so
                                        // the user can try the leave button again.
                                        error.setPositiveButton("閉じる"){_, _ ->

                                        }
                                        error.show()
                                    }
                                }
                            }}.start()
                        }
                    }
                }
            }
            confirm.show()
        }
    }
}
