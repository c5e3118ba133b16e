package com.ralravia.automate.utils.models.api.notice;

public class UserNoticeQueryFilter {
}
