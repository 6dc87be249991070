// Stands in for the kotlin-android-extensions synthetic view properties of layout activity_exchange.
package kotlinx.android.synthetic.main.activity_exchange

/**
 * Runs findViewById on every read, whereas the plugin caches views; only Activity receivers are
 * given here.
 */
val android.app.Activity.exchangeList: android.widget.ListView get() = findViewById(xyz.selnedor.royal.R.id.exchangeList)
val android.app.Activity.returnButton: android.widget.ImageButton get() = findViewById(xyz.selnedor.royal.R.id.returnButton)
val android.app.Activity.reloadButton: android.widget.ImageButton get() = findViewById(xyz.selnedor.royal.R.id.reloadButton)
val android.app.Activity.attachedButton: android.widget.ImageButton get() = findViewById(xyz.selnedor.royal.R.id.attachedButton)
val android.app.Activity.sendButton: android.widget.ImageButton get() = findViewById(xyz.selnedor.royal.R.id.sendButton)
val android.app.Activity.messageEdit: android.widget.EditText get() = findViewById(xyz.selnedor.royal.R.id.messageEdit)
val android.app.Activity.focusLayout: android.widget.LinearLayout get() = findViewById(xyz.selnedor.royal.R.id.focusLayout)
