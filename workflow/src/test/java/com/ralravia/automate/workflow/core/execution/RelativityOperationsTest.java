package com.ralravia.automate.workflow.core.execution;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.ralravia.automate.stubs.relativity.RelativityStub;
import com.ralravia.automate.utils.licence.services.ThirdPartyLicense;
import com.ralravia.automate.utils.workflow.ExecutionState;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Workflows of Relativity operations run against the review platform stand-in. */
class RelativityOperationsTest {

    @TempDir
    Path temp;
    RelativityStub relativity;
    WorkflowTestSupport support;

    @BeforeEach
    void start() throws Exception {
        relativity = new RelativityStub(0);
        support = new WorkflowTestSupport(temp, "memo.txt", "quarterly budget", "note.txt", "an alpha note");
        support.licenceInfo.getModules().addAll(Set.of("RELATIVITY_REVIEW", "RELATIVITY_ADVANCED"));
        ThirdPartyLicense instance = new ThirdPartyLicense();
        instance.setId("127.0.0.1");
        instance.setThirdPartyProduct("RELATIVITY_REVIEW");
        support.licenceInfo.setThirdPartyLicenses(Set.of(instance));
    }

    @AfterEach
    void stop() {
        support.close();
        relativity.close();
    }

    private String connect() {
        return "<configureRelativityConnection><hostname>" + relativity.address() + "</hostname><endpointType>HTTP</endpointType>"
                + "<username>svc@example.com</username><password>secret</password></configureRelativityConnection>";
    }

    private static String workspace(String name, boolean create, String folderPath) {
        return "<setRelativityWorkspace><workspaceIdentifierType>NAME</workspaceIdentifierType><workspaceIdentifier>" + name + "</workspaceIdentifier>"
                + "<cloneIfNotExists>" + create + "</cloneIfNotExists><clonedWorkspaceName>" + name + "</clonedWorkspaceName>"
                + "<workspaceTemplate>New Case Template</workspaceTemplate>"
                + "<folderPath>" + folderPath + "</folderPath><createPathIfNotExists>true</createPathIfNotExists></setRelativityWorkspace>";
    }

    private void assertFinished() {
        assertEquals(ExecutionState.FINISHED, support.execution.getExecutionState(), support.execution.getExecutionLog());
    }

    private String parameter(String name) throws Exception {
        return support.execution.getExecutionContext().evalParameters(name, null);
    }

    private static List<String> values(List<JsonObject> objects, String field) {
        return objects.stream().map(o -> o.get(field).getAsString()).collect(Collectors.toList());
    }

    private List<String> names(long workspace, Object type) {
        return values(relativity.objects(workspace, type), "Name");
    }

    @Test
    void connectsAndSetsAnExistingWorkspaceWithItsFolder() throws Exception {
        long created = createWorkspace("Matter A");

        Path listing = Files.writeString(temp.resolve("folders.csv"), "Folder Path\nCustodian A/Email\nCustodian B\nCustodian A/Email\n");
        support.run(connect() + workspace("Matter A", false, "Loaded\\Batch 1")
                + "<createRelativityFolders><folderListingLocation>" + listing + "</folderListingLocation></createRelativityFolders>");

        assertFinished();
        assertEquals(created, Long.parseLong(parameter("{relativity_workspace_id}")));
        assertEquals("false", parameter("{relativity_workspace_created}"));
        String folderId = parameter("{relativity_folder_id}");
        List<JsonObject> folders = relativity.objects(created, 9);
        JsonObject folder = folders.stream().filter(f -> f.get("ArtifactID").getAsString().equals(folderId)).findFirst().orElseThrow();
        assertEquals("Batch 1", folder.get("Name").getAsString());
        assertEquals(6, folders.size(), folders.toString());
        JsonObject custodian = folders.stream().filter(f -> f.get("Name").getAsString().equals("Custodian A")).findFirst().orElseThrow();
        assertEquals(folderId, custodian.get("Parent").getAsString());
        JsonObject email = folders.stream().filter(f -> f.get("Name").getAsString().equals("Email")).findFirst().orElseThrow();
        assertEquals(custodian.get("ArtifactID"), email.get("Parent"));
    }

