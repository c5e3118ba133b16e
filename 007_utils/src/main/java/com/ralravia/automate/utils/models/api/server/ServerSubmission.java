package com.ralravia.automate.utils.models.api.server;

public class ServerSubmission {
}
