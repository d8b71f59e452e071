// Stand-in for Play Core's own com.google.android.play.core.tasks.Task: a result that listeners
// receive on the main thread once it is there.
package com.google.android.play.core.tasks

import android.os.Handler
import android.os.Looper

fun interface OnSuccessListener<in T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

class Task<T> internal constructor(private val result: T?, private val failure: Exception?) {

    private val mainHandler = Handler(Looper.getMainLooper())

    fun addOnSuccessListener(listener: OnSuccessListener<in T>): Task<T> = apply {
        if (failure == null) {
            @Suppress("UNCHECKED_CAST")
            mainHandler.post { listener.onSuccess(result as T) }
        }
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> = apply {
        failure?.let { mainHandler.post { listener.onFailure(it) } }
    }

    internal companion object {
        fun <T> forResult(result: T): Task<T> = Task(result, null)
    }
}