    @Test
    void aCustomClientVersionIsFoundAmongTheClientsInstalledUnderProgramFiles() throws Exception {
        support.run(connect().replace("</configureRelativityConnection>",
                "<useCustomClientVersion>true</useCustomClientVersion><customClientVersion>Latest</customClientVersion></configureRelativityConnection>"));
        assertFinished();
        assertEquals("Latest", parameter("{wfn_relativity_client_version}"));
    }

    /** Creates the client, matter and workspace, with the workflow's connection, and returns the workspace's id. */
    private long createWorkspace(String name) throws Exception {
        support.run(connect() + "<relativitySetClient><clientIdentifierType>NAME</clientIdentifierType><clientIdentifier>Client A</clientIdentifier>"
                + "<createClientIfNotExists>true</createClientIfNotExists><clientNumber>C-1</clientNumber></relativitySetClient>"
                + "<relativitySetMatter><matterIdentifierType>NAME</matterIdentifierType><matterIdentifier>Matter A</matterIdentifier>"
                + "<createMatterIfNotExists>true</createMatterIfNotExists><matterNumber>M-1</matterNumber></relativitySetMatter>" + workspace(name, true, ""));
        assertFinished();
        return Long.parseLong(parameter("{relativity_workspace_id}"));
    }

    @Test
    void legalExportLoadsTheProductionIntoTheWorkspaceAndAMetadataOverlayUpdatesIt() throws Exception {
        long workspace = createWorkspace("Review");

        support.run(connect() + workspace("Review", false, "Production 1")
                + "<addToProductionSet><scope>name:memo.txt OR name:note.txt</scope><productionSetName>Prod</productionSetName><documentIdPrefix>DOC</documentIdPrefix></addToProductionSet>"
                + "<legalExport><legalExportType>RELATIVITY</legalExportType><exportFolder>" + temp.resolve("export") + "</exportFolder></legalExport>");

        assertFinished();
        List<JsonObject> documents = relativity.objects(workspace, 10);
        assertEquals(List.of("DOC0000001", "DOC0000002"), values(documents, "Control Number"), documents.toString());
        assertEquals(List.of("memo.txt", "note.txt"), values(documents, "NAME"));
        assertEquals("Production 1", documents.get(0).getAsJsonObject("Folder").get("Name").getAsString());
        assertTrue(names(workspace, 14).containsAll(List.of("Control Number", "DOCID")), names(workspace, 14).toString());
        documents.get(0).addProperty("Mime Type", "edited in review");

        support.run(connect() + workspace("Review", false, "") + "<relativityMetadataOverlay><exportLocation>" + temp.resolve("overlay.dat")
                + "</exportLocation></relativityMetadataOverlay>");

        assertFinished();
        assertEquals(List.of("text/plain", "text/plain"), values(relativity.objects(workspace, 10), "Mime Type"));
        assertEquals(2, relativity.objects(workspace, 10).size());
    }

