package com.ralravia.automate.utils.models.api.service;

public class ServiceInfo {
}
