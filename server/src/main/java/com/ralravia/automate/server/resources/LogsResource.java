/*
 * Buffers server log events in memory as batches and serves them to API users, who fetch them and
 * then delete each batch by its id. Each GET first pulls pending component logs from the shared
 * LogHandler into a new batch, subject to a line cap from configuration. Execution log batches
 * arrive through addExecutionLogs and are kept without a cap. Each map is insertion-ordered and
 * guarded by its own monitor, and the line counters change only under the logsMap lock.
 */
package com.ralravia.automate.server.resources;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.server.ServerApplication;
import com.ralravia.automate.server.ServerConfiguration;
import com.ralravia.automate.utils.api.response.TranslationResponseStatus;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.logging.LogHandler;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.securitypolicy.Identifier;
import com.ralravia.automate.utils.models.internal.logging.LogEventModel;
import com.ralravia.automate.utils.models.internal.logging.ServerLogEventsModel;
import com.ralravia.automate.utils.security.policies.BuiltInPrincipalIdentifiers;
import com.ralravia.automate.utils.security.policies.IdentifierType;

import io.dropwizard.auth.Auth;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@Path("/v1/server/logs")
@Produces(MediaType.APPLICATION_JSON)
public class LogsResource
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LogsResource.class);

	private ServerApplication serverApplication;
	private ServerConfiguration serverConfiguration;
	/**
	 * Batches keyed by random id in arrival order; LinkedHashMap is not thread safe on its own, so
	 * every read and write holds its monitor.
	 */
	private Map<String,ServerLogEventsModel> logsMap;
	/**
	 * Sum of the log sizes of the batches held in logsMap, kept in step on every add and remove.
	 */
	private AtomicInteger logMapLogLines;
	/**
	 * Lines dropped since the last removal of a stored batch; zero means no overflow warning has
	 * been logged since then.
	 */
	private AtomicInteger totalLogLinesDiscarded;
	private Map<String,ServerLogEventsModel> executionLogsMap;
	private LogHandler logHandler;

	public LogsResource(ServerApplication serverApplication)
	{
		this.serverApplication = serverApplication;
		serverConfiguration = serverApplication.getConfiguration();
		logHandler = LogHandler.getInstance();
		logsMap = new LinkedHashMap<String,ServerLogEventsModel>();
		logMapLogLines = new AtomicInteger();
		totalLogLinesDiscarded = new AtomicInteger();
		executionLogsMap = new LinkedHashMap<String,ServerLogEventsModel>();
	}

	@GET
	public Response getLogs(@Auth BearerUser user)
	{
		// Only callers holding the built-in API user identifier get through; anyone else gets 401
		// with a translation key.
		if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER)))
		{
			return Response.status(Status.UNAUTHORIZED)
					.type(MediaType.APPLICATION_JSON_TYPE)
					.entity(new TranslationResponseStatus("userNotAllowedToUseApi"))
					.build();
		}

		// An empty result skips addLogs, so no empty batch is created.
		List<LogEventModel> logs = logHandler.removeComponentLogs();
		if (logs.size() > 0) addLogs(logs);
		
		List<ServerLogEventsModel> serverLogs;
		// The values are copied under the lock, so serialisation works on a snapshot that later
		// adds or removes cannot disturb.
		synchronized (logsMap){
			serverLogs = new ArrayList<ServerLogEventsModel>(logsMap.values());
		}

		return Response.status(Status.OK)
				.type(MediaType.APPLICATION_JSON_TYPE)
				.entity(serverLogs)
				.build();
	}

	@GET
	@Path("/executionLogs")
	public Response getExecutionLogs(@Auth BearerUser user)
	{
		if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER)))
		{
			return Response.status(Status.UNAUTHORIZED)
					.type(MediaType.APPLICATION_JSON_TYPE)
					.entity(new TranslationResponseStatus("userNotAllowedToUseApi"))
					.build();
		}
		List<ServerLogEventsModel> serverExecutionLogs;
		synchronized (executionLogsMap){
			serverExecutionLogs = new ArrayList<ServerLogEventsModel>(executionLogsMap.values());
		}

		return Response.status(Status.OK)
				.type(MediaType.APPLICATION_JSON_TYPE)
				.entity(serverExecutionLogs)
				.build();
	}

	/**
	 * Wraps the list in one batch with a fresh random id; the batch is then stored whole or
	 * dropped whole, never split.
	 */
	public void addLogs(List<LogEventModel> logs)
	{
		ServerLogEventsModel model = new ServerLogEventsModel();
		model.setId(UidUtils.getRandom());
		model.setLogs(logs);

		synchronized (logsMap){
			int newLogLines = model.getLogs().size();
			if (newLogLines > 0){
				// Example: with a cap of 1000 and 900 lines held, a 150-line batch gives 1050 and
				// is dropped, while a 100-line batch gives exactly 1000 and is kept, since only a
				// total above the cap is rejected.
				int totalLogLines = logMapLogLines.get() + newLogLines;

				// Drop the batch when it would exceed the configured in-memory line limit
				if (serverConfiguration.getCentralizedLoggingMaxActiveLines() < totalLogLines){
					// Warns only on the first drop after a reset; later drops just add to the
					// counter.
					if (totalLogLinesDiscarded.get() == 0) LOGGER.warn("Discarded log lines: " + newLogLines + ". Current log lines in memory: " + logMapLogLines.get() + ". Future related messages will be silenced.");
					totalLogLinesDiscarded.addAndGet(newLogLines);
				}
				else{
					logMapLogLines.addAndGet(newLogLines);
					logsMap.put(model.getId(), model);
				}
			}
		}
	}

	/**
	 * Execution batches bypass the line cap and the counters, so they stay until deleted by id.
	 */
	public void addExecutionLogs(List<LogEventModel> executionLogs)
	{
		ServerLogEventsModel model = new ServerLogEventsModel();
		model.setId(UidUtils.getRandom());
		model.setLogs(executionLogs);

		synchronized (executionLogsMap){
			executionLogsMap.put(model.getId(), model);
		}
   	}

	/**
	 * Deletes the id from both maps; an unknown id still returns 200.
	 */
	@DELETE
	@Path("/{id}")
	public Response removeLogs(@Auth BearerUser user, @PathParam("id") String id)
	{

		if (!user.getIdentifiers().contains(new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER)))
		{
			return Response.status(Status.UNAUTHORIZED)
					.type(MediaType.APPLICATION_JSON_TYPE)
					.entity(new TranslationResponseStatus("userNotAllowedToUseApi"))
					.build();
		}

		synchronized (logsMap){
			ServerLogEventsModel removedLogLines = logsMap.remove(id);
			if (removedLogLines != null){
				// Subtracting the removed batch's size frees room under the cap for later batches.
				logMapLogLines.addAndGet(-removedLogLines.getLogs().size());
				// Any removal of a stored batch reports and resets the discard total, which
				// re-arms the first-drop warning.
				if (totalLogLinesDiscarded.get() > 0){
					LOGGER.warn("Memory log lines cleared. Total discarded log lines: " + totalLogLinesDiscarded.get());
					totalLogLinesDiscarded.set(0);
				} 
			}
		}

		synchronized (executionLogsMap){
			executionLogsMap.remove(id);
		}

		return Response.status(Status.OK)
				.type(MediaType.APPLICATION_JSON_TYPE)
				.entity(new TranslationResponseStatus("logsRemoved"))
				.build();
	}

}
