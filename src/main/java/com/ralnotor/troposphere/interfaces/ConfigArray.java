/*
 * Field annotation read by reflection at runtime to fill a field from a config array.
 * ActionBarController's buttons field leaves classType at Object.class and takes the JSONArray.
 */
package com.ralnotor.troposphere.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A config array: the JSONArray itself, or a List of classType built from each element's JSONObject. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigArray {
    /** Relative to the controller's config block. */
    String path();
    boolean isOptional() default false;
    Class<?> classType() default Object.class;
}
