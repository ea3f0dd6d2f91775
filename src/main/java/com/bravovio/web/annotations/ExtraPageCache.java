/*
 * Class-level annotation kept at runtime, with the same five attributes and defaults as PageCache.
 * Reflection can read two request parameter names ("page" and "max_id"), an item count (-1 by
 * default), an int time (3600 by default) and a PagingMode (PAGING by default).
 */
package com.bravovio.web.annotations;

import com.bravovio.web.PagingMode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ExtraPageCache {
    public String page_param() default "page";
    public String max_id_param() default "max_id";
    public int page_item_num() default -1;
    public int invalid_time() default 3600;
    public PagingMode paging_mode() default PagingMode.PAGING;
}
