/*
 * Runtime field annotation for a config string. ActionBarController's searchProvider uses
 * isOptional with nullIfMissing and treats null as no search, while its searchLabel uses only
 * isOptional.
 */
package com.ralnotor.troposphere.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A config string; missing and optional gives defaultValue, or null with nullIfMissing. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigString {
    /** Relative to the controller's config block. */
    String path();
    boolean isOptional() default false;
    String defaultValue() default "";
    boolean nullIfMissing() default false;
}
