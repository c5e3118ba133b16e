package com.ralravia.automate.utils.models.internal.lock;

public class Lock {
}
