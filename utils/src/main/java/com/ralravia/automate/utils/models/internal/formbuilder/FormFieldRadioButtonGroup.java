/*
 * Type-level annotation for a radio-button group. Only RADIO_BUTTON_GROUP and
 * RADIO_BUTTON_CHECKBOX_GROUP are kept; any other type becomes RADIO_BUTTON_GROUP.
 */
package com.ralravia.automate.utils.models.internal.formbuilder;

import java.lang.annotation.ElementType;
import java.lang.annotation.Repeatable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
@Repeatable(FormFieldRadioButtonGroups.class)
public @interface FormFieldRadioButtonGroup {
	String name();
	FieldComponentType componentType() default FieldComponentType.RADIO_BUTTON_GROUP;
	// For RADIO_BUTTON_GROUP this must name an unused field, or IllegalArgumentException is
	// thrown; the checkbox kind ignores it.
	String radioButton() default "";
	RadioButtonValue[] values();
	boolean styled() default false;
	String label() default "";
	PositionLabel positionLabel() default @PositionLabel();
	OnField[] visibleOn() default {};
	BooleanOperator visibleOnOperator() default BooleanOperator.AND;
	OnField[] enableOn() default {};
	BooleanOperator enableOnOperator() default BooleanOperator.AND;
}
