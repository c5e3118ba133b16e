package com.ralravia.automate.utils.models.internal.user;

public class UserMessageModel {
}
