/*
 * Resolves the SQL text Jdbi runs for each SQL object method, choosing among per-database
 * variants. The constructor maps the database product name to one SqlType once. locate then picks
 * the @Query entry for that type on methods marked @UseDriverSqlLocator. Otherwise it falls back
 * to Jdbi's standard SQL annotation value, cached per method in a concurrent map.
 */
package com.ralravia.automate.utils.sql;

import com.ralravia.automate.utils.general.SqlType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.jdbi.v3.core.config.ConfigRegistry;
import org.jdbi.v3.sqlobject.internal.SqlAnnotations;
import org.jdbi.v3.sqlobject.locator.SqlLocator;

public class DriverSqlLocator implements SqlLocator {
    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(DriverSqlLocator.class);
    /**
     * Caches only fallback lookups; per-database queries are rebuilt on every call.
     */
    private final ConcurrentMap<Method, String> located = new ConcurrentHashMap<>();
    private final SqlType sqlType;

    public DriverSqlLocator(String productName) {
        sqlType = getStatementForType(productName);
    }

    @Override
    public String locate(Class<?> sqlObjectType, Method method, ConfigRegistry config) {
        UseDriverSqlLocator useDriverSqlLocatorAnnotation = method.getAnnotation(UseDriverSqlLocator.class);
        if (useDriverSqlLocatorAnnotation != null) {
            Map<SqlType, String> queries = new HashMap<SqlType, String>();
            // Covers both a single @Query and several repeated ones
            Query[] queryAnnotations = method.getAnnotationsByType(Query.class);
            for (Query query : queryAnnotations) {
                // A later @Query with the same type replaces an earlier one in the map.
                queries.put(query.type(), query.query());
            }
            // Returns null when no @Query names the chosen type; a @Query with no type counts as
            // SQL_LITE.
            return queries.get(sqlType);
        } else return located.computeIfAbsent(method, m -> SqlAnnotations.getAnnotationValue(m)
                .orElseThrow(() -> new IllegalStateException("Sql annotation missing query")));
    }

    private SqlType getStatementForType(String jdbDriverName) {
        // A null name makes the switch throw NullPointerException; unrecognized names, e.g.
        // "MySQL", fall back to SQL_LITE like "SQLite".
        switch (jdbDriverName) {
            case "SQLite":
                return SqlType.SQL_LITE;
            case "PostgreSQL":
                return SqlType.POSTGRES;
            case "Microsoft SQL Server":
                return SqlType.MSSQL;
            default:
                return SqlType.SQL_LITE;
        }
    }
}
