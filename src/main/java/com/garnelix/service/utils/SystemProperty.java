/*
 * Marks a key field with a description and a persist flag, both kept at runtime so reflection can
 * read them.
 */
package com.garnelix.service.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SystemProperty {
    String description();
    boolean persist() default true;
}
