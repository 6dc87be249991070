/*
 * Opens LimitActivity with this id as the "id" extra, but only when the shared reference holds "1"
 * at click time; any other value makes the click do nothing.
 */
package xyz.selnedor.royal

import android.content.Intent
import android.view.View
import kotlin.jvm.internal.Ref

class LimitClickListener(private val activity: ProfileActivity, private val limitView : Ref.ObjectRef<String>, private val id : String):View.OnClickListener{

    override fun onClick(view: View?) {
        if(limitView.element == "1"){
            val intent = Intent(activity, LimitActivity::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            intent.putExtra("id",id)

            activity.startActivity(intent)
        }
    }

}
