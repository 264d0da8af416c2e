package org.obredor.atlaskerb.wrapper.model.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Source-level marker for types and members that belong to the Platform 7 variant.
 * @see Platform6
 */
@Target({ElementType.TYPE, ElementType.TYPE_PARAMETER, ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD, ElementType.PACKAGE})
@Retention(RetentionPolicy.SOURCE)
@Documented
public @interface Platform7 {
    // Retention is SOURCE, so this text never reaches the class files and cannot be read through
    // reflection at runtime.
    String value() default "More details";
}
