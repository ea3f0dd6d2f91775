package com.bravovio.web.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The last body received for the annotated type is stored on disk (ResultCache.saveRaw). It is
 * what a failed load falls back to, and what WebLoader.getStoredData gives until invalid_time
 * seconds have passed.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface LocalCache {
    public int invalid_time() default 3600;
}
