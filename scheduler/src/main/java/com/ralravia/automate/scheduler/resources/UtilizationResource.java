/*
 * Serves HTTP endpoints that export stored utilization data as zipped JSON or CSV, import
 * utilization files uploaded as base64 zip or JSON, and let a user reassign inferred case/matter
 * pairings through an edited CSV. Exports gather every table through getUtilizationRecords and
 * stream a zip whose entries begin with a UTF-8 BOM; the anonymized variant encrypts sensitive
 * properties before serializing. Imports decode the upload, try it as a zip and then as raw text,
 * and pass the records to handleUtilizationRecords. That method links operation timings,
 * optionally sends the records to the licence session in shrinking batches, and writes them
 * through updateUtilizationRecords, which skips sessions that overlap stored operations. Uploads
 * are serialized by locking on the resource instance and report progress through the shared
 * statusMessage, which getStatistics reads without taking that lock; most endpoints assert module
 * licences and all check VIEW or MODIFY permissions before doing work.
 */
package com.ralravia.automate.scheduler.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.persistance.utilization.UtilizationDao;
import com.ralravia.automate.utils.api.automatelicense.FileContents;
import com.ralravia.automate.utils.api.internal.automatelicense.AutomateLicenceModel;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.api.response.TranslationResponseStatus;
import com.ralravia.automate.utils.general.CountingZipInputStream;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.FrequentLogUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.ResponseUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.Licence;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.licence.services.LicenceInfo;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.api.utilization.ImportResults;
import com.ralravia.automate.utils.models.internal.event.EventType;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;
import com.ralravia.automate.utils.utilization.Activity;
import com.ralravia.automate.utils.utilization.ActivityDetails;
import com.ralravia.automate.utils.utilization.ActivityType;
import com.ralravia.automate.utils.utilization.Client;
import com.ralravia.automate.utils.utilization.Collection;
import com.ralravia.automate.utils.utilization.CollectionTarget;
import com.ralravia.automate.utils.utilization.CustodianActivity;
import com.ralravia.automate.utils.utilization.CustodianNotice;
import com.ralravia.automate.utils.utilization.DataRepository;
import com.ralravia.automate.utils.utilization.DataSet;
import com.ralravia.automate.utils.utilization.Engine;
import com.ralravia.automate.utils.utilization.ExecutionProfile;
import com.ralravia.automate.utils.utilization.Job;
import com.ralravia.automate.utils.utilization.LegalHold;
import com.ralravia.automate.utils.utilization.Library;
import com.ralravia.automate.utils.utilization.License;
import com.ralravia.automate.utils.utilization.Matter;
import com.ralravia.automate.utils.utilization.MimeTypeVolume;
import com.ralravia.automate.utils.utilization.Notice;
import com.ralravia.automate.utils.utilization.NuixCase;
import com.ralravia.automate.utils.utilization.NuixCaseStat;
import com.ralravia.automate.utils.utilization.OperationSetting;
import com.ralravia.automate.utils.utilization.OperationType;
import com.ralravia.automate.utils.utilization.Organization;
import com.ralravia.automate.utils.utilization.RelativityWorkspace;
import com.ralravia.automate.utils.utilization.ResourcePool;
import com.ralravia.automate.utils.utilization.Server;
import com.ralravia.automate.utils.utilization.Session;
import com.ralravia.automate.utils.utilization.Transfer;
import com.ralravia.automate.utils.utilization.TransferVolume;
import com.ralravia.automate.utils.utilization.User;
import com.ralravia.automate.utils.utilization.UtilizationProperty;
import com.ralravia.automate.utils.utilization.UtilizationPropertyTiming;
import com.ralravia.automate.utils.utilization.UtilizationRecords;
import com.ralravia.automate.utils.utilization.Workflow;

import io.dropwizard.auth.Auth;
import io.dropwizard.auth.AuthenticationException;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.FilenameUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * JSON is the default request and response type for the class; the form-encoded POST endpoints and
 * the PUT uploads override or narrow that per method, and the export endpoints return a streamed
 * zip body built by ResponseUtils. A single instance serves all requests, so statusMessage and the
 * instance lock are shared by every concurrent caller.
 */
