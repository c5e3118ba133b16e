package com.ralravia.automate.utils.models.internal.veritone.output;

public class TranslationJobOutputContents {
}
