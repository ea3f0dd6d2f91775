/*
 * Runtime-kept marker for types, carrying a name and a separator that defaults to "#" for the
 * fastxml mapping.
 */
package com.bravovio.fastxml.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface XMLType {
    String name() default "";

    String separator() default "#";
}
