package com.ralravia.automate.utils.models.internal.policy;

public class PolicyInfoModel {
}
