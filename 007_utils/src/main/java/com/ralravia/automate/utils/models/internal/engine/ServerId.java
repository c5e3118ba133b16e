package com.ralravia.automate.utils.models.internal.engine;

public class ServerId {
}
