/*
 * Acts as a servlet filter that counts selected HTTP requests through AccessLogDataProcessor and
 * then always continues the chain. A request is counted only if it carries an Authorization
 * header, has no module header or the engine service module value, matches a route known to
 * UriListener after the servlet path is removed, and passes the supplied authenticator predicate.
 * destroy flushes the processor so pending counts are not dropped at shutdown.
 */
package com.ralravia.automate.dropwizard.utils.filter;

import com.ralravia.automate.utils.utilization.AutomateModule;

import java.io.IOException;
import java.util.Optional;
import java.util.function.Predicate;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class RestApiUsageServletFilter implements Filter {

    /**
     * The value of this header picks both whether a request is tracked and the origin prefix of
     * its count key.
     */
    public static final String INTERNAL_REQUEST_HEADER = "X-Request-Module";
    private final AccessLogDataProcessor accessLogDataProcessor;
    private final Predicate<HttpServletRequest> authenticator;

    public RestApiUsageServletFilter(
        AccessLogDataProcessor accessLogDataProcessor,
        Predicate<HttpServletRequest> authenticator
    ) {
        this.accessLogDataProcessor = accessLogDataProcessor;
        this.authenticator = authenticator;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void doFilter(
        ServletRequest servletRequest,
        ServletResponse servletResponse,
        FilterChain filterChain
    ) throws IOException, ServletException {

        if (servletRequest instanceof HttpServletRequest) {
            HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;

            boolean authenticationHeaderPresent = httpServletRequest.getHeader("Authorization") != null;
            String uri = httpServletRequest.getRequestURI();
            // A servlet path of "/" is treated as empty so nothing is stripped. For example, with
            // servlet path "/api" and URI "/api/v1/users", the route check sees "/v1/users".
            String servletPath = Optional.ofNullable(httpServletRequest.getServletPath())
                .filter(path -> !"/".equals(path))
                .orElse("");

            String moduleName = httpServletRequest.getHeader(INTERNAL_REQUEST_HEADER);

            // onDataReceived is only called when the route matches a valid resource in Jersey.
            boolean trackRequest = authenticationHeaderPresent
                && trackRequestBasedOnRequestModule(moduleName)
                && UriListener.getInstance().isValidRoute(uri.startsWith(servletPath) ? uri.substring(servletPath.length()) : uri, httpServletRequest.getMethod())
                && authenticator.test(httpServletRequest);

            // The && chain short-circuits, so the authenticator predicate runs only after the
            // cheaper header, module and route checks have all passed.
            if (trackRequest) {
                if (moduleName != null) {
                    // Only the engine service value or null can reach here, so module-tagged
                    // counts are keyed with that module's prefix.
                    accessLogDataProcessor.onDataReceived(AutomateModule.valueOfOrValue(moduleName), uri, httpServletRequest.getMethod());
                } else{
                    accessLogDataProcessor.onDataReceived(uri, httpServletRequest.getMethod());
                }
            }

        }
        // Every request continues down the chain, including non-HTTP and untracked ones. Counting
        // happens beforehand, so a request is counted even if later handling fails.
        filterChain.doFilter(servletRequest, servletResponse);
    }

    /**
     * The module comparison is an exact, case-sensitive string match against the engine service
     * value.
     */
    private boolean trackRequestBasedOnRequestModule(String moduleName){


        //Requests without a module header are tracked
        if (moduleName == null){
            return true;
        }

        //If the module is from the automate engine service, then count it
        if (AutomateModule.AUTOMATE_ENGINE_SERVICE.getValue().equals(moduleName)){
            return true;
        }

        //Requests from any other module are not tracked
        return false;
    }

    @Override
    public void destroy() {
        // Pending counts are handed to the persistence consumer before the filter is taken out of
        // service.
        accessLogDataProcessor.flush();
    }
}
