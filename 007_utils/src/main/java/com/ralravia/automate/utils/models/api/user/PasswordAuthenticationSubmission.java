package com.ralravia.automate.utils.models.api.user;

public class PasswordAuthenticationSubmission {
}
