package com.ralravia.automate.utils.models.api.nuixlicensesource;

public class NuixLicenseSourceSubmission {
}
