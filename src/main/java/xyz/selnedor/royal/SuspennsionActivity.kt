/*
 * Only shows the activity_suspennsion layout and has no logic of its own.
 */
package xyz.selnedor.royal

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class SuspennsionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_suspennsion)

    }

}
