package com.ralravia.automate.utils.models.internal.smtp;

public class EmailModel {
}
