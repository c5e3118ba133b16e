package com.ralravia.automate.utils.models.internal.vault.export;

public class CloudStorageFile {
}
