/*
 * Annotation kept at run time on types or methods, so reflection can read its flag, which defaults
 * to true.
 */
package com.ralsadex.tv.tclchannel.network.okretro;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @desc:
 *     标记网络请求是否需要添加 token
 */

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface AuthToken {
  boolean needAuthToken() default true;
}
