/*
 * Runtime-retained method annotation; LogAopFormat reads its description by reflection and prints
 * it in each AOP log line.
 */
package com.dorlarex.aop.log.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.METHOD } )
public @interface LogAnnotation {
    //方法名
    String name() default "";

    //方法描述
    String description() default "";

}
