/*
 * Marks code written for one platform release, with an optional label that defaults to "Platform
 * 7".
 */
package org.obredor.atlaskerb.wrapper.model.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Source retention means the compiler discards this marker, so runtime reflection cannot see it.
 */
@Target({ElementType.TYPE, ElementType.TYPE_PARAMETER, ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD, ElementType.PACKAGE})
@Retention(RetentionPolicy.SOURCE)
@Documented
public @interface Platform7 {
    /**
     * The version of Atlassian for an incompatible code.
     */
    String value() default "Platform 7";
}
