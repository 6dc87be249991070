/*
 * Follows an account move end to end: it reads the code IssueActivity shows for seedMale2, then
 * deletes the local member row as on a new phone. It then enters the code on InheritingActivity
 * after the agreement. An empty code and a wrong one each get their own dialog, and the right one
 * leads to Vicinity.
 */
package xyz.selnedor.royal

import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** The inheriting code shown on one install moves the account to a new install. */
class InheritingTest : AppTest() {

    @Test
    fun codeFromIssueMovesTheAccountToANewInstall() {
        signIn("seedMale2")
        launch(VicinityActivity::class.java)
        val code = start(IssueActivity::class.java).findViewById<TextView>(R.id.issueText).text.toString()

        // a new phone: no member row, so the start gets a fresh key and shows HelloActivity
        SetMember(RuntimeEnvironment.getApplication()).deleter()
        val hello = launch(HelloActivity::class.java)
        // The fresh local key differs from the old one, and it is the key the account must end up
        // under.
        val newKey = SetMember(hello).selector().memberShip
        assertNotEquals("seedMale2", newKey)
        hello.findViewById<CheckBox>(R.id.agreementCheck).performClick()
        hello.findViewById<ImageButton>(R.id.inheritingButton).performClick()
        val inheriting = next(hello, InheritingActivity::class.java)
        val edit = inheriting.findViewById<EditText>(R.id.inheritingEdit)
        val button = inheriting.findViewById<ImageButton>(R.id.certificationButton)

        button.performClick()
        assertEquals("引継ぎコードを入力してください。", dialogMessage())
        tapDialog()

        edit.setText("WRONG2345X")
        button.performClick()
        assertEquals("引継ぎコードにお間違いがないかご確認ください。", dialogMessage())
        tapDialog()

        edit.setText(code)
        button.performClick()
        next(inheriting, VicinityActivity::class.java)
        val row = SetMember(RuntimeEnvironment.getApplication()).selector()
        assertEquals(listOf(newKey, "2"), listOf(row.memberShip, row.memberView))
        // On the server, member 102 is now stored under the new key and nothing is left under
        // seedMale2, while the local row keeps the new key.
        assertEquals(102, server.store.member(newKey)!!.id)
        assertNull(server.store.member("seedMale2"))
    }
}
