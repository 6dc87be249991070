/*
 * Walks the registration path against the in-process backend: HelloActivity with the agreement
 * ticked leads to RegisterActivity, whose captions, spinners and prefecture/city lists come from
 * the backend's definitions. Small RegisterActivity extensions fill fields, select spinner
 * positions and press register, each followed by settle so work queued by the click or selection
 * has run before the next assertion. Rejections are checked through the dialog text and the stored
 * member's state, and success through the local SetMember row, the backend member, the single
 * Adjust event and the exact form fields posted. recordingPosts captures those fields with a Fuel
 * request interceptor for the length of a block.
 */
package xyz.selnedor.royal

import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import backend.ACTIVE
import backend.BackendServer
import backend.NONE
import com.adjust.sdk.Adjust
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.RequestTransformer
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Register from HelloActivity, with the extra fields and prefecture/city lists the backend defines. */
class RegisterTest : AppTest() {

    /** HelloActivity with the agreement ticked -> RegisterActivity, as a fresh install reaches it. */
    private fun openRegister(): RegisterActivity {
        val hello = launch(HelloActivity::class.java)
        // The agreement box is ticked before register is pressed, the order a fresh install
        // follows.
        hello.findViewById<CheckBox>(R.id.agreementCheck).performClick()
        hello.findViewById<ImageButton>(R.id.registerButton).performClick()
        return next(hello, RegisterActivity::class.java)
    }

    private fun RegisterActivity.spinner(id: Int) = findViewById<Spinner>(id)

    /**
     * settle after setSelection lets listeners react first, such as the one that refills the city
     * spinner when the prefecture changes.
     */
    private fun RegisterActivity.select(id: Int, position: Int) {
        spinner(id).setSelection(position)
        settle()
    }

    private fun RegisterActivity.fill(name: String, comment: String) {
        findViewById<EditText>(R.id.nameEdit).setText(name)
        findViewById<EditText>(R.id.commnetEdit).setText(comment)
    }

    private fun RegisterActivity.register() {
        findViewById<ImageButton>(R.id.registerButton).performClick()
        settle()
    }

    @Test
    fun registerShowsBackendFieldsChecksAndRegisters() {
        val register = openRegister()
        // The local member key, read now so the backend's record for it can be checked after each
        // refused and accepted attempt.
        val key = SetMember(register).selector().memberShip
        assertEquals("身長", register.findViewById<TextView>(R.id.expan1Text).text.toString())
        val expan1 = register.spinner(R.id.expan1Spinner)
        assertEquals(View.VISIBLE, expan1.visibility)
        assertEquals(listOf("150cm未満", "150〜159cm", "160〜169cm", "170〜179cm", "180cm以上"),
            (0 until expan1.adapter.count).map { expan1.adapter.getItem(it) })
        assertEquals("趣味", register.findViewById<TextView>(R.id.expan5Text).text.toString())

        // Position 12 is expected to be 東京, and the city spinner is expected to reset to that
        // prefecture's first city.
        register.select(R.id.prefSpinner, 12)
        assertEquals("東京", register.spinner(R.id.prefSpinner).selectedItem)
        assertEquals("千代田区", register.spinner(R.id.citySpinner).selectedItem)

        register.fill("", "よろしくお願いします。")
        register.register()
        assertEquals("お名前を入力してください。", dialogMessage())
        tapDialog()

        // A comment holding prohibited wording must be refused. exe_register only accepts members
        // still in NONE, so the NONE check below shows the refused attempt left the member able to
        // register.
        register.fill("じろう", "死ねと言われた")
        register.register()
        assertEquals("使用が禁止されている内容があります。", dialogMessage())
        tapDialog()
        assertEquals(NONE, server.store.member(key)!!.state)

        register.fill("じろう", "よろしくお願いします。")
        // Gender position 1, city position 2 and expan1 position 3 are expected to be stored as
        // "2", 港区 and "4". The age spinner is left at its default, which is expected to send "30".
        register.select(R.id.genderSpinner, 1)
        register.select(R.id.citySpinner, 2)
        register.select(R.id.expan1Spinner, 3)
        register.register()
        next(register, VicinityActivity::class.java)

        // After success the local row's memberView becomes "2", the value StartTest also expects
        // for an active member, and the key stays the same.
        assertEquals("2", SetMember(RuntimeEnvironment.getApplication()).selector().memberView)
        assertEquals(key, SetMember(RuntimeEnvironment.getApplication()).selector().memberShip)
        val member = server.store.member(key)!!
        assertEquals(ACTIVE, member.state)
        assertEquals(listOf("じろう", "2", "30", "東京", "港区", "4"),
            listOf(member.name, member.gender, member.age, member.pref, member.city, member.expan[0]))
        val event = Adjust.events.single()
        assertEquals("klf290", event.token)
        assertEquals(key, event.callbackParameters["user_key"])
    }