    @Test
    void aMappedLoadFileIsUploadedAndItsImagesOverlaid() throws Exception {
        long workspace = createWorkspace("Review");
        Path export = Files.createDirectories(temp.resolve("upload"));
        Files.writeString(export.resolve("loadfile.dat"), "\u00feDOCID\u00fe\u0014\u00feCUSTODIAN\u00fe\u0014\u00feHASH\u00fe\n"
                + "\u00feABC-1\u00fe\u0014\u00feSmith\u00fe\u0014\u00feaa\u00fe\n\u00feABC-2\u00fe\u0014\u00feJones\u00fe\u0014\u00febb\u00fe\n");
        Path mapping = Files.writeString(temp.resolve("mapping.json"), "{\"fieldList\":[{\"identifier\":true,\"loadfileColumn\":\"DOCID\",\"workspaceColumn\":\"Control Number\"},"
                + "{\"identifier\":false,\"loadfileColumn\":\"CUSTODIAN\",\"workspaceColumn\":\"Custodian\"}]}");
        Files.writeString(export.resolve("loadfile.opt"), "ABC-2,VOL1,IMAGES/ABC-2.tif,Y,,,2\nABC-2,VOL1,IMAGES/ABC-2_0002.tif,,,,\n");

        support.run(connect() + workspace("Review", false, "Uploads")
                + "<relativityLoadfileUpload><loadfileLocation>" + export + "</loadfileLocation><relativityMappingLocation>" + mapping + "</relativityMappingLocation></relativityLoadfileUpload>");
        assertFinished();
        List<JsonObject> documents = relativity.objects(workspace, 10);
        assertEquals(List.of("ABC-1", "ABC-2"), values(documents, "Control Number"));
        assertEquals(List.of("Smith", "Jones"), values(documents, "Custodian"));
        assertTrue(!documents.get(0).has("HASH"));
        String controlNumber = relativity.objects(workspace, 14).stream().filter(f -> f.get("Name").getAsString().equals("Control Number"))
                .findFirst().orElseThrow().get("ArtifactID").getAsString();

        support.run(connect() + workspace("Review", false, "")
                + "<relativityImagesOverlay><loadfileLocation>" + export + "</loadfileLocation><identityField>" + controlNumber + "</identityField></relativityImagesOverlay>");

        assertFinished();
        assertTrue(!documents.get(0).has("Has Images"));
        assertEquals("2", documents.get(1).get("Image Pages").getAsString());
    }

    @Test
    void aLoadFileTheImportProgramCannotReadIsReportedWithItsExitCode() throws Exception {
        createWorkspace("Review");
        Path export = Files.createDirectories(temp.resolve("upload"));
        // an ANSI load file: the import program stops on it with exit code 1 and no fatal-error line
        Files.writeString(export.resolve("loadfile.dat"), "\u00feDOCID\u00fe\n\u00feABC-1\u00fe\n", StandardCharsets.ISO_8859_1);

        support.run(connect() + workspace("Review", false, "Uploads")
                + "<relativityLoadfileUpload><loadfileLocation>" + export + "</loadfileLocation></relativityLoadfileUpload>");

        Set<String> warnings = support.execution.getWorkflow().getOperations().get(2).getWarningMessages();
        assertTrue(warnings.contains("Loading to Relativity encountered error code: 1"), warnings.toString());
    }

    /** Creates the workspace and loads the case's two documents into it with a legal export. */
    private long loadedWorkspace() throws Exception {
        createWorkspace("Review");
        support.run(connect() + workspace("Review", false, "")
                + "<addToProductionSet><scope>name:memo.txt OR name:note.txt</scope><productionSetName>Prod</productionSetName><documentIdPrefix>DOC</documentIdPrefix></addToProductionSet>"
                + "<legalExport><legalExportType>RELATIVITY</legalExportType><exportFolder>" + temp.resolve("export") + "</exportFolder></legalExport>");
        assertFinished();
        return Long.parseLong(parameter("{relativity_workspace_id}"));
    }

    @Test
    void aMetadataOverlayTagsTheItemsWhoseRowsFailedAndPublishesItsFolder() throws Exception {
        long workspace = loadedWorkspace();
        relativity.objects(workspace, 10).get(1).addProperty("Control Number", "DOC-RENUMBERED");
        Path overlay = Files.createDirectories(temp.resolve("overlay"));

        support.run(connect() + workspace("Review", false, "") + "<relativityMetadataOverlay><scope></scope><exportLocation>" + overlay
                + "</exportLocation></relativityMetadataOverlay>");

        assertFinished();
        assertEquals(List.of("note.txt"), support.names("tag:\"Automate|Failed Items|Metadata Overlay\""));
        assertEquals(overlay.toString(), parameter("{last_export_folder}"));
    }

