// Stand-in for Google Play services Tasks (push service, not rebuilt here): an already completed
// task; a success listener is called at once with its result.
package com.google.android.gms.tasks

class Task<T>(val result: T) {

    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> {
        listener.onSuccess(result)
        return this
    }
}
