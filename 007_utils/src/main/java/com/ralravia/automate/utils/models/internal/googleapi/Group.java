package com.ralravia.automate.utils.models.internal.googleapi;

public class Group {
}
