/*
 * Retained at runtime so NotificationCenter.bind can find annotated methods through reflection.
 */
package com.ralnotor.troposphere.utils.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A public method NotificationCenter.bind registers for the named notifications (value and
 * messages together). It takes no arguments or one NotificationCenter.AppMessage.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface NotificationMethod {
    /**
     * Both lists default to empty, so a method naming nothing in either is bound to no
     * notification.
     */
    String[] value() default {};
    String[] messages() default {};
}
