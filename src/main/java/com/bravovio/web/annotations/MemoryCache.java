package com.bravovio.web.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Results of the annotated type are kept in memory per request (ResultCache) and served again,
 * without a network call, until invalid_time seconds have passed or the request asks for refresh.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface MemoryCache {
    public int invalid_time() default 3600;
}
