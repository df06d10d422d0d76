/*
 * Callback that receives the Android key code of a pressed hardware key.
 */
package com.ralnotor.troposphere.interfaces;

/** Receives the presses of the hardware key it is registered for. */
public interface HardwareKeyListener {
    void onHardwareKey(int keyCode);
}
