package com.ralravia.automate.utils.models.internal.logging.history;

public class HistoryComponent {
}
