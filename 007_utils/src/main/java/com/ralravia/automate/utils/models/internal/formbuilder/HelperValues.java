package com.ralravia.automate.utils.models.internal.formbuilder;

public class HelperValues {
}
