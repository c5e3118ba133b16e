package com.ralravia.automate.scheduler.security.thirdparty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralravia.automate.scheduler.RunningScheduler;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.SchedulerConfiguration;
import com.ralravia.automate.scheduler.security.oidc.microsoft.MicrosoftOidcUserServiceClient;
import com.ralravia.automate.scheduler.security.oidc.microsoft.MicrosoftUserService;
import com.ralravia.automate.stubs.derbycontrol.DerbyControlStub;
import com.ralravia.automate.stubs.ecc.EccStub;
import com.ralravia.automate.stubs.google.GoogleStub;
import com.ralravia.automate.stubs.investigate.InvestigateStub;
import com.ralravia.automate.stubs.veritone.VeritoneStub;
import com.ralravia.automate.stubs.graph.GraphStub;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.ecc.internal.EccIdentifierType;
import com.ralravia.automate.utils.licence.services.LicenceInfo;
import com.ralravia.automate.utils.models.api.thirdparty.ApiProxyRequest;
import com.ralravia.automate.utils.models.api.thirdparty.DerbyControlService;
import com.ralravia.automate.utils.models.api.thirdparty.EccService;
import com.ralravia.automate.utils.models.api.thirdparty.EccUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.InvestigateService;
import com.ralravia.automate.utils.models.api.thirdparty.JwtTokenUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.PurviewDownloadUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.PurviewService;
import com.ralravia.automate.utils.models.api.thirdparty.PurviewUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.SmtpService;
import com.ralravia.automate.utils.models.api.thirdparty.SmtpUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyAuthenticationMethod;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyAuthenticationScope;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.utils.models.api.thirdparty.UserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.VaultService;
import com.ralravia.automate.utils.models.api.thirdparty.VaultUserCredential;
import com.ralravia.automate.utils.models.api.thirdparty.VeritoneService;
import com.ralravia.automate.utils.models.api.thirdparty.VeritoneUserCredential;
import com.ralravia.automate.utils.models.api.user.UserAccount;
import com.ralravia.automate.utils.models.api.user.UserAccountPlatform;
import com.ralravia.automate.utils.models.api.user.UserAccountState;
import com.ralravia.automate.utils.models.api.user.UserServiceType;
import com.ralravia.automate.utils.models.internal.purview.Custodian;
import com.ralravia.automate.utils.models.internal.user.MicrosoftOAuthVersion;
import com.ralravia.automate.utils.models.internal.user.OidcUserService;
import com.ralravia.automate.utils.models.internal.veritone.VeritoneEngine;
import com.ralravia.automate.utils.models.internal.veritone.VeritoneTranscriptionEngine;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.Parameters;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.operations.AddCollectionSourcesToEccCollectionOperation;
import com.ralravia.automate.workflow.core.execution.operations.AddItemsToFolderOperation;
import com.ralravia.automate.workflow.core.execution.operations.AssignFoldersToGroupOperation;
import com.ralravia.automate.workflow.core.execution.operations.ConfigureEccConnectionOperation;
import com.ralravia.automate.workflow.core.execution.operations.ConvertPurviewExportOperation;
import com.ralravia.automate.workflow.core.execution.operations.NotifyOperation;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.execution.operations.PurviewAddCustodialDataSourcesOperation;
import com.ralravia.automate.workflow.core.execution.operations.PurviewAddToReviewSetOperation;
import com.ralravia.automate.workflow.core.execution.operations.PurviewAddToSearchOperation;
import com.ralravia.automate.workflow.core.execution.operations.PurviewApplyHoldToCustodiansOperation;
import com.ralravia.automate.workflow.core.execution.operations.PurviewConfigureConnectionOperation;
import com.ralravia.automate.workflow.core.execution.operations.PurviewDownloadExportOperation;
import com.ralravia.automate.workflow.core.execution.operations.PurviewExportReviewSetOperation;
import com.ralravia.automate.workflow.core.execution.operations.PurviewUseCaseOperation;
import com.ralravia.automate.workflow.core.execution.operations.SetEccCaseOperation;
import com.ralravia.automate.workflow.core.execution.operations.SetEccCollectionConfigurationOperation;
import com.ralravia.automate.workflow.core.execution.operations.SubmitEccCollectionOperation;
import com.ralravia.automate.workflow.core.execution.operations.UseCaseOperation;
import com.ralravia.automate.workflow.core.execution.operations.VaultAddHoldsOperation;
import com.ralravia.automate.workflow.core.execution.operations.VaultConfigureConnectionOperation;
import com.ralravia.automate.workflow.core.execution.operations.VaultCreateSavedQueriesOperation;
import com.ralravia.automate.workflow.core.execution.operations.VaultDownloadExportsOperation;
import com.ralravia.automate.workflow.core.execution.operations.VaultExportSavedQueriesOperation;
import com.ralravia.automate.workflow.core.execution.operations.VaultSetMatterOperation;
import com.ralravia.automate.workflow.core.execution.operations.VeritoneConfigureConnectionOperation;
import com.ralravia.automate.workflow.core.execution.operations.VeritoneTranscribeItemsOperation;
import com.ralravia.automate.workflow.core.execution.options.veritone.TranscriptionTextFormat;
import com.ralravia.automate.workflow.core.execution.options.veritone.VeritoneJobSaveAs;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecution;
import com.ralravia.automate.workflow.core.execution.options.purview.PurviewIdentifierType;
import com.ralravia.automate.workflow.core.execution.options.usecase.Method;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;
import com.ralravia.automate.workflow.core.utils.ecc.EccRestClient;

