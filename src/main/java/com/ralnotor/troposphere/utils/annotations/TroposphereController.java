/*
 * Runtime-retained class annotation read through reflection; both attributes default to the empty
 * string when a controller leaves them out.
 */
package com.ralnotor.troposphere.utils.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a controller class; mimeType is the content type it shows, preferences its prefs file name. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TroposphereController {
    String mimeType() default "";
    String preferences() default "";
}
