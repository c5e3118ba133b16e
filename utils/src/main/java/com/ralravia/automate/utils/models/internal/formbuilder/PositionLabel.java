/*
 * Runtime annotation for a field that gives optional label text for its top, bottom, left and
 * right sides. Each side defaults to an empty string.
 */
package com.ralravia.automate.utils.models.internal.formbuilder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PositionLabel {
    String top() default "";
    String bottom() default "";
    String left() default "";
    String right() default "";
}