import com.sun.net.httpserver.HttpServer;

import io.dropwizard.testing.ConfigOverride;
import io.dropwizard.testing.junit5.DropwizardAppExtension;
import io.dropwizard.testing.junit5.DropwizardExtensionsSupport;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipFile;

import nuix.EvidenceContainer;
import nuix.Licence;
import nuix.Processor;
import nuix.SimpleCase;
import nuix.Utilities;
import nuix.engine.Engine;
import nuix.engine.GlobalContainerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

/**
 * Workflows of third-party service operations, run as the Engine runs them (behind the product
 * licence), whose calls go through the Scheduler's proxy to the Scheduler's session of the service
 * and from there to the service's stand-in.
 */
@ExtendWith(DropwizardExtensionsSupport.class)
class ThirdPartyServiceSessionsTest {

    @TempDir(cleanup = CleanupMode.NEVER)
    static Path stores;
    @TempDir
    static Path folder;

    static final GraphStub GRAPH = start(() -> new GraphStub(0));
    static final GoogleStub GOOGLE = start(() -> new GoogleStub(0));
    static final EccStub ECC = start(() -> new EccStub(0, "LAPTOP-1"));
    static final DerbyControlStub DERBY_CONTROL = start(() -> new DerbyControlStub(0));
    static final InvestigateStub INVESTIGATE = start(() -> new InvestigateStub(0, "Reviewers", "Restricted"));
    static final VeritoneStub VERITONE = start(() -> new VeritoneStub(0));

    static final DropwizardAppExtension<SchedulerConfiguration> APP = new DropwizardAppExtension<>(
            SchedulerApplication.class, "scheduler.yml",
            ConfigOverride.config("sqliteStoresPath", () -> stores.toString()),
            ConfigOverride.config("server.connector.port", "0"),
            ConfigOverride.config("microsoftCloudUrl", GRAPH::url),
            ConfigOverride.config("googleCloudUrl", GOOGLE::url));

    static SchedulerApplication scheduler;
    static SchedulerProxy proxy;
    static PurviewServiceSession purviewSession;
    static String microsoftId;

    @BeforeAll
    static void startProxy() throws Exception {
        scheduler = APP.getApplication();
        // The licence info the Scheduler hands its licence utilities once the product licence is validated
        LicenceInfo licenceInfo = new LicenceInfo();
        licenceInfo.setEditions(new HashSet<>());
        licenceInfo.setModules(Set.of("PURVIEW_COLLECTIONS", "GOOGLE_COLLECTIONS", "VERITONE", "ECC_COLLECTIONS", "NEO_MANAGEMENT"));
        scheduler.getLicenceUtils().setLicenceInfo(licenceInfo);
        proxy = new SchedulerProxy();
        System.setProperty("automate.purview.operationPollingDelay", "0");
        System.setProperty("automate.vault.operationPollingDelay", "0");
        System.setProperty("automate.veritone.operationPollingDelay", "0");
        proxy.serveJobFiles(scheduler.getJobResource(), folder.resolve("job-files"));
        System.setProperty("automate.google.url", GOOGLE.url());
        // The network settings' certificate fingerprints (NetworkConfiguration), trusted by the Scheduler's plain clients
        // such as its Microsoft sign-in token requests
        System.setProperty("http.whitelistedCertFingerprints", GRAPH.fingerprint());
    }

