/*
 * Adds an observe helper to data-binding ObservableField that passes the current value to a
 * callback at once and again on every change; the added property callback is not returned, so it
 * stays registered.
 */
package com.ralnotor.troposphere.cache

import androidx.databinding.Observable
import androidx.databinding.ObservableField

/** Calls callback with the current value now and again after every change. */
fun <T> ObservableField<T>.observe(callback: (T?) -> Unit) {
    callback(get())
    addOnPropertyChangedCallback(object : Observable.OnPropertyChangedCallback() {
        override fun onPropertyChanged(sender: Observable?, propertyId: Int) = callback(get())
    })
}
