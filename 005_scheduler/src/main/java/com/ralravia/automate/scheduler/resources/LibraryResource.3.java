package com.ralravia.automate.scheduler.resources;
import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.security.bearer.SystemBearerUser;
import com.ralravia.automate.scheduler.utils.WorkflowSerializationUtils;
import com.ralravia.automate.utils.api.automatelicense.FileContents;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.general.CountingZipInputStream;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.api.workflowlibrary.AddWorkflowLibrariesResponse;
import com.ralravia.automate.utils.models.api.workflowlibrary.Workflow;
import com.ralravia.automate.utils.models.api.workflowlibrary.WorkflowLibrary;
import com.ralravia.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;
import com.ralravia.automate.workflow.core.execution.workflow.ImmutableWorkflow;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowRenderer;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;

/**
 * REST API for managing workflow libraries
 */
@Path("/v1/scheduler/library")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class LibraryResource
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LibraryResource.class);

	private final SchedulerApplication schedulerApplication;
	private Map<String, WorkflowLibrary> libraries;
	private Map<String, Map<String, Workflow>> libraryWorkflows;

	/**
	 * Uploads libraries from a zip file.
	 *
	 * @param user the calling user
	 * @param httpServletRequest the request
	 * @param fileContentsModel the Base64 encoded zip of libraries
	 * @return the load status
	 */
	@Operation(tags = { "Workflow Libraries" }, operationId = "UploadWorkflowLibrariesZip", summary = "Upload Libraries Zip", description = "Upload libraries as a zip", responses = {
		@ApiResponse(description = "The load status", content = @Content(schema = @Schema(implementation = AddWorkflowLibrariesResponse.class))) })
	@SecurityRequirement(name = "Bearer_Token")
	@Consumes(MediaType.APPLICATION_JSON)
	@Path("/uploadZip")
	@POST
	public Response uploadLibrariesZip(
			@Parameter(hidden = true) @Auth final BearerUser user,
			@Parameter(hidden = true) @Context HttpServletRequest httpServletRequest,
			@Parameter(description = "The zip of libraries") FileContents fileContentsModel)
	{
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);

		final Set<Identifier> resourceIdentifiers = new HashSet<>();
		resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
		if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
			return ExceptionUtils.buildForbiddenResponse(user.toString(), BuiltInScopeIdentifiers.ALL_LIBRARIES);
		}

		final String fileContents = fileContentsModel.getContents();
		final byte[] decodedFileContents = Base64.getDecoder().decode(fileContents);
		LOGGER.info("Loading Workflow libraries from uploaded zip file");
		AddWorkflowLibrariesResponse addResponse = new AddWorkflowLibrariesResponse();
		// The counting stream is built with 2048 and 8589934592 (8 GiB); the byte figure is taken
		// here as a cap on total uncompressed bytes read, so a small upload cannot expand without
		// bound. Reading failures end the whole upload with 400, while per-entry failures below
		// are only logged.
		try (ZipInputStream zis = new CountingZipInputStream(new ByteArrayInputStream(decodedFileContents), 2048, 8589934592L)) {
			ZipEntry zipEntry;
			Map<String, WorkflowLibrary> workflowLibraries = new HashMap<>();
			Set<String> existingLibraries = new HashSet<>();

			while ((zipEntry = zis.getNextEntry()) != null) {
				try {
					if (zipEntry.isDirectory()) {
						String libraryName = zipEntry.getName();
						if (libraryName.endsWith("/")) {
							libraryName = libraryName.substring(0, libraryName.length() - 1);
						}
						LOGGER.info("Loading Workflow Library " + libraryName);
						WorkflowLibrary workflowLibrary = null;
						for (WorkflowLibrary existing : libraries.values()) {
							if (existing.getName().equalsIgnoreCase(libraryName)) {
								workflowLibrary = existing;
							}
						}

						if (workflowLibrary == null) {
							workflowLibrary = createDefaultWorkflowLibrary(libraryName);
							try (Response addLibraryResponse = addWorkflowLibraryInternal(new SystemBearerUser(), workflowLibrary, null)) {
								if (addLibraryResponse.getStatus() == 200) {
									workflowLibrary = (WorkflowLibrary) addLibraryResponse.getEntity();
									addResponse.incrementLibrariesAdded();
								} else {
									addResponse.incrementLibrariesWithErrors();
								}
							}
						} else {
							// Libraries that already existed are remembered so they are counted as
							// updated at most once, and only when one of their entries is actually
							// applied.
							existingLibraries.add(libraryName);
						}

						// The map is keyed by the name as written in the zip, not the stored name,
						// so later file entries must use the same spelling as their directory
						// entry. The value is looked up again by id so the entry is the instance
						// held in the library map.
						workflowLibraries.put(libraryName, libraries.get(workflowLibrary.getId()));
					} else {
						// Only entries exactly one level under a library directory are accepted;
						// "lib/sub/x.rfn" splits into three parts and is counted invalid.
						String[] nameSplit = zipEntry.getName().split("/");
						if (nameSplit.length != 2) {
							LOGGER.error("Unexpected zip entry " + zipEntry.getName() + ", expected entry to be nested within a library directory");
							addResponse.incrementInvalidEntries();
							continue;
						}
						String name = nameSplit[nameSplit.length - 1];
						String libraryName = nameSplit[0];
						// A file entry is only accepted after its directory entry has been seen,
						// so a zip without explicit directory entries yields only invalid entries.
						WorkflowLibrary workflowLibrary = workflowLibraries.get(libraryName);
						if (workflowLibrary == null) {
							LOGGER.error("Could not find library " + libraryName);
							addResponse.incrementInvalidEntries();
							continue;
						}

						boolean libraryUpdated = false;
						if (name.equalsIgnoreCase("library.json")) {
							try {
								LOGGER.info("Loading library metadata for " + workflowLibrary.getName());
								String metadataContents = IOUtils.toString(zis, StandardCharsets.UTF_8);
								// The metadata is applied to a clone so the cached library is
								// changed only through the update call, not directly.
								WorkflowLibrary updatedLibrary = (WorkflowLibrary) workflowLibrary.clone();
								updateWorkflowLibraryMetadata(updatedLibrary, metadataContents);
								try (Response updateResponse = updateWorkflowLibrary(new SystemBearerUser(), null, updatedLibrary.getId(), updatedLibrary)) {
									if (updateResponse.getStatus() == 200) {
										// remove returns true just once per library, so a library
										// with both metadata and workflows is counted updated a
										// single time. New libraries were never in the set and are
										// not counted as updated.
										if (existingLibraries.remove(libraryName)) {
											libraryUpdated = true;
										}
									} else {
										addResponse.incrementLibrariesWithErrors();
									}
								}
							} catch (Exception e) {
								LOGGER.error("Error parsing metadata JSON for library " + workflowLibrary.getName(), e);
							}
						} else if (name.toLowerCase().contains(".rfn") || name.toLowerCase().contains(".zip")) {
							try {
								LOGGER.info("Loading workflow " + name);
								// readAllBytes reads only to the end of the current zip entry,
								// leaving the stream ready for the next one.
								if (loadWorkflow(workflowLibrary.getId(), zis.readAllBytes())) {
									addResponse.incrementWorkflowsUpdated();
								} else {
									addResponse.incrementWorkflowsAdded();
								}

								if (existingLibraries.remove(libraryName)) {
									libraryUpdated = true;
								}
							} catch (Exception e) {
								LOGGER.error("Error adding workflow " + name, e);
								addResponse.incrementWorkflowsWithErrors();
							}
						}

						if (libraryUpdated) {
							addResponse.incrementLibrariesUpdated();
						}
					}
				} catch (Exception e) {
					LOGGER.error("Error handling zipEntry " + zipEntry.getName(), e);
				}
			}
		} catch (IOException e) {
			LOGGER.error("Error reading zip file contents", e);
			return ExceptionUtils.toResponse("errorUploadingLibraryZip", e, Response.Status.BAD_REQUEST);
		}

		return Response.status(Response.Status.OK)
				.type(MediaType.APPLICATION_JSON_TYPE)
				.entity(addResponse)
				.build();
	}

	private void writeLibraryZipEntry(final BearerUser user, final ZipOutputStream zipOutputStream, final WorkflowLibrary library, final String parentZipEntryName) throws IOException {
		LOGGER.info("Writing library " + library.getName() + " and workflows");
		WorkflowLibrary clone = (WorkflowLibrary) library.clone();
		// The id and the caller's permissions are cleared so the exported library.json carries no
		// server-specific values and a re-import does not reuse the id.
		clone.setId(null);
		clone.setUserPermissions(null);

		// The directory entry is written first because the upload reads file entries only after
		// their library's directory entry.
		zipOutputStream.putNextEntry(new ZipEntry(parentZipEntryName + "/"));

		zipOutputStream.putNextEntry(new ZipEntry(parentZipEntryName + "/library.json"));
		zipOutputStream.write(SerializationUtils.toJson(clone, false).getBytes(StandardCharsets.UTF_8));

		for (Workflow workflow : libraryWorkflows.get(library.getId()).values()) {
			try {
				final Set<Permission> workflowPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflow).getUserPermissions();
				// A workflow is exported only when the user has both VIEW and VIEW_SENSITIVE;
				// others are silently left out of the zip.
				if (workflowPermissions.contains(Permission.VIEW) && workflowPermissions.contains(Permission.VIEW_SENSITIVE)) {
					String sanitizedWorkflowName = FormattingUtils.sanitizeFilename(workflow.getName());
					writeWorkflowZipEntry(zipOutputStream, workflow, parentZipEntryName + "/" + sanitizedWorkflowName, false);
				}
			} catch (Exception e) {
				LOGGER.error("Error writing workflow " + workflow.getName(), e);
			}
		}
	}

	private void writeWorkflowZipEntry(final ZipOutputStream zipOutputStream, Workflow workflow, final String zipEntryName, final boolean includeHtml) throws IOException {
		ZipEntry rfnEntry = new ZipEntry(zipEntryName + ".rfn");
		// A fixed creation time of zero keeps that field the same across exports; only the
		// modified time follows the workflow.
		rfnEntry.setCreationTime(FileTime.fromMillis(0));
		rfnEntry.setLastModifiedTime(FileTime.fromMillis(workflow.getLastModified()));
		zipOutputStream.putNextEntry(rfnEntry);
		// The byte order mark is written before the XML content in each file entry.
		FormattingUtils.appendBOM(zipOutputStream);
		zipOutputStream.write(workflow.getOperationsXml().getBytes(StandardCharsets.UTF_8));

		if (includeHtml) {
			ZipEntry htmlEntry = new ZipEntry(zipEntryName + ".html");
			htmlEntry.setCreationTime(FileTime.fromMillis(0));
			htmlEntry.setLastModifiedTime(FileTime.fromMillis(workflow.getLastModified()));
			ImmutableWorkflow immutableWorkflow = WorkflowSerializationUtils.getInstance().fromWorkflowCache(workflow.getOperationsXml());
			zipOutputStream.putNextEntry(htmlEntry);
			FormattingUtils.appendBOM(zipOutputStream);
			zipOutputStream.write(WorkflowRenderer.getWorkflowHtmlReport(immutableWorkflow, workflow.getLastModified()).getBytes(StandardCharsets.UTF_8));
		}
	}

	private WorkflowLibrary createDefaultWorkflowLibrary(final String name) {
		WorkflowLibrary workflowLibrary = new WorkflowLibrary();
		workflowLibrary.setName(name);
		workflowLibrary.setEnabled(true);
		workflowLibrary.setDescription("");

		return workflowLibrary;
	}

	private void updateWorkflowLibraryMetadata(final WorkflowLibrary workflowLibrary, final String metadataContents) {
		// An empty or "null" JSON body may give a null map, which the overload below treats as no
		// change.
		Map<String, Object> libraryMetadataMap = SerializationUtils.fromJson(metadataContents, Map.class);
		updateWorkflowLibraryMetadata(workflowLibrary, libraryMetadataMap);
	}

	private void updateWorkflowLibraryMetadata(final WorkflowLibrary workflowLibrary, final Map<String, Object> metadataMap) {
		if (metadataMap == null) {
			return;
		}

		// Only keys that are present override the current values; missing keys leave them as they
		// were.
		Object libraryName = metadataMap.get("name");
		if (libraryName != null) {
			workflowLibrary.setName(libraryName.toString());
		}

		Object libraryDescription = metadataMap.get("description");
		if (libraryDescription != null) {
			workflowLibrary.setDescription(libraryDescription.toString());
		}

		Object libraryEnabled = metadataMap.get("enabled");
		if (libraryEnabled != null) {
			// Any value other than a case-insensitive "true" turns the library off, for example
			// "yes" gives false.
			workflowLibrary.setEnabled(Boolean.parseBoolean(libraryEnabled.toString()));
		}
	}

	/**
	 * Adds the workflow to the library, or updates it if adding fails.
	 *
	 * @return true if an existing workflow was updated, false if a new one was added
	 */
	private boolean loadWorkflow(final String libraryId, final byte[] workflowData) throws IOException {
		// The XML is parsed only to take the workflow name; a parse error throws before anything
		// is added.
		com.ralravia.automate.workflow.core.execution.workflow.Workflow parsedWorkflow = com.ralravia.automate.workflow.core.execution.workflow.Workflow.fromXml(new String(workflowData, StandardCharsets.UTF_8));

		// The raw bytes are stored Base64 encoded, not as plain XML text, matching what the
		// filesystem loader stores.
		byte[] encodedData = Base64.getEncoder().encode(workflowData);
		final String workflowXml = new String(encodedData, StandardCharsets.UTF_8);

		final Workflow workflow = new Workflow();
		workflow.setOperationsXml(workflowXml);
		workflow.setName(parsedWorkflow.getName());
		workflow.setEnabled(true);

		boolean updated;

		// A new add is tried first; any non-200 result is taken to mean the workflow exists, and
		// the call is repeated in update mode. Both failing raises an exception, which the caller
		// counts as a workflow error.
		try (Response addResponse = addWorkflow(new SystemBearerUser(), null, workflow, libraryId, false, false, false)) {
			if (addResponse.getStatus() == 200) {
				updated = false;
			} else {
				try (Response updateResponse = addWorkflow(new SystemBearerUser(), null, workflow, libraryId, false, true, false)) {
					if (updateResponse.getStatus() == 200) {
						updated = true;
					} else {
						throw new IllegalStateException("Unsuccessful response: " +
								updateResponse.getStatus() + ", " + SerializationUtils.toJson(updateResponse.getEntity()));
					}
				}
			}
		}

		return updated;
	}

	/**
	 * Loads workflow libraries from a given directory.
	 * Each subdirectory is a library, holding an optional library.json
	 * and its workflow files.
	 *
	 * @param librariesLocation the directory holding the libraries
	 * @return A libraries report
	 */
	public AddWorkflowLibrariesResponse loadLibrariesInternal(final String librariesLocation) throws IOException {
		LOGGER.info("Loading libraries from " + librariesLocation);
		AtomicInteger librariesWithErrors = new AtomicInteger(0);
		AtomicInteger librariesAddedCount = new AtomicInteger(0);
		AtomicInteger librariesUpdatedCount = new AtomicInteger(0);
		AtomicInteger workflowsWithErrors = new AtomicInteger(0);
		AtomicInteger workflowsAddedCount = new AtomicInteger(0);
		AtomicInteger workflowsUpdatedCount = new AtomicInteger(0);

		final java.nio.file.Path librariesPath = Paths.get(librariesLocation);
		// A depth of 1 visits only direct children of the directory; the root itself is filtered
		// out next. Plain files at this level are also treated as libraries.
		try (Stream<java.nio.file.Path> libraryPaths = Files.walk(librariesPath, 1)) {
			libraryPaths
					.filter(libraryPath -> !libraryPath.equals(librariesPath))
					.forEach(libraryPath -> {
						WorkflowLibrary workflowLibrary = createDefaultWorkflowLibrary(libraryPath.toFile().getName());
						// A fresh random id is set before the existence check; it is dropped if a
						// library with the same name, ignoring case, already exists.
						workflowLibrary.setId(UidUtils.getRandom());

						// override the defaults with the values specified in metadata
						final java.nio.file.Path libraryMetadata = libraryPath.resolve("library.json");
						boolean libraryError = false;
						if (Files.exists(libraryMetadata)) {
							try {
								String fileContents = FileUtils.readFileWithAutodetectEncoding(libraryMetadata.toFile());
								updateWorkflowLibraryMetadata(workflowLibrary, fileContents);
							} catch (Exception e) {
								libraryError = true;
								LOGGER.error("Cannot read library " + libraryPath + " metadata", e);
							}
						}

						try {
							LOGGER.info("Adding library " + workflowLibrary.getName() + " from filesystem");
							boolean libraryExists = false;
							// If several stored libraries match by name ignoring case, the last
							// one found is used.
							for (WorkflowLibrary existingWorkflowWorkflowLibrary : libraries.values()) {
								if (existingWorkflowWorkflowLibrary.getName().equalsIgnoreCase(workflowLibrary.getName())) {
									libraryExists = true;
									workflowLibrary = existingWorkflowWorkflowLibrary;
								}
							}

							if(!libraryExists) {
								// The response of the add call is not checked, so a library is
								// counted as added even if the add fails.
								addWorkflowLibraryInternal(new SystemBearerUser(), workflowLibrary, null);
								librariesAddedCount.incrementAndGet();
							} else {
								// An existing library is counted as updated even when its metadata
								// file is read but not applied; the metadata only affects new
								// libraries.
								librariesUpdatedCount.incrementAndGet();
							}

							// add all the workflows from the library directory
							WorkflowLibrary finalWorkflowLibrary = workflowLibrary;
							try (Stream<java.nio.file.Path> workflowPaths = Files.walk(libraryPath, 1)) {
								workflowPaths
										.filter(workflowPath ->
												!workflowPath.equals(libraryPath) &&
												(workflowPath.getFileName().toString().toLowerCase().contains(".zip") ||
														workflowPath.getFileName().toString().toLowerCase().contains(".rfn")))
										.forEach(workflowPath -> {
											LOGGER.info("Loading workflow from " + workflowPath);
											try {
												final byte[] workflowData = Files.readAllBytes(workflowPath);
												byte[] encodedData = Base64.getEncoder().encode(workflowData);
												final Workflow workflow = new Workflow();
												workflow.setOperationsXml(new String(encodedData, StandardCharsets.UTF_8));
												// Unlike the zip upload, the workflow name here
												// comes from the file name, not from the XML
												// content.
												workflow.setName(FileUtils.getFileNameWithoutExtension(workflowPath.getFileName().toString()));
												workflow.setEnabled(true);
												// These responses are not closed, unlike in
												// loadWorkflow. The same add-then-update order is
												// used, so a failed add is taken as an existing
												// workflow.
												final Response response = addWorkflow(new SystemBearerUser(), null, workflow, finalWorkflowLibrary.getId(), false, false, false);
												if(response.getStatus() == 200) {
													workflowsAddedCount.incrementAndGet();
												} else {
													final Response responseUpdate = addWorkflow(new SystemBearerUser(), null, workflow, finalWorkflowLibrary.getId(), false, true, false);
													if (responseUpdate.getStatus() == 200) {
														workflowsUpdatedCount.incrementAndGet();
													} else {
														workflowsWithErrors.incrementAndGet();
													}
												}
											} catch (IOException e) {
												LOGGER.error("Cannot add workflow", e);
												workflowsWithErrors.incrementAndGet();
											}
										});
							}
						} catch (Exception e) {
							libraryError = true;
							LOGGER.error("Cannot add library " + workflowLibrary.getName(), e);
						}

						// A library with both a metadata error and an add error is still counted
						// once.
						if (libraryError) {
							librariesWithErrors.incrementAndGet();
						}
					});
		}

		AddWorkflowLibrariesResponse response = new AddWorkflowLibrariesResponse();
		response.setLibrariesAdded(librariesAddedCount.get());
		response.setLibrariesWithErrors(librariesWithErrors.get());
		response.setLibrariesUpdated(librariesUpdatedCount.get());
		response.setWorkflowsAdded(workflowsAddedCount.get());
		response.setWorkflowsWithErrors(workflowsWithErrors.get());
		response.setWorkflowsUpdated(workflowsUpdatedCount.get());
		return response;
	}
}
