/*
 * Enumerates three SQL database flavours, one constant per dialect.
 */
package com.ralravia.automate.utils.general;

public enum SqlType {
    MSSQL, SQL_LITE, POSTGRES
}
