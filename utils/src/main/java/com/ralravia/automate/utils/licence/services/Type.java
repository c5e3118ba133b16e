/*
 * Kinds of session event: start, metrics, end and ping.
 */
package com.ralravia.automate.utils.licence.services;

public enum Type {
	SESSION_START,
	SESSION_METRICS,
	SESSION_END,
	SESSION_PING
}
