/*
 * Swaps the photo values of the large and first small partner images on click and redraws both,
 * with "1" and "2" meaning the bundled man and woman icons.
 */
package xyz.selnedor.royal

import android.view.View
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import kotlin.jvm.internal.Ref

class PhotoSwapClickListener(private val activity: ProfileActivity, private val small1Photo : Ref.ObjectRef<String>, private val largePhoto: Ref.ObjectRef<String>):View.OnClickListener{

    override fun onClick(view: View?) {

        // A small slot holding "1" or "2" is never swapped, so an icon marker never moves into the
        // large view.
        if(small1Photo.element == "1" || small1Photo.element == "2"){

        }else{

            //スワップ

            val oldLarge = largePhoto.element
            
            // Writes go into the passed-in references, so any holder of them sees the swapped
            // values.
            largePhoto.element = small1Photo.element
            small1Photo.element = oldLarge

            Picasso.with(activity).load(largePhoto.element).into(activity.findViewById<CircleImageView>(
                R.id.partnerpLargeImage))

            // The old large value may itself be a marker, so the small view maps "1" and "2" to
            // drawables and loads anything else.
            when(small1Photo.element){
                "1" -> {
                    activity.findViewById<CircleImageView>(
                        R.id.partnerSmall1Image).setImageResource(R.drawable.ic_man)
                }
                "2" -> {
                    activity.findViewById<CircleImageView>(
                        R.id.partnerSmall1Image).setImageResource(R.drawable.ic_woman)
                }
                else -> {
                    Picasso.with(activity).load(small1Photo.element).into(activity.findViewById<CircleImageView>(
                        R.id.partnerSmall1Image))

                }

            }

        }

    }

}
