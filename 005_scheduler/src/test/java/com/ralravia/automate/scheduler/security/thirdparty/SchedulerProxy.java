package com.ralravia.automate.scheduler.security.thirdparty;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralravia.automate.utils.api.response.TranslationResponseStatus;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.models.api.thirdparty.ApiProxyRequest;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyRestException;
import com.ralravia.automate.workflow.core.utils.general.ObjectMapperProvider;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.core.Response;

/**
 * The Scheduler's third-party API proxy endpoint as a test serves it: each call to
 * /api/v1/scheduler/resources/thirdPartyService/{id}/apiProxy is handed to the session of that
 * service, as ThirdPartyServiceResource.proxyApiRequest does after its licence check, and its
 * answer or error is returned in the same form.
 */
final class SchedulerProxy implements AutoCloseable {
    private static final String PROXY = "/api/v1/scheduler/resources/thirdPartyService/";

    private final Map<String, ThirdPartyServiceSession<?, ?>> sessions = new ConcurrentHashMap<>();
    private final ObjectMapper json = new ObjectMapperProvider().getContext(null);
    private final HttpServer server;

    SchedulerProxy() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PROXY, this::handle);
        server.start();
    }

    /** Serves the service of the session, initialized as ThirdPartyServiceResource hands it out. */
    <T extends ThirdPartyServiceSession<?, ?>> T add(T session) throws IOException {
        session.initialize();
        sessions.put(session.getServiceId(), session);
        return session;
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String serviceId = exchange.getRequestURI().getPath().substring(PROXY.length()).replace("/apiProxy", "");
        ApiProxyRequest apiProxyRequest = json.readValue(exchange.getRequestBody(), ApiProxyRequest.class);
        Response response;
        try {
            Object apiResult = sessions.get(serviceId).proxy(apiProxyRequest);
            response = apiResult instanceof Response ? (Response) apiResult : Response.ok(apiResult).build();
        } catch (ThirdPartyRestException e) {
            TranslationResponseStatus translationResponse = new TranslationResponseStatus("thirdPartyApiRequestError");
            translationResponse.setCode(e.getStatus());
            translationResponse.setValues(new HashMap<>());
            translationResponse.getValues().put("exception", ExceptionUtils.getExceptionPrintableMessage(e, true));
            translationResponse.getValues().put("response", e.getResponse());
            response = Response.status(Response.Status.BAD_REQUEST).entity(translationResponse).build();
        } catch (Exception e) {
            response = ExceptionUtils.toResponse("thirdPartyApiRequestError", e);
        }
        Object entity = response.getEntity();
        byte[] body = entity == null ? new byte[0] : entity instanceof String ? ((String) entity).getBytes(StandardCharsets.UTF_8) : json.writeValueAsBytes(entity);
        for (Map.Entry<String, List<Object>> header : response.getHeaders().entrySet()) {
            if (!header.getValue().isEmpty() && header.getValue().get(0) != null) {
                exchange.getResponseHeaders().add(header.getKey(), String.valueOf(header.getValue().get(0)));
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(response.getStatus(), body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
