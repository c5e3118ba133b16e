package com.ralravia.automate.utils.models.internal.vault.hold;

public class HeldLocation {
}
