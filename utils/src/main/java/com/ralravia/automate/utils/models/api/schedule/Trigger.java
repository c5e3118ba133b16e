/*
 * Empty serializable base type that both webhook trigger models here extend.
 */
package com.ralravia.automate.utils.models.api.schedule;

import java.io.Serializable;

public abstract class Trigger implements Serializable{
}