    @AfterAll
    static void stop() {
        proxy.close();
        GRAPH.close();
        GOOGLE.close();
        ECC.close();
        DERBY_CONTROL.close();
        INVESTIGATE.close();
        VERITONE.close();
    }

    @Test
    void purviewCaseHoldSearchReviewSetAndExportDownloadedAndConverted() throws Exception {
        PurviewServiceSession session = purview();
        Path custodians = Files.writeString(folder.resolve("custodians.csv"), "Custodian,Type,Value,Mailbox\njane@stub.local,USER,jane@stub.local,true\n");
        Path downloads = folder.resolve("downloads");
        Path converted = folder.resolve("converted");
        PurviewConfigureConnectionOperation connect = new PurviewConfigureConnectionOperation();
        connect.purviewServiceId = "purview-1";
        PurviewUseCaseOperation useCase = new PurviewUseCaseOperation();
        useCase.caseIdentifier = "Matter 1";
        useCase.createCaseIfNotExists = true;
        PurviewAddCustodialDataSourcesOperation addCustodians = new PurviewAddCustodialDataSourcesOperation();
        addCustodians.custodialDataSourcesFileLocation = custodians.toString();
        PurviewApplyHoldToCustodiansOperation hold = new PurviewApplyHoldToCustodiansOperation();
        hold.waitForCompletion = true;
        PurviewAddToSearchOperation search = new PurviewAddToSearchOperation();
        search.searchIdentifier = "Budget";
        search.kqlContentQuery = "budget";
        PurviewAddToReviewSetOperation reviewSet = new PurviewAddToReviewSetOperation();
        reviewSet.reviewSetIdentifier = "Review 1";
        PurviewExportReviewSetOperation export = new PurviewExportReviewSetOperation();
        export.exportName = "Export 1";
        PurviewDownloadExportOperation download = new PurviewDownloadExportOperation();
        download.downloadLocation = downloads.toString();
        ConvertPurviewExportOperation convert = new ConvertPurviewExportOperation();
        convert.purviewExportLocation = downloads.toString();
        convert.resultingNliLocation = converted.toString();
        WorkflowExecution execution = run(session.getService(), connect, useCase, addCustodians, hold, search, reviewSet, export, download, convert);

        assertEquals(ExecutionState.FINISHED, execution.getExecutionState(), execution.getExecutionLog());
        List<Custodian> held = session.getCaseCustodians(execution.getExecutionContext().evalParameters("{purview_case_id}", null), true);
        assertEquals("applied", held.get(0).getHoldStatus().toString());
        try (ZipFile nli = new ZipFile(Files.list(converted).findFirst().orElseThrow().toFile())) {
            String texts = nli.stream().map(entry -> read(nli, entry)).reduce("", String::concat);
            assertTrue(texts.contains("budget") && texts.contains("jane@stub.local"), execution.getExecutionLog());
        }
    }

    @Test
    void purviewCaseThatTheServiceDoesNotKnowStopsTheWorkflowWithTheServicesAnswer() throws Exception {
        PurviewConfigureConnectionOperation connect = new PurviewConfigureConnectionOperation();
        connect.purviewServiceId = "purview-1";
        PurviewUseCaseOperation useCase = new PurviewUseCaseOperation();
        useCase.caseIdentifierType = PurviewIdentifierType.ID;
        useCase.caseIdentifier = "no-such-case";

        WorkflowExecution execution = run(purview().getService(), connect, useCase);

        assertEquals(ExecutionState.ERROR, execution.getExecutionState(), execution.getExecutionLog());
        // the operation's error reaches the execution log only after the state turns ERROR: read the operation's own
        assertTrue(execution.getWorkflow().getOperations().get(1).getException().getMessage().contains("no-such-case"),
                execution.getExecutionLog());
    }

