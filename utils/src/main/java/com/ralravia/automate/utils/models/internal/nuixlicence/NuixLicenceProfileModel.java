package com.ralravia.automate.utils.models.internal.nuixlicence;

import java.io.Serializable;

/**
 * One licence profile that a licence server offers; no field of it is read.
 */
public class NuixLicenceProfileModel implements Serializable {
}
