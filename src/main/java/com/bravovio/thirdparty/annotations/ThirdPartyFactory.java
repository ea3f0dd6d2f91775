package com.bravovio.thirdparty.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * ThirdPartyFactory的入口方法用此注解标注。<br>
 * 创建类必须为{@link app.share.thirdparty.ThirdPartyProvider}的子类。
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ThirdPartyFactory {}