    /** The Purview service of a Microsoft user service that knows the custodian, and its session, made once. */
    private static synchronized PurviewServiceSession purview() throws Exception {
        if (purviewSession != null) {
            return purviewSession;
        }
        String microsoft = microsoft();
        UserAccount custodian = new UserAccount();
        custodian.setId(UidUtils.getRandom());
        custodian.setPlatform(UserAccountPlatform.AZURE_AD);
        custodian.setName("jane@stub.local");
        custodian.setEmail("jane@stub.local");
        custodian.setUserServiceId(microsoft);
        custodian.setUserAccountState(UserAccountState.ACTIVE);
        scheduler.getUsersDao().addOrUpdateUsers(List.of(custodian));
        scheduler.getUserServiceResource().initializeUsersFromStore();

        PurviewService purview = service(new PurviewService(), "purview-1", microsoft);
        purview.setUsePurviewDownload(true);
        PurviewUserCredential credential = signedIn(new PurviewUserCredential(), "manager@stub.local");
        credential.setDownloadUserCredential(signedIn(new PurviewDownloadUserCredential(), "manager@stub.local"));
        purview.setUserCredential(credential);
        purviewSession = proxy.add(new PurviewServiceSession("user-1", purview, credential, scheduler));
        return purviewSession;
    }

    /** The Scheduler's Microsoft sign-in service, by id, made once. */
    private static synchronized String microsoft() {
        if (microsoftId == null) {
            MicrosoftUserService microsoft = new MicrosoftUserService();
            microsoft.setUserServiceType(UserServiceType.MICROSOFT);
            microsoft.setId(UidUtils.getRandom());
            microsoft.setName("Microsoft");
            microsoft.setTenant("stub-tenant");
            microsoft.setClientId("client");
            microsoft.setClientSecret("secret");
            microsoft.setoAuthVersion(MicrosoftOAuthVersion.V2);
            microsoft.setEnabled(true);
            microsoft.setWhitelistedCertFingerprints(Set.of(GRAPH.fingerprint()));
            scheduler.getSchedulerConfigurationDao().addUserService(microsoft);
            scheduler.getUserServiceResource().initializeUserServicesFromStore();
            microsoftId = microsoft.getId();
        }
        return microsoftId;
    }

    /**
     * A mail that a job's Notify operation sends through the Scheduler's mail service (which has
     * no host, port or TLS of its own) goes out through Microsoft Graph as the signed-in user, whose expired token
     * the session first refreshes at the Microsoft sign-in service (trusted by the network
     * settings' certificate fingerprints).
     */
    @Test
    void mailServiceSendsTheMailThroughMicrosoftGraphAsTheSignedInUserWithARefreshedToken() throws Exception {
        SmtpService smtp = service(new SmtpService(), "smtp-1", microsoft());
        smtp.setName("Mail");
        smtp.setFrom("manager@stub.local");
        SmtpUserCredential credential = signedIn(new SmtpUserCredential(), "manager@stub.local");
        String expiredToken = credential.getToken();
        credential.setTokenExpiryDate(System.currentTimeMillis() - 1000);
        smtp.setUserCredential(credential);
        SmtpServiceSession session = proxy.add(new SmtpServiceSession("user-1", smtp, credential, scheduler));
        NotifyOperation notify = new NotifyOperation();
        notify.useSmtpService = true;
        notify.smtpServiceId = "{smtp_service_id}";
        notify.emailTo = "jane@stub.local";
        notify.emailSubject = "Budget review";
        notify.emailMessage = "The budget is ready";

        WorkflowExecution execution = run(smtp, notify);

        assertEquals(1, GRAPH.mails().size(), execution.getExecutionLog());
        String mail = GRAPH.mails().get(0);
        assertTrue(mail.contains("To: jane@stub.local") && mail.contains("Subject: Budget review") && mail.contains("The budget is ready"), mail);
        assertTrue(!session.getUserCredential().getToken().equals(expiredToken) && !session.getUserCredential().getExpired());
    }

    @Test
    void vaultMatterHoldAndExportDownloaded() throws Exception {
        VaultService vault = service(new VaultService(), "vault-1", oidcUserService("Google"));
        // The job's services carry the user's credential, as the Scheduler hands them to the Engine
        vault.setUserCredential(signedIn(new VaultUserCredential()));
        proxy.add(new VaultServiceSession("user-1", vault, (VaultUserCredential) vault.getUserCredential(), scheduler));

        Path locations = Files.writeString(folder.resolve("locations.csv"), "Corpus,Method,Value\nMAIL,ACCOUNT,jane@stub.local\n");
        Path terms = Files.writeString(folder.resolve("terms.csv"), "Corpus,Terms\nMAIL,budget\n");
        Path downloads = folder.resolve("vault");
        VaultConfigureConnectionOperation connect = new VaultConfigureConnectionOperation();
        connect.vaultServiceId = "vault-1";
        WorkflowExecution execution = run(vault, connect,
                with(new VaultSetMatterOperation(), "matterIdentifier", "Matter 1", "createMatterIfNotExists", true),
                with(new VaultAddHoldsOperation(), "holdNamePrefix", "Hold", "useHoldFiles", true,
                        "holdLocationsFilePath", locations.toString(), "queryTermsFilePath", terms.toString()),
                with(new VaultCreateSavedQueriesOperation(), "queryNamePrefix", "Query", "useQueryFiles", true,
                        "queryLocationsFilePath", locations.toString(), "queryTermsFilePath", terms.toString()),
                with(new VaultExportSavedQueriesOperation(), "exportNamePrefix", "Export"),
                with(new VaultDownloadExportsOperation(), "downloadLocation", downloads.toString()));

        assertEquals(ExecutionState.FINISHED, execution.getExecutionState(), execution.getExecutionLog());
        Path zip = Files.walk(downloads).filter(file -> file.toString().endsWith(".zip")).findFirst().orElseThrow();
        try (ZipFile export = new ZipFile(zip.toFile())) {
            assertEquals("MAIL of jane@stub.local: budget", read(export, export.getEntry("jane@stub.local.txt")));
        }
    }

