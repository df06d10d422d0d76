/*
 * Runtime field annotation naming the config path of a colour written as a "#"-prefixed hex
 * string; defaultValue is a colour string too.
 */
package com.ralnotor.troposphere.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A config colour ("#rrggbb" or "#aarrggbb") as an int. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigColor {
    /** Relative to the controller's config block. */
    String path();
    boolean isOptional() default false;
    String defaultValue() default "";
}
