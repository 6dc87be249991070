/*
 * Handles the HTTP response that loads the registration form's options, then fills that form. A
 * failed request or a body that is not a JSON list of GetItem ends the current screen and opens
 * FailureActivity. A good body is sorted by item_no into five groups of holders. Each group has a
 * flag, a label, an option list and a value list. These holders are owned by the caller and
 * changed in place. A UI-thread block then reads them to fill the gender, age, prefecture and city
 * spinners, and to show or hide the five extra fields, so parsing must finish before that block
 * runs.
 */
package xyz.selnedor.royal

import android.app.ProgressDialog
import android.content.Intent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.Ref

/**
 * Implements the three-argument function type so an instance can be passed where a (Request,
 * Response, Result) callback is expected. The Ref holders and lists are shared with the caller, so
 * what is written here is also seen by the caller.
 */
class GetItemsHandler(private val activity: RegisterActivity, private val ipd: ProgressDialog,
                      private val expan1View: Ref.ObjectRef<String>, private val expan1Item: Ref.ObjectRef<String>, private val expan1Data: ArrayList<String>,
                      private val expan1Value: ArrayList<String>, private val expan2View: Ref.ObjectRef<String>, private val expan2Item: Ref.ObjectRef<String>,
                      private val expan2Data: ArrayList<String>, private val expan2Value: ArrayList<String>, private val expan3View: Ref.ObjectRef<String>,
                      private val expan3Item: Ref.ObjectRef<String>, private val expan3Data: ArrayList<String>,
                      private val expan3Value: ArrayList<String>, private val expan4View: Ref.ObjectRef<String>, private val expan4Item: Ref.ObjectRef<String>,
                      private val expan4Data: ArrayList<String>, private val expan4Value: ArrayList<String>, private val expan5View: Ref.ObjectRef<String>,
                      private val expan5Item: Ref.ObjectRef<String>, private val expan5Data: ArrayList<String>,
                      private val expan5Value: ArrayList<String>, private val genderData: Array<String>, private val ageData: Array<String>,
                      private val prefData: Array<String>, private val cityData: Ref.ObjectRef<Array<String>>) : (Request, Response, Result<String, FuelError>) -> Unit {
    /**
     * Only the Failure and Success branches exist, and each either leaves the screen or ends by
     * posting the form setup to the UI thread.
     */
    override fun invoke(request: Request, response: Response, result: Result<String, FuelError>) {
        when (result) {
            is Result.Failure -> {
                // The dialog is closed before leaving, so it is not left attached to the finishing
                // activity.
                ipd.dismiss()
                val nextIntent = Intent(activity, FailureActivity::class.java)
                // CLEAR_TOP removes any activities above an existing FailureActivity in the task,
                // and NEW_TASK lets it start in a new task when needed.
                nextIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                activity.startActivity(nextIntent)
                // Finishing means the user cannot go back to this half-loaded form.
                activity.finish()
            }
            is Result.Success -> {
                // On success the progress dialog is closed before parsing.
                ipd.dismiss()
                // A new Kotlin-aware Jackson mapper is built on each call, and it maps JSON fields
                // by name onto GetItem's properties.
                val mapper = jacksonObjectMapper()
                // The body is read from the raw response bytes as UTF-8 and must be a JSON array
                // of GetItem. If it is not, such as an error page, it fails like the request.
                val returnInfo = try {
                    // The raw response bytes are decoded here rather than the string carried in
                    // result.
                    mapper.readValue<List<RegisterActivity.GetItem>>(response.data.toString(Charsets.UTF_8))
                } catch (e: JsonProcessingException) {
                    // The flags are the same as in the failure branch, but the dialog has already
                    // been dismissed above.
                    activity.startActivity(Intent(activity, FailureActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK))
                    activity.finish()
                    // Returning here skips the loop and the UI block, so no spinner gets an
                    // adapter.
                    return
                }
                // item_3 holds the option labels and item_4 the option values, both joined with "#_#_#_#_#"
                for (rInfo in returnInfo) {
                    // item_no is compared as a string, and only "-1" to "-5" are handled. Any
                    // other entry is skipped without error. If a number appears twice, the later
                    // flag and label replace the earlier ones, but its options are appended after
                    // the first set.
                    when (rInfo.item_no) {
                        "-1" -> {
                            // Holds the show/hide flag that the UI block reads later.
                            expan1View.element = rInfo.item_1
                            // Holds the label text for the field's TextView.
                            expan1Item.element = rInfo.item_2
                            // An empty item_3 adds nothing, which leaves the list unchanged and
                            // gives the spinner no options.
                            if(rInfo.item_3.isNotEmpty()) {
                                // For example, "Red#_#_#_#_#Blue" splits into ["Red", "Blue"],
                                // while "Red#_#_#_#_#" gives ["Red", ""], and the empty string
                                // becomes an option.
                                val tmp =  rInfo.item_3.split("#_#_#_#_#")
                                for (tm in tmp)
                                    // Entries are appended and never cleared, so running this
                                    // handler twice with the same lists doubles every option.
                                    expan1Data += tm
                            }
                            // item_4 is split separately from item_3. Index i in Value lines up
                            // with index i in Data only when both strings have the same number of
                            // parts.
                            if(rInfo.item_4.isNotEmpty()) {
                                val tmp =  rInfo.item_4.split("#_#_#_#_#")
                                for (tm in tmp)
                                // The Value lists are filled but not shown anywhere in this file.
                                expan1Value += tm
                            }
                        }
                        "-2" -> {
                            expan2View.element = rInfo.item_1
                            expan2Item.element = rInfo.item_2
                            if(rInfo.item_3.isNotEmpty()) {
                                val tmp =  rInfo.item_3.split("#_#_#_#_#")
                                for (tm in tmp)
                                    expan2Data += tm
                            }
                            if(rInfo.item_4.isNotEmpty()) {
                                val tmp =  rInfo.item_4.split("#_#_#_#_#")
                                for (tm in tmp)
                                    expan2Value += tm
                            }
                        }
                        "-3" -> {
                            expan3View.element = rInfo.item_1
                            expan3Item.element = rInfo.item_2
                            if(rInfo.item_3.isNotEmpty()) {
                                val tmp =  rInfo.item_3.split("#_#_#_#_#")
                                for (tm in tmp)
                                    expan3Data += tm
                            }
                            if(rInfo.item_4.isNotEmpty()) {
                                val tmp =  rInfo.item_4.split("#_#_#_#_#")
                                for (tm in tmp)
                                    expan3Value += tm
                            }
                        }
                        "-4" -> {
                            expan4View.element = rInfo.item_1
                            expan4Item.element = rInfo.item_2
                            if(rInfo.item_3.isNotEmpty()) {
                                val tmp =  rInfo.item_3.split("#_#_#_#_#")
                                for (tm in tmp)
                                    expan4Data += tm
                            }
                            if(rInfo.item_4.isNotEmpty()) {
                                val tmp =  rInfo.item_4.split("#_#_#_#_#")
                                for (tm in tmp)
                                    expan4Value += tm
                            }
                        }
                        "-5" -> {
                            expan5View.element = rInfo.item_1
                            expan5Item.element = rInfo.item_2
                            if(rInfo.item_3.isNotEmpty()) {
                                val tmp =  rInfo.item_3.split("#_#_#_#_#")
                                for (tm in tmp)
                                    expan5Data += tm
                            }
                            if(rInfo.item_4.isNotEmpty()) {
                                val tmp =  rInfo.item_4.split("#_#_#_#_#")
                                for (tm in tmp)
                                    expan5Value += tm
                            }
                        }
                    }
                }
                // The thread does nothing except post the block to the UI thread. All view access
                // happens inside runOnUiThread.
                Thread{
                    activity.runOnUiThread {
                        val genderSpinner = activity.findViewById<Spinner>(R.id.genderSpinner)
                        // Each spinner is given a new adapter over the caller's array, drawn with
                        // the custom_spinner layout.
                        var genderAdapter = ArrayAdapter(activity, R.layout.custom_spinner, genderData)
                        genderSpinner.setAdapter(genderAdapter)
                        // Index 0, the first entry, is preselected.
                        genderSpinner.setSelection(0)

                        val ageSpinner = activity.findViewById<Spinner>(R.id.ageSpinner)
                        var ageAdapter = ArrayAdapter(activity, R.layout.custom_spinner, ageData)
                        ageSpinner.setAdapter(ageAdapter)
                        // Age starts at index 3, the fourth entry of ageData, while every other
                        // spinner starts at 0.
                        ageSpinner.setSelection(3)

                        val prefSpinner = activity.findViewById<Spinner>(R.id.prefSpinner)
                        var prefAdapter = ArrayAdapter(activity, R.layout.custom_spinner, prefData)
                        prefSpinner.setAdapter(prefAdapter)
                        prefSpinner.setSelection(0)

                        val citySpinner = activity.findViewById<Spinner>(R.id.citySpinner)
                        // cityData.element is read when this block runs, so the array used is
                        // whatever the Ref holds at that moment.
                        var cityAdapter = ArrayAdapter(activity, R.layout.custom_spinner, cityData.element)
                        citySpinner.setAdapter(cityAdapter)
                        citySpinner.setSelection(0)

                        // a view flag of "1" hides the extra field
                        if(expan1View.element != "1") {
                            // Any flag other than "1" shows the field. A group missing from the
                            // response keeps whatever flag the caller set before this call.
                            activity.findViewById<TextView>(R.id.expan1Text).visibility = View.VISIBLE
                            activity.findViewById<Spinner>(R.id.expan1Spinner).visibility = View.VISIBLE
                            // The label comes from item_2 of the "-1" entry.
                            activity.findViewById<TextView>(R.id.expan1Text).text = expan1Item.element
                            // The adapter is built on expan1Data, the labels. The parallel
                            // expan1Value list is not used here.
                            var expan1Adapter = ArrayAdapter(activity, R.layout.custom_spinner, expan1Data)
                            activity.findViewById<Spinner>(R.id.expan1Spinner).setAdapter(expan1Adapter)
                            // Index 0 is preselected. If item_3 was empty, the list has no entries
                            // to select.
                            activity.findViewById<Spinner>(R.id.expan1Spinner).setSelection(0)
                        } else {
                            // GONE removes both views from the layout, not just from sight, so the
                            // fields below move up.
                            activity.findViewById<TextView>(R.id.expan1Text).visibility = View.GONE
                            activity.findViewById<Spinner>(R.id.expan1Spinner).visibility = View.GONE
                        }

                        if(expan2View.element != "1") {
                            activity.findViewById<TextView>(R.id.expan2Text).visibility = View.VISIBLE
                            activity.findViewById<Spinner>(R.id.expan2Spinner).visibility = View.VISIBLE
                            // Same rule as group 1, using the label and options from the "-2"
                            // entry.
                            activity.findViewById<TextView>(R.id.expan2Text).text = expan2Item.element
                            var expan2Adapter = ArrayAdapter(activity, R.layout.custom_spinner, expan2Data)
                            activity.findViewById<Spinner>(R.id.expan2Spinner).setAdapter(expan2Adapter)
                            activity.findViewById<Spinner>(R.id.expan2Spinner).setSelection(0)
                        } else {
                            // A hidden group keeps its parsed lists, and only its views are
                            // removed from the layout.
                            activity.findViewById<TextView>(R.id.expan2Text).visibility = View.GONE
                            activity.findViewById<Spinner>(R.id.expan2Spinner).visibility = View.GONE
                        }

                        if(expan3View.element != "1") {
                            activity.findViewById<TextView>(R.id.expan3Text).visibility = View.VISIBLE
                            activity.findViewById<Spinner>(R.id.expan3Spinner).visibility = View.VISIBLE
                            // The label and options come from the "-3" entry.
                            activity.findViewById<TextView>(R.id.expan3Text).text = expan3Item.element
                            var expan3Adapter = ArrayAdapter(activity, R.layout.custom_spinner, expan3Data)
                            activity.findViewById<Spinner>(R.id.expan3Spinner).setAdapter(expan3Adapter)
                            activity.findViewById<Spinner>(R.id.expan3Spinner).setSelection(0)
                        } else {
                            activity.findViewById<TextView>(R.id.expan3Text).visibility = View.GONE
                            activity.findViewById<Spinner>(R.id.expan3Spinner).visibility = View.GONE
                        }

                        if(expan4View.element != "1") {
                            activity.findViewById<TextView>(R.id.expan4Text).visibility = View.VISIBLE
                            activity.findViewById<Spinner>(R.id.expan4Spinner).visibility = View.VISIBLE
                            // The label and options come from the "-4" entry.
                            activity.findViewById<TextView>(R.id.expan4Text).text = expan4Item.element
                            var expan4Adapter = ArrayAdapter(activity, R.layout.custom_spinner, expan4Data)
                            activity.findViewById<Spinner>(R.id.expan4Spinner).setAdapter(expan4Adapter)
                            activity.findViewById<Spinner>(R.id.expan4Spinner).setSelection(0)
                        } else {
                            activity.findViewById<TextView>(R.id.expan4Text).visibility = View.GONE
                            activity.findViewById<Spinner>(R.id.expan4Spinner).visibility = View.GONE
                        }

                        if(expan5View.element != "1") {
                            activity.findViewById<TextView>(R.id.expan5Text).visibility = View.VISIBLE
                            activity.findViewById<Spinner>(R.id.expan5Spinner).visibility = View.VISIBLE
                            // The label and options come from the "-5" entry, the last of the five
                            // groups.
                            activity.findViewById<TextView>(R.id.expan5Text).text = expan5Item.element
                            var expan5Adapter = ArrayAdapter(activity, R.layout.custom_spinner, expan5Data)
                            activity.findViewById<Spinner>(R.id.expan5Spinner).setAdapter(expan5Adapter)
                            activity.findViewById<Spinner>(R.id.expan5Spinner).setSelection(0)
                        } else {
                            // This is the last step of the UI block, and nothing further happens
                            // after the form is laid out.
                            activity.findViewById<TextView>(R.id.expan5Text).visibility = View.GONE
                            activity.findViewById<Spinner>(R.id.expan5Spinner).visibility = View.GONE
                        }
                    }
                }.start()
            }
        }
    }
}
