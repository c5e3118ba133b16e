package com.ralravia.automate.utils.models.internal.veritone.payload;

public class TaskPayload {
}
