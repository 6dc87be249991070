/*
 * Tests editing one's own profile. openEdit signs in and reaches EditActivity from the vicinity
 * screen. pick answers the document picker with a JPEG written to the cache dir, and save taps
 * update and returns the dialog text. Saved values are checked in the server store and again on a
 * reopened screen.
 */
package xyz.selnedor.royal

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Editing one's own profile. */
class EditTest : AppTest() {

    private fun openEdit(key: String): EditActivity {
        signIn(key)
        val vicinity = launch(VicinityActivity::class.java)
        vicinity.findViewById<ImageButton>(R.id.editButton).performClick()
        return next(vicinity, EditActivity::class.java)
    }

    private fun text(edit: Activity, id: Int) = edit.findViewById<TextView>(id).text.toString()
    private fun chosen(edit: Activity, id: Int) = edit.findViewById<Spinner>(id).selectedItem.toString()

    /** Taps [view], answers the image picker it opens with a [w]x[h] JPEG and returns what the view shows. */
    private fun pick(edit: EditActivity, view: ImageView, w: Int, h: Int): Bitmap {
        view.performClick()
        // The tap opens the picker for a result; the pending request is taken from the shadow so
        // it can be answered.
        val request = shadowOf(edit).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        assertEquals("image/*", request.intent.type)
        val file = File(edit.cacheDir, "pick${w}x$h.jpg")
        // The generated JPEG has the requested size, so the decoder's sample size can be checked.
        file.outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The result comes back as a file URI, just as a picker returns a document.
        shadowOf(edit).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        settle()
        // The picked image is expected in the view as a BitmapDrawable; any other drawable fails
        // the cast.
        return (view.drawable as BitmapDrawable).bitmap
    }

    private fun save(edit: EditActivity): String? {
        edit.findViewById<ImageButton>(R.id.updateButton).performClick()
        return dialogMessage()
    }

    @Test
    fun showsTheStoredProfileAndOpensNews() {
        val edit = openEdit("seedMale1")
        assertEquals("たろう", text(edit, R.id.nameEdit))
        assertEquals("30代前半", chosen(edit, R.id.ageSpinner))
        assertEquals("身長", text(edit, R.id.expan1Text))
        assertEquals("160〜169cm", chosen(edit, R.id.expan1Spinner))
        assertEquals("趣味", text(edit, R.id.expan5Text))
        assertEquals("旅行", chosen(edit, R.id.expan5Spinner))
        assertEquals("よろしくお願いします。\n週末は映画を観ます。", text(edit, R.id.commnetEdit))
        assertEquals("500", text(edit, R.id.possessionText))
        assertEquals("2", text(edit, R.id.exchangeUnreadText))
        assertEquals("3", text(edit, R.id.newsUnreadText))
        // small2Image has no photo, so it shows the ic_man icon.
        assertEquals(R.drawable.ic_man, shadowOf(edit.findViewById<ImageView>(R.id.small2Image).drawable).createdFromResId)
        val photo = shownBitmap(edit.findViewById(R.id.largeImage))
        // The stored main photo arrives through Picasso at 120 by 120.
        assertEquals(120 to 120, photo.width to photo.height)

        edit.findViewById<ImageButton>(R.id.newsButton).performClick()
        next(edit, NewsActivity::class.java)
    }

    @Test
    fun changedValuesAndPickedPhotoAreSavedAndShownOnReopen() {
        val edit = openEdit("seedMale1")
        edit.findViewById<EditText>(R.id.nameEdit).setText("")
        // An empty name is rejected before anything is sent.
        assertEquals("お名前を入力してください。", save(edit))
        tapDialog()

        edit.findViewById<EditText>(R.id.nameEdit).setText("じろう")
        // Position 4 is 30代後半, which the server stores as "35"; position 0 of expan1 is 150cm未満,
        // stored as "1".
        edit.findViewById<Spinner>(R.id.ageSpinner).setSelection(4)
        edit.findViewById<Spinner>(R.id.expan1Spinner).setSelection(0)
        edit.findViewById<EditText>(R.id.commnetEdit).setText("料理もします。\nよろしく。")
        pick(edit, edit.findViewById(R.id.small3Image), 600, 400)
        assertEquals("プロフィールを変更しました。", save(edit))

        val me = server.store.member("seedMale1")!!
        assertEquals(listOf("じろう", "35", "1"), listOf(me.name, me.age, me.expan[0]))
        // A photo picked into small3Image is stored as photos[3] at its full 600 by 400, since one
        // side is not over 1000 px.
        assertEquals(600 to 400, server.store.imageSize(server.store.image(me.photos[3])!!))
        tapDialog()
        val reopened = next(edit, EditActivity::class.java)
        assertEquals("じろう", text(reopened, R.id.nameEdit))
        assertEquals("30代後半", chosen(reopened, R.id.ageSpinner))
        assertEquals("150cm未満", chosen(reopened, R.id.expan1Spinner))
        assertEquals("料理もします。\nよろしく。", text(reopened, R.id.commnetEdit))
        val photo = shownBitmap(reopened.findViewById(R.id.small3Image))
        assertEquals(600 to 400, photo.width to photo.height)
    }

    @Test
    fun anAgeNotAmongTheChoicesSelectsTheFirst() {
        // An empty age matches no choice, so the spinner falls back to position 0.
        server.store.tx { member("seedMale1")!!.age = "" }
        val edit = openEdit("seedMale1")
        assertEquals(0, edit.findViewById<Spinner>(R.id.ageSpinner).selectedItemPosition)
    }

    @Test
    fun hiddenExtraFieldIsSavedAsNotSet() {
        // A flag of "1" on field index 1 hides expan2.
        server.store.tx { seed.fields[1] = seed.fields[1].copy(flag = "1") }
        val edit = openEdit("seedMale1")
        assertEquals(View.GONE, edit.findViewById<Spinner>(R.id.expan2Spinner).visibility)
        assertEquals(View.GONE, edit.findViewById<TextView>(R.id.expan2Text).visibility)
        assertEquals("プロフィールを変更しました。", save(edit))
        // The hidden field is saved as "-" in its slot, while the other four keep their values.
        assertEquals(listOf("3", "-", "1", "1", "3"), server.store.member("seedMale1")!!.expan)
    }

    @Test
    fun onlyPhotosOver1000pxOnBothSidesAreDownSampled() {
        // Each pick goes into a different image view, so each result is read from its own view.
        val edit = openEdit("seedMale1")
        fun size(b: Bitmap) = b.width to b.height
        // min side / 500 = 6: inSampleSize 4, the largest power of two below 6
        assertEquals(1000 to 750, size(pick(edit, edit.findViewById(R.id.largeImage), 4000, 3000)))
        // min side / 500 = 3: inSampleSize 2
        assertEquals(750 to 750, size(pick(edit, edit.findViewById(R.id.small1Image), 1500, 1500)))
        // min side / 500 = 2: no power of two below it, full size
        assertEquals(1100 to 1100, size(pick(edit, edit.findViewById(R.id.small2Image), 1100, 1100)))
        // one side not over 1000 px: full size
        assertEquals(900 to 3000, size(pick(edit, edit.findViewById(R.id.small3Image), 900, 3000)))
    }
}