    @Test
    void aSavedSearchFindsItsDocumentsAndAProductionOfItNumbersThem() throws Exception {
        long workspace = loadedWorkspace();
        String savedSearch = "com.ralravia.automate.workflow.core.execution.options.relativity.restv1.SavedSearch";
        String dataSource = "com.ralravia.automate.workflow.core.execution.options.relativity.restv1.ProductionDataSource";

        support.run(connect() + workspace("Review", false, "")
                + "<relativityCreateSavedSearch><savedSearches><" + savedSearch + "><searchContainer>Searches\\Memos</searchContainer><name>Memo</name>"
                + "<query>[NAME] is \"memo.txt\"</query><scope>WORKSPACE</scope><scopeFolder></scopeFolder><fields>Control Number</fields><sorts></sorts></" + savedSearch + ">"
                + "<" + savedSearch + "><searchContainer>Searches\\Memos</searchContainer><name>Unknown field</name>"
                + "<query>[Bogus] is \"x\"</query><scope>WORKSPACE</scope><scopeFolder></scopeFolder><fields>Control Number</fields><sorts></sorts></" + savedSearch + ">"
                + "</savedSearches></relativityCreateSavedSearch>"
                + "<relativityRunSavedSearch><runOptions>SINGLE</runOptions><savedSearchIdentifierType>NAME</savedSearchIdentifierType>"
                + "<savedSearchIdentifier>Memo</savedSearchIdentifier></relativityRunSavedSearch>"
                + "<relativityCreateProductionSet><name>Outgoing</name><createProductionFromCopy>false</createProductionFromCopy><productionDataSources><" + dataSource + "><name>Memos</name>"
                + "<savedSearchIdentifierType>NAME</savedSearchIdentifierType><savedSearchIdentifier>Memo</savedSearchIdentifier></" + dataSource + ">"
                + "</productionDataSources><numberingType>DOCUMENT_LEVEL</numberingType><numberingPrefix>OUT</numberingPrefix><numberingSuffix>-X</numberingSuffix>"
                + "<numberingStartNumber>1</numberingStartNumber><numberingDigits>4</numberingDigits></relativityCreateProductionSet>"
                + "<relativityRunProductionSet><productionSetIdentifierType>NAME</productionSetIdentifierType><productionSetIdentifier>Outgoing</productionSetIdentifier>"
                + "<runProductionSetActionType>STAGE_AND_RUN</runProductionSetActionType><waitForCompletion>true</waitForCompletion></relativityRunProductionSet>");

        assertFinished();
        assertTrue(parameter("{relativity_run_saved_search_results_json}").contains("\"Name\":\"Memo\",\"Hits\":1"), parameter("{relativity_run_saved_search_results_json}"));
        List<JsonObject> documents = relativity.objects(workspace, 10);
        assertEquals("OUT0001-X", documents.get(0).get("Bates Outgoing").getAsString());
        assertTrue(!documents.get(1).has("Bates Outgoing"));
        assertEquals(List.of("Review", "Searches", "Memos"), names(workspace, 4));
        // a query naming a field the workspace lacks is refused; the search is not created
        assertEquals(List.of("Memo"), names(workspace, 15));
    }

    @Test
    void aProductionSetNumberedWithoutASuffixIsCreated() throws Exception {
        long workspace = createWorkspace("Review");
        relativity.create(workspace, 15, "Memo");
        String dataSource = "com.ralravia.automate.workflow.core.execution.options.relativity.restv1.ProductionDataSource";

        support.run(connect() + workspace("Review", false, "")
                + "<relativityCreateProductionSet><name>Outgoing</name><createProductionFromCopy>false</createProductionFromCopy><productionDataSources><" + dataSource + "><name>Memos</name>"
                + "<savedSearchIdentifierType>NAME</savedSearchIdentifierType><savedSearchIdentifier>Memo</savedSearchIdentifier></" + dataSource + ">"
                + "</productionDataSources><numberingType>DOCUMENT_LEVEL</numberingType><numberingPrefix>OUT</numberingPrefix></relativityCreateProductionSet>");

        assertFinished();
        assertEquals(List.of("Outgoing"), names(workspace, 17));
    }

