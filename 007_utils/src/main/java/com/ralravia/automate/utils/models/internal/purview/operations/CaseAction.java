package com.ralravia.automate.utils.models.internal.purview.operations;

public enum CaseAction {
}
