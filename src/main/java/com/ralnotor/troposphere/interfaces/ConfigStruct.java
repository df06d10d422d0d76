/*
 * Runtime field annotation for a nested object filled from the same config block, so the paths of
 * its fields stay relative to that block.
 */
package com.ralnotor.troposphere.interfaces;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** An object whose own annotated fields are filled from the same config block (no path prefix). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ConfigStruct {
    boolean isOptional() default false;
}
