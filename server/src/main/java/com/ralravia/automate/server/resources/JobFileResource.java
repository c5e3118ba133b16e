/*
 * Streams files stored under a per-job subdirectory of a configured root directory to the API
 * user. The constructor creates the root directory, and if that fails it only logs the error.
 * getFile resolves the job id and file name below that root through FileUtils.safeResolveParent.
 * It answers 400 when the resolver raises FileTraversalException and 404 when no file exists at
 * the path; otherwise it returns a streaming body that copies the file and logs how long the
 * transfer took.
 */
package com.ralravia.automate.server.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FileTraversalException;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.ResponseUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.security.policies.BuiltInPrincipalIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;

import io.dropwizard.auth.Auth;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@Path("/v1/server/job")
@Produces(MediaType.APPLICATION_JSON)
public class JobFileResource {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobFileResource.class);

    private final java.nio.file.Path jobFilesDirectory;

    public JobFileResource(String directory) {

        this.jobFilesDirectory = Paths.get(directory);
        try {
            // The call does nothing if the directories already exist; on an IOException the
            // resource is still built, with a root that may be missing.
            Files.createDirectories(jobFilesDirectory);
        } catch (IOException e) {
            LOGGER.error("Error creating jobFile directories", e);
        }
    }

    public java.nio.file.Path getJobFilesDirectory(){
        return this.jobFilesDirectory;
    }

    @Path("/{id}/file/{fileName}")
    @GET
    public Response getFile(
            @Auth BearerUser user,
            @PathParam("id") String jobId,
            @PathParam("fileName") String fileName
    ) {
        if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
            return ExceptionUtils.toResponse("userNotAllowedToUseApi", Response.Status.UNAUTHORIZED);
        }

        final java.nio.file.Path filePath;

        try {
            // The job id and file name are resolved as two segments below the root; a
            // FileTraversalException from the resolver is answered with 400.
            filePath = FileUtils.safeResolveParent(jobFilesDirectory, new String[]{jobId, fileName});

            // Existence is checked only here, before streaming starts, so the file must stay in
            // place until the copy below runs.
            if(!Files.exists(filePath)) {
                return Response.status(Response.Status.NOT_FOUND).entity("File not found").build();
            }
        } catch (FileTraversalException e) {
            LOGGER.error("Error, detected file traversal attempt: " + fileName, e);
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        LOGGER.info( "Uploading file: " + filePath);

        // This body runs later, when the container writes the response, so the timings measure the
        // transfer itself rather than this method.
        StreamingOutput streamingOutput = outputStream -> {

            long startEpoch = System.currentTimeMillis();
            LOGGER.info("File " + fileName + " upload start epoch " + startEpoch);

            java.nio.file.Files.copy(filePath, outputStream);
            outputStream.flush();
            long endEpoch = System.currentTimeMillis();
            // Integer division truncates to whole seconds: 2500 ms logs 2 s, and 400 ms gives 0,
            // which the next line raises to 1, so the logged duration is never below 1 s.
            long durationSeconds = (endEpoch - startEpoch)/1000;
            if(durationSeconds == 0) durationSeconds = 1;
            LOGGER.info("File " + fileName + " upload finish epoch " + endEpoch);
            LOGGER.info("File " + fileName + " upload duration " + durationSeconds + " s");
        };

        return ResponseUtils.buildStreamingOutputResponse(streamingOutput, fileName);
    }
}
