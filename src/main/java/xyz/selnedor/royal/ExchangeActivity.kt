/*
 * Shows the message exchange with one partner and lets the user send a text message with an
 * optional image attachment. onCreate posts to the server's exchange list endpoint, parses the
 * JSON reply into ExchangeClass rows and binds them to exchangeList through ExchangeAdapter. It
 * then wires the return, reload, row-click, attach and send handlers. Rows with list_no "-1" are
 * header rows: their image, name and flag are copied into every message row that follows. The
 * picked image travels from onActivityResult to the send handler in bitAttached, and the adapter
 * reads the same dataList the activity fills, so mutating it and calling notifyDataSetChanged
 * redraws the list.
 */
package xyz.selnedor.royal

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.text.util.Linkify
import android.util.Base64
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.content.Context

import androidx.appcompat.app.AppCompatActivity

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.result.Result
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.charset.Charset

import kotlinx.android.synthetic.main.activity_exchange.*

import org.jetbrains.anko.indeterminateProgressDialog

class ExchangeActivity: AppCompatActivity() {

    /**
     * Stays null until the first successful load creates it, which is why reload calls it through
     * ?.
     */
    private var dataView: ExchangeAdapter? = null
    /**
     * ExchangeAdapter keeps a reference to this exact list rather than a copy, so the activity
     * changes rows only by mutating it and never by reassigning it.
     */
    private var dataList = ArrayList<ExchangeClass>()
    /**
     * Holds the image picked in onActivityResult. While it is non-null, send encodes it and the
     * attach button acts as a clear toggle. It is reset by that toggle and after a successful
     * send.
     */
    private var bitAttached: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exchange)
        // Holds the server base (util_url), the image path prefix (util_path) and the message
        // length limit (word_count) that the handlers below read.
        val prefs = getSharedPreferences("util_setting", Context.MODE_PRIVATE)
        // Only its memberShip value is used, and it is sent as "member_ship" with every request on
        // this screen.
        val tempSet = SetMember(this).selector()



        //USER_ID
        val tempId = intent.getStringExtra("id")!!

        //PARTNER_SETTING
        var tempStr1 = ""
        // These three hold the values of the most recent header row and are stamped into every
        // message row after it. Rows that arrive before any header get empty strings.
        var tempStr2 = ""
        var tempStr3 = ""

        //LOAD
        val tempDialog = indeterminateProgressDialog("少々お待ちください", "NOW LOADING")
        // The same dialog is reused by reload and send. Every response branch dismisses it before
        // doing anything else.
        tempDialog.show()
        val tempUrl = prefs.getString("util_url", "") + "/exchange/get_list.php"
        val tempPara = mapOf("member_ship" to tempSet.memberShip, "id" to tempId)
        Fuel.post(tempUrl, tempPara.toList())
                .responseString(Charset.forName("UTF8")){_, _, result ->
                    when (result) {
                        is Result.Failure -> {
                            tempDialog.dismiss()
                            // Any network failure leaves this screen for FailureActivity. The
                            // progress dialog is dismissed and the activity is finished.
                            val intent = Intent(this, FailureActivity::class.java)
                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                            startActivity(intent)
                            finish()
                        }
                        is Result.Success -> {
                            tempDialog.dismiss()
                            val mapper = jacksonObjectMapper()
                            // The reply must be a JSON array of objects with five string fields,
                            // as described by GetList. Parse errors are not caught in this
                            // callback.
                            val getList: List<GetList> = mapper.readValue(result.get(), object: TypeReference<List<GetList>>() {})
                            for (item in getList) {
                                // Argument order sets the ExchangeClass fields: 1 image, 2 name, 3
                                // link flag, 4 list_no, 5 sender side, 6 message text with <br>
                                // turned into newlines, 7 time, 8 attachment flag.
                                if (item.list_no != "-1") {
                                    dataList.add(ExchangeClass(tempStr1, tempStr2, tempStr3,
                                            item.list_no, item.list_1, item.list_2.replace("<br>", "\n"),
                                            item.list_3, item.list_4))
                                } else {
                                    // "1" and "2" are kept as-is because the adapter shows
                                    // built-in icons for them. Any other value becomes a URL, so
                                    // "abc.jpg" turns into util_path + "abc.jpg", which Picasso
                                    // then loads.
                                    when (item.list_1) {
                                        "1" -> tempStr1 = item.list_1
                                        "2" -> tempStr1 = item.list_1
                                        else -> tempStr1 = prefs.getString("util_path", "") + item.list_1
                                    }
                                    tempStr2 = item.list_2
                                    tempStr3 = item.list_3
                                }
                            }
                            // The adapter is built only after every row is parsed.
                            // setSelection(count) scrolls to the last row, so the newest message
                            // is in view.
                            Thread(Runnable {
                                this.runOnUiThread {
                                    dataView = ExchangeAdapter(this, dataList)
                                    exchangeList.adapter = dataView
                                    exchangeList.setSelection(exchangeList.count)
                                }
                            }).start()
                        }
                    }
                }

        //RETURN
        returnButton.setOnClickListener {
            val intent = Intent(this, PartnerActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
        }

        //RELOAD
        reloadButton.setOnClickListener {
            // The same dialog as the initial load is shown again. The list is emptied before the
            // request, so the screen is blank until the reply arrives.
            tempDialog.show()
            // The adapter holds this same list, so clearing it and refilling it, each followed by
            // notifyDataSetChanged, refreshes the view. tempStr1 to tempStr3 are not reset here;
            // they keep the values from the last header row.
            dataList.clear()
            dataView?.notifyDataSetChanged()
            val tempUrl = prefs.getString("util_url", "") + "/exchange/get_list.php"
            val tempPara = mapOf("member_ship" to tempSet.memberShip, "id" to tempId)
            // This repeats the initial request and parsing exactly. Any change to the row format
            // must be made in both places.
            Fuel.post(tempUrl, tempPara.toList())
                    .responseString(Charset.forName("UTF8")){_, _, result ->
                        when (result) {
                            is Result.Failure -> {
                                tempDialog.dismiss()
                                val intent = Intent(this, FailureActivity::class.java)
                                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                                startActivity(intent)
                                finish()
                            }
                            is Result.Success -> {
                                tempDialog.dismiss()
                                val mapper = jacksonObjectMapper()
                                val getList: List<GetList> = mapper.readValue(result.get(), object: TypeReference<List<GetList>>() {})
                                for (item in getList) {
                                    if (item.list_no != "-1") {
                                        dataList.add(ExchangeClass(tempStr1, tempStr2, tempStr3,
                                                item.list_no, item.list_1, item.list_2.replace("<br>", "\n"),
                                                item.list_3, item.list_4))
                                    } else {
                                        when (item.list_1) {
                                            "1" -> tempStr1 = item.list_1
                                            "2" -> tempStr1 = item.list_1
                                            else -> tempStr1 = prefs.getString("util_path", "") + item.list_1
                                        }
                                        tempStr2 = item.list_2
                                        tempStr3 = item.list_3
                                    }
                                }
                                Thread(Runnable {
                                    this.runOnUiThread {
                                        // The adapter already exists from the first load, so only
                                        // a notify is needed; it re-reads dataList through its
                                        // shared reference.
                                        dataView?.notifyDataSetChanged()
                                        exchangeList.setSelection(exchangeList.count)
                                    }
                                }).start()
                            }
                        }
                    }
        }

        //PROFILE / ATTACHED
        exchangeList.setOnItemClickListener { list, view, i, _ ->
            when (view.id) {
                // view is the child the adapter passes to performItemClick, so its id tells a
                // profile-image tap from an attachment tap. A tap anywhere else in the row matches
                // neither case and does nothing.
                R.id.partnerProfileImage -> {
                    val intent = Intent(this, ProfileActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    intent.putExtra("id", tempId)
                    startActivity(intent)
                }
                R.id.partnerAttachedButton -> {
                    val intent = Intent(this, AttachedActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                    // Adapter positions equal dataList indices, so i selects the tapped row. Its
                    // classData4, the server's list_no, is sent to AttachedActivity as "id".
                    intent.putExtra("id", dataList[i].classData4)
                    startActivity(intent)
                }
            }
        }

        //ATTACHED-BUTTON
        attachedButton.setOnClickListener {
            // A tap while an image is attached drops it and restores the idle icon. Otherwise it
            // opens the picker.
            if (bitAttached != null) {
                bitAttached = null
                attachedButton.setImageResource(R.drawable.r_attached_n)
            } else {
                // On API 19 and above the document picker is used, with ACTION_PICK below that.
                // Request code 1101 must match the check in onActivityResult.
                val intent: Intent = if (Build.VERSION.SDK_INT >= 19) {
                    Intent(Intent.ACTION_OPEN_DOCUMENT)
                } else {
                    Intent(Intent.ACTION_PICK)
                }
                intent.type = "image/*"
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                startActivityForResult(intent, 1101)
            }
        }

        //SEND
        sendButton.setOnClickListener {
            // currentFocus can be null, in which case !! throws. The catch swallows that, so a
            // missing focus never blocks sending.
            try {
                val tempManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                tempManager.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
            } catch (_: Exception) {
                //DO-NOTHING
            }
            val tempStr = prefs.getString("word_count", "")
            // word_count must hold an integer string, because parseInt throws otherwise and aborts
            // the click.
            val tempInt = Integer.parseInt(tempStr!!)
            val tempString = messageEdit.text.toString()
            // "-" is what the server receives as "attached" when no image is set.
            var tempBase = "-"
            if (bitAttached != null) {
                val baos = ByteArrayOutputStream()
                // The image is JPEG at quality 100, and Base64.DEFAULT inserts line breaks into
                // the encoded text.
                bitAttached?.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                tempBase = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
            }
            when {
                // Empty text is checked first, then length. With word_count "200", a 201-character
                // message is rejected, and no request is made in either case.
                tempString.isEmpty() -> {
                    val alertDialog = AlertDialog.Builder(this)
                    alertDialog.setCancelable(false)
                    alertDialog.setMessage("メッセージを入力してください。")
                    alertDialog.setPositiveButton("閉じる") {_, _ -> }
                    alertDialog.show()
                }
                tempString.length > tempInt -> {
                    val alertDialog = AlertDialog.Builder(this)
                    alertDialog.setCancelable(false)
                    alertDialog.setMessage("メッセージが長過ぎます。")
                    alertDialog.setPositiveButton("閉じる") {_, _ -> }
                    alertDialog.show()
                }
                else -> {
                    tempDialog.show()
                    val tempUrl = prefs.getString("util_url", "") + "/exchange/exe_send.php"
                    val tempPara = mapOf("member_ship" to tempSet.memberShip, "id" to tempId, "message" to tempString, "attached" to tempBase)
                    Fuel.post(tempUrl, tempPara.toList())
                            .responseString(Charset.forName("UTF8")){_, _, result ->
                                when (result) {
                                    is Result.Failure -> {
                                        tempDialog.dismiss()
                                        val intent = Intent(this, FailureActivity::class.java)
                                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                                        startActivity(intent)
                                        finish()
                                    }
                                    is Result.Success -> {
                                        tempDialog.dismiss()
                                        val mapper = jacksonObjectMapper()
                                        val exeSend: ExeSend = mapper.readValue(result.get(), object: TypeReference<ExeSend>() {})
                                        Thread(Runnable {
                                            this.runOnUiThread {
                                                // The server answers OK, NG or FAIL. Any other
                                                // value, including a missing one, falls to the
                                                // generic failure dialog.
                                                when (exeSend.send_state) {
                                                    "OK" -> {
                                                        val alertDialog = AlertDialog.Builder(this)
                                                        alertDialog.setCancelable(false)
                                                        alertDialog.setMessage("メッセージを送信しました。")
                                                        // The form is cleared only when the user closes the
                                                        // success dialog, not when the reply arrives.
                                                        alertDialog.setPositiveButton("閉じる") { _, _ ->
                                                            bitAttached = null
                                                            attachedButton.setImageResource(R.drawable.r_attached_n)
                                                            messageEdit.setText("")
                                                            // callOnClick runs the reload listener, which shows
                                                            // the progress dialog and fetches the list again, so
                                                            // the sent message appears.
                                                            reloadButton.callOnClick()
                                                        }
                                                        alertDialog.show()
                                                    }
                                                    "NG" -> {
                                                        val alertDialog = AlertDialog.Builder(this)
                                                        alertDialog.setCancelable(false)
                                                        alertDialog.setMessage("使用が禁止されている内容があります。")
                                                        alertDialog.setPositiveButton("閉じる") { _, _ -> }
                                                        alertDialog.show()
                                                    }
                                                    "FAIL" -> {
                                                        val alertDialog = AlertDialog.Builder(this)
                                                        alertDialog.setCancelable(false)
                                                        alertDialog.setMessage("ポイントが不足しています。")
                                                        // For FAIL, the only button leaves this screen for
                                                        // BuyActivity and finishes it.
                                                        alertDialog.setPositiveButton("Pt購入") { _, _ ->
                                                            val intent = Intent(this, BuyActivity::class.java)
                                                            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                                                            startActivity(intent)
                                                            finish()
                                                        }
                                                        alertDialog.show()
                                                    }
                                                    else -> {
                                                        val alertDialog = AlertDialog.Builder(this)
                                                        alertDialog.setCancelable(false)
                                                        alertDialog.setMessage("送信出来ませんでした。")
                                                        alertDialog.setPositiveButton("閉じる") { _, _ -> }
                                                        alertDialog.show()
                                                    }
                                                }
                                            }
                                        }).start()
                                    }
                                }
                            }
                }
            }
        }
    }

    override fun dispatchTouchEvent(motionEvent: MotionEvent?): Boolean {
        // Each touch first moves focus to focusLayout and then dispatches normally, for example
        // taking focus away from the message field.
        focusLayout.requestFocus()
        return super.dispatchTouchEvent(motionEvent)
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result from the 1101 picker request is handled, and only when it
        // carries an Intent.
        if (resultCode == Activity.RESULT_OK && data != null && requestCode == 1101) {
            try {
                val tempFlo = 500f
                val options = BitmapFactory.Options()
                // The first pass reads only the dimensions and consumes the stream, so it is
                // reopened before the real decode.
                options.inJustDecodeBounds = true
                var iStream = contentResolver.openInputStream(data.data!!)
                BitmapFactory.decodeStream(iStream, null, options)
                iStream!!.close()
                iStream = contentResolver.openInputStream(data.data!!)
                // Both ratios compare a dimension with 500 px. For a 4000x3000 image they are 8
                // and 6, and the factor is the smaller, 6.
                val tempWidth  = options.outWidth.toFloat() / tempFlo
                val tempHeight = options.outHeight.toFloat() / tempFlo
                // Subsampling happens only when both sides exceed 1000 px. Smaller images are
                // decoded at full size.
                if (tempWidth > 2 && tempHeight > 2) {
                    val tempFactor: Int
                    tempFactor = if (tempWidth < tempHeight) {
                        tempWidth.toInt()
                    } else {
                        tempHeight.toInt()
                    }
                    val tempOption = BitmapFactory.Options()
                    var tempScale = 2
                    // inSampleSize becomes the largest power of two below the factor. Factor 6
                    // sets 2, then 4, and stops at 8, so the 4000x3000 image decodes at 1000x750.
                    // With factor 2 the loop never runs and the default sample size is kept.
                    while (tempScale < tempFactor) {
                        tempOption.inSampleSize = tempScale
                        tempScale *= 2
                    }
                    bitAttached = BitmapFactory.decodeStream(iStream, null, tempOption)
                } else {
                    bitAttached = BitmapFactory.decodeStream(iStream)
                }
                iStream?.close()
                // The icon switches to the attached state, and the attach button's toggle and a
                // successful send switch it back.
                attachedButton.setImageResource(R.drawable.r_attached_a)
            } catch (_: OutOfMemoryError) {
                val alertDialog = AlertDialog.Builder(this)
                alertDialog.setCancelable(false)
                alertDialog.setMessage("ファイルサイズが大き過ぎます。")
                alertDialog.setPositiveButton("閉じる") {_, _ -> }
                alertDialog.show()
            } catch (_: IOException) {
                val alertDialog = AlertDialog.Builder(this)
                alertDialog.setCancelable(false)
                alertDialog.setMessage("読み込めませんでした。")
                alertDialog.setPositiveButton("閉じる") {_, _ -> }
                alertDialog.show()
            }
        }
    }

    /**
     * Jackson binds JSON properties to these names. Every field is a non-null String, so a missing
     * or null property makes readValue throw.
     */
    data class GetList(
            val list_no: String,
            val list_1: String,
            val list_2: String,
            val list_3: String,
            val list_4: String)
    /**
     * Only send_state is read. It selects the dialog shown after a send.
     */
    data class ExeSend(
            val send_state: String)

    /**
     * Caches a row's views in the row's tag, so recycled rows skip findViewById.
     */
    internal data class ExchangeHolder(
            val partnerLayout: LinearLayout,
            val partnerProfileImage: CircleImageView,
            val partnerNameText: TextView,
            val partnerMessageText: TextView,
            val partnerAttachedButton: ImageButton,
            val partnerTimeText: TextView,
            val selfLayout: LinearLayout,
            val selfMessageText: TextView,
            val selfTimeText: TextView)

    /**
     * The eight fields follow the constructor order used in onCreate: header image, name and link
     * flag, then list_no, side, text, time and attachment flag.
     */
    internal class ExchangeClass(
            tempData1: String,
            tempData2: String,
            tempData3: String,
            tempData4: String,
            tempData5: String,
            tempData6: String,
            tempData7: String,
            tempData8: String) {
        var classData1 = tempData1
        var classData2 = tempData2
        var classData3 = tempData3
        var classData4 = tempData4
        var classData5 = tempData5
        var classData6 = tempData6
        var classData7 = tempData7
        var classData8 = tempData8
    }

    /**
     * adapterList is the activity's dataList, so count and items always reflect its current
     * contents.
     */
    internal class ExchangeAdapter(var context: Context, private var adapterList: ArrayList<ExchangeClass>): BaseAdapter() {
        private val layoutInflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        override fun getCount(): Int {
            return adapterList.size
        }
        override fun getItem(position: Int): Any {
            return adapterList[position]
        }
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var holder: ExchangeHolder
            var view: View? = convertView
            val data = getItem(position) as ExchangeClass
            // A new row is inflated only when there is no recycled one, and its holder is stored
            // in the tag for later reuse.
            if (view == null) {
                view = layoutInflater.inflate(R.layout.custom_listview_4, parent, false)
                holder = ExchangeHolder(
                        view.findViewById(R.id.partnerLayout),
                        view.findViewById(R.id.partnerProfileImage),
                        view.findViewById(R.id.partnerNameText),
                        view.findViewById(R.id.partnerMessageText),
                        view.findViewById(R.id.partnerAttachedButton),
                        view.findViewById(R.id.partnerTimeText),
                        view.findViewById(R.id.selfLayout),
                        view.findViewById(R.id.selfMessageText),
                        view.findViewById(R.id.selfTimeText))
                view.tag = holder
            } else {
                holder = view.tag as ExchangeHolder
            }
            // Side "2" shows the partner bubble with avatar, name and attachment button. Any other
            // value shows the user's own bubble with text and time only.
            when (data.classData5) {
                "2" -> {
                    holder.partnerLayout.visibility = LinearLayout.VISIBLE
                    holder.selfLayout.visibility = LinearLayout.GONE
                    // "1" and "2" pick bundled icons, and any other value is loaded by Picasso as
                    // the URL built in onCreate.
                    when (data.classData1) {
                        "1" -> holder.partnerProfileImage.setImageResource(R.drawable.ic_man)
                        "2" -> holder.partnerProfileImage.setImageResource(R.drawable.ic_woman)
                        else -> Picasso.with(context).load(data.classData1).into(holder.partnerProfileImage)
                    }
                    // The click is forwarded as a ListView item click with this view, so the
                    // activity's listener can tell it apart by id. parent must be the ListView for
                    // the cast to work.
                    holder.partnerProfileImage.setOnClickListener {
                        val listView = parent as ListView
                        listView.performItemClick(it, position, 0)
                    }
                    holder.partnerNameText.text = data.classData2
                    // The mask is set before the text below, so web URLs in the message become
                    // links when the header flag is "2".
                    if (data.classData3 == "2") {
                        holder.partnerMessageText.setAutoLinkMask(Linkify.WEB_URLS)
                    }
                    holder.partnerMessageText.text = data.classData6
                    // Attachment flag "1" hides the button. Any other value shows it and forwards
                    // taps to the activity the same way the avatar does.
                    when (data.classData8) {
                        "1" -> {
                            holder.partnerAttachedButton.visibility = ImageButton.GONE
                        }
                        else -> {
                            holder.partnerAttachedButton.visibility = ImageButton.VISIBLE
                            holder.partnerAttachedButton.setOnClickListener {
                                val listView = parent as ListView
                                listView.performItemClick(it, position, 0)

                            }
                        }
                    }
                    holder.partnerTimeText.text = data.classData7
                }
                else -> {
                    // The partner layout is hidden because a recycled row may last have shown a
                    // partner message.
                    holder.partnerLayout.visibility = LinearLayout.GONE
                    holder.selfLayout.visibility = LinearLayout.VISIBLE
                    holder.selfMessageText.text = data.classData6
                    holder.selfTimeText.text = data.classData7
                }
            }
            return view
        }
    }
}
