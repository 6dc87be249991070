// Stands in for the kotlin-android-extensions synthetic view properties of layout activity_partner.
package kotlinx.android.synthetic.main.activity_partner

/**
 * Each property runs findViewById on every read, whereas the plugin caches views per Activity;
 * only Activity receivers exist here.
 */
val android.app.Activity.newsUnreadText: android.widget.TextView get() = findViewById(xyz.selnedor.royal.R.id.newsUnreadText)
val android.app.Activity.exchangeUnreadText: android.widget.TextView get() = findViewById(xyz.selnedor.royal.R.id.exchangeUnreadText)
val android.app.Activity.possessionText: android.widget.TextView get() = findViewById(xyz.selnedor.royal.R.id.possessionText)
val android.app.Activity.partnerList: android.widget.ListView get() = findViewById(xyz.selnedor.royal.R.id.partnerList)
val android.app.Activity.bannerLayout: android.widget.LinearLayout get() = findViewById(xyz.selnedor.royal.R.id.bannerLayout)
val android.app.Activity.bannerButton: android.widget.ImageButton get() = findViewById(xyz.selnedor.royal.R.id.bannerButton)
val android.app.Activity.menuButton: android.widget.ImageButton get() = findViewById(xyz.selnedor.royal.R.id.menuButton)
val android.app.Activity.editButton: android.widget.ImageButton get() = findViewById(xyz.selnedor.royal.R.id.editButton)
val android.app.Activity.vicinityButton: android.widget.ImageButton get() = findViewById(xyz.selnedor.royal.R.id.vicinityButton)
val android.app.Activity.partnerButton: android.widget.ImageButton get() = findViewById(xyz.selnedor.royal.R.id.partnerButton)
val android.app.Activity.buyButton: android.widget.ImageButton get() = findViewById(xyz.selnedor.royal.R.id.buyButton)
