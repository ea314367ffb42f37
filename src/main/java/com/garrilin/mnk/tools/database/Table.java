/*
 * A runtime class annotation that gives the SQLite table name SqlGenerator uses for CREATE, INSERT
 * and table-existence checks.
 */
package com.garrilin.mnk.tools.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {

    String value() default "";
}
