// Stands in for the kotlin-android-extensions synthetic view properties of layout activity_attached.
package kotlinx.android.synthetic.main.activity_attached

/**
 * Runs findViewById on every read, whereas the plugin caches each view.
 */
val android.app.Activity.partnerAttachedImage: android.widget.ImageView get() = findViewById(xyz.selnedor.royal.R.id.partnerAttachedImage)
val android.app.Activity.returnButton: android.widget.ImageButton get() = findViewById(xyz.selnedor.royal.R.id.returnButton)
