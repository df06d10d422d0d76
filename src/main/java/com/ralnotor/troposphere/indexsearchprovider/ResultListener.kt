package com.ralnotor.troposphere.indexsearchprovider

/**
 * Told after each filter pass whether any rows exist for the query.
 */
interface ResultListener {
    fun onNewResults(hasResults: Boolean, query: String)
}
