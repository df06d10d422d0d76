/*
 * Runtime field annotation naming the config path of a size string such as "12dpx", which is
 * converted to pixels; defaultValue is also a string.
 */
package com.ralnotor.troposphere.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A config size ("NNdpx") in pixels. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigSize {
    /** Relative to the controller's config block. */
    String path();
    boolean isOptional() default false;
    String defaultValue() default "";
}
