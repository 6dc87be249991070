/*
 * Handles the Fuel response of the profile request made from EditActivity, with ProgressDialog ipd
 * showing while the request runs. A failure dismisses the dialog, opens FailureActivity and
 * finishes EditActivity. A success parses the body as a JSON list of GetProfile rows and writes
 * each row into the caller's Ref.ObjectRef holders and ArrayLists, choosing the fields by the
 * row's prof_no. The handler writes into those shared holders instead of returning values, and
 * only after every row is applied does it start EditActivityUiUpdater on a new thread with itself,
 * so the updater reads the filled state.
 */
package xyz.selnedor.royal

import android.app.ProgressDialog
import android.content.Intent
import android.content.SharedPreferences
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import kotlin.jvm.internal.Ref

/**
 * Each Ref.ObjectRef and ArrayList is owned by the caller and changed in place here, so the caller
 * and EditActivityUiUpdater see the same objects.
 */
@Suppress("UNCHECKED_CAST")
internal class GetProfileHandler(
        val activity: EditActivity,
        val ipd: ProgressDialog,
        val unreadExchange: Ref.ObjectRef<String>,
        val unreadNews: Ref.ObjectRef<String>,
        val expan1View: Ref.ObjectRef<String>,
        val expan1Item: Ref.ObjectRef<String>,
        val expan1Data: ArrayList<String>,
        val expan1Value: ArrayList<String>,
        val expan2View: Ref.ObjectRef<String>,
        val expan2Item: Ref.ObjectRef<String>,
        val expan2Data: ArrayList<String>,
        val expan2Value: ArrayList<String>,
        val expan3View: Ref.ObjectRef<String>,
        val expan3Item: Ref.ObjectRef<String>,
        val expan3Data: ArrayList<String>,
        val expan3Value: ArrayList<String>,
        val expan4View: Ref.ObjectRef<String>,
        val expan4Item: Ref.ObjectRef<String>,
        val expan4Data: ArrayList<String>,
        val expan4Value: ArrayList<String>,
        val expan5View: Ref.ObjectRef<String>,
        val expan5Item: Ref.ObjectRef<String>,
        val expan5Data: ArrayList<String>,
        val expan5Value: ArrayList<String>,
        val largePhoto: Ref.ObjectRef<String>,
        val setApp: SharedPreferences,
        val small1Photo: Ref.ObjectRef<String>,
        val small2Photo: Ref.ObjectRef<String>,
        val small3Photo: Ref.ObjectRef<String>,
        val small4Photo: Ref.ObjectRef<String>,
        val small5Photo: Ref.ObjectRef<String>,
        val small6Photo: Ref.ObjectRef<String>,
        val small7Photo: Ref.ObjectRef<String>,
        val small8Photo: Ref.ObjectRef<String>,
        val small9Photo: Ref.ObjectRef<String>,
        val small10Photo: Ref.ObjectRef<String>,
        val possession: Ref.ObjectRef<String>,
        val myName: Ref.ObjectRef<String>,
        val myAge: Ref.ObjectRef<String>,
        val myExpan1: Ref.ObjectRef<String>,
        val myExpan2: Ref.ObjectRef<String>,
        val myExpan3: Ref.ObjectRef<String>,
        val myExpan4: Ref.ObjectRef<String>,
        val myExpan5: Ref.ObjectRef<String>,
        val myComment: Ref.ObjectRef<String>,
        val ageValue: Array<String>,
        val ageData: Array<String>
) : (Request, Response, Result<String, FuelError>) -> Unit {

    // The body is decoded from response.data, and the String inside a successful result is not
    // read.
    override fun invoke(request: Request, response: Response, result: Result<String, FuelError>) {

        when (result) {
            is Result.Failure -> {
                // The dialog is dismissed first in both branches, so it closes whether the request
                // failed or succeeded.
                ipd.dismiss()

                val intent = Intent(activity, FailureActivity::class.java)
                // CLEAR_TOP removes activities above an existing FailureActivity in the task, and
                // finish() then takes EditActivity off the back stack so Back does not return to
                // an unloaded edit screen.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                activity.startActivity(intent)
                activity.finish()
            }

            is Result.Success -> {

                ipd.dismiss()

                // jacksonObjectMapper registers the Kotlin module, so GetProfile can be built
                // through its Kotlin constructor; a new mapper is made for each response.
                val mapper = jacksonObjectMapper()
                val data = response.data
                // Kotlin's String(ByteArray) decodes as UTF-8, and ProfileListTypeRef keeps the
                // List element type; Jackson throws if the body does not map to a list of
                // GetProfile, and this method does not catch it.
                val data1: List<EditActivity.GetProfile> = mapper.readValue(String(data), ProfileListTypeRef())

                // Rows are applied in list order, so a repeated prof_no overwrites the Ref holders
                // but appends to the lists a second time.
                for (data2 in data1) {

                    // Only the prof_no values "-1", "-2" and "-3" are handled; rows with any other
                    // value are skipped.
                    when (data2.prof_no) {

                        // 未読件数
                        "-1" -> {

                            // Row "-1" uses prof_1 and prof_2 as given, then prof_3 to prof_7
                            // describe expansion fields one to five.
                            unreadExchange.element = data2.prof_1
                            unreadNews.element = data2.prof_2

                            // An empty prof_3 skips field one entirely, so its holders keep
                            // whatever they held before this call.
                            if (data2.prof_3.isNotEmpty()) {

                                // 第一
                                val expan1_0 = data2.prof_3.split("%_%_%_%_%")
                                // Parts split on "%_%_%_%_%" are view, item, data list, value
                                // list; for "a%_%_%_%_%b%_%_%_%_%x#_#_#_#_#y%_%_%_%_%1#_#_#_#_#2"
                                // view is "a", item is "b", data gets x and y, value gets 1 and 2.
                                // A string with fewer than four parts throws
                                // IndexOutOfBoundsException at the first missing index.
                                expan1View.element = expan1_0[0]
                                expan1Item.element = expan1_0[1]

                                // Without this check, splitting an empty part returns a
                                // one-element list holding "", so one empty entry would be added.
                                if (expan1_0[2].isNotEmpty()) {

                                    val expan1Data0 = expan1_0[2].split("#_#_#_#_#")

                                    // Entries are appended and the list is never cleared here, so
                                    // items from an earlier call stay in front.
                                    for (p in expan1Data0) {

                                        expan1Data.add(p)
                                    }
                                }

                                // The value list is filled on its own, and its size is not
                                // compared with the data list's.
                                if (expan1_0[3].isNotEmpty()) {

                                    val expan1Value0 = expan1_0[3].split("#_#_#_#_#")

                                    for (q in expan1Value0) {

                                        expan1Value.add(q)
                                    }
                                }
                            }

                            // Field two repeats the field one steps with prof_4, filling the
                            // expan2 holders and lists.
                            if (data2.prof_4.isNotEmpty()) {

                                // 第二
                                val expan2_0 = data2.prof_4.split("%_%_%_%_%")
                                expan2View.element = expan2_0[0]
                                expan2Item.element = expan2_0[1]

                                if (expan2_0[2].isNotEmpty()) {

                                    val expan2Data0 = expan2_0[2].split("#_#_#_#_#")

                                    for (r in expan2Data0) {

                                        expan2Data.add(r)
                                    }
                                }

                                if (expan2_0[3].isNotEmpty()) {

                                    val expan2Value0 = expan2_0[3].split("#_#_#_#_#")

                                    for (s in expan2Value0) {

                                        expan2Value.add(s)
                                    }
                                }
                            }

                            // Field three repeats the same steps with prof_5 and the expan3
                            // holders and lists.
                            if (data2.prof_5.isNotEmpty()) {

                                // 第三
                                val expan3_0 = data2.prof_5.split("%_%_%_%_%")
                                expan3View.element = expan3_0[0]
                                expan3Item.element = expan3_0[1]

                                if (expan3_0[2].isNotEmpty()) {

                                    val expan3Data0 = expan3_0[2].split("#_#_#_#_#")

                                    for (t in expan3Data0) {

                                        expan3Data.add(t)
                                    }
                                }

                                if (expan3_0[3].isNotEmpty()) {

                                    val expan3Value0 = expan3_0[3].split("#_#_#_#_#")

                                    for (u in expan3Value0) {

                                        expan3Value.add(u)
                                    }
                                }
                            }

                            // Field four repeats the same steps with prof_6 and the expan4 holders
                            // and lists.
                            if (data2.prof_6.isNotEmpty()) {

                                // 第四
                                val expan4_0 = data2.prof_6.split("%_%_%_%_%")
                                expan4View.element = expan4_0[0]
                                expan4Item.element = expan4_0[1]

                                if (expan4_0[2].isNotEmpty()) {

                                    val expan4Data0 = expan4_0[2].split("#_#_#_#_#")

                                    for (v in expan4Data0) {

                                        expan4Data.add(v)
                                    }
                                }

                                if (expan4_0[3].isNotEmpty()) {

                                    val expan4Value0 = expan4_0[3].split("#_#_#_#_#")

                                    for (w in expan4Value0) {

                                        expan4Value.add(w)
                                    }
                                }
                            }

                            // Field five repeats the same steps with prof_7 and the expan5 holders
                            // and lists.
                            if (data2.prof_7.isNotEmpty()) {

                                // 第五
                                val expan5_0 = data2.prof_7.split("%_%_%_%_%")
                                expan5View.element = expan5_0[0]
                                expan5Item.element = expan5_0[1]

                                if (expan5_0[2].isNotEmpty()) {

                                    val expan5Data0 = expan5_0[2].split("#_#_#_#_#")

                                    for (x in expan5Data0) {

                                        expan5Data.add(x)
                                    }
                                }

                                if (expan5_0[3].isNotEmpty()) {

                                    val expan5Value0 = expan5_0[3].split("#_#_#_#_#")

                                    for (y in expan5Value0) {

                                        expan5Value.add(y)
                                    }
                                }
                            }
                        }

                    // ユーザー写真
                        "-2" -> {

                            // 第一
                            when {
                                // A value of "1" or "2" is stored bare; any other value gets the
                                // util_path preference prefixed, so "img/a.jpg" with util_path
                                // "P/" becomes "P/img/a.jpg", and a missing preference adds
                                // nothing.
                                data2.prof_1 == "1" || data2.prof_1 == "2" -> largePhoto.element = data2.prof_1

                                else -> largePhoto.element = setApp.getString("util_path", "") + data2.prof_1
                            }

                            // 第二
                            when {
                                // The same rule then maps prof_2 to prof_11 onto small1Photo to
                                // small10Photo, each photo one index below its prof number.
                                data2.prof_2 == "1" || data2.prof_2 == "2" -> small1Photo.element = data2.prof_2

                                else -> small1Photo.element = setApp.getString("util_path", "") + data2.prof_2
                            }

                            // 第三
                            when {
                                data2.prof_3 == "1" || data2.prof_3 == "2" -> small2Photo.element = data2.prof_3

                                else -> small2Photo.element = setApp.getString("util_path", "") + data2.prof_3
                            }

                            // 第四
                            when {
                                data2.prof_4 == "1" || data2.prof_4 == "2" -> small3Photo.element = data2.prof_4

                                else -> small3Photo.element = setApp.getString("util_path", "") + data2.prof_4
                            }

                            // 第五
                            when {
                                data2.prof_5 == "1" || data2.prof_5 == "2" -> small4Photo.element = data2.prof_5

                                else -> small4Photo.element = setApp.getString("util_path", "") + data2.prof_5
                            }

                            // 第六
                            when {
                                data2.prof_6 == "1" || data2.prof_6 == "2" -> small5Photo.element = data2.prof_6

                                else -> small5Photo.element = setApp.getString("util_path", "") + data2.prof_6
                            }

                            // 第七
                            when {
                                data2.prof_7 == "1" || data2.prof_7 == "2" -> small6Photo.element = data2.prof_7

                                else -> small6Photo.element = setApp.getString("util_path", "") + data2.prof_7
                            }

                            // 第八
                            when {
                                data2.prof_8 == "1" || data2.prof_8 == "2" -> small7Photo.element = data2.prof_8

                                else -> small7Photo.element = setApp.getString("util_path", "") + data2.prof_8
                            }

                            // 第九
                            when {
                                data2.prof_9 == "1" || data2.prof_9 == "2" -> small8Photo.element = data2.prof_9

                                else -> small8Photo.element = setApp.getString("util_path", "") + data2.prof_9
                            }

                            // 第十
                            when {
                                data2.prof_10 == "1" || data2.prof_10 == "2" -> small9Photo.element = data2.prof_10

                                else -> small9Photo.element = setApp.getString("util_path", "") + data2.prof_10
                            }

                            // 第十一
                            when {
                                data2.prof_11 == "1" || data2.prof_11 == "2" -> small10Photo.element = data2.prof_11

                                else -> small10Photo.element = setApp.getString("util_path", "") + data2.prof_11
                            }
                        }

                    // 自己欄
                        "-3" -> {

                            // Row "-3" copies prof_1 to prof_8 into the user's own fields without
                            // changing them.
                            possession.element = data2.prof_1
                            myName.element = data2.prof_2
                            myAge.element = data2.prof_3
                            myExpan1.element = data2.prof_4
                            myExpan2.element = data2.prof_5
                            myExpan3.element = data2.prof_6
                            myExpan4.element = data2.prof_7
                            myExpan5.element = data2.prof_8
                            // Every "<br>" becomes a newline so the comment shows as multi-line
                            // text, for example "a<br>b" becomes "a" and "b" on two lines.
                            myComment.element = data2.prof_9.replace("<br>", "\n")
                        }
                    }
                }

                // Started only after every row is applied, so EditActivityUiUpdater sees the filled Ref
                // holders and lists.
                Thread(EditActivityUiUpdater(this)).start()
            }
        }
    }
}
