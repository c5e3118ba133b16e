package com.ralravia.automate.scheduler.tus;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.SchedulerConfiguration;
import com.ralravia.automate.scheduler.SchedulerWithStores;
import com.ralravia.automate.scheduler.tus.upload.UploadInfo;
import com.ralravia.automate.scheduler.tus.upload.scheduler.SchedulerStorageService;
import com.ralravia.automate.utils.general.SchedulerComponent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TusFileUploadServiceTest {
    private static final String UPLOAD_URI = "/api/v1/scheduler/resources/dataset/ds-1/upload";

    @TempDir
    Path uploadLocation;

    private TusFileUploadService service;

    @Test
    void smallFileIsUploadedInTwoParts() throws Exception {
        SchedulerConfiguration configuration = new SchedulerConfiguration();
        configuration.setRole(SchedulerComponent.SCHEDULER);
        SchedulerApplication application = new SchedulerApplication();
        SchedulerWithStores.set(application, "configuration", configuration);
        SchedulerStorageService storage = new SchedulerStorageService(application);
        service = new TusFileUploadService(application).withUploadStorageDao(storage)
                .withUploadURI("/api/v1/scheduler/resources/dataset/[^/]+/upload");

        Map<String, String> created = call("POST", UPLOAD_URI, Map.of("Upload-Length", "11",
                "Upload-Metadata", "filename " + Base64.getEncoder().encodeToString("a.txt".getBytes(StandardCharsets.UTF_8)),
                "Upload-Location", uploadLocation.toString()), "");
        assertEquals("201", created.get("status"));
        String uploadUri = created.get("Location").replace("http://localhost", "");

        Map<String, String> patch = Map.of("Content-Type", "application/offset+octet-stream", "Upload-Offset", "0");
        assertEquals("6", call("PATCH", uploadUri, patch, "hello ").get("Upload-Offset"));
        // A part sent for an offset the upload is not at is refused.
        assertEquals("409", call("PATCH", uploadUri, patch, "world").get("status"));
        patch = Map.of("Content-Type", "application/offset+octet-stream", "Upload-Offset", "6");
        assertEquals("11", call("PATCH", uploadUri, patch, "world").get("Upload-Offset"));
        assertEquals("11", call("HEAD", uploadUri, Map.of(), "").get("Upload-Offset"));

        UploadInfo uploadInfo = storage.getUploadInfos().iterator().next();
        assertEquals("ds-1", uploadInfo.getLocationIdentifier());
        try (InputStream bytes = storage.getUploadedBytes(uploadInfo.getId())) {
            assertEquals("hello world", new String(bytes.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** Sends one tus request of the owner "alice"; gives back the response headers and "status". */
    private Map<String, String> call(String method, String uri, Map<String, String> headers, String body) throws IOException {
        Map<String, String> requestHeaders = new HashMap<>(headers);
        requestHeaders.put("Tus-Resumable", "1.0.0");
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ByteArrayInputStream in = new ByteArrayInputStream(bytes);
        ServletInputStream servletIn = new ServletInputStream() {
            public int read() { return in.read(); }
            public int read(byte[] b, int off, int len) { return in.read(b, off, len); }
            public boolean isFinished() { return in.available() == 0; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener listener) { }
        };
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, m, args) -> switch (m.getName()) {
                    case "getHeader" -> requestHeaders.get((String) args[0]);
                    case "getMethod" -> method;
                    case "getRequestURI" -> uri;
                    case "getRequestURL" -> new StringBuffer("http://localhost" + uri);
                    case "getInputStream" -> servletIn;
                    case "getContentLengthLong" -> (long) bytes.length;
                    case "getRemoteAddr", "getLocalAddr" -> "127.0.0.1";
                    case "getServerName" -> "localhost";
                    default -> null;
                });
        Map<String, String> result = new HashMap<>();
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{HttpServletResponse.class}, (proxy, m, args) -> {
                    switch (m.getName()) {
                        case "setHeader" -> result.put((String) args[0], (String) args[1]);
                        case "setStatus" -> result.put("status", String.valueOf(args[0]));
                        case "getWriter" -> { return new java.io.PrintWriter(new java.io.StringWriter()); }
                        case "isCommitted" -> { return false; }
                        default -> { }
                    }
                    return null;
                });
        service.process(request, response, "alice");
        return result;
    }
}
