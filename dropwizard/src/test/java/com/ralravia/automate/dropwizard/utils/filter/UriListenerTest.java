package com.ralravia.automate.dropwizard.utils.filter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.glassfish.jersey.server.model.Resource;
import org.glassfish.jersey.server.model.ResourceModel;
import org.glassfish.jersey.server.monitoring.ApplicationEvent;
import org.junit.jupiter.api.Test;

class UriListenerTest {

    @Path("/v1/scheduler/jobs")
    public static class Jobs {
        @GET
        public String list() {
            return "";
        }

        @DELETE
        @Path("/{jobId}")
        public String delete(@PathParam("jobId") String jobId) {
            return jobId;
        }
    }

    @Test
    void knowsTheRoutesOfMethodPathsWithTheirParameters() {
        ResourceModel model = new ResourceModel.Builder(false).addResource(Resource.from(Jobs.class)).build();
        // The listener is a singleton, so this event replaces whatever routes were registered
        // before. The proxy answers only getType and getResourceModel, and every other method
        // returns null.
        UriListener.getInstance().onEvent((ApplicationEvent) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ApplicationEvent.class}, (event, method, args) -> switch (method.getName()) {
                    case "getType" -> ApplicationEvent.Type.INITIALIZATION_APP_FINISHED;
                    case "getResourceModel" -> model;
                    default -> null;
                }));

        assertTrue(UriListener.getInstance().isValidRoute("/v1/scheduler/jobs", "GET"));
        // The DELETE method sits in a child resource, so this checks the joined parent and child
        // path.
        assertTrue(UriListener.getInstance().isValidRoute("/v1/scheduler/jobs/42", "DELETE"));
        // The path matches the child template but the method does not.
        assertFalse(UriListener.getInstance().isValidRoute("/v1/scheduler/jobs/42", "GET"));
        // A template parameter matches a single segment, so the extra "/log" segment fails.
        assertFalse(UriListener.getInstance().isValidRoute("/v1/scheduler/jobs/42/log", "DELETE"));
    }
}
