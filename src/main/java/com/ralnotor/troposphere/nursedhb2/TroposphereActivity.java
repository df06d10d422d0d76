/*
 * Subclasses the shared TroposphereActivity here and adds no behaviour.
 */
package com.ralnotor.troposphere.nursedhb2;

public class TroposphereActivity extends com.ralnotor.troposphere.TroposphereActivity {
 
}