    @Test
    void veritoneTranscribesItemsFromTheMediaItFetchesFromTheScheduler() throws Exception {
        VeritoneService veritone = new VeritoneService();
        veritone.setId("veritone-1");
        veritone.setEnabled(true);
        veritone.setAuthenticationMethod(ThirdPartyAuthenticationMethod.BEARER_TOKEN);
        veritone.setAuthenticationScope(ThirdPartyAuthenticationScope.USER);
        veritone.setUrl(VERITONE.url());
        veritone.setParallelJobSubmissions(1);
        veritone.setOwEngine(new VeritoneEngine());
        veritone.getOwEngine().setId("stand-in-ow");
        VeritoneTranscriptionEngine english = new VeritoneTranscriptionEngine();
        english.setId("stand-in-transcription");
        english.setTargetLanguage("eng");
        veritone.setTranscriptionEngines(List.of(english));
        veritone.setUserCredential(signedIn(new VeritoneUserCredential()));
        proxy.add(new VeritoneServiceSession("user-1", veritone, (VeritoneUserCredential) veritone.getUserCredential(), scheduler));
        Path evidence = Files.createDirectories(folder.resolve("veritone-evidence"));
        Files.writeString(evidence.resolve("call.txt"), "hello budget meeting");
        UseCaseOperation useCase = new UseCaseOperation();
        useCase.method = Method.OPEN;
        useCase.caseLocation = folder.resolve("veritone-case").toString();
        VeritoneConfigureConnectionOperation connect = new VeritoneConfigureConnectionOperation();
        connect.veritoneServiceId = "veritone-1";
        VeritoneTranscribeItemsOperation transcribe = new VeritoneTranscribeItemsOperation();
        transcribe.scope = "name:call.txt";
        transcribe.targetLanguage = "eng";
        transcribe.resultFormat = TranscriptionTextFormat.TEXT;
        transcribe.saveResultAs = VeritoneJobSaveAs.CUSTOM_METADATA;
        transcribe.customMetadataName = "Transcript";

        Engine engine = GlobalContainerFactory.newContainer().newEngine(new HashMap<>());
        try {
            nuix.Case created = engine.getUtilities().getCaseFactory().create(new java.io.File(useCase.caseLocation), new HashMap<>());
            Processor processor = ((SimpleCase) created).createProcessor();
            EvidenceContainer container = processor.newEvidenceContainer("Evidence 1");
            container.addFile(evidence.toFile());
            container.save();
            processor.process();
            created.close();
            WorkflowExecution execution = run(engine, veritone, useCase, connect, transcribe);

            assertEquals(ExecutionState.FINISHED, execution.getExecutionState(), execution.getExecutionLog());
            nuix.Case transcribed = engine.getUtilities().getCaseFactory().open(useCase.caseLocation);
            assertEquals("hello budget meeting", transcribed.search("name:call.txt").get(0).getCustomMetadata().get("Transcript"), execution.getExecutionLog());
            transcribed.close();
            // The chunking task (second of the job) carries the audio chunk settings, the output writer (last) none
            List<Map<String, Object>> tasks = (List<Map<String, Object>>) VERITONE.tasks().get(0);
            assertEquals(null, tasks.get(3).get("taskPayloadJSON"));
            Map<String, Object> chunking = SerializationUtils.fromJson((String) tasks.get(1).get("taskPayloadJSON"), Map.class);
            assertEquals("audio", chunking.get("ffmpegTemplate"));
            assertEquals(300L, ((Map<String, Object>) chunking.get("customFFMPEGProperties")).get("chunkSizeInSeconds"));
        } finally {
            engine.close();
        }
    }