@Path("/v1/scheduler/resources/utilization")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class UtilizationResource {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(UtilizationResource.class);

    /**
     * Message bundle used to build the localized progress texts written into statusMessage, looked
     * up by keys such as UtilizationResource.Status.Loading, UtilizationResource.Status.Uploading
     * and UtilizationResource.Status.ParsingFile.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
    /**
     * Most collaborators are fetched through this reference at call time rather than cached in
     * fields: licence checks, the security policy, the DAO, the authenticator, the webhook worker
     * and the configuration. splitTrackUtilizationRecords instead reaches the licence session
     * through the static SchedulerApplication.getInstance().
     */
    private SchedulerApplication schedulerApplication;

    /**
     * Progress text exposed by getStatistics while an import runs. The upload endpoints and
     * updateUtilizationRecords overwrite it step by step, and every upload endpoint resets it to
     * an empty string in a finally block, which getStatistics then omits. The AtomicReference lets
     * a statistics request on another thread read the latest value without taking the instance
     * lock that the upload holds.
     */
    private AtomicReference<String> statusMessage = new AtomicReference<>();

    /**
     * When a startup export folder is configured, the export is queued on the scheduled executor
     * so construction returns immediately and the application can finish starting. The licence
     * checks run inside the task; an unlicensed module, a malformed path, or a write failure
     * throws, is logged once as an error, and the export is abandoned with no retry.
     */
    public UtilizationResource(SchedulerApplication schedulerApplication){
        this.schedulerApplication = schedulerApplication;

        final String startUpExportFolderPath = schedulerApplication.getConfiguration().getUtilizationExportOnStartUpFolderPath();
        // A null, empty or whitespace-only folder path disables the startup export entirely, so
        // nothing is submitted to the executor.
        if(startUpExportFolderPath != null && !startUpExportFolderPath.trim().isEmpty()){
            schedulerApplication.getScheduledExecutorService().submit(()->{
               try{
                   // Check license first
                   schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
                   // The same pair of modules, SCHEDULER_STANDARD and DASHBOARD, that the export
                   // endpoints require; the first failing assertion ends the task through the
                   // catch below.
                   schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);

                   // Path.of can throw InvalidPathException for a malformed configured string;
                   // that exception is caught by the surrounding handler like any other failure
                   // and only logged.
                   java.nio.file.Path exportFolderPath = java.nio.file.Path.of(startUpExportFolderPath);
                   exportOnStartUp(exportFolderPath);
               }
               catch (Exception e){
                   LOGGER.error("Error exporting utilization on start-up", e);
               }
            });
        }
    }

    /**
     * Writes one anonymized zip into the folder, creating the folder and any missing parents
     * first. The file name comes from getAnonymizedUtilizationFilename, so a later run that yields
     * the same name replaces the earlier file rather than adding a second one.
     */
    private void exportOnStartUp(java.nio.file.Path exportFolderPath) throws IOException {
        LOGGER.info("Writing utilization data to " + exportFolderPath);

        if(!Files.exists(exportFolderPath)){
            Files.createDirectories(exportFolderPath);
        }

        // Reached when the path already exists as a regular file: Files.exists returned true so
        // createDirectories was skipped, and the export stops here with only an error log and no
        // file written.
        if(!Files.isDirectory(exportFolderPath)){
            LOGGER.error("Utilization export folder path is not a directory, " + exportFolderPath);
            return;
        }

        String filename = getAnonymizedUtilizationFilename();
        java.nio.file.Path exportPath = exportFolderPath.resolve(filename);
        // CREATE together with TRUNCATE_EXISTING lets the write succeed whether or not the file is
        // already present, replacing any earlier content instead of appending. The try block
        // closes the file stream after writeAnonymizedUtilizationZip returns, even when it throws.
        try(OutputStream outputStream = Files.newOutputStream(exportPath, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE, StandardOpenOption.WRITE)){
            writeAnonymizedUtilizationZip(filename, outputStream);
        }

        LOGGER.info("Finished writing utilization data to " + exportFolderPath);
    }

    /**
     * Resolves the organization ID in three steps: the current licence info, then the JSON held in
     * the legacy licence's licenseInfo field, then a fresh random UID. When neither licence
     * carries an ID, each call returns a different random value, so a caller that needs one stable
     * ID across several uses must keep the result it got.
     */
    private String getOrgId(){
        String orgId = schedulerApplication.getAutomateLicenceResource().getRampivaLicence().getLicenceInfo().getOrganizationId();
        if(orgId == null){
            // Try and get it from the old license
            Licence legacyLicense = schedulerApplication.getAutomateLicenceResource().getRampivaLicence().getLegacyLicence();
            if(legacyLicense != null){
                try{
                    // A legacy licenseInfo string that cannot be parsed is logged as a warning and
                    // treated as absent, leaving orgId null so the random fallback below applies.
                    LicenceInfo licenceInfo = SerializationUtils.fromJson(legacyLicense.licenseInfo, LicenceInfo.class);
                    if(licenceInfo != null){
                        orgId = licenceInfo.getOrganizationId();
                    }
                }
                catch (Exception e){
                    LOGGER.warn("Cannot deserialize LicenseInfo", e);
                }
            }
        }
        if(orgId == null){
            orgId = UidUtils.getRandom();
        }
        return orgId;
    }

    /**
     * Same three-step lookup as getOrgId but for the organization name. When both licences lack a
     * name, a random UID is returned as the name, and that value then appears in the full and
     * inferred export file names and in the Organization record built by getUtilizationRecords.
     */
    private String getOrgName(){
        String orgName = schedulerApplication.getAutomateLicenceResource().getRampivaLicence().getLicenceInfo().getOrganizationName();
        if(orgName == null){
            // Try and get it from the old license
            Licence legacyLicense = schedulerApplication.getAutomateLicenceResource().getRampivaLicence().getLegacyLicence();
            if(legacyLicense != null){
                try{
                    LicenceInfo licenceInfo = SerializationUtils.fromJson(legacyLicense.licenseInfo, LicenceInfo.class);
                    if(licenceInfo != null){
                        orgName = licenceInfo.getOrganizationName();
                    }
                }
                catch (Exception e){
                    LOGGER.warn("Cannot deserialize LicenseInfo", e);
                }
            }
        }
        if(orgName == null){
            orgName = UidUtils.getRandom();
        }
        return orgName;
    }

    /**
     * Streams an anonymized zip of all utilization data. It asserts the SCHEDULER_STANDARD and
     * DASHBOARD licences, then requires VIEW on any of all clients, all client pools or resources,
     * and VIEW on utilization or resources; VIEW on resources alone therefore passes both gates.
     * The zip is produced lazily inside the StreamingOutput, so the database is read while the
     * response body is written, not when this method returns.
     */
    @Operation(tags = "Utilization",
            operationId = "ExportAnonymizedUtilization",
            summary = "Export anonymized utilization data",
            description = "Export the utilization data in an anonymized format",
            responses = {@ApiResponse(description = "The utilization data", content = @Content(schema = @Schema(implementation = String.class)))})
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/anonymized")
    public Response exportAnomymizedUtilisation ( @Auth @Parameter(hidden = true) BearerUser user ) {

        // Check module license
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // Check dashboard is licensed
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);

        // Check the user has permissions to manage all clients
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        // isAnyAllowed receives the whole set, so VIEW on any single one of these three scopes is
        // enough to pass this first gate.
        resourceIdentifiers.add( new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS ) );
        resourceIdentifiers.add( new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENT_POOLS ) );
        resourceIdentifiers.add( new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES ) );

        // On denial the attempt is logged with the user's string form and a FORBIDDEN response
        // carrying the userDoesNotHavePermissions translation key is returned, rather than an
        // exception being thrown.
        if ( !schedulerApplication.getSecurityPolicyUtil().isAnyAllowed( user.getIdentifiers(), resourceIdentifiers, Permission.VIEW ) ) {
            ExceptionUtils.logUserDoesNotHavePermissions( user.toString(), "" );
            return ExceptionUtils.toResponse( "userDoesNotHavePermissions", ( HashMap<String, String> ) null, Response.Status.FORBIDDEN );
        }

        // A fresh set is built because the second gate tests a different group of scopes; reusing
        // the first set would let a grant on all clients satisfy both gates.
        resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add( new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.UTILIZATION ) );
        resourceIdentifiers.add( new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES ) );

        if ( !schedulerApplication.getSecurityPolicyUtil().isAnyAllowed( user.getIdentifiers(), resourceIdentifiers, Permission.VIEW ) ) {
            ExceptionUtils.logUserDoesNotHavePermissions( user.toString(), "" );
            return ExceptionUtils.toResponse( "userDoesNotHavePermissions", ( HashMap<String, String> ) null, Response.Status.FORBIDDEN );
        }

        // The name is computed once, before streaming starts, so the download name handed to
        // buildStreamingOutputResponse and the JSON entry name inside the zip share the same date
        // and org ID even when getOrgId falls back to a random value.
        String filename = getAnonymizedUtilizationFilename();
        StreamingOutput stream = ( outputStream ) -> {
            writeAnonymizedUtilizationZip(filename, outputStream);
        };

        return ResponseUtils.buildStreamingOutputResponse(stream, filename);
    }

    /**
     * Builds a name of the form "Automate Utilization <date> - <short id>.zip" from the current
     * UTC time and the org ID passed through UidUtils.getShortId, so only the shortened form of
     * the ID appears in the file name.
     */
    private String getAnonymizedUtilizationFilename(){
        String orgId = UidUtils.getShortId(getOrgId());

        return "Automate Utilization " + FormattingUtils.dateTimeToInternationalDateString( DateTime.now( DateTimeZone.UTC ) ) + " - " + orgId + ".zip";
    }

    /**
     * Writes a single-entry zip whose entry holds a UTF-8 BOM followed by the JSON of all records,
     * after their sensitive properties have been encrypted. Compression level 1 trades size for
     * speed. Any exception is logged and rethrown so the caller sees the failure, and
     * try-with-resources closes the zip, which also closes the stream that was passed in.
     */
    private void writeAnonymizedUtilizationZip(String filename, OutputStream outputStream) throws IOException {
        LOGGER.info("Preparing anonymized utilization data");
        try ( ZipOutputStream zipOutputStream = new ZipOutputStream( new BufferedOutputStream( outputStream ), StandardCharsets.UTF_8 ) ) {
            zipOutputStream.setLevel( 1 );

            // FilenameUtils.getBaseName drops any folder part and the last extension, so a
            // download named "X - ab12.zip" yields the entry "X - ab12.json".
            ZipEntry zipEntry = new ZipEntry( FilenameUtils.getBaseName( filename ) + ".json" );
            zipOutputStream.putNextEntry( zipEntry );
            // The BOM is written immediately after putNextEntry so that it becomes the first bytes
            // of the entry's content, not bytes of the zip container itself.
            appendBOM( zipOutputStream );

            LOGGER.info("Getting utilization records");
            UtilizationRecords utilizationRecords = getUtilizationRecords();

            LOGGER.info("Anonymizing utilization records");
            // The return value is not used, so the serialized text below relies on this call
            // changing utilizationRecords itself; it must therefore run before toJson, otherwise
            // the unencrypted values would be written out.
            utilizationRecords.encryptSensitiveProperties(null, null, true);
            LOGGER.info("Serializing utilization records");
            String text = SerializationUtils.toJson( utilizationRecords );
            LOGGER.info("Zipping utilization records");
            zipOutputStream.write( text.getBytes( StandardCharsets.UTF_8 ) );
            zipOutputStream.closeEntry();
            // closeEntry finishes the entry's compressed data, and flush pushes buffered bytes
            // toward the response before the close at the end of the try block writes the zip's
            // central directory.
            zipOutputStream.flush();

            LOGGER.info("Finished preparing anonymized utilization data");
        }
        catch (Exception e){
            LOGGER.error("Error writing anonymized utilization zip to stream", e);
            throw e;
        }
    }

    /**
     * Anonymized utilization export for a user authenticated with a UI token.
     */
    @POST
    @Path( "/anonymized" )
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response getAnonymizedUtilizationStreams (
            @Context @Parameter(hidden = true) HttpServletRequest req,
            @FormParam( "token" ) String token)
            throws ParseException, AuthenticationException {

        // Only SCHEDULER_STANDARD is asserted before the form token is resolved; DASHBOARD and
        // both permission gates are applied by exportAnomymizedUtilisation once a user is found.
        // An empty Optional yields a bare FORBIDDEN with no entity, while an
        // AuthenticationException from the authenticator propagates to the framework.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        Optional<BearerUser> user = schedulerApplication.getBearerAuthenticator().authenticateWithUiToken( token, req );
        if ( user.isPresent() ) {
            return exportAnomymizedUtilisation( user.get() );
        }
        else{
            return Response.status( Response.Status.FORBIDDEN ).build();
        }
    }

    /**
     * Exports the same data as the anonymized endpoint but skips encryptSensitiveProperties, so
     * names are kept. Its first gate accepts VIEW on all clients or all client pools only; unlike
     * the anonymized export, resources does not count there, although the second gate still
     * accepts utilization or resources.
     */
    @Operation(tags = "Utilization",
            operationId = "ExportFullUtilization",
            summary = "Export Full Utilization",
            description = "Export the utilization data including object names",
            responses = {@ApiResponse(description = "The utilization data", content = @Content(schema = @Schema(implementation = String.class)))})
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/full")
    public Response exportFullUtilization ( @Auth @Parameter(hidden = true) BearerUser user ) {

        // Check module license
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // Check dashboard is licensed
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);

        // Check the user has permissions to manage all clients
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add( new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS ) );
        resourceIdentifiers.add( new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENT_POOLS ) );

        if ( !schedulerApplication.getSecurityPolicyUtil().isAnyAllowed( user.getIdentifiers(), resourceIdentifiers, Permission.VIEW ) ) {
            ExceptionUtils.logUserDoesNotHavePermissions( user.toString(), "" );
            return ExceptionUtils.toResponse( "userDoesNotHavePermissions", ( HashMap<String, String> ) null, Response.Status.FORBIDDEN );
        }

        resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add( new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.UTILIZATION ) );
        resourceIdentifiers.add( new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES ) );

        if ( !schedulerApplication.getSecurityPolicyUtil().isAnyAllowed( user.getIdentifiers(), resourceIdentifiers, Permission.VIEW ) ) {
            ExceptionUtils.logUserDoesNotHavePermissions( user.toString(), "" );
            return ExceptionUtils.toResponse( "userDoesNotHavePermissions", ( HashMap<String, String> ) null, Response.Status.FORBIDDEN );
        }

        String organizationName = getOrgName();
        String sanitizedOrganizationName = FormattingUtils.sanitizeFilename(organizationName);
        // The download name uses the sanitized organization name, for example "Automate
        // Utilization <date> - <sanitized name>.zip", so characters that sanitizeFilename handles
        // do not reach the response's file name.
        String fileName = "Automate Utilization " + FormattingUtils.dateTimeToInternationalDateString( DateTime.now( DateTimeZone.UTC ) ) + " - " + sanitizedOrganizationName + ".zip";

        // Everything inside this lambda runs when the framework writes the body, so
        // getUtilizationRecords queries the database at that point, and an exception raised there
        // propagates out of write after the response has started.
        StreamingOutput stream = ( outputStream ) -> {
            ZipOutputStream zipOutputStream = new ZipOutputStream( new BufferedOutputStream( outputStream ), StandardCharsets.UTF_8 );
            zipOutputStream.setLevel( 1 );

            // The entry name is built from the raw organization name rather than the sanitized
            // one, and the date is read again when streaming begins rather than reused from
            // fileName.
            ZipEntry zipEntry = new ZipEntry( "Automate Utilization " + FormattingUtils.dateTimeToInternationalDateString( DateTime.now( DateTimeZone.UTC ) ) + " - " + organizationName + ".json" );
            zipOutputStream.putNextEntry( zipEntry );
            appendBOM( zipOutputStream );

            UtilizationRecords utilizationRecords = getUtilizationRecords();
            String text = SerializationUtils.toJson( utilizationRecords );
            zipOutputStream.write( text.getBytes( StandardCharsets.UTF_8 ) );
            zipOutputStream.closeEntry();

            // close writes the zip's central directory and closes the response stream; without it
            // the client would receive an archive with no directory, which zip readers cannot
            // open.
            zipOutputStream.close();
        };
        return ResponseUtils.buildStreamingOutputResponse( stream, fileName );
    }

    /**
     * Finds cases whose matter was inferred. A matter qualifies when its client exists and the
     * client's name equals the matter's name, and a case is paired with such a matter when the
     * case name equals that matter name. Example: client "Alpha" owning matter "Alpha" plus a case
     * named "Alpha" gives one pair; a matter "Alpha" under client "Beta" gives none. Matters whose
     * client ID matches no client are ignored.
     */
    private Map<NuixCase,Matter> getInferredCaseMatters(){
        Map<NuixCase,Matter> results = new HashMap<>();

        List<Client> clients = schedulerApplication.getUtilizationDaoV2().getClients();
        Map<String, Client> clientsById = new HashMap<>();
        for(Client client : clients){
            clientsById.put(client.getClientId(), client);
        }

        Map<String,Matter> mattersWithSameNameAsClientsByName = new HashMap<>();
        List<Matter> matters = schedulerApplication.getUtilizationDaoV2().getMatters();
        for(Matter matter : matters){
            Client client = clientsById.get(matter.getClientId());
            if(client == null){
                continue;
            }

            if(client.getClientName() != null && client.getClientName().equals(matter.getMatterName())){
                // The map is keyed by name, so if two clients share a name and each owns a
                // same-named matter, the matter met later in list order replaces the earlier one
                // and only that one can be paired with a case.
                mattersWithSameNameAsClientsByName.put(matter.getMatterName(), matter);
            }
        }

        List<NuixCase> nuixCases = schedulerApplication.getUtilizationDaoV2().getNuixCases();
        for(NuixCase nuixCase : nuixCases){
            Matter matter = mattersWithSameNameAsClientsByName.get(nuixCase.getNuixCaseName());
            if(matter == null){
                continue;
            }
            // Cases whose name matches no qualifying matter are skipped; the result is keyed by
            // NuixCase objects, so later lookups depend on NuixCase's equals and hashCode.
            results.put(nuixCase, matter);
        }

        return results;
    }

    /**
     * Form-token variant of the inferred export. Only SCHEDULER_STANDARD is asserted here; the GET
     * overload it delegates to repeats that check and adds DASHBOARD and both permission gates. An
     * empty Optional yields a bare FORBIDDEN.
     */
    @POST
    @Path( "/inferred" )
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response getInferredUtilization(
            @Context @Parameter(hidden = true) HttpServletRequest req,
            @FormParam( "token" ) String token) throws ParseException, AuthenticationException {

        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        Optional<BearerUser> user = schedulerApplication.getBearerAuthenticator().authenticateWithUiToken( token, req );
        if ( user.isPresent() ) {
            return getInferredUtilization( user.get() );
        }
        else{
            return Response.status( Response.Status.FORBIDDEN ).build();
        }
    }

    /**
     * Streams a zip of CSV files describing inferred pairings: NuixCases.csv lists each inferred
     * case with the NUIX_CASES_HEADER columns, and AllMatters.csv lists every matter with its
     * client name. The PUT /inferred endpoint reads the cases file back and takes the matter ID
     * from its fourth column. The permission gates match those of the full export.
     */
    @GET
    @Path( "/inferred" )
    public Response getInferredUtilization(
            @Auth @Parameter(hidden = true) BearerUser user ) {

        // Check module license
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // Check dashboard is licensed
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);

        // Check the user has permissions to manage all clients
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add( new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS ) );
        resourceIdentifiers.add( new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENT_POOLS ) );

        if ( !schedulerApplication.getSecurityPolicyUtil().isAnyAllowed( user.getIdentifiers(), resourceIdentifiers, Permission.VIEW ) ) {
            ExceptionUtils.logUserDoesNotHavePermissions( user.toString(), "" );
            return ExceptionUtils.toResponse( "userDoesNotHavePermissions", ( HashMap<String, String> ) null, Response.Status.FORBIDDEN );
        }

        resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add( new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.UTILIZATION ) );
        resourceIdentifiers.add( new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES ) );

        if ( !schedulerApplication.getSecurityPolicyUtil().isAnyAllowed( user.getIdentifiers(), resourceIdentifiers, Permission.VIEW ) ) {
            ExceptionUtils.logUserDoesNotHavePermissions( user.toString(), "" );
            return ExceptionUtils.toResponse( "userDoesNotHavePermissions", ( HashMap<String, String> ) null, Response.Status.FORBIDDEN );
        }

        String organizationName = getOrgName();
        String sanitizedOrganizationName = FormattingUtils.sanitizeFilename(organizationName);
        // The zip name uses the sanitized organization name, while the entries inside use the
        // fixed names held in the constants at the end of the class.
        String fileName = "Inferred Utilization " + FormattingUtils.dateTimeToInternationalDateString( DateTime.now( DateTimeZone.UTC ) ) + " - " + sanitizedOrganizationName + ".zip";

        StreamingOutput stream = ( outputStream ) -> {
            ZipOutputStream zipOutputStream = new ZipOutputStream( new BufferedOutputStream( outputStream ), StandardCharsets.UTF_8 );
            zipOutputStream.setLevel( 1 );

            Map<NuixCase,Matter> inferredCaseMatters = getInferredCaseMatters();
            // There is no else branch: the ReadMe entry is added in front, and the NuixCases.csv
            // entry below is still written, containing only its header line in this case.
            if(inferredCaseMatters.size() == 0){
                ZipEntry zipEntry = new ZipEntry( README_TXT );
                zipOutputStream.putNextEntry( zipEntry );
                appendBOM( zipOutputStream );

                zipOutputStream.write("There are no Nuix Cases with inferred Client/Matters".getBytes(StandardCharsets.UTF_8));
                zipOutputStream.closeEntry();
            }

            // Write out Nuix Cases with inferred Client/Matter
            ZipEntry zipEntry = new ZipEntry( NUIX_CASES_CSV );
            zipOutputStream.putNextEntry( zipEntry );
            appendBOM( zipOutputStream );

            // Write out header columns
            StringBuffer sb = new StringBuffer();
            sb.append(NUIX_CASES_HEADER);
            sb.append("\n");

            // Write out each row
            for(Map.Entry<NuixCase, Matter> entry : inferredCaseMatters.entrySet()){
                NuixCase nuixCase = entry.getKey();
                Matter matter = entry.getValue();
                // Each row holds the CSV-encoded case name, location and ID, then a trailing comma
                // before the newline, leaving the fourth, Matter ID, column empty; the import
                // skips rows whose fourth column is still blank.
                sb.append(FormattingUtils.encodeForCsv(nuixCase.getNuixCaseName()));
                sb.append(",");
                sb.append(FormattingUtils.encodeForCsv(nuixCase.getNuixCaseLocation()));
                sb.append(",");
                sb.append(FormattingUtils.encodeForCsv(nuixCase.getNuixCaseId()));
                sb.append(",");
                sb.append("\n");
            }

            zipOutputStream.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            zipOutputStream.closeEntry();

            // Write out list of all Matters
            zipEntry = new ZipEntry( ALL_MATTERS_CSV );
            zipOutputStream.putNextEntry( zipEntry );
            appendBOM( zipOutputStream );

            // Write out header columns
            sb = new StringBuffer();
            sb.append(ALL_MATTERS_HEADER);
            sb.append("\n");

            // Cache clients for later
            List<Client> clients = schedulerApplication.getUtilizationDaoV2().getClients();
            Map<String, Client> clientsById = new HashMap<>();
            for(Client client : clients){
                clientsById.put(client.getClientId(), client);
            }

            // Write out each row
            List<Matter> matters = schedulerApplication.getUtilizationDaoV2().getMatters();
            for(Matter matter : matters){
                sb.append(FormattingUtils.encodeForCsv(matter.getMatterId()));
                sb.append(",");
                sb.append(FormattingUtils.encodeForCsv(matter.getMatterName()));
                sb.append(",");

                Client client = clientsById.get(matter.getClientId());
                // When a matter's client is missing, the third column is left empty but the row is
                // still written, so every matter appears in the file.
                if(client != null){
                    sb.append(FormattingUtils.encodeForCsv(client.getClientName()));
                }

                sb.append("\n");
            }

            zipOutputStream.write(sb.toString().getBytes(StandardCharsets.UTF_8));
            zipOutputStream.closeEntry();

            zipOutputStream.close();
        };
        return ResponseUtils.buildStreamingOutputResponse( stream, fileName );
    }

    /**
     * Returns a small JSON object holding the session count and, while an import is running, its
     * current progress text. The permission gates match those of the anonymized export. The method
     * is not synchronized, so it can run while an upload holds the instance lock and report that
     * upload's progress.
     */
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path( "/statistics" )
    public Response getStatistics( @Auth BearerUser user ) {

        // Check module license
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        // Check dashboard is licensed
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.DASHBOARD);

        // Check the user has permissions to manage all clients
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(
                new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS ) );
        resourceIdentifiers.add(
                new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENT_POOLS ) );
        resourceIdentifiers.add(
                new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES ) );

        if ( !schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(
                user.getIdentifiers(), resourceIdentifiers, Permission.VIEW ) ) {
            ExceptionUtils.logUserDoesNotHavePermissions( user.toString(), "" );
            return ExceptionUtils.toResponse( "userDoesNotHavePermissions", ( HashMap<String, String> ) null, Response.Status.FORBIDDEN );
        }

        resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add( new Identifier( IdentifierType.BUILTIN, BuiltInScopeIdentifiers.UTILIZATION ) );
        resourceIdentifiers.add( new Identifier( IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES ) );

        if ( !schedulerApplication.getSecurityPolicyUtil().isAnyAllowed( user.getIdentifiers(), resourceIdentifiers, Permission.VIEW ) ) {
            ExceptionUtils.logUserDoesNotHavePermissions( user.toString(), "" );
            return ExceptionUtils.toResponse( "userDoesNotHavePermissions", ( HashMap<String, String> ) null, Response.Status.FORBIDDEN );
        }

        // LinkedHashMap keeps insertion order, so sessionsCount precedes statusMessage in the
        // serialized JSON.
        Map<String, Object> statistics = new LinkedHashMap<>();

        Integer sessionCount = schedulerApplication.getUtilizationDaoV2().countSessions();
        statistics.put( "sessionsCount", sessionCount );

        if (statusMessage != null){
            String message = statusMessage.get();
            // An empty string, which each upload endpoint sets when it finishes, is left out, so
            // the statusMessage key appears only while progress text exists.
            if (message != null && !message.isEmpty()){
                statistics.put("statusMessage", message);
            }
        }

        return Response.status( Response.Status.OK ).type( MediaType.APPLICATION_JSON ).entity( statistics ).build();
    }

    /**
     * Full utilization export for a user authenticated with a UI token.
     */
    @POST
    @Path( "/full" )
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response getFullUtilizationStreams(
            @Context @Parameter(hidden = true) HttpServletRequest req,
            @FormParam( "token" ) String token) throws ParseException, AuthenticationException {

        // Only SCHEDULER_STANDARD is asserted before the form token is resolved;
        // exportFullUtilization repeats it and applies DASHBOARD and both permission gates to the
        // resolved user. An empty Optional yields a bare FORBIDDEN.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

        Optional<BearerUser> user = schedulerApplication.getBearerAuthenticator().authenticateWithUiToken( token, req );
        if ( user.isPresent() ) {
            return exportFullUtilization( user.get() );
        }
        else{
            return Response.status( Response.Status.FORBIDDEN ).build();
        }
    }

    /**
     * Imports a record set and modifies it in place: it fills each operation's next-event epoch
     * from the following operation in the same session, may raise session end epochs, and tags the
     * set PRE_RECORDED. When UTILIZATION_UPLOAD is licensed, the records are sent to the licence
     * session in batches before anything is written locally. It then writes through
     * updateUtilizationRecords and fires a UTILIZATION_LOADED_EXTERNAL webhook carrying the counts
     * and the username.
     */
    public ImportResults handleUtilizationRecords(UtilizationRecords utilizationRecords, String username){
        // Groups operations by session ID into TreeMaps keyed by execution position, so the pass
        // below visits each session's operations in position order. Two operations with the same
        // session and position collide, and only the one met later in the set's iteration order is
        // kept.
        Map<String, SortedMap<Integer, com.ralravia.automate.utils.utilization.Operation>> sessionsOperations = new HashMap<>();
        if(utilizationRecords.getOperations() != null){
            for(com.ralravia.automate.utils.utilization.Operation operation : utilizationRecords.getOperations()){
                String sessionId = operation.getSessionId();
                SortedMap<Integer, com.ralravia.automate.utils.utilization.Operation> sessionOperations = sessionsOperations.get(sessionId);
                if(sessionOperations == null){
                    sessionOperations = new TreeMap<>();
                    sessionsOperations.put(sessionId, sessionOperations);
                }
                sessionOperations.put(operation.getOperationExecutionPosition(), operation);
            }
        }

        if(utilizationRecords.getSessions() != null){
            for(Session session : utilizationRecords.getSessions()){
                com.ralravia.automate.utils.utilization.Operation lastOperation = null;
                // Sessions without operations are left untouched. For a session whose operations
                // sit at positions 1, 2 and 3 and start at 100, 200 and 300, operation 1's next
                // event becomes 200 and operation 2's becomes 300.
                Map<Integer, com.ralravia.automate.utils.utilization.Operation> sessionOperations = sessionsOperations.get(session.getSessionId());
                if(sessionOperations == null){
                    continue;
                }
                for(Map.Entry<Integer, com.ralravia.automate.utils.utilization.Operation> entry : sessionOperations.entrySet()){
                    com.ralravia.automate.utils.utilization.Operation operation = entry.getValue();
                    if(lastOperation != null){
                        lastOperation.setOperationNextEventEpoch(operation.getOperationStartEpoch());
                    }
                    lastOperation = operation;
                }
                // The last operation has no successor, so its next event becomes the largest of
                // its own end, any next-event value it already had, and the session end, and the
                // session end is then raised to that same value. Example: the last operation ends
                // at 350 with next event 0 and the session ends at 340, so both become 350.
                if(lastOperation != null){
                    long operationNextEventEpoch = Math.max(lastOperation.getOperationEndEpoch(), lastOperation.getOperationNextEventEpoch());
                    operationNextEventEpoch = Math.max(operationNextEventEpoch, session.getSessionEndEpoch());
                    lastOperation.setOperationNextEventEpoch(operationNextEventEpoch);
                    session.setSessionEndEpoch(operationNextEventEpoch);
                }
            }
        }

        LOGGER.info( "Updating utilization" );
        AtomicLong newRecords = new AtomicLong();
        AtomicLong existingRecords = new AtomicLong();

        // Mark as pre-recorded
        if(utilizationRecords.getProperties() == null){
            utilizationRecords.setProperties(new HashMap<>());
        }
        // Overwrites any TIMING property the uploaded file carried, so every import is labelled
        // PRE_RECORDED; this happens before the licence upload and the database write so both of
        // them see the tag.
        utilizationRecords.getProperties().put(UtilizationProperty.TIMING.name(), UtilizationPropertyTiming.PRE_RECORDED.name());

        // Split by 512 records
        if (schedulerApplication.getLicenceUtils().getModuleLicensed(ModuleType.UTILIZATION_UPLOAD)) {
            if (!splitTrackUtilizationRecords(utilizationRecords, 512)) {
                throw new IllegalStateException("Cannot track utilization records");
            }
        }

        // The counters are passed as AtomicLongs so updateUtilizationRecords can add to them in
        // place; ImportResults then takes the existing count first and the new count second.
        updateUtilizationRecords( utilizationRecords, newRecords, existingRecords );
        ImportResults importResults = new ImportResults( existingRecords.get(), newRecords.get() );
        // The webhook fires only after the local write returns normally; an exception from
        // updateUtilizationRecords skips it and propagates to the caller.
        schedulerApplication.getWebhookWorker().triggerEvent( EventType.Type.UTILIZATION_LOADED_EXTERNAL, importResults, username );

        return importResults;
    }

    /**
     * Wraps a single record set in a list so the recursive list overload can start its batch
     * upload at the given size.
     */
    private boolean splitTrackUtilizationRecords(UtilizationRecords utilizationRecords, int maxSize){
        List<UtilizationRecords> utilizationsRecords = new ArrayList<>();
        utilizationsRecords.add(utilizationRecords);
        return splitTrackUtilizationRecords(utilizationsRecords, maxSize);
    }

    /**
     * Split the records into units of at most maxSize and track each unit.
     * If a unit cannot be tracked, the split units are retried with half the size.
     */
    private boolean splitTrackUtilizationRecords(List<UtilizationRecords> utilizationsRecords, int maxSize){
        // On the first part that cannot be tracked, the method recurses with all parts of the
        // current set at half the size, and at size 1 a failure returns false. Example: a set of
        // 1000 records split at 512 gives two parts; if one part fails, those parts are split
        // again at 256, then 128 and so on down to 1 while failures continue.
        LOGGER.info( "Tracking utilizations records with max size " + maxSize );
        for(UtilizationRecords utilizationRecords : utilizationsRecords){
            List<UtilizationRecords> splitRecords = utilizationRecords.split(maxSize);
            for (UtilizationRecords splitRecord : splitRecords) {
                // First get the notes for logging
                String recordNotes = splitRecord.getId();
                if (splitRecord.getProperties() != null && splitRecord.getProperties().containsKey(UtilizationProperty.NOTES.name())){
                    recordNotes = splitRecord.getProperties().get(UtilizationProperty.NOTES.name());
                }
                statusMessage.set(iu.getFormattedString("UtilizationResource.Status.Uploading", recordNotes));
                boolean success = SchedulerApplication.getInstance().getAutomateLicenceResource().getLicenceSession().tryTrackUtilizationRecords(splitRecord, false);

                if (!success) {
                    // maxSize / 2 is integer division, giving the sequence 512, 256, 128, down to
                    // 2 and 1; at 1 the next failure ends the attempt with false, which
                    // handleUtilizationRecords turns into an IllegalStateException.
                    if (maxSize > 1) {
                        LOGGER.error("Cannot track utilization records, retrying with smaller size");
                        return splitTrackUtilizationRecords(splitRecords, maxSize / 2);
                    }
                    LOGGER.error("Cannot track utilization records");
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Imports an uploaded utilization file. The whole body runs under synchronized(this), so
     * uploads to this resource run one at a time, and the finally block outside the lock clears
     * statusMessage even when an exception escapes. MODIFY is required on all clients or all
     * client pools, and on resources or utilization. Unlike the rlsFile upload, the database may
     * already hold sessions.
     */
    @Operation(tags = "Utilization",
            operationId = "LoadExternalUtilization",
            summary = "Load External Utilization",
            description = "Load utilization data exported from an external system",
            responses = {@ApiResponse(description = "The load result", content = @Content(schema = @Schema(implementation = ImportResults.class)))})
    @SecurityRequirement(name = "Bearer_Token")
    @Path( "/file" )
    @PUT
    public Response uploadUtilizationFile (
            @Auth @Parameter(hidden = true) BearerUser user,
            @Parameter(description = "The utilization file") FileContents fileContentsModel){
        try {
            synchronized (this) {
                UtilizationDao utilization = schedulerApplication.getUtilizationDaoV2();

                // Check the user has permissions to manage clients
                Set<Identifier> resourceIdentifiers = new HashSet<>();
                resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
                resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENT_POOLS));

                if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
                    ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), "");
                    return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
                }

                resourceIdentifiers = new HashSet<>();
                resourceIdentifiers.add( new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES ) );
                resourceIdentifiers.add( new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.UTILIZATION ) );

                if ( !schedulerApplication.getSecurityPolicyUtil().isAnyAllowed( user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY ) ) {
                    ExceptionUtils.logUserDoesNotHavePermissions( user.toString(), "" );
                    return ExceptionUtils.toResponse( "userDoesNotHavePermissions", ( HashMap<String, String> ) null, Response.Status.FORBIDDEN );
                }

                // Get the base 64 encoded zip file from fileContentsModel and decode it
                UtilizationRecords utilizationRecords = null;
                String fileContents = fileContentsModel.getContents();
                // A content string that is not valid base64 makes the decoder throw
                // IllegalArgumentException; that happens outside both parse attempts below, so it
                // leaves the method instead of producing the invalidUtilizationData response.
                byte[] decodedFileContents = Base64.getDecoder().decode( fileContents );

                // Try to unzip the decoded zip file, only the first entry is read
                LOGGER.info("Attempting to parse file as zip");
                statusMessage.set(iu.getString("UtilizationResource.Status.ParsingFile"));
                ByteArrayInputStream bais = new ByteArrayInputStream( decodedFileContents );
                // Only the first entry is read, fully into memory in 32 KiB chunks. Bytes that are
                // not a zip make getNextEntry return null or throw, and either way
                // utilizationRecords stays null so the JSON fallback below runs.
                try (ZipInputStream zis = new CountingZipInputStream( bais )) {
                    byte[] buf = new byte[ 1024 * 32 ];
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                    ZipEntry entry = zis.getNextEntry();
                    if ( entry != null ) {
                        LOGGER.info("Detected file " + entry.getName() + " in zip");

                        int numRead;
                        while ( ( numRead = zis.read( buf ) ) >= 0 ) {
                            byteArrayOutputStream.write( buf, 0, numRead );
                        }

                        String jsonFileContents = byteArrayOutputStream.toString( StandardCharsets.UTF_8 );
                        utilizationRecords = SerializationUtils.fromJson( jsonFileContents, UtilizationRecords.class );
                    }
                } catch ( Exception e ) {
                    LOGGER.warn("Cannot parse file", e);
                }

                // If unzipping was not successful, try to deserialize the file as UtilizationRecords
                if ( utilizationRecords == null ) {
                    try {
                        LOGGER.info("Attempting to parse file as base64 encoded json");
                        String jsonFileContents = new String( decodedFileContents, StandardCharsets.UTF_8 );
                        jsonFileContents = stripBOM( jsonFileContents );

                        utilizationRecords = SerializationUtils.fromJson( jsonFileContents, UtilizationRecords.class );
                    }
                    catch ( Exception e ) {
                        LOGGER.warn("Cannot parse file", e);
                    }
                }

                // Both attempts failed or produced null; the client receives a 400 with the
                // invalidUtilizationData translation key, and nothing has been written to the
                // database at this point.
                if ( utilizationRecords == null ) {
                    LOGGER.error("Cannot decode file with any method");
                    return Response.status( Response.Status.BAD_REQUEST ).type( MediaType.APPLICATION_JSON_TYPE ).entity( new TranslationResponseStatus( "invalidUtilizationData", new HashMap<>() ) ).build();
                }

                // user.getName() is passed on to handleUtilizationRecords, which hands it to the
                // webhook as the user behind the import.
                ImportResults importResults = handleUtilizationRecords(utilizationRecords, user.getName());
                return Response.status( Response.Status.OK ).type( MediaType.APPLICATION_JSON_TYPE ).entity( importResults ).build();
            }
        }
        finally {
            statusMessage.set("");
        }
    }

    /**
     * Loads a file into a database that holds no sessions yet. It requires MODIFY on resources or
     * utilization and a UTILIZATION_UPLOAD licence, which also makes handleUtilizationRecords send
     * the records to the licence session. Parsing follows the same zip-then-JSON sequence as the
     * plain upload, under the same instance lock and with the same statusMessage reset.
     */
    @Operation(tags = "Utilization",
            operationId = "LoadUtilizationToRls",
            summary = "Load Utilization to RLS",
            description = "Load utilization data to RLS",
            responses = {@ApiResponse(description = "The load result", content = @Content(schema = @Schema(implementation = ImportResults.class)))})
    @SecurityRequirement(name = "Bearer_Token")
    @Path( "/rlsFile" )
    @PUT
    public Response uploadUtilizationFileRls (
            @Auth @Parameter(hidden = true) BearerUser user,
            @Parameter(description = "The utilization file") FileContents fileContentsModel){
        try {
            synchronized (this) {
                UtilizationDao utilization = schedulerApplication.getUtilizationDaoV2();

                // Check the user has permissions to modify utilization
                Set<Identifier> resourceIdentifiers = new HashSet<>();
                resourceIdentifiers.add( new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES ) );
                resourceIdentifiers.add( new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.UTILIZATION ) );

                if ( !schedulerApplication.getSecurityPolicyUtil().isAnyAllowed( user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY ) ) {
                    ExceptionUtils.logUserDoesNotHavePermissions( user.toString(), "" );
                    return ExceptionUtils.toResponse( "userDoesNotHavePermissions", ( HashMap<String, String> ) null, Response.Status.FORBIDDEN );
                }

                // Check module license
                schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.UTILIZATION_UPLOAD);

                // Check does not have utilization
                if (utilization.countSessions() == null || utilization.countSessions() > 0){
                    return ExceptionUtils.toResponse( "utilizationDatabaseAlreadyContainsSessions", ( HashMap<String, String> ) null, Response.Status.BAD_REQUEST );
                }

                // Get the base 64 encoded zip file from fileContentsModel and decode it
                UtilizationRecords utilizationRecords = null;
                String fileContents = fileContentsModel.getContents();
                byte[] decodedFileContents = Base64.getDecoder().decode( fileContents );

                // Try to unzip the decoded zip file, only the first entry is read
                LOGGER.info("Attempting to parse file as zip");
                statusMessage.set(iu.getString("UtilizationResource.Status.ParsingFile"));
                ByteArrayInputStream bais = new ByteArrayInputStream( decodedFileContents );
                try ( ZipInputStream zis = new CountingZipInputStream( bais ) ) {
                    byte[] buf = new byte[ 1024 * 32 ];
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                    ZipEntry entry = zis.getNextEntry();
                    if ( entry != null ) {
                        LOGGER.info("Detected file " + entry.getName() + " in zip");

                        int numRead;
                        while ( ( numRead = zis.read( buf ) ) >= 0 ) {
                            byteArrayOutputStream.write( buf, 0, numRead );
                        }

                        String jsonFileContents = byteArrayOutputStream.toString( StandardCharsets.UTF_8 );
                        utilizationRecords = SerializationUtils.fromJson( jsonFileContents, UtilizationRecords.class );
                    }
                } catch ( Exception e ) {
                    LOGGER.warn("Cannot parse file", e);
                }

                // If unzipping was not successful, try to deserialize the file as UtilizationRecords
                if ( utilizationRecords == null ) {
                    try {
                        LOGGER.info("Attempting to parse file as base64 encoded json");
                        String jsonFileContents = new String( decodedFileContents, StandardCharsets.UTF_8 );
                        jsonFileContents = stripBOM( jsonFileContents );

                        utilizationRecords = SerializationUtils.fromJson( jsonFileContents, UtilizationRecords.class );
                    }
                    catch ( Exception e ) {
                        LOGGER.warn("Cannot parse file", e);
                    }
                }

                if ( utilizationRecords == null ) {
                    LOGGER.error("Cannot decode file with any method");
                    return Response.status( Response.Status.BAD_REQUEST ).type( MediaType.APPLICATION_JSON_TYPE ).entity( new TranslationResponseStatus( "invalidUtilizationData", new HashMap<>() ) ).build();
                }

                // A session with only a random ID set is added before handleUtilizationRecords
                // runs, so from this point the guard above refuses further rlsFile uploads,
                // whether or not the import below succeeds.
                Session dummySession = new Session();
                dummySession.setSessionId(UidUtils.getRandom());
                utilization.addSession(dummySession);

                ImportResults importResults = handleUtilizationRecords(utilizationRecords, user.getName());
                return Response.status( Response.Status.OK ).type( MediaType.APPLICATION_JSON_TYPE ).entity( importResults ).build();
            }
        }
        finally {
            statusMessage.set("");
        }
    }

    /**
     * Applies a user-edited NuixCases.csv. The upload may be a zip whose first entry is named
     * exactly NuixCases.csv, or the CSV itself base64 encoded. It holds the instance lock like the
     * other uploads and requires MODIFY on all clients or all client pools and on resources or
     * utilization. The response reports the updated count as existing records and zero new
     * records.
     */
    @Path( "/inferred" )
    @PUT
    public Response updateInferredUtilization (
            @Auth @Parameter(hidden = true) BearerUser user,
            @Parameter(description = "The utilization file") FileContents fileContentsModel){
        try {
            synchronized (this) {
                Set<Identifier> resourceIdentifiers = new HashSet<>();
                resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
                resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENT_POOLS));

                if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
                    ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), "");
                    return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
                }

                resourceIdentifiers = new HashSet<>();
                resourceIdentifiers.add( new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES ) );
                resourceIdentifiers.add( new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.UTILIZATION ) );

                if ( !schedulerApplication.getSecurityPolicyUtil().isAnyAllowed( user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY ) ) {
                    ExceptionUtils.logUserDoesNotHavePermissions( user.toString(), "" );
                    return ExceptionUtils.toResponse( "userDoesNotHavePermissions", ( HashMap<String, String> ) null, Response.Status.FORBIDDEN );
                }

                // Get the base 64 encoded zip file from fileContentsModel and decode it
                Integer updateUtilizationRecords = null;
                String fileContents = fileContentsModel.getContents();
                byte[] decodedFileContents = Base64.getDecoder().decode( fileContents );

                // Only the first zip entry is read, and only used if it is the Nuix cases CSV
                LOGGER.info("Attempting to parse file as zip");
                statusMessage.set(iu.getString("UtilizationResource.Status.ParsingFile"));
                ByteArrayInputStream bais = new ByteArrayInputStream( decodedFileContents );
                try ( ZipInputStream zis = new CountingZipInputStream( bais ) ) {
                    byte[] buf = new byte[ 1024 * 32 ];
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                    ZipEntry entry = zis.getNextEntry();
                    if ( entry != null ) {
                        LOGGER.info("Detected file " + entry.getName() + " in zip");

                        int numRead;
                        while ( ( numRead = zis.read( buf ) ) >= 0 ) {
                            byteArrayOutputStream.write( buf, 0, numRead );
                        }

                        // A zip whose first entry has any other name is read but ignored, leaving
                        // the count null; the raw-CSV fallback then runs on the zip bytes, the
                        // header check fails there, and a 400 follows.
                        if(entry.getName().equals(NUIX_CASES_CSV)){
                            String csvFileContents = byteArrayOutputStream.toString( StandardCharsets.UTF_8.toString() );
                            csvFileContents = stripBOM( csvFileContents );
                            updateUtilizationRecords = updateInferredUtilization(csvFileContents);
                        }
                    }
                } catch ( Exception e ) {
                    LOGGER.warn("Cannot parse file", e);
                }

                // If unzipping was not successful, try to parse the file as CSV
                if ( updateUtilizationRecords == null ) {
                    try {
                        LOGGER.info("Attempting to parse file as base64 encoded csv");
                        String csvFileContents = new String( decodedFileContents, StandardCharsets.UTF_8 );
                        csvFileContents = stripBOM( csvFileContents );

                        updateUtilizationRecords = updateInferredUtilization(csvFileContents);
                    }
                    catch ( Exception e ) {
                        LOGGER.warn("Cannot parse file", e);
                    }
                }

                if ( updateUtilizationRecords == null ) {
                    LOGGER.error("Cannot decode file with any method");
                    return Response.status( Response.Status.BAD_REQUEST ).type( MediaType.APPLICATION_JSON_TYPE ).entity( new TranslationResponseStatus( "invalidInferredUtilizationData", new HashMap<>() ) ).build();
                }
                LOGGER.info( "Updating utilization" );
                // ImportResults takes the existing count first, so the number of updates is
                // reported there and the new-record count is 0.
                ImportResults importResults = new ImportResults( updateUtilizationRecords, 0 );
                schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.UTILIZATION_LOADED_EXTERNAL, importResults, user.getName() );
                return Response.status( Response.Status.OK ).type( MediaType.APPLICATION_JSON_TYPE ).entity( importResults ).build();
            }
        }
        finally {
            statusMessage.set("");
        }
    }

    private Integer updateInferredUtilization(String csvContent) throws IOException {
        Integer updatedRecords = 0;

        // The CSV is expected to have a header row with the following columns
        // Case Name, Case Location, Case GUID, Matter ID

        // All matters are queried from the database
        // As well as all Nuix cases with Client/Matters inferred on them.

        // If the Nuix Case ID matches an inferred Case, then we know what we are looking for
        // For each Nuix Case in the CSV, we try to find the Matter
        // From the Matter, we will have the Client ID
        // For the Client ID, we can find the Client, and delete
        // For the Matter ID, we can find the Matter, and delete
        // Also for the Matter ID, find all Jobs with the Matter ID
        // Down the chain from the Jobs, find all Nuix Cases associated with the Session that are not inferred.
        // If one Nuix Case not inferred is found, use it's Matter
        // Otherwise, set the Job's Matter to the Matter found in the CSV, for objects that have Matter ID
        // Update objects that need to be updated

        LOGGER.info("Attempting to update inferred utilization data");

        // The header must be the exact first characters, so the caller has to strip any BOM
        // beforehand. When the text is shorter than the header, substring throws
        // StringIndexOutOfBoundsException instead of the IOException; both callers catch
        // Exception, so either ends in a null count.
        if(!csvContent.startsWith(NUIX_CASES_HEADER)){
            throw new IOException("CSV does not start with expected content " + NUIX_CASES_HEADER + ". Instead, CSV starts with " + csvContent.substring(0, NUIX_CASES_HEADER.length()));
        }
        LOGGER.info("Header matches");

        LOGGER.info("Querying utilization data");

        // This will contain the inferred Cases for later processing
        // It is the Nuix Case and the Matter that is currently on the Nuix Case
        Map<NuixCase,Matter> inferredCaseMatters = getInferredCaseMatters();

        // This will be used so a Nuix Case may be found by Nuix Case ID
        Map<String,NuixCase> inferredCasesById = new HashMap<>();
        // Indexed by case ID because CSV rows carry the case GUID in their third column; two
        // inferred cases with the same ID leave only the one iterated last.
        for(NuixCase nuixCase : inferredCaseMatters.keySet()){
            inferredCasesById.put(nuixCase.getNuixCaseId(), nuixCase);
        }

        // This will be used to find Clients by ID
        List<Client> clients = schedulerApplication.getUtilizationDaoV2().getClients();
        Map<String,Client> clientsById = new HashMap<>();
        for(Client client : clients){
            clientsById.put(client.getClientId(), client);
        }

        // This will be used to find the orphaned Matter
        List<Matter> matters = schedulerApplication.getUtilizationDaoV2().getMatters();
        Map<String,Matter> mattersById = new HashMap<>();
        for(Matter matter : matters){
            mattersById.put(matter.getMatterId(), matter);
        }

        // This is used to track the new Matter of each Job, for updating Activities
        List<Job> jobsWithUnknownMatters = new ArrayList<>();
        Map<String,String> jobIdToNewMatterId = new HashMap<>();

        // This will be used to load by ID
        List<Job> jobs = schedulerApplication.getUtilizationDaoV2().getJobs();
        Map<String, Job> jobsById = new HashMap<>();
        Map<String, Set<Job>> jobsByMatterId = new HashMap<>();
        for(Job job : jobs){
            jobsById.put(job.getJobId(), job);

            String matterId = job.getMatterId();
            // A job counts as orphaned when its matter ID is null or matches no loaded matter,
            // since containsKey(null) is false unless some matter was stored under a null ID.
            if(!mattersById.containsKey(matterId)){
                jobsWithUnknownMatters.add(job);
            }

            // Grab the Job by it's Matter ID for later use
            if(matterId != null){
                Set<Job> jobList = jobsByMatterId.get(matterId);
                if(jobList == null){
                    jobList = new HashSet<>();
                    jobsByMatterId.put(matterId, jobList);
                }
                jobList.add(job);
            }
        }

        // Gather the sessions if we have jobs with unknown Matters
        // We have to do this to resolve the Job Matters
        Map<String, Session> allSessionsByIds = new HashMap<>();
        // All sessions are loaded only when some job is orphaned, because the resolution loop
        // below looks sessions up in this map and needs nothing otherwise.
        if(jobsWithUnknownMatters.size() > 0){
            List<Session> allSessions = schedulerApplication.getUtilizationDaoV2().getSessions();
            for(Session session : allSessions){
                allSessionsByIds.put(session.getSessionId(), session);
            }
        }

        // Resolve all jobs with orphaned matters
        for(Job job : jobsWithUnknownMatters){
            LOGGER.info("Handling orphaned job " + job.getJobId());

            String resolvedJobMatterId = null;

            // Load all Sessions on the Job
            List<Session> sessions = schedulerApplication.getUtilizationDaoV2().getJobSession(job.getJobId());

            Map<String,Session> jobSessionsById = new HashMap<>();
            Set<String> nuixCaseIds = new HashSet<>();

            // Get the Nuix Item Case IDs for each Session
            for(Session session : sessions){
                // Collects case IDs from all of the job's sessions; the set removes duplicates so
                // each case is examined only once.
                List<String> sessionNuixCaseIds = schedulerApplication.getUtilizationDaoV2().getSessionNuixCases(session.getSessionId());
                nuixCaseIds.addAll(sessionNuixCaseIds);
                jobSessionsById.put(session.getSessionId(), session);
            }

            // Load the Jobs for the Nuix Item Cases
            // Find the first non orphan Matter
            for(String nuixCaseId : nuixCaseIds){
                // The search stops at the first case that yields a known matter. nuixCaseIds is a
                // HashSet, so the order in which cases are tried is not fixed, and when several
                // candidate matters exist the one chosen can differ between runs.
                if(resolvedJobMatterId != null){
                    break;
                }

                List<String> sessionIds = schedulerApplication.getUtilizationDaoV2().getNuixCaseSessions(nuixCaseId);
                for(String sessionId : sessionIds){
                    // Sessions missing from allSessionsByIds and jobs missing from jobsById are
                    // skipped. A session can also lead back to this job or to another orphaned
                    // job; such a job's matter is not a known one, so the search moves on.
                    Session session = allSessionsByIds.get(sessionId);
                    if(session == null){
                        continue;
                    }

                    String jobId = session.getJobId();
                    Job sessionJob = jobsById.get(jobId);
                    if(sessionJob == null){
                        continue;
                    }

                    String jobMatterId = sessionJob.getMatterId();
                    if(mattersById.containsKey(jobMatterId)){
                        resolvedJobMatterId = jobMatterId;
                        LOGGER.info("Detected job matter " + jobMatterId);
                        break;
                    }
                }
            }

            // Switch Job
            if(resolvedJobMatterId != null){
                // The job's new matter is also recorded in jobIdToNewMatterId so its activities
                // are moved at the end; jobs with no resolvable matter keep their old ID and are
                // left out of the map.
                LOGGER.info("Switching job " + job.getJobId() + " matter from " + job.getMatterId() + " to " + resolvedJobMatterId);
                job.setMatterId(resolvedJobMatterId);
                jobIdToNewMatterId.put(job.getJobId(), resolvedJobMatterId);
                schedulerApplication.getUtilizationDaoV2().updateJob(job);
            }
        }

        // Load the CSV
        List<Object[]> csv = FileUtils.loadVariableColumnCsv(csvContent);
        // First line is header, skip it
        for(int i = 1; i < csv.size(); i++){
            LOGGER.info("Processing line " + i);

            Object[] line = csv.get(i);
            // Fewer than four cells means there is no Matter ID column, so the row is logged and
            // skipped rather than treated as an error.
            if(line.length < 4){
                LOGGER.info("Skipping line, columns: " + line.length);
                continue;
            }

            // Only the third and fourth cells are used, as the case ID and the chosen matter ID;
            // the name and location cells are ignored, and surrounding whitespace is trimmed from
            // both values.
            String caseId = line[2].toString().trim();
            String matterId = line[3].toString().trim();

            if(matterId.length() == 0){
                LOGGER.info("Skipping line, matter ID is blank");
                continue;
            }

            // Rows naming a case that is not currently inferred are skipped, as are rows whose
            // matter ID matches no loaded matter below.
            NuixCase nuixCase = inferredCasesById.get(caseId);
            if(nuixCase == null){
                LOGGER.info("Skipping line, cannot resolve Nuix case ID");
                continue;
            }

            Matter newMatter = mattersById.get(matterId);
            if(newMatter == null){
                LOGGER.info("Skipping line, cannot resolve matter ID " + matterId);
                continue;
            }

            // The inferred matter and its client are deleted first, then jobs move. Example: case
            // C is inferred to matter M1 under client K1 and the row picks M2; M1 and K1 are
            // deleted, every job on M1 is switched to M2, and those jobs are recorded in
            // jobIdToNewMatterId.
            Matter oldMatter = inferredCaseMatters.get(nuixCase);
            LOGGER.info("Deleting matter " + oldMatter.getMatterId());
            schedulerApplication.getUtilizationDaoV2().deleteMatter(oldMatter.getMatterId());
            LOGGER.info("Deleting client " + oldMatter.getClientId());
            schedulerApplication.getUtilizationDaoV2().deleteClient(oldMatter.getClientId());

            // Switch all Jobs' Matters
            Set<Job> caseJobs = jobsByMatterId.getOrDefault(oldMatter.getMatterId(), new HashSet<>());
            for(Job caseJob : caseJobs){
                LOGGER.info("Switching job " + caseJob.getJobId() + " matter from " + oldMatter.getMatterId() + " to " + newMatter.getMatterId());
                caseJob.setMatterId(newMatter.getMatterId());
                jobIdToNewMatterId.put(caseJob.getJobId(), newMatter.getMatterId());
                schedulerApplication.getUtilizationDaoV2().updateJob(caseJob);
            }

            updatedRecords++;
        }

        // Switch Activities Matters
        for(String jobId : jobIdToNewMatterId.keySet()){
            String newMatterId = jobIdToNewMatterId.get(jobId);
            updatedRecords += schedulerApplication.getUtilizationDaoV2().updateActivityMatterForJob(jobId, newMatterId);
        }

        return updatedRecords;
    }

    /*
        if one given Nuix item case is being processed by more than one Session within an overlapping time frame the corresponding Operation of the overlapping session should not be loaded.
     */
    public Set<Session> getOverlappingSessionIds(UtilizationRecords utilizationRecords){
        // Get the session map
        Map<String,Session> sessionMap = new HashMap<>();
        // Indexes the incoming sessions by ID so that operations, which carry only a session ID,
        // can be tied to their session objects.
        if(utilizationRecords.getSessions() != null){
            for(Session session : utilizationRecords.getSessions()){
                sessionMap.put(session.getSessionId(), session);
            }
        }

        // Map Nuix case to list of sessions
        Map<String,Set<Session>> nuixCaseSessions = new HashMap<>();
        Set<com.ralravia.automate.utils.utilization.Operation> operations = utilizationRecords.getOperations();
        if(operations != null){
            for(com.ralravia.automate.utils.utilization.Operation operation : operations){
                // Operations without a case ID never lead to an overlap. A case whose operations
                // reference only unknown sessions still gets an empty set, and thus still one
                // database query below.
                if(operation.getNuixCaseId() != null){
                    Set<Session> sessions = nuixCaseSessions.get(operation.getNuixCaseId());
                    if(sessions == null){
                        sessions = new HashSet<>();
                        nuixCaseSessions.put(operation.getNuixCaseId(), sessions);
                    }
                    Session session = sessionMap.get(operation.getSessionId());
                    if(session != null){
                        sessions.add(session);
                    }
                }
            }
        }

        // Now check for overlapping sessions
        UtilizationDao utilizationDao = schedulerApplication.getUtilizationDaoV2();
        // For each case in the upload, every operation already stored for that case is compared
        // with each incoming session that touched it.
        Set<Session> overlappingSessions = new HashSet<>();
            for(String nuixCaseId : nuixCaseSessions.keySet()){
                List<com.ralravia.automate.utils.utilization.Operation> nuixCaseOperations = utilizationDao.getOperationsWithNuixCase(nuixCaseId);

                for(Session session : nuixCaseSessions.get(nuixCaseId)){
                    for(com.ralravia.automate.utils.utilization.Operation operation : nuixCaseOperations){
                        // Start time or end time is inside the session start and end time
                        if((operation.getOperationStartEpoch() > session.getSessionStartEpoch() && operation.getOperationStartEpoch() < session.getSessionEndEpoch()) ||
                                (operation.getOperationEndEpoch() > session.getSessionStartEpoch() && operation.getOperationEndEpoch() < session.getSessionEndEpoch())){
                            // The bounds are strict, so an operation starting exactly at the
                            // session start or ending exactly at its end does not match. Example:
                            // session 100 to 200 against a stored operation 150 to 250 matches on
                            // the start; one from 200 to 300 does not. One match is enough, so the
                            // inner loop stops.
                            overlappingSessions.add(session);
                            LOGGER.info("Detected conflicting session " + session.getSessionId() + " in utilization database");
                            break;
                        }
                    }
                }
            }

        // The result holds Session objects; updateUtilizationRecords derives the session ID and
        // job ID sets it filters on from them.
        return overlappingSessions;
    }

    /**
     * Writes each record type to the DAO in a fixed order and counts written records as new. Jobs,
     * operations and sessions tied to overlapping sessions are left out. Most types use one
     * replace call per record; jobs, operations, sessions, case stats and activities are first
     * written as one batch and fall back to per-record calls when the batch throws. Some types use
     * add calls whose failures are swallowed per record, and only data sets count such failures as
     * existing.
     */
    private void updateUtilizationRecords( UtilizationRecords utilizationRecords, AtomicLong newRecordsCount, AtomicLong existingRecordsCount ) {
        UtilizationDao utilization = schedulerApplication.getUtilizationDaoV2();

        Set<Session> overlappingSessions = getOverlappingSessionIds(utilizationRecords);
        Set<String> overlappingSessionIds = new HashSet<>();
        Set<String> overlappingJobIds = new HashSet<>();
        for(Session session : overlappingSessions){
            overlappingSessionIds.add(session.getSessionId());
            // Job IDs are collected from the overlapping sessions so that whole jobs are skipped
            // below, while sessions and operations are filtered by session ID.
            overlappingJobIds.add(session.getJobId());
        }

        if ( utilizationRecords.getOrganizations() != null ) {
            FrequentLogUtils.resetInfo( "Loading " + utilizationRecords.getOrganizations().size() + " organizations" );
            for ( Organization record : utilizationRecords.getOrganizations() ) {
                // The progress text shows the counts as they stand before this record is written;
                // resetInfo is called once per type with a summary line, then info with the
                // progress text for every record.
                statusMessage.set(iu.getFormattedString("UtilizationResource.Status.Loading",
                        newRecordsCount.get(), existingRecordsCount.get()));
                FrequentLogUtils.info( statusMessage.get() );
                utilization.replaceOrganization( record );
                newRecordsCount.incrementAndGet();
            }
        }

        if ( utilizationRecords.getLicenses() != null ) {
            FrequentLogUtils.resetInfo( "Loading " + utilizationRecords.getLicenses().size() + " licenses" );
            for ( License record : utilizationRecords.getLicenses() ) {
                statusMessage.set(iu.getFormattedString("UtilizationResource.Status.Loading",
                        newRecordsCount.get(), existingRecordsCount.get()));
                FrequentLogUtils.info( statusMessage.get() );
                utilization.replaceLicense( record );
                newRecordsCount.incrementAndGet();
            }
        }

        if ( utilizationRecords.getClients() != null ) {
            FrequentLogUtils.resetInfo( "Loading " + utilizationRecords.getClients().size() + " clients" );
            for ( Client record : utilizationRecords.getClients() ) {
                statusMessage.set(iu.getFormattedString("UtilizationResource.Status.Loading",
                        newRecordsCount.get(), existingRecordsCount.get()));
                FrequentLogUtils.info( statusMessage.get() );
                utilization.replaceClient( record );
                newRecordsCount.incrementAndGet();
            }
        }

        if ( utilizationRecords.getDataRepositories() != null ) {
            FrequentLogUtils.resetInfo( "Loading " + utilizationRecords.getDataRepositories().size() + " data repositories" );
            for ( DataRepository record : utilizationRecords.getDataRepositories() ) {
                statusMessage.set(iu.getFormattedString("UtilizationResource.Status.Loading",
                        newRecordsCount.get(), existingRecordsCount.get()));
                FrequentLogUtils.info( statusMessage.get() );
                utilization.replaceDataRepository( record );
                newRecordsCount.incrementAndGet();
            }
        }

        if ( utilizationRecords.getDataSets() != null ) {
            FrequentLogUtils.resetInfo( "Loading " + utilizationRecords.getDataSets().size() + " data sets" );
            for ( DataSet record : utilizationRecords.getDataSets() ) {
                statusMessage.set(iu.getFormattedString("UtilizationResource.Status.Loading",
                        newRecordsCount.get(), existingRecordsCount.get()));
                try {
                    FrequentLogUtils.info( statusMessage.get() );
                    utilization.addDataSet( record );
                    newRecordsCount.incrementAndGet();
                }
                catch ( Exception e ) {
                    // Any exception from addDataSet counts the record as existing instead of
                    // failing the import, and this is the only type whose failures feed
                    // existingRecordsCount.
                    existingRecordsCount.incrementAndGet();
                }
            }
        }

        if ( utilizationRecords.getTransfers() != null ) {
            FrequentLogUtils.resetInfo( "Loading " + utilizationRecords.getTransfers().size() + " transfers" );
            // Failures from addTransfer, and from addTransferVolume below, are swallowed without
            // being counted, so such a record is reported as neither new nor existing.
            for ( Transfer record : utilizationRecords.getTransfers() ) {
                statusMessage.set(iu.getFormattedString("UtilizationResource.Status.Loading",
                        newRecordsCount.get(), existingRecordsCount.get()));
                try {
                    FrequentLogUtils.info( statusMessage.get() );
                    utilization.addTransfer( record );
                    newRecordsCount.incrementAndGet();
                }
                catch ( Exception e ) { }
            }
        }

        if ( utilizationRecords.getTransferVolumes() != null ) {
            FrequentLogUtils.resetInfo( "Loading " + utilizationRecords.getTransferVolumes().size() + " transfer volumes" );
            for ( TransferVolume record : utilizationRecords.getTransferVolumes() ) {
                statusMessage.set(iu.getFormattedString("UtilizationResource.Status.Loading",
                        newRecordsCount.get(), existingRecordsCount.get()));
                try {
                    FrequentLogUtils.info( statusMessage.get() );
                    utilization.addTransferVolume( record );
                    newRecordsCount.incrementAndGet();
                }
                catch ( Exception e ) { }
            }
        }

        if ( utilizationRecords.getEngines() != null ) {
            FrequentLogUtils.resetInfo( "Loading " + utilizationRecords.getEngines().size() + " engines" );
            for ( Engine record : utilizationRecords.getEngines() ) {
                statusMessage.set(iu.getFormattedString("UtilizationResource.Status.Loading",
                        newRecordsCount.get(), existingRecordsCount.get()));
                FrequentLogUtils.info( statusMessage.get() );
                utilization.replaceEngine( record );
                newRecordsCount.incrementAndGet();
            }
        }

        if ( utilizationRecords.getExecutionProfiles() != null ) {
            FrequentLogUtils.resetInfo( "Loading " + utilizationRecords.getExecutionProfiles().size() + " execution profiles" );
            for ( ExecutionProfile record : utilizationRecords.getExecutionProfiles() ) {
                statusMessage.set(iu.getFormattedString("UtilizationResource.Status.Loading",
                        newRecordsCount.get(), existingRecordsCount.get()));
                FrequentLogUtils.info( statusMessage.get() );
                utilization.replaceExecutionProfile( record );
                newRecordsCount.incrementAndGet();
            }
        }

        // Skipped jobs are only logged; they add nothing to either count.
        if(utilizationRecords.getJobs() != null){
            FrequentLogUtils.resetInfo( "Loading " + utilizationRecords.getJobs().size() + " jobs" );
            List<Job> jobs = new ArrayList<>();
            for(Job job : utilizationRecords.getJobs()){
                // Skip the job if there is an overlapping session
                if(overlappingJobIds.contains(job.getJobId())){
                    LOGGER.info("Skipping " + job.getJobId() + " due to overlapping session");
                    continue;
                }
                jobs.add(job);
            }

            // The batch path writes all jobs in one replaceJobs call, then collects a JOB_SETUP
            // activity for each job that has a submission epoch and writes them together. An
            // exception in any of these steps switches to the per-job loop below, which replaces
            // each job and tracks its setup activity through trackFinishedActivity.
            try{
                utilization.replaceJobs(jobs);
                newRecordsCount.addAndGet(jobs.size());

                List<Activity> allActivities = new ArrayList<>();
                for ( Job record : jobs ) {
                    // Create and add to the list of all JOB_SETUP activities that will be submitted at the end of all job processing
                    if(record.getJobSubmissionEpoch() != null){
                        ActivityDetails jobSetupActivity = new ActivityDetails();
                        jobSetupActivity.setStartEpoch(record.getJobSubmissionEpoch());
                        // The setup activity spans one epoch unit, from the submission epoch to
                        // one past it; a submission at 1000 gives start 1000 and last 1001.
                        jobSetupActivity.setLastEpoch(record.getJobSubmissionEpoch() + 1);
                        jobSetupActivity.setMatterId(record.getMatterId());
                        jobSetupActivity.setActivityType(ActivityType.JOB_SETUP);
                        jobSetupActivity.setUserId(record.getJobSubmittedByUserId());
                        jobSetupActivity.setActivityKey(record.getJobId());
                        // The method returns a list and every element of it is counted as a new
                        // record once the batch replace succeeds.
                        List<Activity> activities = schedulerApplication.getUserResource().getActivitiesFromActivityDetails(jobSetupActivity);
                        allActivities.addAll(activities);
                    }
                }

                // Replace all these activities at once
                utilization.replaceActivities(allActivities);
                newRecordsCount.addAndGet(allActivities.size());
            }
            catch (Exception e){
                LOGGER.warn("Cannot mass replace jobs, " + ExceptionUtils.getExceptionPrintableMessage(e));

                for ( Job record : jobs ) {
                    statusMessage.set(iu.getFormattedString("UtilizationResource.Status.Loading",
                            newRecordsCount.get(), existingRecordsCount.get()));
                    FrequentLogUtils.info( statusMessage.get() );
                    utilization.replaceJob( record );
                    newRecordsCount.incrementAndGet();

                    // Track the JOB_SETUP activity individually
                    if(record.getJobSubmissionEpoch() != null){
                        ActivityDetails jobSetupActivity = new ActivityDetails();
                        jobSetupActivity.setStartEpoch(record.getJobSubmissionEpoch());
                        jobSetupActivity.setLastEpoch(record.getJobSubmissionEpoch() + 1);
                        jobSetupActivity.setMatterId(record.getMatterId());
                        jobSetupActivity.setActivityType(ActivityType.JOB_SETUP);
                        jobSetupActivity.setUserId(record.getJobSubmittedByUserId());
                        jobSetupActivity.setActivityKey(record.getJobId());
                        // Uses the count that trackFinishedActivity returns, so only the
                        // activities it reports as added are counted as new.
                        int newActivitiesCount = schedulerApplication.getUserResource().trackFinishedActivity(jobSetupActivity, true);
                        newRecordsCount.addAndGet(newActivitiesCount);
                    }
                }
            }
        }

        if ( utilizationRecords.getLibraries() != null ) {
            FrequentLogUtils.resetInfo( "Loading " + utilizationRecords.getLibraries().size() + " libraries" );
            for ( Library record : utilizationRecords.getLibraries() ) {
                statusMessage.set(iu.getFormattedString("UtilizationResource.Status.Loading",
                        newRecordsCount.get(), existingRecordsCount.get()));
                FrequentLogUtils.info( statusMessage.get() );
                utilization.replaceLibrary( record );
                newRecordsCount.incrementAndGet();
            }
        }

        if ( utilizationRecords.getMatters() != null ) {
            FrequentLogUtils.resetInfo( "Loading " + utilizationRecords.getMatters().size() + " matters" );
            for ( Matter record : utilizationRecords.getMatters() ) {
                statusMessage.set(iu.getFormattedString("UtilizationResource.Status.Loading",
                        newRecordsCount.get(), existingRecordsCount.get()));
                FrequentLogUtils.info( statusMessage.get() );
                utilization.replaceMatter( record );
                newRecordsCount.incrementAndGet();
            }
        }

        if ( utilizationRecords.getNuixCases() != null ) {
            FrequentLogUtils.resetInfo( "Loading " + utilizationRecords.getNuixCases().size() + " Nuix cases" );
            for ( NuixCase record : utilizationRecords.getNuixCases() ) {
                statusMessage.set(iu.getFormattedString("UtilizationResource.Status.Loading",
                        newRecordsCount.get(), existingRecordsCount.get()));
                FrequentLogUtils.info( statusMessage.get() );
                utilization.replaceNuixCase( record );
                newRecordsCount.incrementAndGet();
            }
        }

        if (utilizationRecords.getRelativityWorkspaces() != null ){
            FrequentLogUtils.resetInfo( "Loading " + utilizationRecords.getRelativityWorkspaces().size() + " Relativity Workspaces" );
            for ( RelativityWorkspace record : utilizationRecords.getRelativityWorkspaces() ) {
                statusMessage.set(iu.getFormattedString("UtilizationResource.Status.Loading",
                        newRecordsCount.get(), existingRecordsCount.get()));
                FrequentLogUtils.info( statusMessage.get() );
                utilization.replaceRelativityWorkspace(record);
                newRecordsCount.incrementAndGet();
            }
        }

        // Per-session OCR volume totals gathered from the operations below and later copied onto
        // sessions whose volumeOcred is 0.
        Map<String,AtomicLong> sessionOcrVolumes = new HashMap<String, AtomicLong>();
        if ( utilizationRecords.getOperations() != null ) {
            FrequentLogUtils.resetInfo( "Loading " + utilizationRecords.getOperations().size() + " operations" );

            List<MimeTypeVolume> allMimeTypeVolumes = new ArrayList<>();
            List<OperationSetting> allOperationSettings = new ArrayList<>();

            // The list of operations to insert, must filter out any operations with overlapping session
            List<com.ralravia.automate.utils.utilization.Operation> operations = new ArrayList<>();
            for(com.ralravia.automate.utils.utilization.Operation record : utilizationRecords.getOperations()){
                // Skip the operation if there is an overlapping session
                if(overlappingSessionIds.contains(record.getSessionId())){
                    LOGGER.info("Skipping " + record.getOperationId() + " due to overlapping session");
                    continue;
                }
                operations.add(record);
            }

            for ( com.ralravia.automate.utils.utilization.Operation record : operations ) {

                // Calculate volume ocred from OCR operations
                String sessionId = record.getSessionId();
                // An operation counts as OCR when its type is OCR or its name contains "ocr" in
                // any letter case, so a custom operation named, for example, "Run OCR" is included
                // as well.
                if ( record.getOperationType().equals( OperationType.OCR ) || record.getOperationName().toLowerCase().contains( "ocr" ) ) {
                    AtomicLong previousOcrVolume = sessionOcrVolumes.get( sessionId );
                    if (previousOcrVolume == null){
                        previousOcrVolume = new AtomicLong(0);
                    }
                    sessionOcrVolumes.put( sessionId, previousOcrVolume );

                    // The volume comes from the per-MIME-type audited sizes when that list exists,
                    // otherwise from the operation's own audited size. Example: volumes of 10 and
                    // 30 add 40; no volume list and an audited size of 25 adds 25.
                    if ( record.getMimeTypeVolumes() != null ) {
                        for ( MimeTypeVolume mimeTypeVolume : record.getMimeTypeVolumes() ) {
                            previousOcrVolume.addAndGet( mimeTypeVolume.getAuditedSize() );
                        }
                    }
                    else {
                        previousOcrVolume.addAndGet( record.getAuditedSize() );
                    }
                }

                if ( record.getMimeTypeVolumes() != null ) {
                    allMimeTypeVolumes.addAll( record.getMimeTypeVolumes() );
                }

                if ( record.getOperationSettings() != null ) {
                    allOperationSettings.addAll( record.getOperationSettings() );
                }
            }

            // The batch writes operations, then all their MIME-type volumes, then all settings; if
            // any of the three calls throws, the fallback replaces each operation together with
            // its own volumes and settings one at a time.
            try{
                utilization.replaceOperations(operations);
                utilization.replaceMimeTypeVolumes(allMimeTypeVolumes);
                newRecordsCount.addAndGet(allMimeTypeVolumes.size());
                utilization.replaceOperationSettings(allOperationSettings);
                newRecordsCount.addAndGet(allOperationSettings.size());
            }
            catch (Exception e){
                LOGGER.warn("Cannot mass replace operations, " + ExceptionUtils.getExceptionPrintableMessage(e));

                for ( com.ralravia.automate.utils.utilization.Operation record : operations ) {
                    statusMessage.set(iu.getFormattedString("UtilizationResource.Status.Loading",
                            newRecordsCount.get(), existingRecordsCount.get()));
                    FrequentLogUtils.info( statusMessage.get() );
                    utilization.replaceOperation( record );
                    newRecordsCount.incrementAndGet();

                    List<MimeTypeVolume> mimeTypeVolumes = record.getMimeTypeVolumes();
                    if ( mimeTypeVolumes != null ) {
                        for ( MimeTypeVolume mimeTypeVolume : mimeTypeVolumes ) {
                            utilization.replaceMimeTypeVolume( mimeTypeVolume );
                        }
                    }

                    List<OperationSetting> operationSettings = record.getOperationSettings();
                    if ( operationSettings != null ) {
                        for ( OperationSetting operationSetting : operationSettings ) {
                            utilization.replaceOperationSettings( operationSetting );
                        }
                    }
                }
            }
        }

        if ( utilizationRecords.getResourcePools() != null ) {
            FrequentLogUtils.resetInfo( "Loading " + utilizationRecords.getResourcePools().size() + " resource pools" );
            for ( ResourcePool record : utilizationRecords.getResourcePools() ) {
                statusMessage.set(iu.getFormattedString("UtilizationResource.Status.Loading",
                        newRecordsCount.get(), existingRecordsCount.get()));
                FrequentLogUtils.info( statusMessage.get() );
                utilization.replaceResourcePool( record );
                newRecordsCount.incrementAndGet();
            }
        }

        if ( utilizationRecords.getServers() != null ) {
            FrequentLogUtils.resetInfo( "Loading " + utilizationRecords.getServers().size() + " servers" );
            for ( Server record : utilizationRecords.getServers() ) {
                statusMessage.set(iu.getFormattedString("UtilizationResource.Status.Loading",
                        newRecordsCount.get(), existingRecordsCount.get()));
                FrequentLogUtils.info( statusMessage.get() );
                utilization.replaceServer( record );
                newRecordsCount.incrementAndGet();
            }
        }

        if ( utilizationRecords.getSessions() != null ) {
            FrequentLogUtils.resetInfo( "Loading " + utilizationRecords.getSessions().size() + " sessions" );
            List<Session> sessions = new ArrayList<>();
            for(Session record : utilizationRecords.getSessions()){
                // Skip the session if there is an overlapping session
                if(overlappingSessionIds.contains(record.getSessionId())){
                    LOGGER.info("Skipping " + record.getSessionId() + " due to overlapping session");
                    continue;
                }

                // set ocr details
                if (record.getVolumeOcred() == 0 && sessionOcrVolumes.containsKey( record.getSessionId() ) ) {
                    record.setVolumeOcred( sessionOcrVolumes.get( record.getSessionId() ).get() );
                }
                sessions.add(record);
            }

            try{
                // The sessions written here already carry the end epochs raised by
                // handleUtilizationRecords and the OCR volumes filled in above.
                utilization.replaceSessions(sessions);
                newRecordsCount.addAndGet(sessions.size());
            }
            catch (Exception e){
                LOGGER.warn("Cannot mass replace sessions, " + ExceptionUtils.getExceptionPrintableMessage(e));

                for ( Session record : sessions ) {
                    statusMessage.set(iu.getFormattedString("UtilizationResource.Status.Loading",
                            newRecordsCount.get(), existingRecordsCount.get()));
                    FrequentLogUtils.info( statusMessage.get() );
                    utilization.replaceSession( record );
                    newRecordsCount.incrementAndGet();
                }
            }
        }

        if ( utilizationRecords.getWorkflows() != null ) {
            FrequentLogUtils.resetInfo( "Loading " + utilizationRecords.getWorkflows().size() + " workflows" );
            for ( Workflow record : utilizationRecords.getWorkflows() ) {
                statusMessage.set(iu.getFormattedString("UtilizationResource.Status.Loading",
                        newRecordsCount.get(), existingRecordsCount.get()));
                FrequentLogUtils.info( statusMessage.get() );
                utilization.replaceWorkflow( record );
                newRecordsCount.incrementAndGet();
            }
        }

        if ( utilizationRecords.getUsers() != null ) {
            FrequentLogUtils.resetInfo( "Loading " + utilizationRecords.getUsers().size() + " users" );
            for ( User record : utilizationRecords.getUsers() ) {
                statusMessage.set(iu.getFormattedString("UtilizationResource.Status.Loading",
                        newRecordsCount.get(), existingRecordsCount.get()));
                FrequentLogUtils.info( statusMessage.get() );
                utilization.replaceUser( record );
                newRecordsCount.incrementAndGet();
            }
        }

        if ( utilizationRecords.getNuixCaseStats() != null ) {
            FrequentLogUtils.resetInfo( "Loading " + utilizationRecords.getNuixCaseStats().size() + " Nuix case stats" );
            try{
                // The case stats collection is passed to the DAO as given, without filtering for
                // overlapping sessions.
                utilization.replaceNuixCaseStats(utilizationRecords.getNuixCaseStats());
                newRecordsCount.addAndGet(utilizationRecords.getNuixCaseStats().size());
            }
            catch (Exception e){
                LOGGER.warn("Cannot mass replace Nuix case stats, " + ExceptionUtils.getExceptionPrintableMessage(e));

                for ( NuixCaseStat record : utilizationRecords.getNuixCaseStats() ) {
                    statusMessage.set(iu.getFormattedString("UtilizationResource.Status.Loading",
                            newRecordsCount.get(), existingRecordsCount.get()));
                    FrequentLogUtils.info( statusMessage.get() );
                    utilization.replaceNuixCaseStat( record );
                    newRecordsCount.incrementAndGet();
                }
            }
        }

        if ( utilizationRecords.getActivities() != null ) {
            FrequentLogUtils.resetInfo( "Loading " + utilizationRecords.getActivities().size() + " activities" );
            try{
                List<Activity> activities = new ArrayList<>();
                // The activities are copied into a list because replaceActivities takes a List; in
                // the fallback, failures from addActivity are swallowed and not counted.
                activities.addAll(utilizationRecords.getActivities());
                utilization.replaceActivities(activities);
                newRecordsCount.addAndGet(activities.size());
            }
            catch (Exception e){
                LOGGER.warn("Cannot mass replace activities, " + ExceptionUtils.getExceptionPrintableMessage(e));

                for ( Activity activity : utilizationRecords.getActivities() ) {
                    statusMessage.set(iu.getFormattedString("UtilizationResource.Status.Loading",
                            newRecordsCount.get(), existingRecordsCount.get()));
                    try {
                        FrequentLogUtils.info( statusMessage.get() );
                        utilization.addActivity( activity );
                        newRecordsCount.incrementAndGet();
                    }
                    catch ( Exception e1 ) {

                    }
                }
            }
        }

        if ( utilizationRecords.getCollections() != null ) {
            FrequentLogUtils.resetInfo( "Loading " + utilizationRecords.getCollections().size() + " collections" );
            for ( Collection record : utilizationRecords.getCollections() ) {
                statusMessage.set(iu.getFormattedString("UtilizationResource.Status.Loading",
                        newRecordsCount.get(), existingRecordsCount.get()));
                FrequentLogUtils.info( statusMessage.get() );
                utilization.replaceCollection( record );
                newRecordsCount.incrementAndGet();
            }
        }

        if ( utilizationRecords.getCollectionTargets() != null ) {
            FrequentLogUtils.resetInfo( "Loading " + utilizationRecords.getCollectionTargets().size() + " collection targets" );
            for ( CollectionTarget record : utilizationRecords.getCollectionTargets() ) {
                statusMessage.set(iu.getFormattedString("UtilizationResource.Status.Loading",
                        newRecordsCount.get(), existingRecordsCount.get()));
                FrequentLogUtils.info( statusMessage.get() );
                utilization.replaceCollectionTarget( record );
                newRecordsCount.incrementAndGet();
            }
        }

        if ( utilizationRecords.getLegalHolds() != null ) {
            FrequentLogUtils.resetInfo( "Loading " + utilizationRecords.getLegalHolds().size() + " legal holds" );
            for ( LegalHold record : utilizationRecords.getLegalHolds() ) {
                statusMessage.set(iu.getFormattedString("UtilizationResource.Status.Loading",
                        newRecordsCount.get(), existingRecordsCount.get()));
                FrequentLogUtils.info( statusMessage.get() );
                utilization.replaceLegalHold( record );
                newRecordsCount.incrementAndGet();
            }
        }

        if ( utilizationRecords.getNotices() != null ) {
            FrequentLogUtils.resetInfo( "Loading " + utilizationRecords.getNotices().size() + " notices" );
            for ( Notice record : utilizationRecords.getNotices() ) {
                statusMessage.set(iu.getFormattedString("UtilizationResource.Status.Loading",
                        newRecordsCount.get(), existingRecordsCount.get()));
                try {
                    FrequentLogUtils.info( statusMessage.get() );
                    // Failures from addNotice, and from addCustodianActivity below, are swallowed
                    // and counted nowhere, while the remaining legal-hold types use replace calls.
                    utilization.addNotice( record );
                    newRecordsCount.incrementAndGet();
                }
                catch ( Exception e ) {

                }
            }
        }

        if ( utilizationRecords.getCustodianNotices() != null ) {
            FrequentLogUtils.resetInfo( "Loading " + utilizationRecords.getCustodianNotices().size() + " custodian notices" );
            for ( CustodianNotice record : utilizationRecords.getCustodianNotices() ) {
                statusMessage.set(iu.getFormattedString("UtilizationResource.Status.Loading",
                        newRecordsCount.get(), existingRecordsCount.get()));
                FrequentLogUtils.info( statusMessage.get() );
                utilization.replaceCustodianNotice( record );
                newRecordsCount.incrementAndGet();
            }
        }

        if ( utilizationRecords.getCustodianActivities() != null ) {
            FrequentLogUtils.resetInfo( "Loading " + utilizationRecords.getCustodianActivities().size() + " custodian activities" );
            for ( CustodianActivity record : utilizationRecords.getCustodianActivities() ) {
                statusMessage.set(iu.getFormattedString("UtilizationResource.Status.Loading",
                        newRecordsCount.get(), existingRecordsCount.get()));
                try {
                    FrequentLogUtils.info( statusMessage.get() );
                    utilization.addCustodianActivity( record );
                    newRecordsCount.incrementAndGet();
                }
                catch ( Exception e ) {

                }
            }
        }
    }

    /**
     * Loads every utilization table into a fresh UtilizationRecords with a random ID, attaches
     * MIME-type volumes and operation settings to their operations by operation ID, stamps every
     * session with the current licence ID, and adds one License and one Organization describing
     * the current licence. Most lists are copied into HashSets, so rows that compare equal under
     * their type's equals collapse into one.
     */
    private UtilizationRecords getUtilizationRecords() {
        UtilizationDao utilization = schedulerApplication.getUtilizationDaoV2();
        UtilizationRecords utilizationRecords = new UtilizationRecords();
        utilizationRecords.setId( UidUtils.getRandom() );
        utilizationRecords.setClients( new HashSet<>( utilization.getClients() ) );
        utilizationRecords.setDataRepositories( new HashSet<>( utilization.getDataRepositories() ) );
        utilizationRecords.setDataSets( new HashSet<>( utilization.getDataSets() ) );
        utilizationRecords.setTransfers( new HashSet<>( utilization.getTransfers() ) );
        utilizationRecords.setTransferVolumes( new HashSet<>( utilization.getTransferVolumes() ) );
        utilizationRecords.setEngines( new HashSet<>( utilization.getEngines() ) );
        utilizationRecords.setExecutionProfiles( new HashSet<>( utilization.getExecutionProfiles() ) );
        utilizationRecords.setJobs( new HashSet<>( utilization.getJobs() ) );
        utilizationRecords.setLibraries( new HashSet<>( utilization.getLibraries() ) );
        utilizationRecords.setMatters( new HashSet<>( utilization.getMatters() ) );
        utilizationRecords.setNuixCases( new HashSet<>( utilization.getNuixCases() ) );

        utilizationRecords.setCollections( new HashSet<>( utilization.getCollections() ) );
        utilizationRecords.setCollectionTargets( new HashSet<>( utilization.getCollectionTargets() ) );
        utilizationRecords.setLegalHolds( new HashSet<>( utilization.getLegalHolds() ) );
        utilizationRecords.setNotices( new HashSet<>( utilization.getNotices() ) );
        utilizationRecords.setCustodianNotices( new HashSet<>( utilization.getCustodianNotices() ) );
        utilizationRecords.setCustodianActivities( new HashSet<>( utilization.getCustodianActivities() ) );
        utilizationRecords.setRelativityWorkspaces( new HashSet<>( utilization.getRelativityWorkspaces() ) );

        Map<String,com.ralravia.automate.utils.utilization.Operation> operations = new HashMap<>();

        // Operations are indexed by ID so their children can be attached; volumes and settings
        // whose operation ID matches no operation are dropped from the export.
        List<com.ralravia.automate.utils.utilization.Operation> utilizationOperations = utilization.getOperations();
        if ( utilizationOperations != null ) {
            for ( com.ralravia.automate.utils.utilization.Operation operation : utilizationOperations ) {
                operations.put( operation.getOperationId(), operation );
            }
        }

        List<MimeTypeVolume> mimeTypeVolumes = utilization.getMimeTypeVolumes();
        if ( mimeTypeVolumes != null ) {
            for ( MimeTypeVolume mimeTypeVolume : mimeTypeVolumes ) {
                com.ralravia.automate.utils.utilization.Operation operation = operations.get( mimeTypeVolume.getOperationId() );
                if ( operation != null ) {
                    List<MimeTypeVolume> operationMimeTypeVolumes = operation.getMimeTypeVolumes();
                    if (operationMimeTypeVolumes == null){
                        operationMimeTypeVolumes = new ArrayList<>();
                        operation.setMimeTypeVolumes(operationMimeTypeVolumes);
                    }
                    operationMimeTypeVolumes.add( mimeTypeVolume );
                }
            }
        }

        List<OperationSetting> operationSettings = utilization.getOperationSettings();
        if ( operationSettings != null ) {
            for ( OperationSetting operationSetting : operationSettings ) {
                com.ralravia.automate.utils.utilization.Operation operation = operations.get( operationSetting.getOperationId() );
                if ( operation != null ) {
                    List<OperationSetting> operationOperationSettings = operation.getOperationSettings();
                    if (operationOperationSettings == null){
                        operationOperationSettings = new ArrayList<>();
                        operation.setOperationSettings(operationOperationSettings);
                    }
                    operationOperationSettings.add( operationSetting );
                }
            }
        }

        // Added to the records after the children were attached; the HashSet holds the same
        // Operation objects, not copies, so the attachments appear in the export.
        utilizationRecords.setOperations( new HashSet<>( utilizationOperations ) );
        utilizationRecords.setResourcePools( new HashSet<>( utilization.getResourcePools() ) );
        utilizationRecords.setServers( new HashSet<>( utilization.getServers() ) );
        utilizationRecords.setSessions( new HashSet<>( utilization.getSessions() ) );
        utilizationRecords.setWorkflows( new HashSet<>( utilization.getWorkflows() ) );
        utilizationRecords.setUsers( new HashSet<>( utilization.getUsers() ) );
        // Case stats are stored as the DAO returns them, without the HashSet copy used for the
        // other types.
        utilizationRecords.setNuixCaseStats( utilization.getNuixCaseStats() );
        utilizationRecords.setActivities( new HashSet<>( utilization.getActivites() ) );

        // Set license ID on all sessions from our current authentication
        AutomateLicenceModel rampivaLicense = schedulerApplication.getAutomateLicenceResource().getRampivaLicence();
        // Overwrites whatever licence ID each session had with the ID of the current licence.
        for ( Session session : utilizationRecords.getSessions() ) {
            session.setLicenseId( rampivaLicense.getLicenceInfo().getId() );
        }

        // Create a License from our current authentication
        License license = new License();
        license.setLicenseName( rampivaLicense.getLicenceInfo().getName() );
        // String concatenation turns the environment value into text, giving "null" when it is
        // null.
        license.setLicenseEnvironment( "" + rampivaLicense.getLicenceInfo().getEnvironment() );
        license.setLicenseId( rampivaLicense.getLicenceInfo().getId() );
        license.setOrganizationId( getOrgId() );
        license.setLicenseIsActive( true );

        Set<License> licenses = new HashSet<>();
        licenses.add( license );
        utilizationRecords.setLicenses( licenses );

        // Create an Organization for the current licence
        Organization organization = new Organization();
        organization.setOrganizationId( getOrgId() );
        organization.setOrganizationName( getOrgName() );
        organization.setOrganizationIsActive( true );

        Set<Organization> organizations = new HashSet<>();
        organizations.add( organization );
        utilizationRecords.setOrganizations( organizations );

        return utilizationRecords;
    }

    /**
     * Removes the single U+FEFF character that a UTF-8 BOM becomes once decoded.
     */
    private String stripBOM( String source ) {
        // Checks two prefixes in turn, first the three-character string held in bom and then the
        // single character U+FEFF; at most one of them is removed, and text with neither prefix is
        // returned unchanged.
        String bom = "\uFEEF\uFEBB\uFEBF";
        if ( source.startsWith( bom ) ) {
            return source.substring( bom.length() );
        }
        else if ( source.startsWith( "\uFEFF" ) ) {
            return source.substring( 1 );
        }
        return source;
    }

    /**
     * Writes the three-byte UTF-8 byte order mark and flushes; every caller invokes it right after
     * putNextEntry so the mark starts the entry, and stripBOM removes it again on import.
     */
    private void appendBOM( OutputStream out ) throws IOException {
        out.write( 0xEF );
        out.write( 0xBB );
        out.write( 0xBF );
        out.flush();
    }
    
    /**
     * Name of the note entry added to the inferred export when no case is inferred.
     */
    private static final String README_TXT = "ReadMe.txt";

    /**
     * Entry name that the inferred export writes and the inferred import looks for; the import
     * compares the first entry's name exactly, so a renamed entry is not read.
     */
    private static final String NUIX_CASES_CSV = "NuixCases.csv";
    /**
     * Header row of the cases CSV; the import requires the text to start with exactly this string
     * and reads the case ID from the third column and the matter ID from the fourth.
     */
    private static final String NUIX_CASES_HEADER = "Case Name,Case Location,Case GUID,Matter ID";
    
    /**
     * Matter list included in the inferred export for reference; this class writes it but never
     * reads it back.
     */
    private static final String ALL_MATTERS_CSV = "AllMatters.csv";
    private static final String ALL_MATTERS_HEADER = "Matter ID,Matter Name,Client Name";
}
