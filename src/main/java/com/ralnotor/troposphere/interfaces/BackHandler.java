/*
 * One-method callback invoked for a back key press.
 */
package com.ralnotor.troposphere.interfaces;

/** Takes the back key press. */
public interface BackHandler {
    void backPressed();
}
