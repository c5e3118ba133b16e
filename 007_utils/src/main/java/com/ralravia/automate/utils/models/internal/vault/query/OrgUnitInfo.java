package com.ralravia.automate.utils.models.internal.vault.query;

public class OrgUnitInfo {
}
