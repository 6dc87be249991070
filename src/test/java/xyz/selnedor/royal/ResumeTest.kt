/*
 * Signs in as the seeded left member and presses resume on ResumeActivity, then checks the backend
 * state, the local member row and that VicinityActivity follows; a second test answers exe_resume
 * with an error page and expects the failure dialog.
 */
package xyz.selnedor.royal

import android.widget.ImageButton
import backend.ACTIVE
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** A member who left resumes from ResumeActivity. */
class ResumeTest : AppTest() {

    @Test
    fun leftMemberResumesAndIsActiveOnTheNextStart() {
        signIn("seedFemaleLeft")
        val resume = launch(ResumeActivity::class.java)
        resume.findViewById<ImageButton>(R.id.resumeButton).performClick()
        next(resume, VicinityActivity::class.java)
        assertEquals(ACTIVE, server.store.member("seedFemaleLeft")!!.state)
        val row = SetMember(RuntimeEnvironment.getApplication()).selector()
        assertEquals(listOf("seedFemaleLeft", "2"), listOf(row.memberShip, row.memberView))

        // Launching Vicinity again checks that the resumed member is served as active on a later
        // start.
        launch(VicinityActivity::class.java)
    }

    @Test
    fun resumeAnsweredWithAnErrorPageSaysItFailed() {
        signIn("seedFemaleLeft")
        val resume = launch(ResumeActivity::class.java)
        errorPage("/resume/exe_resume.php")
        resume.findViewById<ImageButton>(R.id.resumeButton).performClick()
        assertEquals("解除出来ませんでした。", dialogMessage())
    }
}
