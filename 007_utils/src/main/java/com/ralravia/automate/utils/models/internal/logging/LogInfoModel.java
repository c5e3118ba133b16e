package com.ralravia.automate.utils.models.internal.logging;

public class LogInfoModel {
}
