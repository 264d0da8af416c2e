package com.atlassian.plugin.spring.scanner.annotation.component;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Stand-in for the host's spring-scanner annotation: a component only on the bitbucket platform. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface BitbucketComponent {
    String value() default "";
}
