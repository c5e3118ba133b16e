/*
 * Mutable value holder for one timed SQL statement. It carries the statement's identifier, kind,
 * raw text, calling method, table, leading verb, start time and duration, which the collector
 * reads field by field when it builds a CSV row.
 */
package com.ralravia.automate.scheduler.utils.benchmark;

public class TimingResult {

    private String id;
    private SqlMethod statementType;
    private String rawStatement;
    private String method;
    /**
     * Start time in epoch milliseconds; the collector formats it through a Joda DateTime built
     * from this value.
     */
    private long queryStartEpoch;
    /**
     * Written into the column the collector labels as microseconds.
     */
    private long duration;
    private String tableName;
    /**
     * Leading SQL keyword, shown in the collector's SQL Verb column.
     */
    private String sqlVerb;

    /**
     * Parameter order differs from field order: tableName and sqlVerb come before the two long
     * values, and swapping either pair of Strings still compiles, so check call sites by position.
     */
    public TimingResult(String id, SqlMethod statementType, String rawStatement, String method, String tableName, String sqlVerb, long queryStartEpoch, long duration) {
        this.id = id;
        this.statementType = statementType;
        this.rawStatement = rawStatement;
        this.method = method;
        this.tableName = tableName;
        this.queryStartEpoch = queryStartEpoch;
        this.duration = duration;
        this.sqlVerb = sqlVerb;
    }

    public SqlMethod getStatementType() {
        return statementType;
    }

    public void setStatementType(SqlMethod statementType) {
        this.statementType = statementType;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRawStatement() {
        return rawStatement;
    }

    public void setRawStatement(String rawStatement) {
        this.rawStatement = rawStatement;
    }

    public long getQueryStartEpoch() {
        return queryStartEpoch;
    }

    public void setQueryStartEpoch(long queryStartEpoch) {
        this.queryStartEpoch = queryStartEpoch;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public String getSqlVerb () {
        return sqlVerb;
    }

    public void setSqlVerb (String sqlVerb)
    {
        this.sqlVerb = sqlVerb;
    }

    /**
     * Includes every field except sqlVerb.
     */
    @Override
    public String toString() {
        return "TimingResult{" +
                "id='" + id + '\'' +
                ", statementType=" + statementType +
                ", rawStatement='" + rawStatement + '\'' +
                ", method='" + method + '\'' +
                ", queryStartEpoch=" + queryStartEpoch +
                ", duration=" + duration +
                ", tableName='" + tableName + '\'' +
                '}';
    }
}
