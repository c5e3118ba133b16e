package com.ralravia.automate.utils.models.internal.veritone;

public enum EngineState {
}
