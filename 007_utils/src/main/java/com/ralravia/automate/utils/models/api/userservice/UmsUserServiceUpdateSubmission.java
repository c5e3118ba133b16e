package com.ralravia.automate.utils.models.api.userservice;

public class UmsUserServiceUpdateSubmission {
}
