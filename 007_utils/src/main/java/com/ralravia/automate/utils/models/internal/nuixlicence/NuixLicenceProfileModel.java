package com.ralravia.automate.utils.models.internal.nuixlicence;

public class NuixLicenceProfileModel {
}
