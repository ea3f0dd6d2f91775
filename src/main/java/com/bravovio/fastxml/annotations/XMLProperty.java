/*
 * Same shape as XMLField: a runtime-kept name that may sit on a method, field or parameter for
 * reflective lookup.
 */
package com.bravovio.fastxml.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER})
public @interface XMLProperty {
    String name() default "";
}
