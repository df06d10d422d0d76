/*
 * Runtime field annotation for a numeric config value: with multiplier 1000, a config value of 3
 * puts 3000 in the field.
 */
package com.ralnotor.troposphere.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A config number times multiplier, into an int or long field. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigInteger {
    /** Relative to the controller's config block. */
    String path();
    boolean isOptional() default false;
    int defaultValue() default 0;
    int multiplier() default 1;
}