    @Test
    void eccCaseAndCollectionSubmitted() throws Exception {
        EccService ecc = new EccService();
        ecc.setId("ecc-1");
        ecc.setEnabled(true);
        ecc.setAuthenticationMethod(ThirdPartyAuthenticationMethod.USERNAME_PASSWORD);
        ecc.setAuthenticationScope(ThirdPartyAuthenticationScope.USER);
        ecc.setUrl(ECC.url());
        EccUserCredential credential = new EccUserCredential();
        credential.setUsername("ecc-admin");
        credential.setPassword("secret");
        ecc.setUserCredential(credential);
        proxy.add(new EccServiceSession("user-1", ecc, credential, scheduler));

        ConfigureEccConnectionOperation connect = new ConfigureEccConnectionOperation();
        connect.eccServiceId = "ecc-1";
        SetEccCaseOperation setCase = new SetEccCaseOperation();
        setCase.caseIdentifier = "Matter 1";
        SetEccCollectionConfigurationOperation configuration = new SetEccCollectionConfigurationOperation();
        configuration.configurationIdentifierType = EccIdentifierType.NAME;
        configuration.configurationIdentifier = "Collect files";
        AddCollectionSourcesToEccCollectionOperation sources = new AddCollectionSourcesToEccCollectionOperation();
        sources.collectionComputerSources = new java.util.ArrayList<>(List.of("LAPTOP-1"));
        SubmitEccCollectionOperation submit = new SubmitEccCollectionOperation();
        submit.collectionName = "Collection 1";
        submit.waitForCollectionToFinish = true;
        WorkflowExecution execution = run(ecc, connect, setCase, configuration, sources, submit);

        assertEquals(ExecutionState.FINISHED, execution.getExecutionState(), execution.getExecutionLog());
        EccRestClient client = new EccRestClient("ecc-1", proxy.url(), "job-token", Set.of());
        assertEquals("Matter 1", client.getCases().getCases().get(0).getName());
    }

