package com.ralravia.automate.utils.models.internal.vault;

public class VaultObject {
}
