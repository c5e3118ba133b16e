package com.ralravia.automate.utils.models.internal.nuixlicensesource;

public class NuixLicenseSourceModel {
}