    /**
     * An ECC service saved as addThirdPartyService saves it after its licence check, with the user's
     * credential as the Scheduler stores it: the resource opens the user's session from the stores,
     * and the session's API proxy (proxyApiRequest after its checks) forwards a call to the service
     * and hands back its answer.
     */
    @Test
    void savedServiceSessionOpenedByTheResourceForwardsAProxiedCallAndHandsBackTheAnswer() throws Exception {
        List<String> calls = new CopyOnWriteArrayList<>();
        HttpServer ecc = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ecc.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            calls.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + body + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            byte[] answer = (exchange.getRequestMethod().equals("POST") ? "{\"id\":\"case-7\",\"name\":\"Matter 7\"}" : "{\"cases\":[]}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        ecc.start();
        try {
            EccService saved = new EccService();
            saved.setName(" ECC of this machine ");
            saved.setEnabled(true);
            saved.setAuthenticationMethod(ThirdPartyAuthenticationMethod.USERNAME_PASSWORD);
            saved.setAuthenticationScope(ThirdPartyAuthenticationScope.USER);
            saved.setUrl("http://127.0.0.1:" + ecc.getAddress().getPort() + "/");
            String serviceId = RunningScheduler.saveService(scheduler, saved).getId();
            String userId = UidUtils.getRandom();
            EccUserCredential credential = new EccUserCredential();
            credential.setThirdPartyServiceId(serviceId);
            credential.setUserId(userId);
            credential.setAuthenticationScope(ThirdPartyAuthenticationScope.USER);
            credential.setUsername("ecc-admin");
            credential.setPassword("secret");
            scheduler.getSchedulerConfigurationDao().addThirdPartyUserCredential(credential);

            ThirdPartyServiceSession<?, ?> session = scheduler.getThirdPartyServiceResource().getThirdPartyServiceSession(serviceId, userId, true);
            ApiProxyRequest call = new ApiProxyRequest("/api/ecc/v2/cases", "POST", 0);
            call.setBody(Map.of("name", "Matter 7"));

            assertEquals(Map.of("id", "case-7", "name", "Matter 7"), session.proxy(call));
            String basic = "Basic " + Base64.getEncoder().encodeToString("ecc-admin:secret".getBytes(StandardCharsets.UTF_8));
            assertTrue(calls.contains("POST /api/ecc/v2/cases {\"name\":\"Matter 7\"} " + basic), calls.toString());
        } finally {
            ecc.stop(0);
        }
    }

    @Test
    void derbyControlOpensTheCaseThatUseCaseCreates() throws Exception {
        DerbyControlService derbyControl = service(new DerbyControlService(), "derby-1", oidcUserService("Sign-in"));
        derbyControl.setUrl(DERBY_CONTROL.url());
        derbyControl.setUserCredential(signedIn(new JwtTokenUserCredential()));
        proxy.add(new DerbyControlServiceSession("user-1", derbyControl, (JwtTokenUserCredential) derbyControl.getUserCredential(), scheduler));
        UseCaseOperation useCase = new UseCaseOperation();
        useCase.method = Method.CREATE;
        useCase.caseLocation = folder.resolve("derby-case").toString();

        Engine engine = GlobalContainerFactory.newContainer().newEngine(new HashMap<>());
        try {
            WorkflowExecution execution = run(engine, derbyControl, useCase);

            assertEquals(ExecutionState.FINISHED, execution.getExecutionState(), execution.getExecutionLog());
            nuix.Case created = engine.getUtilities().getCaseFactory().open(useCase.caseLocation);
            assertEquals(List.of(Map.of("caseId", created.getGuid(), "casePath", created.getLocation().toString())), DERBY_CONTROL.derbyServers());
            created.close();
        } finally {
            engine.close();
        }
    }

    @Test
    void investigateGroupIsGivenTheCaseOfTheFolderAssignedToIt() throws Exception {
        InvestigateService investigate = service(new InvestigateService(), "investigate-1", oidcUserService("Investigate sign-in"));
        investigate.setUrl(INVESTIGATE.url());
        investigate.setUserCredential(signedIn(new JwtTokenUserCredential()));
        proxy.add(new InvestigateServiceSession("user-1", investigate, (JwtTokenUserCredential) investigate.getUserCredential(), scheduler));
        UseCaseOperation useCase = new UseCaseOperation();
        useCase.method = Method.CREATE;
        useCase.caseLocation = folder.resolve("investigate-case").toString();
        AddItemsToFolderOperation addToFolder = new AddItemsToFolderOperation();
        addToFolder.securedFolderQueries = new ArrayList<>(List.<Object[]>of(new String[] {"Secured", "*"}));
        AssignFoldersToGroupOperation assign = new AssignFoldersToGroupOperation();
        assign.securedFolderGroups = new ArrayList<>(List.<Object[]>of(new String[] {"Secured", "NAME", "Restricted"}));

        Engine engine = GlobalContainerFactory.newContainer().newEngine(new HashMap<>());
        try {
            WorkflowExecution execution = run(engine, investigate, useCase, addToFolder, assign);

            assertEquals(ExecutionState.FINISHED, execution.getExecutionState(), execution.getExecutionLog());
            nuix.Case created = engine.getUtilities().getCaseFactory().open(useCase.caseLocation);
            assertEquals(Set.of(2), INVESTIGATE.caseGroups(created.getGuid().replace("-", "")));
            created.close();
        } finally {
            engine.close();
        }
    }

    /** A generic sign-in service of the Scheduler, by id. */
    private static String oidcUserService(String name) {
        OidcUserService oidc = new OidcUserService();
        oidc.setUserServiceType(UserServiceType.OIDC);
        oidc.setId(UidUtils.getRandom());
        oidc.setName(name);
        oidc.setEnabled(true);
        scheduler.getSchedulerConfigurationDao().addUserService(oidc);
        scheduler.getUserServiceResource().initializeUserServicesFromStore();
        return oidc.getId();
    }

    /** The operation with its options (name, value, ...) set as a workflow file would set them. */
    private static <T extends Operation> T with(T operation, Object... namesAndValues) throws ReflectiveOperationException {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            for (Class<?> type = operation.getClass(); type != null; type = type.getSuperclass()) {
                try {
                    Field field = type.getDeclaredField((String) namesAndValues[i]);
                    field.setAccessible(true);
                    field.set(operation, namesAndValues[i + 1]);
                    break;
                } catch (NoSuchFieldException e) {
                    // declared higher up
                }
            }
        }
        return operation;
    }

