/*
 * An unchecked exception, so the JSON methods can throw it without declaring it.
 */
package org.telvono;

/**
 * Thrown for malformed JSON text and for a required value that is missing or of the wrong kind.
 */
public class JSONException extends RuntimeException {

    public JSONException(String message) {
        super(message);
    }
}