    @Test
    fun registerAnsweredWithAnErrorPageSaysItFailed() {
        val register = openRegister()
        // With exe_register answered by an error page, registering must end in the failure dialog
        // instead of moving on.
        errorPage("/register/exe_register.php")
        register.fill("じろう", "よろしくお願いします。")
        register.register()
        assertEquals("登録出来ませんでした。", dialogMessage())
    }

    @Test
    fun everyPrefecturePositionGivesItsOwnCities() {
        val register = openRegister()
        val prefs = register.spinner(R.id.prefSpinner)
        // Maps every seeded prefecture name to its first city; the spinner must list exactly as
        // many prefectures as the seed holds.
        val seed = server.store.seed.prefectures.associate { it.name to it.cities.first() }
        assertEquals(seed.size, prefs.adapter.count)
        for (i in 0 until prefs.adapter.count) {
            prefs.setSelection(i)
            // Idles the main looper after each selection so the city refresh for that prefecture
            // has run before the check.
            shadowOf(Looper.getMainLooper()).idle()
            val name = prefs.adapter.getItem(i) as String
            // The message names the position and prefecture, so a failure shows which entry gave
            // the wrong cities.
            assertEquals("position $i ($name)", seed[name], register.spinner(R.id.citySpinner).selectedItem)
        }
    }

    @Test
    fun hiddenExtraFieldIsSentAsDash() {
        // Changing the second field's flag to "1" before the screen opens is expected to hide
        // expan2's spinner and caption.
        server.store.tx { seed.fields[1] = seed.fields[1].copy(flag = "1") }
        val register = openRegister()
        val key = SetMember(register).selector().memberShip
        assertEquals(View.GONE, register.spinner(R.id.expan2Spinner).visibility)
        assertEquals(View.GONE, register.findViewById<TextView>(R.id.expan2Text).visibility)

        register.fill("じろう", "よろしくお願いします。")
        register.select(R.id.expan1Spinner, 1)
        register.select(R.id.expan3Spinner, 2)
        // Of the posts captured during register, single picks the one exe_register request and
        // keeps its decoded form.
        val sent = recordingPosts { register.register() }.single { it.first.endsWith("/register/exe_register.php") }.second
        next(register, VicinityActivity::class.java)
        // The hidden field goes out as "-", which Api.register's validField accepts for any field.
        // expan1 position 1 and expan3 position 2 send "2" and "3", and the untouched fields send
        // "1".
        assertEquals(listOf("2", "-", "3", "1", "1"), (1..5).map { sent["member_expan$it"] })
        assertEquals(listOf("2", "-", "3", "1", "1"), server.store.member(key)!!.expan)
    }

    /** The path and form fields (already encoded in the body) of every request the app sends while [block] runs. */
    private fun recordingPosts(block: () -> Unit): List<Pair<String, Map<String, String>>> {
        // A thread-safe list, since the interceptor runs on whatever thread Fuel sends from while
        // the test thread later reads it.
        val sent = CopyOnWriteArrayList<Pair<String, Map<String, String>>>()
        // A Fuel interceptor wraps the next transformer: this one records the path and decoded
        // form, then hands the request on unchanged, so the app still gets its reply.
        val recorder: (RequestTransformer) -> RequestTransformer = { nextStep ->
            { request ->
                sent += request.url.path to BackendServer.form(request.body.asString("application/x-www-form-urlencoded"))
                nextStep(request)
            }
        }
        FuelManager.instance.addRequestInterceptor(recorder)
        // Removing the interceptor in finally keeps a failing block from leaving it on the shared
        // FuelManager.instance for later tests.
        try { block() } finally { FuelManager.instance.removeRequestInterceptor(recorder) }
        return sent
    }
}
