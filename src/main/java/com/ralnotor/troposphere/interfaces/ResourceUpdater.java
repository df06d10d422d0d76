/*
 * One-method callback that turns stored bytes into their replacement.
 */
package com.ralnotor.troposphere.interfaces;

/**
 * Rewrites a stored body: gets the stored bytes, or null when none exist, and returns what is
 * stored instead (null stores nothing).
 */
public interface ResourceUpdater {
    byte[] updateResource(byte[] body);
}
