/*
 * Handles the reply to the profile request for ProfileActivity. On success it decodes a JSON array
 * of GetProfile rows and, by prof_no, writes into Ref holders shared with the activity. "-1" fills
 * the view flag, limit and like values. "-2" fills the large photo and ten small photos. "-3"
 * fills the partner's name, profile line, comment and five expansion entries. After every row is
 * applied it starts ProfileUiUpdate on a new thread and passes this object, whose public vars
 * expose the filled holders. On failure it shows the failure screen instead.
 */
package xyz.selnedor.royal

import android.app.ProgressDialog
import android.content.Intent
import android.content.SharedPreferences
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import kotlin.jvm.internal.Ref

/**
 * Fuel response callback for the profile request. Results are written into the shared Ref holders,
 * which the caller reads after the load runnable starts.
 */
class ProfileLoadTask (
    var activity: ProfileActivity,
    var ipd: ProgressDialog,
    var profileView: Ref.ObjectRef<String>,
    var limitView: Ref.ObjectRef<String>,
    var likeView: Ref.ObjectRef<String>,
    var largePhoto: Ref.ObjectRef<String>,
    var setApp: SharedPreferences,
    var small1Photo: Ref.ObjectRef<String>,
    var small2Photo: Ref.ObjectRef<String>,
    var small3Photo: Ref.ObjectRef<String>,
    var small4Photo: Ref.ObjectRef<String>,
    var small5Photo: Ref.ObjectRef<String>,
    var small6Photo: Ref.ObjectRef<String>,
    var small7Photo: Ref.ObjectRef<String>,
    var small8Photo: Ref.ObjectRef<String>,
    var small9Photo: Ref.ObjectRef<String>,
    var small10Photo: Ref.ObjectRef<String>,

    var partnerName: Ref.ObjectRef<String>,
    var partnerProfile: Ref.ObjectRef<String>,
    var partnerComment: Ref.ObjectRef<String>,

    var expan1View: Ref.ObjectRef<String>,
    var partnerExpan1: Ref.ObjectRef<String>,
    var expan2View: Ref.ObjectRef<String>,
    var partnerExpan2: Ref.ObjectRef<String>,
    var expan3View: Ref.ObjectRef<String>,
    var partnerExpan3: Ref.ObjectRef<String>,
    var expan4View: Ref.ObjectRef<String>,
    var partnerExpan4: Ref.ObjectRef<String>,
    var expan5View: Ref.ObjectRef<String>,
    var partnerExpan5: Ref.ObjectRef<String>

    ) : (Request, Response, Result<String, FuelError>) -> Unit {

    // The body is read from the raw response bytes as UTF-8, not from the Result value.
    override fun invoke(request: Request, response: Response, result: Result<String, FuelError>) {
        // Only the success branch writes the holders and starts ProfileUiUpdate. After a failure
        // neither happens, and the activity is finished instead.
        when(result) {
            is Result.Failure -> {
                // Dismissed before the screen change, so the dialog is not left over the activity
                // being finished.
                ipd.dismiss()
                // On any request failure the error screen replaces this one, and this activity is
                // finished.
                val intent = Intent(activity, FailureActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                activity.startActivity(intent)

                // Finishing removes the profile screen, so back from the failure screen does not
                // return to it.
                activity.finish()
            }
            is Result.Success  -> {
                // The progress dialog is dismissed on success; the failure path dismisses it
                // before finishing the activity.
                ipd.dismiss()

                // The body must be a JSON array of GetProfile rows. Rows are applied in order, so
                // a repeated prof_no overwrites earlier values.
                for (getProfile in jacksonObjectMapper()
                    .readValue<List<ProfileActivity.GetProfile>>(response.data.toString(Charsets.UTF_8))) {

                    // prof_no is compared as a string, so "-1" matches but " -1" and "-01" do not.
                    val dispView = getProfile.prof_no
                    // Each prof_no picks which set of holders the row fills. Rows with any other
                    // prof_no are ignored.
                    when (dispView) {
                        "-1" -> {
                            // profileView is always set to "2" here, whatever the row holds.
                            profileView.element="2"
                            // prof_1 and prof_2 become limitView and likeView as raw strings, with
                            // no parsing or prefix.
                            limitView.element = getProfile.prof_1
                            likeView.element = getProfile.prof_2
                        }
                        "-2" -> {
                            // "1" and "2" are kept as-is, and any other value is treated as a
                            // relative path. With util_path "P/", prof_1 "a.jpg" becomes
                            // "P/a.jpg". If util_path is unset, the value gets an empty prefix.
                            if ( (getProfile.prof_1 == "1") || (getProfile.prof_1 == "2") ) {
                                // A bare "1" or "2" never gets the util_path prefix, unlike every
                                // photo path.
                                largePhoto.element = getProfile.prof_1
                            } else {
                                // An empty prof_1 is not "1" or "2", so it becomes util_path
                                // alone, for example "P/".
                                largePhoto.element = setApp.getString("util_path", "")+getProfile.prof_1
                            }
                            // Each photo field is checked separately, so one row can mix bare "1"
                            // or "2" values with prefixed paths.
                            if ( (getProfile.prof_2 == "1") || (getProfile.prof_2 == "2") ) {
                                // prof_2 through prof_11 map to small1Photo through small10Photo,
                                // shifted by one from the large photo.
                                small1Photo.element = getProfile.prof_2
                            } else {
                                // Only an exact "1" or "2" is kept bare, so "01" or " 1" is
                                // prefixed like a path.
                                small1Photo.element = setApp.getString("util_path", "")+getProfile.prof_2
                            }
                            if ( (getProfile.prof_3 == "1") || (getProfile.prof_3 == "2") ) {
                                // prof_3 fills small2Photo, and the same rule repeats up to
                                // prof_11 and small10Photo.
                                small2Photo.element = getProfile.prof_3
                            } else {
                                small2Photo.element = setApp.getString("util_path", "")+getProfile.prof_3
                            }
                            if ( (getProfile.prof_4 == "1") || (getProfile.prof_4 == "2") ) {
                                small3Photo.element = getProfile.prof_4
                            } else {
                                small3Photo.element = setApp.getString("util_path", "")+getProfile.prof_4
                            }
                            if ( (getProfile.prof_5 == "1") || (getProfile.prof_5 == "2") ) {
                                // With util_path "P/", prof_5 "c.jpg" gives small4Photo "P/c.jpg".
                                small4Photo.element = getProfile.prof_5
                            } else {
                                // util_path is read from preferences again for every photo that
                                // needs a prefix.
                                small4Photo.element = setApp.getString("util_path", "")+getProfile.prof_5
                            }
                            if ( (getProfile.prof_6 == "1") || (getProfile.prof_6 == "2") ) {
                                small5Photo.element = getProfile.prof_6
                            } else {
                                small5Photo.element = setApp.getString("util_path", "")+getProfile.prof_6
                            }
                            if ( (getProfile.prof_7 == "1") || (getProfile.prof_7 == "2") ) {
                                small6Photo.element = getProfile.prof_7
                            } else {
                                small6Photo.element = setApp.getString("util_path", "")+getProfile.prof_7
                            }
                            if ( (getProfile.prof_8 == "1") || (getProfile.prof_8 == "2") ) {
                                // prof_8 "2" leaves small7Photo as "2", with no prefix.
                                small7Photo.element = getProfile.prof_8
                            } else {
                                small7Photo.element = setApp.getString("util_path", "")+getProfile.prof_8
                            }
                            if ( (getProfile.prof_9 == "1") || (getProfile.prof_9 == "2") ) {
                                small8Photo.element = getProfile.prof_9
                            } else {
                                small8Photo.element = setApp.getString("util_path", "")+getProfile.prof_9
                            }
                            if ( (getProfile.prof_10 == "1") || (getProfile.prof_10 == "2") ) {
                                small9Photo.element = getProfile.prof_10
                            } else {
                                small9Photo.element = setApp.getString("util_path", "")+getProfile.prof_10
                            }
                            // prof_11 is the last photo field. In a "-2" row prof_10 and prof_11
                            // are photos, while in a "-3" row prof_10 is the comment.
                            if ( (getProfile.prof_11 == "1") || (getProfile.prof_11 == "2") ) {
                                small10Photo.element = getProfile.prof_11
                            } else {
                                small10Photo.element = setApp.getString("util_path", "")+getProfile.prof_11
                            }
                        }
                        "-3" -> {
                            // partnerName takes prof_1 as-is. The "<br>" replacement applies only
                            // to prof_10.
                            partnerName.element = getProfile.prof_1
                            // prof_2, prof_3 and prof_4 are joined with single spaces, so an empty
                            // field leaves a doubled space.
                            partnerProfile.element = getProfile.prof_2+" "+getProfile.prof_3+" "+getProfile.prof_4
                            // Turns the server's "<br>" tags into newlines for display.
                            partnerComment.element = getProfile.prof_10.replace("<br>","\n")

                            // An empty field leaves that holder with its previous value. A
                            // non-empty one must hold at least two separators, or indexing [2]
                            // throws. "1%_%_%_%_%A%_%_%_%_%B" gives view "1" and text "[A] B".
                            if (getProfile.prof_5.isNotEmpty()) {
                                // split keeps empty parts, so "1%_%_%_%_%%_%_%_%_%B" gives view
                                // "1" and text "[] B".
                                val expanPro = getProfile.prof_5.split("%_%_%_%_%")
                                // Parts past the third are ignored, so
                                // "1%_%_%_%_%A%_%_%_%_%B%_%_%_%_%C" still gives "[A] B".
                                expan1View.element = expanPro[0]
                                partnerExpan1.element = "["+expanPro[1]+"] "+expanPro[2]
                            }
                            if (getProfile.prof_6.isNotEmpty()) {
                                // prof_6 to prof_9 feed expansions 2 to 5 with the same three-part
                                // format and the same empty-field rule.
                                val expanPro = getProfile.prof_6.split("%_%_%_%_%")
                                // The first part is stored unchanged as this expansion's view
                                // flag, apart from its text.
                                expan2View.element = expanPro[0]
                                partnerExpan2.element = "["+expanPro[1]+"] "+expanPro[2]

                            }
                            if (getProfile.prof_7.isNotEmpty()) {
                                val expanPro = getProfile.prof_7.split("%_%_%_%_%")
                                expan3View.element = expanPro[0]
                                partnerExpan3.element = "["+expanPro[1]+"] "+expanPro[2]

                            }
                            if (getProfile.prof_8.isNotEmpty()) {
                                val expanPro = getProfile.prof_8.split("%_%_%_%_%")
                                expan4View.element = expanPro[0]
                                partnerExpan4.element = "["+expanPro[1]+"] "+expanPro[2]

                            }
                            // prof_9 is the last expansion field. prof_10 in the same row holds
                            // the comment handled above.
                            if (getProfile.prof_9.isNotEmpty()) {
                                val expanPro = getProfile.prof_9.split("%_%_%_%_%")
                                expan5View.element = expanPro[0]
                                partnerExpan5.element = "["+expanPro[1]+"] "+expanPro[2]

                            }

                        }
                    }
                }

                // Started after the loop so the runnable sees every holder already filled.
                Thread(ProfileUiUpdate(this)).start()

            }
        }

    }
}
