package com.ralravia.automate.utils.models.internal.purview;

public class ResultInfo {
}
