package com.ralravia.automate.utils.models.internal.graphapi;

public class Team {
}
