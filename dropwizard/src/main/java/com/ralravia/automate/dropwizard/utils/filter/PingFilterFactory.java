/*
 * Supplies a logback-access filter that Dropwizard's HTTP request log can use, selected in
 * configuration by the Jackson type name "ping-filter-factory". Each build call returns a new
 * stateless filter whose decide method checks the event's method and request URI against fixed
 * exclusions. An event is logged only if it matches none of them.
 */
package com.ralravia.automate.dropwizard.utils.filter;

import ch.qos.logback.access.spi.IAccessEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;

import io.dropwizard.logging.filter.FilterFactory;

/**
 * Factory class for creating a custom filter for HTTP access events.
 * This filter excludes certain types of requests from logging based on HTTP method and request URIs.
 */
@JsonTypeName("ping-filter-factory")
public class PingFilterFactory implements FilterFactory<IAccessEvent> {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(PingFilterFactory.class);

    /**
     * Builds a custom filter for HTTP access events.
     * The filter decides whether to accept or deny logging based on specific request patterns.
     *
     * @return A custom filter for IAccessEvent.
     */
    @Override
    public Filter<IAccessEvent> build() {
        // The filter keeps no state, so the same instance can decide events from any request
        // thread.
        return new Filter<IAccessEvent>() {

            // All conditions are joined by &&, so a single match is enough to deny. For example,
            // GET /api/v1/users and POST /api/v1/scheduler/jobs/42/details are denied, while POST
            // /api/v1/scheduler/jobs is accepted. Method checks use case-sensitive equals, so
            // "GET" matches but "get" does not. Exact URIs use equals, so a trailing slash makes
            // them miss. Prefix checks match any continuation, so /api/v1/scheduler/clients is
            // denied by the /api/v1/scheduler/client prefix. DELETE is denied only under
            // /api/v1/server/logs/; other methods on that prefix are accepted.
            @Override
            public FilterReply decide(IAccessEvent event) {
                // GET and OPTIONS requests are not logged
                if (!event.getMethod().equals("GET")
                    && !event.getMethod().equals("OPTIONS")
                    // Specific request URIs that are not logged
                    && !event.getRequestURI().equals("/api/v1/scheduler/jobs/filter")
                    && !event.getRequestURI().equals("/api/v1/scheduler/engines/names")
                    && !event.getRequestURI().equals("/api/v1/scheduler/engines")
                    && !event.getRequestURI().equals("/api/v1/scheduler/users")
                    && !event.getRequestURI().equals("/api/v1/scheduler/resourcePools")
                    && !event.getRequestURI().equals("/api/v1/scheduler/resourcePools/names")
                    && !event.getRequestURI().equals("/api/v1/scheduler/servers")
                    && !event.getRequestURI().equals("/api/v1/scheduler/media")
                    && !event.getRequestURI().equals("/api/v1/server/engines")
                    && !event.getRequestURI().equals("/api/v1/server/config/id")
                    && !event.getRequestURI().equals("/api/v1/server/config/ping")
                    && !event.getRequestURI().equals("/api/v1/server/utilization")
                    && !event.getRequestURI().equals("/api/v1/scheduler/library")
                    && !event.getRequestURI().equals("/api/v1/scheduler/util/resolve")
                    && !event.getRequestURI().equals("/api/v1/users")
                    && !event.getRequestURI().equals("/api/v1/users/internalCode")
                    && !event.getRequestURI().equals("/api/v1/users/features")
                    && !event.getRequestURI().equals("/api/v1/scheduler/security/policies")
                    && !(
                        event.getRequestURI().startsWith("/api/v1/server/engines/")
                        && event.getRequestURI().endsWith("/jobDetails")
                    )
                    && !(event.getRequestURI().startsWith("/api/v1/scheduler/client"))
                    && !(event.getRequestURI().startsWith("/api/v1/scheduler/library"))
                    && !(event.getRequestURI().startsWith("/api/v1/scheduler/jobs/archiveExists"))
                    && !(event.getRequestURI().startsWith("/api/v1/server/session/"))
                    && !(event.getRequestURI().startsWith("/static/"))
                    && !(event.getRequestURI().startsWith("/api/v1/users/utilization/"))
                    && !(
                        event.getRequestURI().startsWith("/api/v1/scheduler/jobs/")
                        && event.getRequestURI().endsWith("/details")
                    )
                    && !(
                        event.getRequestURI().startsWith("/api/v1/scheduler/jobs/")
                        && event.getRequestURI().contains("/executionLog?lastUpdate=")
                    )
                    && !(
                        event.getMethod().equals("DELETE")
                        && event.getRequestURI().startsWith("/api/v1/server/logs/")
                    )
                ) {
                    // This is reached only when no exclusion matched.
                    return FilterReply.ACCEPT;
                }

                // This is the answer for GET and OPTIONS requests and for every excluded URI
                // pattern.
                return FilterReply.DENY;
            }
        };
    }
}
