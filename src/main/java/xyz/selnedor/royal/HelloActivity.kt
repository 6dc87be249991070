/*
 * Entry screen that requires the agreement checkbox before moving on. The register and inheriting
 * buttons check the box when tapped. If it is checked, they open RegisterActivity or
 * InheritingActivity and finish. Otherwise they show a notice that must be closed with its button.
 * Tapping the checkbox switches both button images between their _a and _d drawables. The terms
 * and privacy buttons open ExplanationActivity with ids "-2" and "-3" and do not finish this
 * screen.
 */
package xyz.selnedor.royal

import android.content.Intent
import android.os.Bundle
import android.widget.CheckBox
import android.widget.ImageButton
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

class HelloActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hello)

        // 新規登録ボタン
        val registerButton: ImageButton = findViewById(R.id.registerButton)
        registerButton.setOnClickListener {
            // Read on every tap and not cached, so it reflects the box at that moment.
            val agreementCheck: CheckBox = findViewById(R.id.agreementCheck)
            if(agreementCheck.isChecked) {
                val intent = Intent(this, RegisterActivity ::class.java)
                // Together with finish(), this keeps back from registration from returning to this
                // screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent. FLAG_ACTIVITY_NEW_TASK )
                startActivity(intent)
                finish()
            }else{
                val builder = AlertDialog.Builder(this)
                // Only the close button dismisses the dialog. Its listener is empty because
                // closing is all it does.
                builder.setCancelable(false)
                builder.setMessage("利用規約、プライバシーポリシーへの同意が必要です。")
                builder.setPositiveButton("閉じる") { dialog, which ->
                }
                builder.show()
            }
        }

        // 機種変更（継承）ボタン
        val inheritingButton: ImageButton = findViewById(R.id.inheritingButton)
        inheritingButton.setOnClickListener {
            val agreementCheck: CheckBox = findViewById(R.id.agreementCheck)
            if(agreementCheck.isChecked) {
                // Same gate as registration, but leads to InheritingActivity.
                val intent = Intent(this, InheritingActivity ::class.java)
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent. FLAG_ACTIVITY_NEW_TASK )
                startActivity(intent)
                finish()
            }else{
                val builder = AlertDialog.Builder(this)
                builder.setCancelable(false)
                builder.setMessage("利用規約、プライバシーポリシーへの同意が必要です。")
                builder.setPositiveButton("閉じる") { dialog, which ->
                }
                builder.show()
            }
        }

        // チェック判定
        val agreementCheck: CheckBox = findViewById(R.id.agreementCheck)
        // Runs after the click has toggled isChecked, so it sees the new state: checked shows the
        // _a images, unchecked the _d ones. The images change only here, not when the buttons are
        // tapped.
        agreementCheck.setOnClickListener{
            if(agreementCheck.isChecked) {
                val registerButton: ImageButton = findViewById(R.id.registerButton)
                registerButton.setImageResource(R.drawable.v_register_a)
                val inheritingButton: ImageButton = findViewById(R.id.inheritingButton)
                inheritingButton.setImageResource(R.drawable.v_inheriting_a)
            }else{
                val registerButton: ImageButton = findViewById(R.id.registerButton)
                registerButton.setImageResource(R.drawable.v_register_d)
                val inheritingButton: ImageButton = findViewById(R.id.inheritingButton)
                inheritingButton.setImageResource(R.drawable.v_inheriting_d)
            }
        }

        //利用規約
        val ruleButton: ImageButton = findViewById(R.id.ruleButton)
        ruleButton.setOnClickListener{
            val intent = Intent(this, ExplanationActivity ::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent. FLAG_ACTIVITY_NEW_TASK )
            // ExplanationActivity posts this id to fetch the page. "-2" is used for the terms of
            // use.
            intent.putExtra("id","-2")
            startActivity(intent)
        }

        //プライバシーポリシー
        val policyButton: ImageButton = findViewById(R.id.policyButton)
        policyButton.setOnClickListener{
            val intent = Intent(this, ExplanationActivity ::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent. FLAG_ACTIVITY_NEW_TASK )
            // "-3" is used for the privacy policy. The screen stays open, so back from the
            // explanation returns here.
            intent.putExtra("id","-3")
            startActivity(intent)
        }
    }
}
