package com.ralravia.automate.dropwizard.utils.filter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.glassfish.jersey.uri.UriTemplate;

import org.glassfish.jersey.server.model.ResourceModel;
import org.glassfish.jersey.server.monitoring.ApplicationEvent;
import org.glassfish.jersey.server.monitoring.ApplicationEventListener;
import org.glassfish.jersey.server.monitoring.RequestEvent;
import org.glassfish.jersey.server.monitoring.RequestEventListener;

/**
 * Keeps Jersey's resource paths and methods so request URIs can be checked against known
 * endpoints.
 */
public class UriListener implements ApplicationEventListener {

    // Singleton instance
    private static final UriListener INSTANCE = new UriListener();

    // List of registered routes (each with its own method)
    private final List<RouteInfo> registeredRoutes = new ArrayList<>();

    // Private constructor to enforce Singleton pattern
    private UriListener() {}

    // Public method to get the Singleton instance
    public static UriListener getInstance() {
        return INSTANCE;
    }

    @Override
    public void onEvent(ApplicationEvent event) {
        if (event.getType() == ApplicationEvent.Type.INITIALIZATION_APP_FINISHED) {
            // Clear existing routes when app initialization finishes
            registeredRoutes.clear();

            // Get resource model to extract registered routes
            ResourceModel resourceModel = event.getResourceModel();

            // Process resources and store routes along with their HTTP methods
            resourceModel.getResources().forEach(resource -> {
                // Top-level resources and their child resources are read; sub-resource locators are
                // not added here.
                resource.getResourceMethods().forEach(method -> {
                    // Create a RouteInfo object and add to list
                    RouteInfo routeInfo = new RouteInfo(resource.getPath(), method.getHttpMethod());
                    // The list is a plain ArrayList, filled here and then read by request threads.
                    registeredRoutes.add(routeInfo);
                });
                resource.getChildResources().forEach(child -> {
                    String childPath = resource.getPath().replaceAll("/$", "") + "/"
                        + child.getPath().replaceAll("^/", "");
                    child.getResourceMethods().forEach(method ->
                        registeredRoutes.add(new RouteInfo(childPath, method.getHttpMethod())));
                });
            });
        }
    }

    @Override
    public RequestEventListener onRequest(RequestEvent requestEvent) {
        return null;  // Not interested in individual request events here
    }

    // Method to check if a URI path and HTTP method match a registered route
    public boolean isValidRoute(String path, String httpMethod) {
        // Paths are matched as URI templates, so templated routes such as "/jobs/{id}" match a
        // concrete URI.
        return registeredRoutes.stream().anyMatch(route -> route.matches(path, httpMethod));
    }

    // Method to manually add a route if no matching route is registered yet
    public boolean addRoute(String path, String httpMethod) {
        RouteInfo newRoute = new RouteInfo(path, httpMethod);
        // This check and the add are not atomic, so two concurrent calls can both add the same
        // route.
        if (registeredRoutes.stream().noneMatch(route -> route.matches(path, httpMethod))) {
            registeredRoutes.add(newRoute);
            return true;
        }
        return false;
    }

    public static class RouteInfo {
        private final String path;
        private final String httpMethod;
        // Parsed once here, as every request is checked against every route
        private final UriTemplate template;

        // Constructor to initialize route information
        public RouteInfo(String path, String httpMethod) {
            this.path = path;
            this.httpMethod = httpMethod;
            // Remove leading and trailing slashes for comparison
            this.template = new UriTemplate(path.replaceAll("^/|/$", ""));
        }

        // Check if this route matches the given path and method
        public boolean matches(String inputPath, String inputMethod) {
            // Only one leading and one trailing slash are stripped, so "//a" and "a" stay
            // different.
            String normalizedInputPath = inputPath.replaceAll("^/|/$", "");

            return template.match(normalizedInputPath, new HashMap<>())
                && httpMethod.equalsIgnoreCase(inputMethod);
        }

        // Getters for path and method
        public String getPath() {
            return path;
        }

        public String getHttpMethod() {
            return httpMethod;
        }

        @Override
        public String toString() {
            return "Route{" +
                "path='" + path + '\'' +
                ", method='" + httpMethod + '\'' +
                '}';
        }
    }
}
