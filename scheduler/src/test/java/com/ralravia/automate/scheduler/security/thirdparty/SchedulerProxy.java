package com.ralravia.automate.scheduler.security.thirdparty;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ralravia.automate.scheduler.resources.JobResource;
import com.ralravia.automate.utils.api.response.TranslationResponseStatus;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.models.internal.job.JobFilePayload;
import com.ralravia.automate.utils.models.api.thirdparty.ApiProxyRequest;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyRestException;
import com.ralravia.automate.workflow.core.utils.general.ObjectMapperProvider;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.ws.rs.core.Response;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * The Scheduler's third-party API proxy endpoint as a test serves it: each call to
 * /api/v1/scheduler/resources/thirdPartyService/{id}/apiProxy is handed to the session of that
 * service, as ThirdPartyServiceResource.proxyApiRequest does after its licence check, and its
 * answer or error is returned in the same form.
 */
final class SchedulerProxy implements AutoCloseable {
    /**
     * Service ids are read from the path between this prefix and "/apiProxy".
     */
    private static final String PROXY = "/api/v1/scheduler/resources/thirdPartyService/";

    /**
     * The map is concurrent because requests are handled on several pool threads at once.
     */
    private final Map<String, ThirdPartyServiceSession<?, ?>> sessions = new ConcurrentHashMap<>();
    private final ObjectMapper json = new ObjectMapperProvider().getContext(null);
    private final HttpServer server;
    // Several calls at once, as the Scheduler serves them: a service may call back while its session waits on it
    private final ExecutorService threads = Executors.newCachedThreadPool();

    SchedulerProxy() throws IOException {
        // Port 0 lets the system pick a free port. Binding to loopback keeps the server local.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PROXY, this::handle);
        server.setExecutor(threads);
        server.start();
    }

    /** Serves the service of the session, initialized as ThirdPartyServiceResource hands it out. */
    <T extends ThirdPartyServiceSession<?, ?>> T add(T session) throws IOException {
        // The session is initialized before it is registered, so no request can reach an
        // uninitialized session.
        session.initialize();
        sessions.put(session.getServiceId(), session);
        return session;
    }

    /**
     * Serves /api/v1/scheduler/jobs/{id}/file as JobResource.getFile does after its licence check,
     * its Server being this machine: a payload signed by the Scheduler for that job, not expired,
     * gets the job's file from the job files directory, as the Server's JobFileResource hands it back.
     */
    void serveJobFiles(JobResource jobs, Path jobFilesDirectory) {
        server.createContext("/api/v1/scheduler/jobs/", exchange -> {
            List<NameValuePair> query = URLEncodedUtils.parse(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
            // The first query parameter is the payload and the second is its signature. If either
            // is missing, the handler throws.
            String payload = query.get(0).getValue();
            JobFilePayload file = json.readValue(Base64.getDecoder().decode(payload), JobFilePayload.class);
            Path path = null;
            try {
                // A name resolving outside the job's folder throws, which leaves path null and the
                // request refused.
                path = FileUtils.safeResolveParent(jobFilesDirectory, file.getJobId(), file.getFileName());
            } catch (Exception e) {
                // outside the job's files: refused below
            }
            // Every condition must hold: a valid signature, an existing file, a path naming the
            // payload's job, and an expiry that is set and not yet past. Otherwise the answer is
            // 403.
            boolean valid = jobs.validateFileDownloadSignature(payload, query.get(1).getValue()) && path != null && Files.exists(path)
                    && exchange.getRequestURI().getPath().endsWith("/jobs/" + file.getJobId() + "/file")
                    && file.getExpirationDate() != null && file.getExpirationDate() >= System.currentTimeMillis();
            byte[] body = valid ? Files.readAllBytes(path) : new byte[0];
            // A length of -1 means no body; 0 would mean a chunked body.
            exchange.sendResponseHeaders(valid ? 200 : 403, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        // For example, ".../thirdPartyService/graph/apiProxy" gives "graph". An unknown id fails
        // on the null session and is answered through the generic error branch.
        String serviceId = exchange.getRequestURI().getPath().substring(PROXY.length()).replace("/apiProxy", "");
        ApiProxyRequest apiProxyRequest = json.readValue(exchange.getRequestBody(), ApiProxyRequest.class);
        Response response;
        try {
            Object apiResult = sessions.get(serviceId).proxy(apiProxyRequest);
            // A plain result is wrapped as 200 OK; a Response is passed through as built.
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
        // A String entity is sent as UTF-8 as is; any other entity is written as JSON.
        byte[] body = entity == null ? new byte[0] : entity instanceof String ? ((String) entity).getBytes(StandardCharsets.UTF_8) : json.writeValueAsBytes(entity);
        // Only the first value of each header is copied, and null values are skipped.
        for (Map.Entry<String, List<Object>> header : response.getHeaders().entrySet()) {
            if (!header.getValue().isEmpty() && header.getValue().get(0) != null) {
                exchange.getResponseHeaders().add(header.getKey(), String.valueOf(header.getValue().get(0)));
            }
        }
        // This is set after the copy, so it replaces any Content-Type the response carried.
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(response.getStatus(), body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    @Override
    public void close() {
        // The server stops without waiting, and the pool interrupts calls still in flight.
        server.stop(0);
        threads.shutdownNow();
    }
}
