// Stand-in for Google Play services Tasks (push service, not rebuilt here): the success callback.
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}
