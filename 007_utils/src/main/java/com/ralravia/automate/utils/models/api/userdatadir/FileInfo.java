package com.ralravia.automate.utils.models.api.userdatadir;

public class FileInfo {
}