    private static <T extends ThirdPartyService> T service(T service, String id, String authenticationServiceId) {
        service.setId(id);
        service.setEnabled(true);
        service.setAuthenticationMethod(ThirdPartyAuthenticationMethod.OIDC_AUTHORIZATION_CODE);
        service.setAuthenticationScope(ThirdPartyAuthenticationScope.USER);
        service.setAuthenticationServiceId(authenticationServiceId);
        service.setWhitelistedCertFingerprints(Set.of(GRAPH.fingerprint()));
        return service;
    }

    private static <T extends UserCredential> T signedIn(T credential) {
        credential.setUsername("ediscovery@stub.local");
        credential.setToken(UidUtils.getRandom());
        credential.setTokenExpiryDate(System.currentTimeMillis() + 3600_000L);
        return credential;
    }

    /** The credential signed in as the user at the Scheduler's Microsoft sign-in service, with the code the sign-in page hands on. */
    private static <T extends UserCredential> T signedIn(T credential, String user) throws java.io.IOException {
        MicrosoftOidcUserServiceClient microsoft = (MicrosoftOidcUserServiceClient) scheduler.getUserServiceResource().getUserServiceClient(microsoft());
        credential.setOidcTokenResponse(microsoft.getAuthCodeTokenResponse(GRAPH.authorizationCode(user), "verifier", proxy.url()));
        credential.setUsername(user);
        return credential;
    }

    /**
     * Runs a workflow of the operations (saved as a workflow file is saved) unattended, as the Engine program does with the
     * licence info it receives once the product licence is validated, with the Scheduler's URL and
     * the job's token as session parameters and the service as the job's third-party service.
     */
    private static WorkflowExecution run(ThirdPartyService service, Operation... operations) throws Exception {
        return run(null, service, operations);
    }

    private static WorkflowExecution run(Engine engine, ThirdPartyService service, Operation... operations) throws Exception {
        Parameters session = new Parameters();
        session.put(new StaticParameter("{scheduler_url}", proxy.url()));
        session.put(new StaticParameter("{job_bearer_token_protected}", "job-token"));
        if (service.getDefaultParameterName() != null) {
            // As the Scheduler hands a job its services
            session.put(new StaticParameter(service.getDefaultParameterName(), service.getId()));
        }
        // The Engine program's engine, here only the job it runs, and the job files directory of its Server
        com.ralravia.automate.workflow.core.execution.workflow.Engine job = (com.ralravia.automate.workflow.core.execution.workflow.Engine) Proxy.newProxyInstance(
                Engine.class.getClassLoader(), new Class<?>[] {com.ralravia.automate.workflow.core.execution.workflow.Engine.class},
                (proxied, method, args) -> method.getName().equals("getJobId") ? "job-1" : null);
        ExecutionContext executionContext = engine == null ? new ExecutionContext(null, null, null, null, null, false, session, job)
                : new ExecutionContext(null, null, null, licensed(engine.getUtilities()), engine.getVersion(), false, session, job);
        executionContext.setJobFilesDirectory(folder.resolve("job-files").toString());
        executionContext.licenceInfo = new LicenceInfo();
        executionContext.licenceInfo.setEditions(new HashSet<>());
        executionContext.licenceInfo.setModules(Set.of("WORKFLOW_ENGINE", "PURVIEW_COLLECTIONS", "PURVIEW_COLLECTIONS_ADVANCED", "PURVIEW_HOLD",
                "PURVIEW_CONVERSION_STANDARD", "GOOGLE_COLLECTIONS", "GOOGLE_HOLD", "VERITONE", "ECC_COLLECTIONS", "INVESTIGATE"));
        return EngineWorkflowRun.run(executionContext, () -> { }, Map.of(service.getId(), service), operations);
    }

    /** The utilities as an engine holding a licence (of one worker) hands them on. */
    private static Utilities licensed(Utilities utilities) {
        Licence licence = new Licence() {
            public String getDescription() { return "Test licence"; }
            public String getShortName() { return "test"; }
            public Integer getWorkers() { return 1; }
            public boolean isAudited() { return false; }
        };
        return (Utilities) Proxy.newProxyInstance(Utilities.class.getClassLoader(), new Class<?>[] {Utilities.class}, (proxied, method, args) -> {
            try {
                return method.getName().equals("getLicence") ? licence : method.invoke(utilities, args);
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    private static String read(ZipFile zip, java.util.zip.ZipEntry entry) {
        try {
            return new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    interface Starter<T> {
        T start() throws Exception;
    }

    private static <T> T start(Starter<T> starter) {
        try {
            return starter.start();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