    private static String rows(String... cells) {
        StringBuilder rows = new StringBuilder("<object-array>");
        for (String cell : cells) {
            rows.append(cell == null ? "</object-array><object-array>" : "<string>" + cell + "</string>");
        }
        return rows.append("</object-array>").toString();
    }

    @Test
    void usersGroupsAndTheGroupsWorkspacePermissionsAreSet() throws Exception {
        createWorkspace("Review");
        Path permissions = temp.resolve("permissions.json");

        support.run(connect() + "<relativitySetClient><clientIdentifierType>NAME</clientIdentifierType><clientIdentifier>Client A</clientIdentifier></relativitySetClient>"
                + "<relativityCreateGroup><groupSettings>" + rows("Reviewers", "", "") + "</groupSettings></relativityCreateGroup>"
                + "<relativityCreateUsers><userIdentifierType>EMAIL</userIdentifierType><userIdentifier>admin@example.com</userIdentifier>"
                + "<userSettings>" + rows("jane@example.com", "Jane", "Doe", "", "", "") + "</userSettings></relativityCreateUsers>"
                + "<relativityManageGroupUsers><groupIdentifierType>NAME</groupIdentifierType><groupIdentifier>Reviewers</groupIdentifier>"
                + "<userIdentifierType>EMAIL</userIdentifierType><groupUserAction>ADD</groupUserAction><userSettings>" + rows("jane@example.com") + "</userSettings></relativityManageGroupUsers>"
                + workspace("Review", false, "")
                + "<relativityManageWorkspaceGroups><groupIdentifierType>NAME</groupIdentifierType><groupAction>ADD</groupAction>"
                + "<groupSettings>" + rows("Reviewers") + "</groupSettings></relativityManageWorkspaceGroups>"
                + "<relativityApplyWorkspaceGroupPermissions><groupIdentifierType>NAME</groupIdentifierType><groupIdentifier>Reviewers</groupIdentifier>"
                + "<permissionsJson>{\"ObjectPermissions\":[{\"Name\":\"Document\",\"ViewSelected\":true}]}</permissionsJson></relativityApplyWorkspaceGroupPermissions>"
                + "<relativityQueryWorkspaceGroupPermissions><groupIdentifierType>NAME</groupIdentifierType><groupIdentifier>Reviewers</groupIdentifier>"
                + "<permissionsOutputFile>" + permissions + "</permissionsOutputFile></relativityQueryWorkspaceGroupPermissions>");

        assertFinished();
        JsonObject group = relativity.objects(-1, 3).get(0);
        JsonObject jane = relativity.objects(-1, 2).stream().filter(u -> u.get("EmailAddress").getAsString().equals("jane@example.com")).findFirst().orElseThrow();
        assertEquals(jane.get("ArtifactID").getAsLong(), group.getAsJsonArray("Members").get(0).getAsLong());
        assertEquals("Client A", group.getAsJsonObject("Client").get("Name").getAsString());
        com.google.gson.JsonArray objectPermissions = com.google.gson.JsonParser.parseString(Files.readString(permissions)).getAsJsonObject().getAsJsonArray("ObjectPermissions");
        assertEquals("Document", objectPermissions.get(0).getAsJsonObject().get("Name").getAsString());
        assertTrue(objectPermissions.get(0).getAsJsonObject().get("ViewSelected").getAsBoolean());
        assertEquals("Folder", objectPermissions.get(1).getAsJsonObject().get("Name").getAsString());
        assertTrue(!objectPermissions.get(1).getAsJsonObject().get("ViewSelected").getAsBoolean());
    }

