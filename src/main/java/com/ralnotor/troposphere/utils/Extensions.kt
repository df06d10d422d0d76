/*
 * Small Kotlin helpers for dp sizes, hiding the soft keyboard, answering a possibly absent
 * WebCache listener and running work on a new thread.
 */
package com.ralnotor.troposphere.utils

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.ralnotor.troposphere.cache.CacheResponse
import com.ralnotor.troposphere.cache.WebCache
import kotlin.concurrent.thread

/** dp as pixels. */
fun dp(value: Int): Int = Utils.dp2px(value)

fun View.hideKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(windowToken, 0)
}

/** Answers this listener, if any, with the response. */
fun WebCache.AsyncRequestListener?.setResponse(response: CacheResponse) = response.notifyListener(this)

/** Runs the block on a worker thread. */
fun onIO(block: () -> Unit) {
    // Starts a new non-daemon thread on every call; nothing is pooled or joined.
    thread(block = block)
}
