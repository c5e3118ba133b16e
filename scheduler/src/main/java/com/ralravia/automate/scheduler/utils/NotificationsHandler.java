/*
 * Sends job-event notifications to webhook endpoints and email recipients.
 * triggerNotificationEvent gathers execution profiles from any extra ids plus the job's own
 * profile and loads their notification rules. It keeps the rules whose triggers include the event
 * and hands each one to sendNotification without waiting for the result. testNotificationRule
 * instead sends one rule for a placeholder job and waits for the outcome. Both send paths first
 * build an ordered label-to-values map with populateNotificationProperties, render it as platform
 * JSON or an email body, then deliver on a new thread that records the outcome in the rule's
 * status. In synchronous mode the caller joins that thread and rethrows any failure as
 * IOException.
 */
package com.ralravia.automate.scheduler.utils;

import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.general.DropwizardRestClientFactory;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.LocalizedEnum;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.client.Matter;
import com.ralravia.automate.utils.models.api.job.OperationStatus;
import com.ralravia.automate.utils.models.api.notificationrule.EmailNotificationRule;
import com.ralravia.automate.utils.models.api.notificationrule.NotificationRule;
import com.ralravia.automate.utils.models.api.notificationrule.WebhookNotificationRule;
import com.ralravia.automate.utils.models.api.smtp.EmailState;
import com.ralravia.automate.utils.models.api.smtp.EmailType;
import com.ralravia.automate.utils.models.api.smtp.SmtpEmail;
import com.ralravia.automate.utils.models.api.workflowlibrary.Workflow;
import com.ralravia.automate.utils.models.api.workflowlibrary.WorkflowLibrary;
import com.ralravia.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.ralravia.automate.utils.models.internal.job.JobDetailsModel;
import com.ralravia.automate.utils.models.internal.job.JobEvent;
import com.ralravia.automate.utils.models.internal.job.JobModel;
import com.ralravia.automate.utils.responsecache.CacheKey;
import com.ralravia.automate.utils.responsecache.ResponseCache;
import com.ralravia.automate.utils.ui.IconType;
import com.ralravia.automate.utils.ui.Icons;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class NotificationsHandler {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(NotificationsHandler.class);
	/**
	 * Upper bound for the Slack section text: generateSlackPayload cuts longer text to 2997
	 * characters and appends "...", so the sent text is at most 3000 characters.
	 */
	private static final int SLACK_MAX_TEXT_SIZE = 3000;

	private SchedulerApplication schedulerApplication;
	private InternationalizationUtils iu;
	/**
	 * REST clients keyed by notification rule id, created and read only inside the synchronized
	 * getNotificationRuleClient, so this plain HashMap is never accessed concurrently; entries are
	 * added and kept for reuse.
	 */
	private Map<String, Client> notificationRuleClients;

	/**
	 * Loads the "SchedulerText" text bundle used for property labels and rule status messages; the
	 * application reference is the source of every resource lookup and client configuration below.
	 */
	public NotificationsHandler(SchedulerApplication schedulerApplication) {
		this.iu = InternationalizationUtils.getInstance("SchedulerText");
		this.schedulerApplication = schedulerApplication;
		this.notificationRuleClients = new HashMap<>();
	}

	/**
	 * Lazily creates one client per rule id and caches it; access is synchronized, so
	 * concurrent first calls for the same id share a single client.
	 */
	private synchronized Client getNotificationRuleClient(String ruleId) {
		Client client;
		client = notificationRuleClients.get(ruleId);
		if (client == null) {
			// Built only on the first send for this rule id and then reused, so later sends to the
			// same rule share one client and its settings.
			client = DropwizardRestClientFactory.getClient("NotificationRule-" + ruleId, true, true, true,
					schedulerApplication, schedulerApplication.getConfiguration());
			notificationRuleClients.put(ruleId, client);
		}
		return client;
	}

	/**
	 * Overload with no extra profiles or properties, so only rules from the job's own execution
	 * profile are considered.
	 */
	public void triggerNotificationEvent(JobDetailsModel jobDetailsModel, JobEvent trigger) {
		triggerNotificationEvent(jobDetailsModel, trigger, null, null);
	}

	/**
	 * Never throws: lookup failures are logged by the outer catch, and per-rule failures are
	 * logged individually. Sends run with async=true, so this returns once each delivery thread
	 * has started, not when delivery finishes.
	 */
	public void triggerNotificationEvent(JobDetailsModel jobDetailsModel, JobEvent trigger, Set<String> additionalExecutionProfileIds,
			LinkedHashMap<String, String> additionalProperties) {
		try {
			// A Set, so a profile reached both through an extra id and through the job settings is
			// kept once when its equals/hashCode match; ids that resolve to null are skipped
			// rather than aborting the event.
			Set<ExecutionProfileModel> executionProfiles = new HashSet<>();
			if (additionalExecutionProfileIds != null) {
				for (String additionalExecutionProfileId : additionalExecutionProfileIds) {
					ExecutionProfileModel executionProfile;
					executionProfile = schedulerApplication.getExecutionProfileResource()
							.getExecutionProfile(additionalExecutionProfileId);
					if (executionProfile != null) {
						executionProfiles.add(executionProfile);
					}
				}
			}
			if (jobDetailsModel.getSettings().getExecutionProfileId() != null) {
				ExecutionProfileModel executionProfile;
				executionProfile = schedulerApplication.getExecutionProfileResource()
						.getExecutionProfile(jobDetailsModel.getSettings().getExecutionProfileId());
				if (executionProfile != null) {
					executionProfiles.add(executionProfile);
				}
			}
			// Rules go into a Set, so a rule referenced by several profiles is sent once as far as
			// equals identifies it; rules with a null trigger list, or one without this event, are
			// dropped.
			Set<NotificationRule> notificationRules = new HashSet<>();
			for (ExecutionProfileModel executionProfile : executionProfiles) {
				if (executionProfile.getNotificationRuleIds() != null) {
					NotificationRule notificationRule;
					for (String ruleId : executionProfile.getNotificationRuleIds()) {
						notificationRule = schedulerApplication.getNotificationRuleResource().getNotificationRule(ruleId);
						if (notificationRule != null) {
							if ((notificationRule.getTriggers() != null) && (notificationRule.getTriggers().contains(trigger))) {
								notificationRules.add(notificationRule);
							}
						}
					}
				}
			}
			for (NotificationRule notificationRule : notificationRules) {
				// Each rule is isolated in its own try, so one rule that cannot be sent does not
				// stop the others. Only synchronous failures land here, such as an unsupported
				// rule type or payload building, because delivery itself runs on a separate
				// thread.
				try {
					sendNotification(notificationRule, trigger, jobDetailsModel, additionalProperties, true);
				} catch (Exception e) {
					LOGGER.error("Cannot send notification for " + notificationRule, e);
				}
			}
		} catch (Exception e) {
			// Catches failures in the profile or rule lookups, so notification problems never
			// reach the job code that raised the event.
			LOGGER.error("Cannot handle notifications", e);
		}
	}

	/**
	 * Sends synchronously for a placeholder job named "Sample Project" with no operations and
	 * TRIGGER_TEST as the event. Because no branch of populateNotificationProperties handles
	 * TRIGGER_TEST, only the job name and the additional properties appear. testedBy becomes the
	 * submitter, so an email {job_submitted_by} placeholder resolves to the tester. The method
	 * returns the sender's result text or throws IOException with the delivery failure.
	 */
	public String testNotificationRule(NotificationRule notificationRule, LinkedHashMap<String, String> additionalProperties, String testedBy)
			throws IOException {
		JobDetailsModel dummyJobModel = new JobDetailsModel();
		dummyJobModel.setSettings(new JobModel());
		dummyJobModel.setOperations(new ArrayList<>());
		dummyJobModel.getSettings().setName("Sample Project");
		dummyJobModel.getSettings().setSubmittedBy(testedBy);
		dummyJobModel.setOperations(new LinkedList<>());
		return sendNotification(notificationRule, JobEvent.TRIGGER_TEST, dummyJobModel, additionalProperties, false);
	}

	/**
	 * Dispatches on the concrete rule type; any other NotificationRule subtype fails immediately
	 * with IOException. With async=true both senders return the literal "async" right after
	 * starting their thread.
	 */
	private String sendNotification(NotificationRule notificationRule, JobEvent trigger, JobDetailsModel jobDetailsModel,
			LinkedHashMap<String, String> additionalProperties, boolean async) throws IOException {
		if (notificationRule instanceof WebhookNotificationRule) {
			return sendWebhookNotification((WebhookNotificationRule) notificationRule, trigger, jobDetailsModel, additionalProperties,
					async);
		} else if (notificationRule instanceof EmailNotificationRule) {
			return sendEmailNotification((EmailNotificationRule) notificationRule, trigger, jobDetailsModel, additionalProperties, async);
		}
		throw new IOException("Notification method not implemented");
	}

	/**
	 * Image links shown beside the event title in webhook payloads. Several events share an image:
	 * warnings and finished-with-warnings, both soft-error events, and info and test. Events not
	 * listed get an empty string.
	 */
	private String getTriggerImageUrl(JobEvent trigger) {
		switch (trigger) {
		case JOB_PAUSED:
			return "https://assets.example/media/status-paused.png";
		case JOB_QUEUED:
			return "https://assets.example/media/status-queued.png";
		case JOB_STARTED:
			return "https://assets.example/media/status-started.png";
		case JOB_STOPPED:
			return "https://assets.example/media/status-stopped.png";
		case JOB_WARNING:
			return "https://assets.example/media/status-warning.png";
		case JOB_INFO:
			return "https://assets.example/media/status-info.png";
		case JOB_WARNING_RESOLVED:
			return "https://assets.example/media/status-warning-resolved.png";
		case JOB_CANCELED:
			return "https://assets.example/media/status-canceled.png";
		case JOB_MODIFIED:
			return "https://assets.example/media/status-modified.png";
		case JOB_ERROR:
			return "https://assets.example/media/status-error.png";
		case JOB_FINISHED_SUCCESSFULLY:
			return "https://assets.example/media/status-success.png";
		case JOB_FINISHED_WITH_WARNINGS:
			return "https://assets.example/media/status-warning.png";
		case JOB_SOFT_ERROR:
		case JOB_FINISHED_WITH_SOFT_ERRORS:
			return "https://assets.example/media/status-soft-error.png";
		case TRIGGER_TEST:
			return "https://assets.example/media/status-info.png";
		default:
			return "";
		}
	}

	/**
	 * Same event grouping as getTriggerImageUrl, but it yields the icon type for the HTML email
	 * header image. Unlisted events return null, which is passed straight to Icons.getIconUrl.
	 */
	private IconType getImageIconType(JobEvent trigger) {
		switch (trigger) {
		case JOB_PAUSED:
			return IconType.JOB_PAUSED;
		case JOB_QUEUED:
			return IconType.JOB_QUEUED;
		case JOB_STARTED:
			return IconType.JOB_STARTED;
		case JOB_STOPPED:
			return IconType.JOB_STOPPED;
		case JOB_WARNING:
			return IconType.WARNING;
		case JOB_INFO:
			return IconType.INFO;
		case JOB_WARNING_RESOLVED:
			return IconType.WARNING_RESOLVED;
		case JOB_CANCELED:
			return IconType.CANCELLED;
		case JOB_MODIFIED:
			return IconType.JOB_MODIFIED;
		case JOB_ERROR:
			return IconType.ERROR;
		case JOB_FINISHED_SUCCESSFULLY:
			return IconType.SUCCESS;
		case JOB_FINISHED_WITH_WARNINGS:
			return IconType.WARNING;
		case JOB_SOFT_ERROR:
		case JOB_FINISHED_WITH_SOFT_ERRORS:
			return IconType.SOFT_ERROR;
		case TRIGGER_TEST:
			return IconType.INFO;
		default:
			return null;
		}
	}

	/**
	 * Replaces the five characters that could change HTML structure, so labels and values cannot
	 * inject markup into the HTML email table. For example, a<b & "c" becomes a&lt;b &amp;
	 * &quot;c&quot;. A null input returns null, which StringBuilder.append writes as the text
	 * "null".
	 */
	private static String escapeHtml(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&':
				escaped.append("&amp;");
				break;
			case '<':
				escaped.append("&lt;");
				break;
			case '>':
				escaped.append("&gt;");
				break;
			case '"':
				escaped.append("&quot;");
				break;
			case '\'':
				escaped.append("&#39;");
				break;
			default:
				escaped.append(c);
			}
		}
		return escaped.toString();
	}

	/**
	 * Multimap insert: each label maps to a LinkedHashSet, so values keep insertion order and an
	 * identical value under the same label is stored once. For example, two operations both
	 * reporting "Op1 - disk full" yield a single row.
	 */
	private void addProperty(Map<String, Set<String>> properties, String property, String value) {
		if (!properties.containsKey(property)) {
			properties.put(property, new LinkedHashSet<>());
		}
		properties.get(property).add(value);
	}

	/**
	 * The LinkedHashMap keeps labels in the order first added, so the job name is always the first
	 * row and additional properties come last. Only JOB_QUEUED, JOB_STARTED, JOB_ERROR,
	 * JOB_FINISHED_WITH_WARNINGS and JOB_FINISHED_WITH_SOFT_ERRORS add event-specific rows; every
	 * other event shows just the job name plus the extras.
	 */
	private Map<String, Set<String>> populateNotificationProperties(JobEvent trigger, JobDetailsModel jobDetailsModel,
			LinkedHashMap<String, String> additionalProperties) {
		Map<String, Set<String>> properties = new LinkedHashMap<>();
		addProperty(properties, iu.getString("JobResource.ModificationLabel.Job"), jobDetailsModel.getSettings().getName());
		if (trigger.equals(JobEvent.JOB_QUEUED)) {
			addProperty(properties, iu.getString("JobResource.ModificationLabel.SubmittedBy"), jobDetailsModel.getSettings().getSubmittedBy());
			// Fully qualified because the unqualified name Client already refers to the imported
			// javax.ws.rs REST client.
			com.ralravia.automate.utils.models.api.client.Client client;
			client = null;
			String clientId = jobDetailsModel.getSettings().getClientId();
			// Each lookup is guarded on both the id and the result, so a job without a client,
			// matter, library or workflow, or one whose entity no longer resolves, simply omits
			// that row.
			if (clientId != null) {
				client = schedulerApplication.getClientResource().getClient(clientId);
				if (client != null) {
					addProperty(properties, iu.getString("JobResource.ModificationLabel.ClientName"), client.getName());
				}
			}
			Matter matter;
			matter = null;
			String matterId = jobDetailsModel.getSettings().getMatterId();
			if (matterId != null) {
				matter = schedulerApplication.getClientResource().getMatter(matterId);
				if (matter != null) {
					addProperty(properties, iu.getString("JobResource.ModificationLabel.MatterName"), matter.getName());
				}
			}
			WorkflowLibrary workflowLibrary;
			workflowLibrary = null;
			String libraryId = jobDetailsModel.getSettings().getLibraryId();
			if (libraryId != null) {
				workflowLibrary = schedulerApplication.getLibraryResource().getWorkflowLibrary(libraryId);
				if (workflowLibrary != null) {
					addProperty(properties, iu.getString("JobResource.ModificationLabel.LibraryName"), workflowLibrary.getName());
				}
			}
			Workflow workflow;
			workflow = null;
			String workflowId = jobDetailsModel.getSettings().getLibraryWorkflowId();
			if (workflowId != null) {
				workflow = schedulerApplication.getLibraryResource().getLibraryWorkflow(workflowId);
				if (workflow != null) {
					addProperty(properties, iu.getString("JobResource.ModificationLabel.WorkflowName"), workflow.getName());
				}
			}
		} else if (trigger.equals(JobEvent.JOB_STARTED)) {
			addProperty(properties, iu.getString("JobResource.ModificationLabel.Server"), jobDetailsModel.getSettings().getServerName());
			addProperty(properties, iu.getString("JobResource.ModificationLabel.Engine"), jobDetailsModel.getSettings().getEngineName());
		} else if (trigger.equals(JobEvent.JOB_ERROR)) {
			// Error rows come first, then warnings, then soft errors. The job-level error is added
			// even when null; operation errors are added only when non-empty and are formatted
			// "operation name - error".
			addProperty(properties, iu.getString("JobResource.ModificationLabel.Error"), jobDetailsModel.getSettings().getError());
			for (OperationStatus operationStatus : jobDetailsModel.getOperations()) {
				if (operationStatus.getError() != null && operationStatus.getError().length() > 0) {
					addProperty(properties, iu.getString("JobResource.ModificationLabel.Error"),
							operationStatus.getName() + " - " + operationStatus.getError());
				}
			}
			// Warning and soft-error lists are iterated directly, so this branch relies on the job
			// settings and each operation returning non-null lists.
			for (String warning : jobDetailsModel.getSettings().getWarnings()) {
				addProperty(properties, iu.getString("JobResource.ModificationLabel.Warning"), warning);
			}
			for (OperationStatus operationStatus : jobDetailsModel.getOperations()) {
				for (String warning : operationStatus.getWarnings()) {
					addProperty(properties, iu.getString("JobResource.ModificationLabel.Warning"),
							operationStatus.getName() + " - " + warning);
				}
			}
			for (String softError : jobDetailsModel.getSettings().getSoftErrors()) {
				addProperty(properties, iu.getString("JobResource.ModificationLabel.SoftError"), softError);
			}
			for (OperationStatus operationStatus : jobDetailsModel.getOperations()) {
				if (operationStatus.hasSoftErrors()) {
					addProperty(properties, iu.getString("JobResource.ModificationLabel.SoftError"),
							operationStatus.getName() + " - " + operationStatus.getError());
				}
			}
		} else if (trigger.equals(JobEvent.JOB_FINISHED_WITH_WARNINGS)) {
			for (String warning : jobDetailsModel.getSettings().getWarnings()) {
				addProperty(properties, iu.getString("JobResource.ModificationLabel.Warning"), warning);
			}
			for (OperationStatus operationStatus : jobDetailsModel.getOperations()) {
				for (String warning : operationStatus.getWarnings()) {
					addProperty(properties, iu.getString("JobResource.ModificationLabel.Warning"),
							operationStatus.getName() + " - " + warning);
				}
			}
		} else if (trigger.equals(JobEvent.JOB_FINISHED_WITH_SOFT_ERRORS)) {
			for (String softError : jobDetailsModel.getSettings().getSoftErrors()) {
				addProperty(properties, iu.getString("JobResource.ModificationLabel.SoftError"), softError);
			}
			for (OperationStatus operationStatus : jobDetailsModel.getOperations()) {
				if (operationStatus.hasSoftErrors()) {
					addProperty(properties, iu.getString("JobResource.ModificationLabel.SoftError"),
							operationStatus.getName() + " - " + operationStatus.getError());
				}
			}
		}
		// Extra properties are appended after the event rows; if a key equals one of the localized
		// labels, its value joins that label's existing set instead of creating a new row.
		if (additionalProperties != null) {
			for (String property : additionalProperties.keySet()) {
				addProperty(properties, property, additionalProperties.get(property));
			}
		}
		return properties;
	}

	/**
	 * Builds a two-embed payload: the first carries the localized event name and its image as the
	 * author, and the second holds one field per label/value pair with the label wrapped in
	 * asterisks. The lists keep the property order even though the maps inside are unordered.
	 */
	private Map<String, Object> generateDiscordPayload(JobEvent trigger, Map<String, Set<String>> properties) throws IOException {
		Map<String, Object> payload;
		payload = new HashMap<>();
		List<Object> embeds;
		embeds = new ArrayList<>();
		payload.put("embeds", embeds);
		Map<String, Object> authorBlock;
		authorBlock = new HashMap<>();
		embeds.add(authorBlock);
		Map<String, Object> author;
		author = new HashMap<>();
		authorBlock.put("author", author);
		author.put("name", new LocalizedEnum("SchedulerText", trigger).toString());
		author.put("icon_url", getTriggerImageUrl(trigger));
		Map<String, Object> fieldsBlock;
		fieldsBlock = new HashMap<>();
		embeds.add(fieldsBlock);
		List<Object> fields;
		fields = new ArrayList<>();
		fieldsBlock.put("fields", fields);
		if (properties != null) {
			for (String property : properties.keySet()) {
				for (String propertyValue : properties.get(property)) {
					Map<String, Object> field;
					field = new HashMap<>();
					field.put("name", "*" + property + "*");
					field.put("value", propertyValue);
					fields.add(field);
				}
			}
		}
		return payload;
	}

	/**
	 * Builds a single-section MessageCard whose summary and activity title are both the localized
	 * event name. The section holds one fact per label/value pair, in the order of the properties
	 * map.
	 */
	private Map<String, Object> generateTeamsPayload(JobEvent trigger, Map<String, Set<String>> properties) throws IOException {
		Map<String, Object> payload;
		payload = new HashMap<>();
		payload.put("@type", "MessageCard");
		payload.put("@context", "http://schema.org/extensions");
		payload.put("summary", new LocalizedEnum("SchedulerText", trigger).toString());
		List<Object> sections;
		sections = new ArrayList<>();
		payload.put("sections", sections);
		Map<String, Object> section;
		section = new HashMap<>();
		sections.add(section);
		section.put("activityTitle", new LocalizedEnum("SchedulerText", trigger).toString());
		section.put("activityImage", getTriggerImageUrl(trigger));
		List<Object> facts;
		facts = new ArrayList<>();
		section.put("facts", facts);
		if (properties != null) {
			for (String property : properties.keySet()) {
				for (String propertyValue : properties.get(property)) {
					Map<String, Object> fact;
					fact = new HashMap<>();
					fact.put("name", property);
					fact.put("value", propertyValue);
					facts.add(fact);
				}
			}
		}
		return payload;
	}

	/**
	 * Produces three blocks in order: a context block with the event image and bold event name, a
	 * section whose mrkdwn text has one "*label*: value" line per value, and a divider.
	 */
	private Map<String, Object> generateSlackPayload(JobEvent trigger, Map<String, Set<String>> properties) throws IOException {
		Map<String, Object> payload;
		payload = new HashMap<>();
		List<Object> blocks = new ArrayList<>();
		payload.put("blocks", blocks);
		Map<String, Object> contextBlock = new HashMap<>();
		blocks.add(contextBlock);
		contextBlock.put("type", "context");
		List<Object> elements = new ArrayList<>();
		contextBlock.put("elements", elements);
		Map<String, Object> imageElement = new HashMap<>();
		elements.add(imageElement);
		imageElement.put("type", "image");
		imageElement.put("image_url", getTriggerImageUrl(trigger));
		imageElement.put("alt_text", trigger);
		Map<String, Object> textElement = new HashMap<>();
		elements.add(textElement);
		textElement.put("type", "mrkdwn");
		textElement.put("text", "*" + new LocalizedEnum("SchedulerText", trigger).toString() + "*");
		Map<String, Object> mainBlock = new HashMap<>();
		blocks.add(mainBlock);
		mainBlock.put("type", "section");
		Map<String, Object> textSection = new HashMap<>();
		mainBlock.put("text", textSection);
		textSection.put("type", "mrkdwn");
		StringBuilder sectionText = new StringBuilder();
		if (properties != null) {
			for (String property : properties.keySet()) {
				for (String propertyValue : properties.get(property)) {
					if (sectionText.length() > 0) {
						sectionText.append("\n");
					}
					sectionText.append("*").append(property).append("*: ").append(propertyValue);
				}
			}
		}
		String text;
		// Example: 3500 characters of section text become the first 2997 characters plus "...",
		// exactly 3000; text of 3000 characters or fewer is sent unchanged.
		if (sectionText.length() > SLACK_MAX_TEXT_SIZE) {
			text = sectionText.substring(0, SLACK_MAX_TEXT_SIZE - 3) + "...";
		} else {
			text = sectionText.toString();
		}
		textSection.put("text", text);
		Map<String, Object> dividerBlock = new HashMap<>();
		blocks.add(dividerBlock);
		dividerBlock.put("type", "divider");
		return payload;
	}

	private String sendWebhookNotification(WebhookNotificationRule notificationRule, JobEvent trigger, JobDetailsModel jobDetailsModel,
			LinkedHashMap<String, String> additionalProperties, boolean async) throws IOException {
		Map<String, Set<String>> properties = populateNotificationProperties(trigger, jobDetailsModel, additionalProperties);
		Map<String, Object> payload;
		payload = null;
		// Platforms without a generator leave payload null, which leads to the IOException at the
		// end before any thread is started.
		switch (notificationRule.getWebhookPlatform()) {
		case SLACK:
			payload = generateSlackPayload(trigger, properties);
			break;
		case DISCORD:
			payload = generateDiscordPayload(trigger, properties);
			break;
		case MICROSOFT_TEAMS:
			payload = generateTeamsPayload(trigger, properties);
			break;
		default:
			break;
		}
		if (payload != null) {
			Entity<?> entity = Entity.json(payload);
			// Failure message reported back from the notify thread
			String[] serverResponse = new String[] { null };
			// The anonymous Runnable may only capture effectively final locals, and payload is
			// reassigned above, so a final copy is taken for logging inside the thread.
			final Map<String, Object> finalPayload = payload;
			// Delivery always runs on its own thread; in synchronous mode the caller joins it,
			// otherwise it finishes in the background.
			Thread notifyThread = new Thread(new Runnable() {
				@Override
				public void run() {
					Response response = null;
					try {
						Client client = getNotificationRuleClient(notificationRule.getId());
						// Locking the shared per-rule client serializes sends to the same rule, so
						// one send's property setting and post cannot interleave with another's.
						synchronized (client) {
							WebTarget webTarget = client.target(notificationRule.getUrl());
							Invocation.Builder invocationBuilder = webTarget.request(MediaType.APPLICATION_JSON);
							client.property("Content-Length", entity.toString().getBytes(StandardCharsets.UTF_8).length);
							response = invocationBuilder.post(entity);
							// Only 200 and 204 count as delivered; any other status, such as 202,
							// records the response body as the failure message.
							if (response.getStatus() != Response.Status.OK.getStatusCode()
									&& response.getStatus() != Response.Status.NO_CONTENT.getStatusCode()) {
								String message = response.readEntity(String.class);
								LOGGER.warn("Cannot send notification, status " + response.getStatus() + ", message " + message);
								LOGGER.warn("Payload: " + SerializationUtils.toJson(finalPayload));
								serverResponse[0] = message;
								// The rule's status is updated on every outcome, success or
								// failure, so it reflects the latest attempt.
								notificationRule.getStatus().setError(iu.getFormattedString("NotificationRule.CannotSendNotification", message));
							} else {
								notificationRule.getStatus().resetOkMessage(iu.getString("NotificationRule.NotificationSent"));
							}
						}
					} catch (Exception e) {
						notificationRule.getStatus().setError(iu.getFormattedString("NotificationRule.CannotSendNotification",
								ExceptionUtils.getExceptionPrintableMessage(e)));
						LOGGER.warn("Cannot send notification", e);
						LOGGER.warn("Payload: " + SerializationUtils.toJson(finalPayload));
						serverResponse[0] = ExceptionUtils.getExceptionPrintableMessage(e);
					} finally {
						if (response != null) {
							// Closed in finally so the response is released whether the post
							// succeeded, returned an error status or threw.
							response.close();
						}
					}
					// Runs after every attempt so cached notification-rule responses are rebuilt
					// and show the status set above.
					ResponseCache.getInstance().resetKeyId(CacheKey.NOTIFICATION_RULES, "");
				}
			});
			notifyThread.setName("Automate - Notify");
			notifyThread.start();
			if (async) {
				// In async mode the caller gets only this marker; the outcome is visible solely
				// through the rule status and the logs.
				return "async";
			}
			try {
				// join makes the thread's write to serverResponse visible here. If the wait is
				// interrupted, the notify thread is interrupted, the caller's interrupt flag is
				// restored, and the check below runs with whatever value is set, possibly still
				// null.
				notifyThread.join();
			} catch (InterruptedException e) {
				notifyThread.interrupt();
				Thread.currentThread().interrupt();
			}
			// A non-null entry holds either the server's response body or the printable exception
			// text; an empty return means the send succeeded.
			if (serverResponse[0] != null) {
				throw new IOException(serverResponse[0]);
			}
			return "";
		} else {
			throw new IOException("Notification method not implemented");
		}
	}

	/**
	 * Renders the properties as an HTML table or plain text, resolves recipients, submits the
	 * email through the third-party service resource, and reports the outcome the same way as the
	 * webhook path. On synchronous success it returns a localized "sent to" message.
	 */
	private String sendEmailNotification(EmailNotificationRule notificationRule, JobEvent trigger, JobDetailsModel jobDetailsModel,
			LinkedHashMap<String, String> additionalProperties, boolean async) throws IOException {
		Map<String, Set<String>> properties = populateNotificationProperties(trigger, jobDetailsModel, additionalProperties);
		// Example: a queued job named Nightly produces the subject "<localized queued event> -
		// Nightly".
		String subject = new LocalizedEnum("SchedulerText", trigger) + " - " + jobDetailsModel.getSettings().getName();
		String message;
		if (notificationRule.getHtmlFormat()) {
			// The header row shows the event icon at 24x24 next to the localized event name; one
			// table row per label/value pair follows, with both parts escaped.
			StringBuilder htmlEmailMessage = new StringBuilder("<!DOCTYPE html>\n" + "<html>\n" + "<style>" + "table.notification, "
					+ "table.header {\n" + "    font-family: arial, sans-serif;\n" + "}\n" + "td.propertyName, td.notification {\n"
					+ "	font-weight: bold;\n" + "}" + "</style>\n" + "<body>\n" + "\n" + " <p><table class=\"header\">\n" + "    <tr>\n"
					+ "      <td>\n" + "        <img width=\"24\" height=\"24\" src=\"" + Icons.getInstance().getIconUrl(getImageIconType(trigger))
					+ "\"/>\n" + "      </td>\n" + "      <td class=\"propertyName\">\n"
					+ new LocalizedEnum("SchedulerText", trigger).toString() + "\n" + "      </td>\n" + "    </tr>\n" + "  </table></p>\n"
					+ "<table class=\"notification\">");
			if (properties != null) {
				for (String property : properties.keySet()) {
					for (String propertyValue : properties.get(property)) {
						htmlEmailMessage.append("<tr>\n").append("<td class=\"propertyName\">").append(escapeHtml(property)).append(": </td>\n")
								.append("<td>").append(escapeHtml(propertyValue)).append("</td>\n").append("</tr>");
					}
				}
			}
			htmlEmailMessage.append("</table>\n" + "</body>\n" + "</html>");
			message = htmlEmailMessage.toString();
		} else {
			// Plain-text body: the event name, a blank line, then one "label: value" line per
			// value, for example "Job: Nightly".
			message = new LocalizedEnum("SchedulerText", trigger) + "\n\n";
			if (properties != null) {
				for (String property : properties.keySet()) {
					for (String propertyValue : properties.get(property)) {
						message += property + ": " + propertyValue + "\n";
					}
				}
			}
		}
		// Carries a failure from the notify thread back to a synchronous caller; it stays null on
		// success.
		AtomicReference<Exception> emailSendException = new AtomicReference<>();
		final String finalMessage = message;
		// Replaces every {job_submitted_by} placeholder in To and Cc with the job's submitter; for
		// example, "{job_submitted_by}, ops" becomes "user1, ops" when user1 submitted the job.
		final String finalToAddress = notificationRule.getTo().replace("{job_submitted_by}", jobDetailsModel.getSettings().getSubmittedBy());
		final String finalCcAddress = notificationRule.getCc().replace("{job_submitted_by}", jobDetailsModel.getSettings().getSubmittedBy());
		SmtpEmail smtpEmail = new SmtpEmail(notificationRule);
		smtpEmail.setType(EmailType.NOTIFICATION);
		smtpEmail.setTo(finalToAddress);
		smtpEmail.setCc(finalCcAddress);
		smtpEmail.setSubject(subject);
		smtpEmail.setMessage(finalMessage);
		smtpEmail.setHtmlFormat(notificationRule.getHtmlFormat());
		// Submits the email, then blocks this helper thread on the future. Only state SENT counts
		// as success; any other state records the status code and message on the rule and as the
		// failure.
		Thread notifyThread = new Thread(() -> {
			try {
				Future<SmtpEmail> future = schedulerApplication.getThirdPartyServiceResource().submitEmail(smtpEmail);
				SmtpEmail smtpEmailResult = future.get();
				if (smtpEmailResult.getState() == EmailState.SENT) {
					notificationRule.getStatus().resetOkMessage(iu.getString("NotificationRule.NotificationSent"));
				} else {
					String statusMessage = smtpEmailResult.getStatus().getCode() + ": " + smtpEmailResult.getStatus().getMessage();
					LOGGER.warn("Could not send email notification, " + statusMessage);
					notificationRule.getStatus()
							.setError(iu.getFormattedString("NotificationRule.CouldNotSendEmailNotification", statusMessage));
					emailSendException.set(new IOException(notificationRule.getStatus().getMessage()));
				}
			} catch (Exception e1) {
				LOGGER.warn("Error waiting for email to send", e1);
				notificationRule.getStatus().setError(
						iu.getFormattedString("NotificationRule.ErrorWaitingForEmail", ExceptionUtils.getExceptionPrintableMessage(e1)));
				emailSendException.set(e1);
			}
		});
		notifyThread.setName("Automate - Notify");
		notifyThread.start();
		if (async) {
			return "async";
		}
		try {
			// If the wait is interrupted, the interrupt is forwarded and the caller's flag
			// restored, and the method then reports whatever outcome has been recorded so far.
			notifyThread.join();
		} catch (InterruptedException e) {
			notifyThread.interrupt();
			Thread.currentThread().interrupt();
		}
		if (emailSendException.get() != null) {
			// Wraps whichever exception was recorded, whether built from the SMTP status or thrown
			// while waiting.
			throw new IOException(emailSendException.get());
		}
		// Cc is listed after To only when it is non-empty after the placeholder replacement.
		if (!finalCcAddress.isEmpty()) {
			return iu.getFormattedString("JobResource.NotificationSentTo", finalToAddress + ", " + finalCcAddress);
		} else {
			return iu.getFormattedString("JobResource.NotificationSentTo", finalToAddress);
		}
	}
}