    @Test
    void imagingOcrAndIndexJobsRunOnTheWorkspacesDocuments() throws Exception {
        long workspace = loadedWorkspace();
        relativity.create(workspace, "Imaging Set", "All Images");
        relativity.create(workspace, "OCR Set", "All Text");
        relativity.create(workspace, 29, "Main Index").addProperty("Type", "dtSearch");

        support.run(connect() + workspace("Review", false, "")
                + "<relativityRunImagingSet><imagingSetIdentifierType>NAME</imagingSetIdentifierType><imagingSetIdentifier>All Images</imagingSetIdentifier>"
                + "<existingImagingJobAction>SKIP</existingImagingJobAction><waitForCompletion>true</waitForCompletion></relativityRunImagingSet>"
                + "<relativityRunOcrSet><ocrSetIdentifierType>NAME</ocrSetIdentifierType><ocrSetIdentifier>All Text</ocrSetIdentifier>"
                + "<existingOcrSetJobAction>SKIP</existingOcrSetJobAction><waitForCompletion>true</waitForCompletion></relativityRunOcrSet>"
                + "<relativityManageDtSearch><searchProviderIdentifierType>NAME</searchProviderIdentifierType><searchProviderIdentifier>Main Index</searchProviderIdentifier>"
                + "<relativityDtSearchAction>FULL</relativityDtSearchAction><waitForCompletion>true</waitForCompletion></relativityManageDtSearch>");

        assertFinished();
        List<JsonObject> documents = relativity.objects(workspace, 10);
        assertEquals(List.of("Yes", "Yes"), values(documents, "Has Images"));
        assertEquals(List.of("Recognized by All Text", "Recognized by All Text"), values(documents, "OCR Text"));
        assertEquals(2, relativity.objects(workspace, 29).get(0).get("Indexed").getAsInt());
    }

    @Test
    void aLibraryScriptIsAddedToTheWorkspaceAndRunWithItsInputs() throws Exception {
        long workspace = createWorkspace("Review");
        relativity.create(-1, 28, "Count Documents").addProperty("Body", "<script><input id='Field'/></script>");

        support.run(connect() + workspace("Review", false, "")
                + "<relativityAddScript><scriptIdentifier>Count Documents</scriptIdentifier></relativityAddScript>"
                + "<relativityRunScript><scriptIdentifier>Count Documents</scriptIdentifier><exportPath>" + temp.resolve("script.csv") + "</exportPath>"
                + "<parameterValues>" + rows("Field", "Control Number") + "</parameterValues></relativityRunScript>");

        assertFinished();
        JsonObject script = relativity.objects(workspace, 28).get(0);
        assertEquals("<script><input id='Field'/></script>", script.get("Body").getAsString());
        JsonObject run = relativity.objects(workspace, "Script Run Job").get(0);
        assertEquals("Completed", run.get("Status").getAsString());
        assertEquals("Control Number", run.getAsJsonArray("Inputs").get(0).getAsJsonObject().get("Value").getAsString());
    }

    @Test
    void theGenericApiCallHandsOnTheInstancesAnswer() throws Exception {
        support.run(connect() + "<relativityCallGenericApi><verb>POST</verb><endpoint>/Relativity.Rest/api/Relativity.ObjectManager/v1/workspace/-1/object/query</endpoint>"
                + "<bodyRaw>{\"request\":{\"ObjectType\":{\"ArtifactTypeID\":8},\"Fields\":[{\"Name\":\"Name\"}],\"Condition\":\"'Name' LIKE 'Template'\"},\"start\":1,\"length\":5}</bodyRaw>"
                + "</relativityCallGenericApi>");

        assertFinished();
        assertEquals("200", parameter("{relativity_call_api_response_code}"));
        JsonObject body = com.google.gson.JsonParser.parseString(support.execution.getExecutionContext().evalProtectedParameter("{relativity_call_api_response_body}")).getAsJsonObject();
        assertEquals(1, body.get("TotalCount").getAsInt());
        assertEquals("New Case Template", body.getAsJsonArray("Objects").get(0).getAsJsonObject().get("Values").getAsJsonArray().get(0).getAsString());
    }

    @Test
    void anUnknownWorkspaceStopsTheWorkflowAndCreatesNothing() throws Exception {
        support.run(connect() + workspace("No Such Matter", false, ""));

        assertEquals(ExecutionState.ERROR, support.execution.getExecutionState());
        assertEquals("Workspace does not exist: Name, No Such Matter", support.execution.getWorkflow().getOperations().get(1).getException().getMessage());
        assertEquals(List.of("New Case Template"), names(-1, 8));
    }
}
