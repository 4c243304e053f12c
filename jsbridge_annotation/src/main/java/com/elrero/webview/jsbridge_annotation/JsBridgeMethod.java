/*
 * Method marker kept only in source, so only compile-time annotation processors can read it, never
 * reflection at runtime.
 */
package com.elrero.webview.jsbridge_annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 定义一个 BridgeMethod 注解。用来提供一个注解，用来指定对应的方法名称，以及是否同步等逻辑。
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.METHOD)
public @interface JsBridgeMethod {

    /**
     * Has no default, so each use must set it.
     */
    public String name();

    /**
     * Omitting it gives false.
     */
    public boolean sync() default false;

}
