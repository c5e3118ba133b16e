package com.ralravia.automate.workflow.core.execution.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralravia.automate.utils.general.NetworkUtils;
import com.ralravia.automate.utils.models.api.dataset.AzureStorageAccount;
import com.ralravia.automate.utils.models.api.dataset.DataRepository;
import com.ralravia.automate.utils.models.api.dataset.DatasetType;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.workflow.core.execution.WorkflowTestSupport;
import com.ralravia.automate.workflow.core.execution.operations.AzureStorageAccountConfigureConnectionOperation;
import com.ralravia.automate.workflow.core.execution.operations.AzureStorageAccountCreateContainerOperation;
import com.ralravia.automate.workflow.core.execution.operations.AzureStorageAccountDeleteContainerOperation;
import com.ralravia.automate.workflow.core.execution.operations.AzureStorageAccountGenerateSasTokenOperation;

import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs against Azurite, the storage emulator served on npm (.ci/run installs its azurite-blob command). */
class AzureStorageWorkflowTest {
    // the emulator's development account, whose name and key it documents
    private static final String ACCOUNT = "devstoreaccount1";
    private static final String KEY = "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";

    @Test
    void containersAreCreatedAndDeletedAndTheSasTokenListsThem(@TempDir Path temp) throws Exception {
        // The port is chosen up front so that both the certificate setup and the account URL can
        // name it.
        int port = NetworkUtils.getAvailablePort();
        // the account SAS the client makes asks for HTTPS: Azurite serves it with a certificate made here, which the
        // JVM's trust store holds while the workflow runs (the client trusts no fingerprint for the account)
        Path keystore = temp.resolve("azurite.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "azurite",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keystore.toString(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        // A non-zero exit fails the test before Azurite is started on a missing keystore.
        assertEquals(0, keytool.waitFor());
        // Storage is kept in memory only. Azurite's output goes to azurite.log in the temp folder,
        // where it stays for diagnosis.
        Process azurite = new ProcessBuilder("azurite-blob", "--blobHost", "127.0.0.1", "--blobPort", String.valueOf(port),
                "--inMemoryPersistence", "--silent", "--cert", keystore.toString(), "--pwd", "changeit")
                .redirectErrorStream(true).redirectOutput(temp.resolve("azurite.log").toFile()).start();
        // setProperty returns the previous value, which the finally block puts back. These
        // properties take effect only if the JVM's default SSL context has not been created yet.
        String trustStore = System.setProperty("javax.net.ssl.trustStore", keystore.toString());
        String trustStorePassword = System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        String trustStoreType = System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // The case is built before waiting on the port, so Azurite starts up while the engine
        // processes the evidence.
        try (WorkflowTestSupport support = new WorkflowTestSupport(temp, "memo.txt", "budget")) {
            waitForPort(port);
            support.licenceInfo.getModules().add("AZURE_STORAGE");
            String accountUrl = "https://127.0.0.1:" + port + "/" + ACCOUNT;
            AzureStorageAccount account = new AzureStorageAccount();
            account.setAccountUrl(accountUrl);
            account.setAccountName(ACCOUNT);
            account.setAccountKey(KEY);
            DataRepository repository = new DataRepository();
            repository.setId("azure");
            repository.setName("Azure");
            repository.setType(DatasetType.AZURE_STORAGE_ACCOUNT);
            repository.setAzureStorageAccount(account);
            // The key "azure" must equal configure.azureStorageAccountId.
            support.dataRepositories.put("azure", repository);
            AzureStorageAccountConfigureConnectionOperation configure = new AzureStorageAccountConfigureConnectionOperation();
            configure.azureStorageAccountId = "azure";

            // This container is never created, so its delete answers 404. softFail lets the
            // workflow still finish, and the log is checked for "HTTP/404".
            AzureStorageAccountDeleteContainerOperation missing = delete("missing");
            missing.softFail = true;

            // The order matters: "scratch" is created and then deleted, so only "matter" is left
            // to list.
            support.run(configure, create("matter"), create("scratch"), delete("scratch"), missing, new AzureStorageAccountGenerateSasTokenOperation());

            assertEquals(ExecutionState.FINISHED, support.execution.getExecutionState(), support.execution.getExecutionLog());
            assertTrue(support.execution.getExecutionLog().contains("HTTP/404"), support.execution.getExecutionLog());
            String sas = support.execution.getExecutionContext().evalProtectedParameter("{azure_storage_account_sas_token_protected}");
            // The listing request trusts the keystore explicitly instead of relying on the system
            // properties.
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(Files.newInputStream(keystore), "changeit".toCharArray());
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(trusted);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, trust.getTrustManagers(), null);
            // The token is joined straight onto the account URL, so the listing succeeds only if
            // the token carries its own leading query separator.
            HttpResponse<String> listing = HttpClient.newBuilder().sslContext(ssl).build().send(HttpRequest.newBuilder(URI.create(accountUrl + sas + "&comp=list")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, listing.statusCode(), listing.body());
            Matcher names = Pattern.compile("<Name>([^<]*)</Name>").matcher(listing.body());
            // The listing must be exactly ["matter"]: "scratch" was deleted and "missing" never
            // existed.
            assertEquals(List.of("matter"), names.results().map(m -> m.group(1)).collect(java.util.stream.Collectors.toList()));
        } finally {
            restore("javax.net.ssl.trustStore", trustStore);
            restore("javax.net.ssl.trustStorePassword", trustStorePassword);
            restore("javax.net.ssl.trustStoreType", trustStoreType);
            // killed, since a stop waits for the client's kept-alive connections to close (nothing is kept on disk)
            azurite.descendants().forEach(ProcessHandle::destroyForcibly);
            azurite.destroyForcibly();
            // Waiting for the process to end lets the port be freed before the next test.
            azurite.waitFor();
        }
    }

    private static void restore(String property, String value) {
        // A null value means the property was unset before the test.
        if (value == null) {
            System.clearProperty(property);
        } else {
            System.setProperty(property, value);
        }
    }

    private static AzureStorageAccountCreateContainerOperation create(String name) {
        AzureStorageAccountCreateContainerOperation create = new AzureStorageAccountCreateContainerOperation();
        create.containerName = name;
        return create;
    }

    private static AzureStorageAccountDeleteContainerOperation delete(String name) {
        AzureStorageAccountDeleteContainerOperation delete = new AzureStorageAccountDeleteContainerOperation();
        delete.containerName = name;
        return delete;
    }

    private static void waitForPort(int port) throws InterruptedException {
        // It tries 100 times, 100 ms apart: about 10 seconds before giving up.
        for (int attempt = 0; attempt < 100; attempt++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("Azurite did not start on port " + port);
    }
}
