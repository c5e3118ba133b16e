package com.ralravia.automate.scheduler.tus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralravia.automate.scheduler.SchedulerConfiguration;
import com.ralravia.automate.scheduler.TestScheduler;
import com.ralravia.automate.scheduler.tus.upload.scheduler.SchedulerStorageService;
import com.ralravia.automate.utils.general.SchedulerComponent;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TusFileUploadServiceTest {
    private static final String UUID = "[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}";
    private static final String UPLOAD_PATH = "/api/v1/scheduler/resources/dataset/3f0c2b4e-1a2b-4c3d-8e9f-0a1b2c3d4e5f/upload";

    @TempDir
    Path location;

    private final HttpClient http = HttpClient.newHttpClient();

    @Test
    void smallFileArrivesInTwoParts() throws Exception {
        SchedulerConfiguration configuration = new SchedulerConfiguration();
        configuration.setRole(SchedulerComponent.SCHEDULER);
        TusFileUploadService tus = new TusFileUploadService(TestScheduler.application(configuration));
        tus.withUploadStorageDao(new SchedulerStorageService(TestScheduler.application(configuration)))
                .withUploadURI("/api/v1/scheduler/resources/dataset/" + UUID + "/upload");
        Server server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) throws java.io.IOException {
                tus.process(request, response, request.getHeader("X-Owner"));
            }
        }), "/*");
        server.setHandler(context);
        server.start();
        try {
            HttpResponse<String> created = send(HttpRequest.newBuilder(server.getURI().resolve(UPLOAD_PATH))
                    .header("Upload-Length", "11")
                    .header("Upload-Location", location.toString())
                    .header("Upload-Metadata", "filename " + Base64.getEncoder().encodeToString("a.txt".getBytes(StandardCharsets.UTF_8)))
                    .POST(HttpRequest.BodyPublishers.noBody()), "jane");
            assertEquals(201, created.statusCode());
            URI upload = URI.create(created.headers().firstValue("Location").orElseThrow());

            assertEquals("6", patch(upload, 0, "hello ", "jane").headers().firstValue("Upload-Offset").orElseThrow());
            assertEquals(409, patch(upload, 0, "world", "jane").statusCode());
            assertEquals(404, patch(upload, 6, "world", "joe").statusCode());
            assertEquals(204, patch(upload, 6, "world", "jane").statusCode());

            HttpResponse<String> head = send(HttpRequest.newBuilder(upload).method("HEAD", HttpRequest.BodyPublishers.noBody()), "jane");
            assertEquals("11", head.headers().firstValue("Upload-Offset").orElseThrow());
            String id = upload.getPath().substring(upload.getPath().lastIndexOf('/') + 1);
            assertEquals("hello world", Files.readString(location.resolve("InProgress").resolve(id)));
        } finally {
            server.stop();
        }
    }

    private HttpResponse<String> patch(URI upload, long offset, String bytes, String owner) throws Exception {
        return send(HttpRequest.newBuilder(upload)
                .header("Upload-Offset", Long.toString(offset))
                .header("Content-Type", "application/offset+octet-stream")
                .method("PATCH", HttpRequest.BodyPublishers.ofString(bytes)), owner);
    }

    private HttpResponse<String> send(HttpRequest.Builder request, String owner) throws Exception {
        return http.send(request.header("Tus-Resumable", "1.0.0").header("X-Owner", owner).build(), HttpResponse.BodyHandlers.ofString());
    }
}
