/*
 * Shown after a request fails. Its connect button opens MainActivity with CLEAR_TOP and NEW_TASK,
 * clearing the activities above any existing MainActivity, and finishes this screen so back does
 * not return to it.
 */
package xyz.selnedor.royal

import android.content.Intent
import android.os.Bundle
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity

class FailureActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_failure)

        //接続ボタン
        val connectionButton: ImageButton = findViewById(R.id.connectionButton)
        connectionButton.setOnClickListener{
            val intent = Intent(this, MainActivity ::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent. FLAG_ACTIVITY_NEW_TASK )
            startActivity(intent)
            finish()
        }
    }
}
