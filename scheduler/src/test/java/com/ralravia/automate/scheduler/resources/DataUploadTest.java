package com.ralravia.automate.scheduler.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.RunningScheduler;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.tus.TusFileUploadService;
import com.ralravia.automate.scheduler.tus.upload.scheduler.SchedulerStorageService;
import com.ralravia.automate.scheduler.utils.DatasetUtils;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.models.api.client.Matter;
import com.ralravia.automate.utils.models.api.dataset.DataRepository;
import com.ralravia.automate.utils.models.api.dataset.Dataset;
import com.ralravia.automate.utils.models.api.dataset.DatasetState;
import com.ralravia.automate.utils.models.api.dataset.DatasetType;
import com.ralravia.automate.utils.models.api.dataset.FileInfo;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Data repositories and datasets as DataRepositoryResource and DatasetResource handle them behind
 * their licence checks, on the running Scheduler.
 */
class DataUploadTest {

    /**
     * JUnit gives each test a fresh folder, and every repository path made here lies under it.
     */
    @TempDir
    Path folder;

    /** POST /dataRepository after its checks: a managed repository made in its folder, stored, announced. */
    @SuppressWarnings("unchecked")
    private DataRepository addRepository(SchedulerApplication scheduler, BearerUser admin, String name) throws Exception {
        DataRepository repository = new DataRepository();
        // The spaces around the name are for trimAllStrings below to strip;
        // dataRepositoryIsStoredAndListed checks that the stored name is trimmed.
        repository.setName(" " + name + " ");
        repository.setType(DatasetType.MANAGED);
        repository.setPath(folder.resolve(name).toString());
        // This is the MODIFY check the endpoint makes; one allowed identifier, either the
        // resources or all data repositories, is enough.
        assertTrue(scheduler.getSecurityPolicyUtil().isAnyAllowed(admin.getIdentifiers(), Set.of(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES),
                new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_DATA_REPOSITORIES)), Permission.MODIFY));
        // Trims every string field before any of them is read, as the endpoint does.
        FormattingUtils.trimAllStrings(repository);
        // The path is normalized and made absolute, so it equals
        // folder.resolve(name).toAbsolutePath(), which the reload test compares.
        repository.setPath(Paths.get(repository.getPath()).normalize().toAbsolutePath().toString());
        // The folder must exist before the write check and the usable-space reading that follow.
        Files.createDirectories(Paths.get(repository.getPath()));
        DatasetUtils datasetUtils = DatasetUtils.getDatasetUtils(scheduler);
        datasetUtils.verifyWritePermissions(Paths.get(repository.getPath()));
        repository.setUsableSpace(datasetUtils.getRepositoryUsableSpace(repository));
        // A random id, so each call adds a distinct repository.
        repository.setId(UidUtils.getRandom());
        repository.setDefaults();
        // Stored first, because a new DataRepositoryResource loads repositories only from the
        // store.
        scheduler.getSchedulerConfigurationDao().addDataRepository(repository);
        // The running resource keeps repositories in a private map keyed by id, and
        // getDataRepository reads that map. These members are private and reached by name, so
        // renaming one or changing its parameters fails at run time, not at compile time.
        Field repositories = DataRepositoryResource.class.getDeclaredField("dataRepositories");
        repositories.setAccessible(true);
        ((java.util.Map<String, DataRepository>) repositories.get(scheduler.getDataRepositoryResource())).put(repository.getId(), repository);
        // The webhook carries the repository with the admin's permissions set on it.
        scheduler.getWebhookWorker().triggerEvent(EventType.Type.DATA_REPOSITORY_ADDED,
                scheduler.getSecurityPolicyUtil().setUserPermissions(admin, repository), admin.getName());
        Method track = DataRepositoryResource.class.getDeclaredMethod("trackDataRepositoryUtilization", DataRepository.class);
        track.setAccessible(true);
        track.invoke(scheduler.getDataRepositoryResource(), repository);
        return repository;
    }

    @Test
    void dataRepositoryIsStoredAndListed() throws Exception {
        SchedulerApplication scheduler = RunningScheduler.application();
        BearerUser admin = RunningScheduler.admin();
        DataRepository added = addRepository(scheduler, admin, "Evidence store");

        assertTrue(Files.isDirectory(folder.resolve("Evidence store")));
        assertEquals("Evidence store", added.getName());
        // as the program loads it at its next start
        DataRepositoryResource reloaded = new DataRepositoryResource(scheduler);
        reloaded.initializeDataRepositoriesFromStore();
        DataRepository stored = reloaded.getDataRepository(added.getId());
        assertEquals(DatasetType.MANAGED, stored.getType());
        assertEquals(folder.resolve("Evidence store").toAbsolutePath().toString(), stored.getPath());
        // GET /dataRepository after its check: the repositories the user may view
        assertTrue(scheduler.getSecurityPolicyUtil().setUserPermissions(admin, stored).getUserPermissions().contains(Permission.VIEW));
    }

    @Test
    void uploadWhoseBytesCannotBeWrittenFailsInsteadOfHanging() throws Exception {
        // The channel is opened and closed at once, so the upload is handed a channel that no
        // write can succeed on.
        FileChannel file = FileChannel.open(folder.resolve("upload.bin"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        file.close();
        // An IOException must come out within 20 seconds; the preemptive timeout stops the test
        // instead of letting a waiting reader hang it.
        assertTimeoutPreemptively(Duration.ofSeconds(20), () -> assertThrows(IOException.class, () -> SchedulerStorageService.uploadWithSeparateWriteThread(
                file, Channels.newChannel(new ByteArrayInputStream("hello".getBytes(StandardCharsets.UTF_8))), 4, List.of())));
    }

    /**
     * Every request carries the bearer token and the tus protocol version, which tus requires on
     * each request.
     */
    private static HttpUriRequest tus(HttpUriRequest request, String token) {
        request.setHeader("Authorization", "Bearer " + token);
        request.setHeader("Tus-Resumable", "1.0.0");
        return request;
    }

    /**
     * tus accepts PATCH bytes only with the application/offset+octet-stream content type, written
     * at Upload-Offset.
     */
    private static HttpPatch patch(String url, String offset, String bytes) {
        HttpPatch patch = new HttpPatch(url);
        patch.setHeader("Upload-Offset", offset);
        patch.setEntity(new StringEntity(bytes, ContentType.create("application/offset+octet-stream")));
        return patch;
    }

    @Test
    void fileUploadedWithTusLandsInTheDatasetOfAMatter() throws Exception {
        SchedulerApplication scheduler = RunningScheduler.application();
        String token = RunningScheduler.adminToken();
        BearerUser admin = scheduler.getBearerAuthenticator().authenticate(token).orElseThrow();
        DataRepository repository = addRepository(scheduler, admin, "Uploads");
        Matter matter = RunningScheduler.saveMatter(scheduler, admin, "Uploads matter");

        // POST /dataset after its checks: a draft dataset, then addDataSetInternal
        DatasetResource datasets = scheduler.getDatasetResource();
        Dataset dataset = new Dataset();
        dataset.setName("Laptop");
        dataset.setMatterId(matter.getId());
        dataset.setDataRepositoryId(repository.getId());
        dataset.setState(DatasetState.DRAFT);
        dataset = (Dataset) datasets.addDataSetInternal(admin, dataset, "127.0.0.1").getEntity();
        String datasetId = dataset.getId();

        // the dataset's tus endpoints, each after its licence checks
        Method getUser = DatasetResource.class.getDeclaredMethod("getUser", HttpServletRequest.class, HttpServletResponse.class);
        Method verify = DatasetResource.class.getDeclaredMethod("verifyMatterAndDatasetPermissions", BearerUser.class, String.class, HttpServletResponse.class);
        Method processRequest = DatasetResource.class.getDeclaredMethod("processRequest", BearerUser.class, String.class, HttpServletRequest.class, HttpServletResponse.class);
        Field tusField = DatasetResource.class.getDeclaredField("tusFileUploadService");
        for (java.lang.reflect.AccessibleObject member : List.of(getUser, verify, processRequest, tusField)) {
            member.setAccessible(true);
        }
        // Port 0 lets the system pick a free port, which is read back from the connector once the
        // server has started.
        Server server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void service(HttpServletRequest request, HttpServletResponse response) {
                try {
                    BearerUser user = (BearerUser) getUser.invoke(datasets, request, response);
                    // Only a POST to .../upload creates an upload; PATCH and any other request go
                    // straight to processRequest.
                    boolean creation = request.getMethod().equals("POST") && request.getRequestURI().endsWith("/upload");
                    if (request.getMethod().equals("PUT")) {
                        // processUploadFinish
                        assertTrue((Boolean) verify.invoke(datasets, user, datasetId, response));
                        ((TusFileUploadService) tusField.get(datasets)).finalizeUpload(datasetId, request.getRequestURI(), user.getName(), null);
                    } else if (creation) {
                        // processPost: a managed repository, the upload's size and place, then the upload service
                        assertTrue((Boolean) verify.invoke(datasets, user, datasetId, response));
                        Dataset target = datasets.getDataset(datasetId);
                        assertEquals(DatasetType.MANAGED, scheduler.getDataRepositoryResource().getDataRepository(target.getDataRepositoryId()).getType());
                        assertEquals("5", request.getHeader("Upload-Length"));
                        String uploadLocation = DatasetUtils.getDatasetUtils(scheduler).getDatasetDraftPath(target).getParent().toString();
                        // The client sends neither header, so the wrapper supplies the upload's
                        // folder (the parent of the draft path) and the configured hash
                        // algorithms.
                        processRequest.invoke(datasets, user, datasetId, new HttpServletRequestWrapper(request) {
                            @Override
                            public String getHeader(String name) {
                                return name.equals("Upload-Location") ? uploadLocation
                                        : name.equals("Hash-Algorithm") ? scheduler.getConfiguration().getUploadHashAlgorithms() : super.getHeader(name);
                            }
                        }, response);
                    } else {
                        processRequest.invoke(datasets, user, datasetId, request, response);
                    }
                } catch (Exception e) {
                    // Wrapped unchecked because service here declares no checked exceptions; the
                    // failure then shows up as a wrong status in the client's assertions.
                    throw new IllegalStateException(e);
                }
            }
        }), "/*");
        server.setHandler(context);
        server.start();
        try {
            String local = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            try (CloseableHttpClient http = HttpClients.createDefault()) {
                HttpPost creation = new HttpPost(local + "/api/v1/scheduler/resources/dataset/" + datasetId + "/upload");
                // Five bytes, the length of "hello"; the creation branch asserts the same value.
                creation.setHeader("Upload-Length", "5");
                // tus metadata is a key followed by its Base64 value; this filename names the file
                // in the draft folder.
                creation.setHeader("Upload-Metadata", "filename " + Base64.getEncoder().encodeToString("notes.txt".getBytes(StandardCharsets.UTF_8)));
                String upload;
                try (CloseableHttpResponse created = http.execute(tus(creation, token))) {
                    assertEquals(201, created.getStatusLine().getStatusCode());
                    upload = created.getFirstHeader("Location").getValue();
                }
                // Location may be a full URL or a path; a path is joined to the server's address.
                String url = upload.startsWith("http") ? upload : local + upload;
                // bytes at another offset than the upload's conflict; an upload never created is not found
                try (CloseableHttpResponse conflict = http.execute(tus(patch(url, "1", "ello"), token))) {
                    assertEquals(409, conflict.getStatusLine().getStatusCode());
                }
                // The same base path with a random last segment, so only the upload id differs.
                try (CloseableHttpResponse unknown = http.execute(tus(patch(url.substring(0, url.lastIndexOf('/') + 1) + UUID.randomUUID(), "0", "hello"), token))) {
                    assertEquals(404, unknown.getStatusLine().getStatusCode());
                }
                // Kept so that the finishing PUT goes to the same upload URI.
                HttpPatch patch = patch(url, "0", "hello");
                try (CloseableHttpResponse patched = http.execute(tus(patch, token))) {
                    assertEquals(204, patched.getStatusLine().getStatusCode());
                }
                // Any status below 300 counts as finished.
                try (CloseableHttpResponse finished = http.execute(tus(new HttpPut(patch.getURI()), token))) {
                    assertTrue(finished.getStatusLine().getStatusCode() < 300);
                }
            }
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            server.stop();
        }

        // Checked after the server stops: the file must sit in the draft under its metadata
        // filename and be recorded once with its 5 bytes.
        Path draft = DatasetUtils.getDatasetUtils(scheduler).getDatasetDraftPath(datasets.getDataset(datasetId));
        assertEquals("hello", Files.readString(draft.resolve("notes.txt")));
        List<FileInfo> files = scheduler.getSchedulerConfigurationDao().getDatasetFileInfos(datasetId);
        assertEquals(1, files.size());
        assertEquals("notes.txt", files.get(0).getName());
        assertEquals(5L, files.get(0).getSize());
    }
}
