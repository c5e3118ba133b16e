/*
 * Keeps one configurable directory path and exposes it through endpoints open only to API users:
 * set or clear the path, list its files with timestamps, upload a file under a relative path, and
 * delete a batch of relative paths. Each file endpoint reads the path stored by
 * configureUserDataDir, so it must be configured first; until then, and after it is cleared, they
 * answer 400 folderDoesNotExist. Uploads and deletes resolve client paths through
 * FileUtils.safeResolveParent. Listing builds a map from relative path to creation and
 * modification times in milliseconds, the same values an upload compares to decide whether to
 * skip.
 */
package com.ralravia.automate.server.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FileTraversalException;
import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.api.userdatadir.FileInfo;
import com.ralravia.automate.utils.security.policies.BuiltInPrincipalIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Parameter;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributeView;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@Path("/v1/server/userDataDir")
@Produces(MediaType.APPLICATION_JSON)
public class UserDataDirResource
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(UserDataDirResource.class);

	/**
	 * Root of the user data directory; null means not configured. Only configureUserDataDir sets
	 * or clears it, and the file endpoints of this instance read it.
	 */
	private java.nio.file.Path userDataDirPath = null;
	
	public java.nio.file.Path getUserDataDirPath()
	{
		return userDataDirPath;
	}

	@Path("/files")
	@GET
	public Response getUserDataDirFiles(@Auth BearerUser user)
	{
		// Callers without the built-in API user identifier get 401 before the directory state is
		// even checked.
		if(!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER)))
		{
			return ExceptionUtils.toResponse("userNotAllowedToUseApi", Response.Status.UNAUTHORIZED);
		}
		if(userDataDirPath == null)
		{
			return ExceptionUtils.toResponse("folderDoesNotExist", Response.Status.BAD_REQUEST);
		}
		try
		{
			// An IOException escaping the walk, such as a failed attribute read in visitFile, ends
			// here as a generic error rather than a partial listing.
			Map<String, FileInfo> fileInfos = buildUserDataDirFileInfos();
			return Response.status(Response.Status.OK)
					   .type(MediaType.APPLICATION_JSON_TYPE)
					   .entity(fileInfos)
					   .build();
		}
		catch(IOException e)
		{
			return ExceptionUtils.toResponse("errorGettingUserDataDirFiles");
		}
	}

	@Path("/config")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response configureUserDataDir(
			@Auth BearerUser user,
			@Parameter(hidden = true) @Context HttpServletRequest request,
			String userDataDirPath)
	{
		if(!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER)))
		{
			return ExceptionUtils.toResponse("userNotAllowedToUseApi", Response.Status.UNAUTHORIZED);
		}
		// The body is taken as a raw path string; null or empty clears the configuration, and
		// anything else replaces it.
		if(userDataDirPath != null && !userDataDirPath.isEmpty())
		{
			java.nio.file.Path filePath = Paths.get(userDataDirPath);
			try
			{
				// When the path is missing, only its parent is created, not the directory itself;
				// a failure is logged and the path is still stored below.
				if(!Files.exists(filePath))
				{
					Files.createDirectories(filePath.getParent());
				}
			}
			catch(IOException e)
			{
				LOGGER.error("Error creating parent directories for file: " + filePath, e);
			}
			LOGGER.info("Configured user data dir: " + filePath);
			this.userDataDirPath = filePath;
		}
		else
		{
			LOGGER.info("Removed user data dir");
			this.userDataDirPath = null;
		}
		return Response.status(Response.Status.OK)
					   .type(MediaType.APPLICATION_JSON_TYPE)
					   .entity("")
					   .build();
	}

	/**
	 * createdTime and lastModifiedTime are epoch milliseconds, and as primitive query parameters
	 * they become 0 when omitted; the file content is read raw from the servlet request stream.
	 */
	@Path("/files")
	@POST
	@Consumes(MediaType.APPLICATION_OCTET_STREAM)
	public Response uploadUserDataDirFile(
			@Auth BearerUser user,
			@Parameter(hidden = true) @Context HttpServletRequest request,
			@QueryParam("relativePath") String relativePath,
			@QueryParam("createdTime") long createdTime,
			@QueryParam("lastModifiedTime") long lastModifiedTime)
	{
		if(!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER)))
		{
			return ExceptionUtils.toResponse("userNotAllowedToUseApi", Response.Status.UNAUTHORIZED);
		}
		if(userDataDirPath == null)
		{
			return ExceptionUtils.toResponse("folderDoesNotExist", Response.Status.BAD_REQUEST);
		}

		java.nio.file.Path filePath;
		try
		{
			// A relativePath that FileUtils.safeResolveParent rejects raises
			// FileTraversalException and stops the upload with 400 before anything is written.
			filePath = FileUtils.safeResolveParent(userDataDirPath, relativePath);
		}
		catch(FileTraversalException e)
		{
			LOGGER.error("Error uploading userDataDir file due to file traversal: " + relativePath, e);
			return ExceptionUtils.toResponse("fileTraversalDetected", Response.Status.BAD_REQUEST);
		}
		try
		{
			// Creates any missing intermediate folders; a failure is only logged, so a folder that
			// is still missing shows up when the copy below fails.
			Files.createDirectories(filePath.getParent());
		}
		catch(IOException e)
		{
			LOGGER.error("Error creating parent directories for file: " + filePath, e);
		}
		LOGGER.info("UserDataDir received request to upload file " + relativePath
					+ ", created: " + createdTime
					+ ", lastModifiedTime: " + lastModifiedTime);
		// The upload is skipped only when both stored times match the request exactly: an existing
		// file with modified 1000 and created 900 and a request with 1000 and 900 returns the
		// existing info without reading the body, while a request with created 800 falls through
		// and overwrites it.
		if(Files.exists(filePath))
		{
			BasicFileAttributes attr = null;
			try
			{
				attr = Files.readAttributes(filePath, BasicFileAttributes.class);
				FileInfo fileInfo = new FileInfo();
				fileInfo.setRelativePath(userDataDirPath.relativize(filePath).toString());
				long existingFileLastModifiedTime = attr.lastModifiedTime().toMillis();
				long existingFileCreatedTime = attr.creationTime().toMillis();
				fileInfo.setLastModifiedTime(existingFileLastModifiedTime);
				fileInfo.setCreatedTime(existingFileCreatedTime);
				LOGGER.info("UserDataDir file " + relativePath + " exists, createad: " + existingFileCreatedTime
							+ ", lastModifiedTime: " + existingFileLastModifiedTime);
				if(existingFileLastModifiedTime == lastModifiedTime && existingFileCreatedTime == createdTime)
				{
					LOGGER.info("Skipping UserDataDir file " + relativePath + " because it already exists with the same dates");
					return Response.status(Response.Status.OK)
								   .type(MediaType.APPLICATION_JSON_TYPE)
								   .entity(fileInfo)
								   .build();
				}
			}
			catch(IOException e)
			{
				// If the attributes cannot be read, the existing file is overwritten below.
				LOGGER.error("Cannot get file " + filePath + " properties", e);
			}
		}
		try
		{
			// REPLACE_EXISTING lets a changed file overwrite the old copy; without it Files.copy
			// would throw FileAlreadyExistsException on every re-upload.
			Files.copy(request.getInputStream(), filePath, StandardCopyOption.REPLACE_EXISTING);
		}
		catch(IOException e)
		{
			LOGGER.error("Error uploading file", e);
			return ExceptionUtils.toResponse("errorReadingFileData", Response.Status.BAD_REQUEST);
		}

		BasicFileAttributeView attributes = Files.getFileAttributeView(filePath, BasicFileAttributeView.class);
		try
		{
			// Argument order is last-modified, last-access, creation, so the access time is set to
			// the client's modified time; a failure is logged and the upload still succeeds.
			attributes.setTimes(FileTime.fromMillis(lastModifiedTime), FileTime.fromMillis(lastModifiedTime), FileTime.fromMillis(createdTime));
		}
		catch(IOException e)
		{
			LOGGER.error("Cannot set file timestamps", e);
		}
		// The reply carries the requested times, not times read back from disk.
		FileInfo fileInfo = new FileInfo();
		fileInfo.setRelativePath(userDataDirPath.relativize(filePath).toString());
		fileInfo.setLastModifiedTime(lastModifiedTime);
		fileInfo.setCreatedTime(createdTime);
		return Response.status(Response.Status.OK)
					   .type(MediaType.APPLICATION_JSON_TYPE)
					   .entity(fileInfo)
					   .build();

	}
	@Path("/files:batchDelete")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public Response deleteUserDataDirFiles(
			@Auth BearerUser user,
			Set<String> relativePaths)
	{
		if(!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER)))
		{
			return ExceptionUtils.toResponse("userNotAllowedToUseApi", Response.Status.UNAUTHORIZED);
		}

		if(userDataDirPath == null)
		{
			return ExceptionUtils.toResponse("folderDoesNotExist", Response.Status.BAD_REQUEST);
		}
		// Entries are handled in the set's iteration order. A traversal on any entry aborts the
		// request with 400, leaving earlier entries deleted and later ones untouched, while an
		// IOException only skips that one entry.
		for(var relativePath : relativePaths)
		{
			try
			{
				java.nio.file.Path filePath = FileUtils.safeResolveParent(userDataDirPath, relativePath);
				FileUtils.deleteRecursively(filePath);
			}
			catch(FileTraversalException e)
			{
				LOGGER.error("Error deleting userDataDir file due to file traversal: " + relativePath, e);
				return ExceptionUtils.toResponse("fileTraversalDetected", Response.Status.BAD_REQUEST);
			}
			catch(IOException e)
			{
				LOGGER.error("Error deleting userDataDir file: " + relativePath, e);
			}
		}
		try
		{
			// Called once after the loop rather than per entry; a failure is logged and the
			// response is still 200.
			FileUtils.deleteAllEmptyDirectories(userDataDirPath, false);
		}
		catch(IOException e)
		{
			LOGGER.error("Error deleting emptyDirs", e);
		}

		return Response.status(Response.Status.OK)
					   .type(MediaType.APPLICATION_JSON_TYPE)
					   .build();
	}

	private Map<String, FileInfo> buildUserDataDirFileInfos() throws IOException
	{
		Map<String, FileInfo> fileInfoMap = new HashMap<>();
		// Collects visited files keyed by their path relative to the root, so each key appears
		// once and uses the platform's separator.
		Files.walkFileTree(userDataDirPath, new SimpleFileVisitor<java.nio.file.Path>()
		{
			@Override public FileVisitResult preVisitDirectory(java.nio.file.Path dir, BasicFileAttributes attrs) throws IOException
			{
				// Directories whose attributes report a symbolic link or other kind are not
				// descended into.
				if(attrs.isSymbolicLink() || attrs.isOther())
				{
					return FileVisitResult.SKIP_SUBTREE;
				}
				return super.preVisitDirectory(dir, attrs);
			}

			@Override public FileVisitResult visitFile(java.nio.file.Path file, BasicFileAttributes attrs) throws IOException
			{
				FileInfo fileInfo = new FileInfo();
				fileInfo.setRelativePath(userDataDirPath.relativize(file).toString());
				// Re-reads attributes instead of using attrs; an IOException here aborts the whole
				// walk and reaches getUserDataDirFiles.
				BasicFileAttributes fileAttributes = Files.readAttributes(file, BasicFileAttributes.class);
				fileInfo.setCreatedTime(fileAttributes.creationTime().toMillis());
				fileInfo.setLastModifiedTime(fileAttributes.lastModifiedTime().toMillis());
				fileInfoMap.put(fileInfo.getRelativePath(), fileInfo);
				return super.visitFile(file, attrs);
			}

			@Override public FileVisitResult visitFileFailed(java.nio.file.Path file, IOException exc)
			{
				LOGGER.error("Error handling file: " + file, exc);
				// Logs and keeps walking; for a single file SKIP_SUBTREE acts like CONTINUE, so
				// one unreadable entry drops out of the listing without failing it.
				return FileVisitResult.SKIP_SUBTREE;
			}
		});
		return fileInfoMap;
	}
}
