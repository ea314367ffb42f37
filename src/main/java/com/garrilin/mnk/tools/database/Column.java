/*
 * A runtime field annotation that SqlGenerator reads to override a column's name and, for String
 * fields, its VARCHAR length.
 */
package com.garrilin.mnk.tools.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {

    String value() default "";

    /**
     * default is 50
     */
    int length() default 50;
}
