package com.ralravia.automate.utils.models.internal.veritone.response;

public class BaseVeritoneResponse {
}
