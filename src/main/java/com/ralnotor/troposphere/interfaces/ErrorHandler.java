/*
 * Callback that receives a CacheResponse to display as an error.
 */
package com.ralnotor.troposphere.interfaces;

import com.ralnotor.troposphere.cache.CacheResponse;

/** Shows a failed or unshowable response to the user. */
public interface ErrorHandler {
    void showError(CacheResponse response);
}
