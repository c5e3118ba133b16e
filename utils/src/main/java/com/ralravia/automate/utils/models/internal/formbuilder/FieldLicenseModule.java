/*
 * Runtime-retained annotation for fields, naming the licence module type a field belongs to, so
 * the module can be read through reflection.
 */
package com.ralravia.automate.utils.models.internal.formbuilder;

import com.ralravia.automate.utils.licence.ModuleType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FieldLicenseModule {
    ModuleType value();
}
