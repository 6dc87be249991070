/*
 * Lets the stored member send a request from this screen and routes on the server's reply. Tapping
 * resumeButton posts the membership, the device's ANDROID_ID and its model to a URL built from
 * shared preferences while a progress dialog shows. A network failure opens FailureActivity. A
 * JSON reply whose resume_state is "OK" rewrites the local member record with view "2" and opens
 * VicinityActivity. Any other reply shows an alert and leaves the user here to try again.
 */
package xyz.selnedor.royal

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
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

class ResumeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_resume)

        val sharedPreferences = getSharedPreferences("util_setting", Context.MODE_PRIVATE)

        // Read once at creation; an empty table gives SetData("", ""), so an empty membership is
        // posted.
        val member = SetMember(this).selector()

        val dialog = indeterminateProgressDialog(
            message = "少々お待ちください",
            title = "NOW LOADING")

        // Created and hidden at once, so the same dialog can be shown on each tap and dismissed in
        // both result branches.
        dialog.dismiss()

        val returnButton = findViewById<ImageButton>(R.id.returnButton)

        returnButton.setOnClickListener {

            finish()
        }

        val resumeButton = findViewById<ImageButton>(R.id.resumeButton)

        resumeButton.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {

                dialog.show()

                var id = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

                // An empty ID is sent as "-" so terminal_id is never empty; terminal_model below
                // gets the same treatment.
                if (id == "") {

                    id = "-"
                }

                var model = Build.MODEL

                if (model == "") {

                    model = "-"
                }

                // The base address stored under util_url plus a fixed path; with no stored base
                // this is only the path.
                val url = sharedPreferences.getString("util_url", "") + "/resume/exe_resume.php"

                val param = hashMapOf(
                    "member_ship" to member.memberShip,
                    "terminal_id" to id,
                    "terminal_model" to model
                )

                Fuel
                    .post(url, param.toList())
                    .responseString (Charset.forName("UTF8")) { _, _, result -> when (result) {

                        is Result.Failure -> {
                            dialog.dismiss()

                            val intent = Intent(this@ResumeActivity, FailureActivity::class.java)

                            // CLEAR_TOP removes any activities above an existing FailureActivity,
                            // and finish() drops this screen.
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK

                            startActivity(intent)

                            finish()
                        }

                        is Result.Success -> {

                            dialog.dismiss()

                            val mapper = jacksonObjectMapper()

                            // The body must be JSON with a string resume_state. Any other body,
                            // such as an error page, gets the alert below.
                            val resume = try {
                                mapper.readValue<ExeResume>(result.get())
                            } catch (e: JsonProcessingException) {
                                ExeResume("")
                            }

                            // The thread only posts the block back to the UI thread, so all the
                            // work below, including the database calls, runs on the UI thread.
                            Thread {

                                runOnUiThread {

                                    when (resume.resume_state) {

                                        "OK" -> {

                                            // The old record is deleted first, then one record
                                            // with the same membership and view "2" is inserted
                                            // for selector to read later.
                                            SetMember(this@ResumeActivity).deleter()
                                            SetMember(this@ResumeActivity).register(SetData(member.memberShip, "2"))

                                            val intent = Intent(this@ResumeActivity, VicinityActivity::class.java)

                                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK

                                            startActivity(intent)

                                            finish()
                                        }

                                        else -> {

                                            val builder = AlertDialog.Builder(this@ResumeActivity)

                                            // Not cancelable, so only the close button dismisses
                                            // it; that button does nothing else.
                                            builder.setCancelable(false)

                                            builder.setMessage("解除出来ませんでした。")

                                            builder.setPositiveButton("閉じる") { _, _ ->

                                            }

                                            builder.show()
                                        }
                                    }

                                }

                            }.start()

                        }

                    }

                    }

            }

        })

    }

    /**
     * Jackson fills this by matching the JSON key resume_state to the property name.
     */
    data class ExeResume(val resume_state: String)

}
