/*
 * Decides the first screen on launch by chaining HTTP POST requests, each started only from the
 * success callback of the one before. A settings request fills the util_setting preferences, and
 * its content_view value picks either ContentActivity or the membership flow. The membership flow
 * reads the stored member record through SetMember and, if it is empty, first fetches a
 * member_ship from exe_key.php and stores it. chk_regist.php is then asked for the member's state,
 * which picks ResumeActivity, VicinityActivity or HelloActivity. A failed request at any stage
 * opens FailureActivity instead.
 */
package xyz.selnedor.royal

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AppCompatActivity
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import java.nio.charset.Charset
import java.util.HashMap

/**
 * Runs all of its work in onCreate. Every branch ends by starting another activity and calling
 * finish, so this activity never stays on screen after a response arrives.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Shape of the get_set.php JSON body. Jackson maps each key onto the constructor parameter
     * with the same name, so every key must be present with a string value.
     */
    data class GetSet(
            val util_url: String,
            val util_path: String,
            val util_view: String,
            val word_count: String,
            val content_view: String,
            val content_html: String,
            val app_state: String
    )

    /**
     * Shape of the exe_key.php reply. Only member_ship is read, and it becomes the stored
     * membership on a first launch.
     */
    data class ExeKey(
            val member_ship: String
    )

    /**
     * Shape of the chk_regist.php reply. The code acts on member_state being "leave" or "active"
     * and treats any other value as a third case.
     */
    data class ChkRegist(
            val member_state: String
    )

    /**
     * Shows the layout first, then waits on asynchronous requests. The screen stays up until one
     * of the callbacks starts the next activity.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        /**
         * Left empty, so the settings request is sent with no form fields.
         */
        val parameters = HashMap<String, String>()

        /**
         * The body is decoded as UTF-8. Everything after this call, including every later request,
         * happens inside this callback.
         */
        Fuel.post("http://api.service.example/app/r2/main/get_set.php", parameters.toList())
                .responseString(Charset.forName("UTF8")) { _, response, result ->

                    when (result) {
                        is Result.Failure -> {
                            val intent = Intent(this, FailureActivity::class.java)
                            // NEW_TASK with CLEAR_TOP, followed by finish, means Back from the
                            // next screen does not return to this launch activity. The same
                            // pattern is used for every destination below.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            this.startActivity(intent)
                            this.finish()
                        }
                        is Result.Success -> {

                            val mapper = jacksonObjectMapper()
                            // Parses the body as text. readValue throws if a key is missing, and
                            // nothing here catches it.
                            val getSet:GetSet = mapper.readValue(String(response.data))

                            // Caches each setting under its own JSON key name. Later lines read
                            // util_url and content_view back from this same file, not from getSet.
                            val sharedPref = this.getSharedPreferences("util_setting", Context.MODE_PRIVATE)
                            // Each key gets its own edit and apply. Because apply updates the
                            // in-memory copy at once, the getString calls below already see these
                            // values.
                            with (sharedPref.edit()) {
                                putString("util_url", getSet.util_url)
                                apply()
                            }
                            with (sharedPref.edit()) {
                                putString("util_path", getSet.util_path)
                                apply()
                            }
                            with (sharedPref.edit()) {
                                putString("util_view", getSet.util_view)
                                apply()
                            }
                            with (sharedPref.edit()) {
                                putString("word_count", getSet.word_count)
                                apply()
                            }
                            with (sharedPref.edit()) {
                                putString("content_view", getSet.content_view)
                                apply()
                            }
                            with (sharedPref.edit()) {
                                putString("content_html", getSet.content_html)
                                apply()
                            }
                            with (sharedPref.edit()) {
                                putString("app_state", getSet.app_state)
                                apply()
                            }
                            // The device id is sent with every chk_regist request. An empty value
                            // is replaced by "-" so that the field is never blank.
                            var terminalID = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID)
                            if (terminalID == "") {
                                terminalID = "-"
                            }
                            // Same replacement for the model name, which is sent as
                            // terminal_model.
                            var terminalModel = Build.MODEL
                            if (terminalModel == "") {
                                terminalModel = "-"
                            }

                            // Only the exact string "1" enters the membership flow. A missing key
                            // reads as the default "", and that or any other value goes to
                            // ContentActivity.
                            if (sharedPref.getString("content_view", "") == "1") {

                                // Declared with var because the no-membership branch reassigns it
                                // after a new membership is registered.
                                var memberData = SetMember(this).selector()

                                // A non-empty stored memberShip skips straight to the registration
                                // check. An empty one goes to exe_key.php to obtain a membership
                                // first.
                                if(memberData.memberShip.length > 0){

                                    // The endpoint is built from the cached util_url plus a fixed
                                    // path. It posts member_ship, terminal_id and terminal_model
                                    // as form fields.
                                    Fuel.post(sharedPref.getString("util_url", "")+"/main/chk_regist.php", hashMapOf<String, String>("member_ship" to memberData.memberShip, "terminal_id" to terminalID, "terminal_model" to terminalModel).toList()).responseString(Charset.forName("UTF8")) { _, response, result ->
                                        when (result) {
                                            is Result.Failure -> {
                                                val intent = Intent(this, FailureActivity::class.java)
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                                this.startActivity(intent)
                                                this.finish()
                                            }
                                            is Result.Success -> {
                                                val mapper = jacksonObjectMapper()
                                                // This parse reads the raw bytes, while the other
                                                // parses first build a String. The result is mapped
                                                // onto ChkRegist in the same way either way.
                                                val chkRegist:ChkRegist = mapper.readValue(response.data)
                                                // "leave" sends the user to ResumeActivity. "active"
                                                // sends them to VicinityActivity. Anything else,
                                                // such as an unknown state, sends them to
                                                // HelloActivity.
                                                if (chkRegist.member_state == "leave") {
                                                    val intent = Intent(this, ResumeActivity::class.java)
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                                    this.startActivity(intent)
                                                    this.finish()
                                                }else{
                                                    if (chkRegist.member_state == "active") {
                                                        // A view of "1" is what the exe_key branch stores.
                                                        // Here it is replaced with "2" by deleting the
                                                        // record and registering a new one. For example, a
                                                        // stored record ("m", "1") becomes ("m", "2"), so
                                                        // later launches skip this rewrite.
                                                        if (memberData.memberView == "1") {
                                                            SetMember(this).deleter()
                                                            val newData = SetData(memberData.memberShip, "2")
                                                            SetMember(this).register(newData)
                                                        }
                                                        val intent = Intent(this, VicinityActivity::class.java)
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                                        this.startActivity(intent)
                                                        this.finish()
                                                    }else{
                                                        val intent = Intent(this, HelloActivity::class.java)
                                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                                        this.startActivity(intent)
                                                        this.finish()
                                                    }
                                                }
                                            }
                                        }
                                    }

                                }else{

                                    // The form carries one fixed pair, with no member or device
                                    // fields. The exe_key reply supplies the new member_ship.
                                    Fuel.post(sharedPref.getString("util_url", "")+"/main/exe_key.php", listOf("password" to "execute")).responseString(Charset.forName("UTF8")) { _, response, result ->
                                        when (result) {
                                            is Result.Failure -> {
                                                val intent = Intent(this, FailureActivity::class.java)
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                                this.startActivity(intent)
                                                this.finish()
                                            }
                                            is Result.Success -> {
                                                val mapper = jacksonObjectMapper()
                                                val exeKey:ExeKey = mapper.readValue(String(response.data))
                                                // Stores the new membership with view "1". That
                                                // marks it as not yet confirmed until the check
                                                // below sees "active".
                                                val newData = SetData(exeKey.member_ship, "1")
                                                SetMember(this).register(newData)

                                                // Reads the record back, so the check sends whatever
                                                // SetMember returns after register rather than the
                                                // value in exeKey.
                                                memberData = SetMember(this).selector()

                                                // Same registration check as the stored-membership
                                                // path, only nested one request deeper.
                                                Fuel.post(sharedPref.getString("util_url", "")+"/main/chk_regist.php", hashMapOf<String, String>("member_ship" to memberData.memberShip, "terminal_id" to terminalID, "terminal_model" to terminalModel).toList()).responseString(Charset.forName("UTF8")) { _, response, result ->
                                                    when (result) {
                                                        is Result.Failure -> {
                                                            val intent = Intent(this, FailureActivity::class.java)
                                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                                            this.startActivity(intent)
                                                            this.finish()
                                                        }
                                                        is Result.Success -> {
                                                            val mapper = jacksonObjectMapper()

                                                            val chkRegist:ChkRegist = mapper.readValue(response.data)
                                                            if (chkRegist.member_state == "leave") {
                                                                val intent = Intent(this, ResumeActivity::class.java)
                                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                                                this.startActivity(intent)
                                                                this.finish()
                                                            }else{
                                                                if (chkRegist.member_state == "active") {
                                                                    // Unlike the other branch, this one does not test
                                                                    // memberView. The record written at registration
                                                                    // always holds "1", so it is always rewritten to "2"
                                                                    // here before VicinityActivity opens.
                                                                    SetMember(this).deleter()
                                                                    val activeData = SetData(memberData.memberShip, "2")
                                                                    SetMember(this).register(activeData)
                                                                    val intent = Intent(this, VicinityActivity::class.java)
                                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                                                    this.startActivity(intent)
                                                                    this.finish()
                                                                }else{
                                                                    // A fresh membership whose state is neither "leave"
                                                                    // nor "active" keeps its view "1". The next launch
                                                                    // therefore takes the stored-membership path and
                                                                    // rewrites the view only once the state becomes
                                                                    // "active".
                                                                    val intent = Intent(this, HelloActivity::class.java)
                                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                                                    this.startActivity(intent)
                                                                    this.finish()
                                                                }
                                                            }
                                                        }
                                                    }
                                                }

                                            }
                                        }
                                    }

                                }

                            }else{
                                // Any content_view other than "1" skips the membership requests
                                // entirely. The settings cached above are still written before
                                // this activity starts.
                                val intent = Intent(this, ContentActivity::class.java)
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                this.startActivity(intent)
                                this.finish()
                            }

                        }
                    }

                }
    }
}
