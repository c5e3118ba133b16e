package com.ralravia.automate.scheduler.resources;

import au.com.bytecode.opencsv.CSVWriter;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.scheduler.utils.NoticeHtmlBuilder;
import com.ralravia.automate.utils.api.internal.permission.Permission;
import com.ralravia.automate.utils.general.ExceptionUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.general.LocalizableEnumUtils;
import com.ralravia.automate.utils.general.ResponseUtils;
import com.ralravia.automate.utils.general.UidUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.dataset.Dataset;
import com.ralravia.automate.utils.models.api.dataset.FileInfo;
import com.ralravia.automate.utils.models.api.legalhold.LegalHold;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldExportOptions;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldParticipation;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldRole;
import com.ralravia.automate.utils.models.api.legalhold.NoticeDatasetEvent;
import com.ralravia.automate.utils.models.api.legalhold.TriggerConfigurationEvent;
import com.ralravia.automate.utils.models.api.notice.FormElementType;
import com.ralravia.automate.utils.models.api.notice.FormOption;
import com.ralravia.automate.utils.models.api.notice.NoticeEvent;
import com.ralravia.automate.utils.models.api.notice.NoticeInfo;
import com.ralravia.automate.utils.models.api.user.UserAccount;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.ws.rs.Consumes;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.io.IOUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

@Path("/v1/scheduler/legalHold")
@Produces("application/json")
@Consumes("application/json")
public class LegalHoldResource {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LegalHoldResource.class);
	private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
	private final SchedulerApplication schedulerApplication;

	/*
	 * CSV Data Models
	 * - Custodians Overview CSV
	 * 	1. Status
	 * 	2. Name
	 * 	3. Email
	 * 	4. Has Uploaded Data
	 * 	5. Has Collected Data
	 * 	6. Has Collections
	 * - Datasets Overview CSV
	 *  1. Name
	 *  2. Email
	 *  3. Dataset ID
	 *  4. Dataset Type
	 *  5. Dataset Name
	 *  6. Collection ID
	 *  7. Collection Name
	 * - Notices Overview CSV
	 * 	1. Type
	 * 	2. Subject
	 * 	3. Sent
	 * 	4. Viewed
	 * 	5. Responded
	 * 	6. Escalated
	 * - Notice Responses CSV
	 * 	1. Custodian (name)
	 * 	2. Response Date (string)
	 * 	3. Escalated Date (string)
	 * 	n. 1st form element label (string)
	 * 	n. ... form elements
	 */
	private Response getLegalHoldResponsesAsCsvInternal(BearerUser user, String legalHoldId, LegalHoldExportOptions noticeExportOptions) {
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER_STANDARD);
		schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.LEGAL_HOLD);
		
		// Find legal hold
		LegalHold legalHold = getLegalHold(legalHoldId);
		if (legalHold == null) {
			return ExceptionUtils.toResponse("cannotFindLegalHold", new HashMap<String, String>() {{
				put("legalHoldId", legalHoldId);
			}}, Response.Status.BAD_REQUEST);
		}

		LegalHold result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);

		if (!(result.getUserPermissions().contains(Permission.VIEW_SENSITIVE)) && !(result.getUserPermissions().contains(Permission.MANAGE))) {
			ExceptionUtils.logUserDoesNotHavePermissions(user.toString(), result);

			return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
		}
		
		StreamingOutput streamingOutput = new StreamingOutput() {
			Set<String> noticeIds;
			Map<String, List<NoticeEvent>> noticeIdToEvents;
			Map<String, List<NoticeDatasetEvent>> userToNoticeDatasetEvents;
			Map<String, List<TriggerConfigurationEvent>> userToTriggerConfigurationEvents;
			List<LegalHoldParticipation> custodianParticipations;
			
			@Override
			public void write(OutputStream outputStream) throws WebApplicationException {
		    	try (ZipOutputStream zipOutputStream = new ZipOutputStream(new BufferedOutputStream(outputStream))) {
					if (noticeExportOptions.getExportCustodiansOverview() || noticeExportOptions.getExportDatasetsOverview()) {
						custodianParticipations = schedulerApplication.getSchedulerConfigurationDao().getLegalHoldParticipations(legalHoldId, LegalHoldRole.CUSTODIAN);
						
						// Create map of user to list of notice dataset events
						userToNoticeDatasetEvents = schedulerApplication.getLegalHoldUtils().getLegalHoldNoticeDatasetEvents(legalHoldId);
						
						// Create map of user to trigger configuration events
						userToTriggerConfigurationEvents = new HashMap<>();
						
						for (TriggerConfigurationEvent triggerConfigurationEvent : schedulerApplication.getSchedulerConfigurationDao().getTriggerConfigurationEvents(legalHoldId)) {
							for (String userId : triggerConfigurationEvent.getUserIds()) {
								userToTriggerConfigurationEvents.computeIfAbsent(userId, k -> new ArrayList<>()).add(triggerConfigurationEvent);
							}
						}
					}

					if (noticeExportOptions.getExportNoticesOverview() || noticeExportOptions.getExportNoticeResponses() || noticeExportOptions.getExportUserNoticeHtml()) {
						// Get event info for all notices
						noticeIds = noticeExportOptions.getNoticeIds()
							.stream()
							.filter(id -> schedulerApplication.getNoticeResource().getNotice(id) != null)
							.collect(Collectors.toSet());

						noticeIdToEvents = noticeIds.stream()
							.collect(Collectors.toMap(
								// Tie this to the notice Id
								noticeId -> noticeId,
								// Get all the notice events for the notice Id
								noticeId -> schedulerApplication.getSchedulerConfigurationDao().getNoticeNoticeEvents(noticeId)
							));
					}
					
					if (noticeExportOptions.getExportCustodiansOverview()) {
						writeCustodiansOverview(zipOutputStream);
					}
					
					if (noticeExportOptions.getExportDatasetsOverview()) {
						writeDatasetsOverview(zipOutputStream);
					}
					
					if (legalHold.getSilent() != Boolean.TRUE) {
						if (noticeExportOptions.getExportNoticesOverview()) {
							writeNoticesOverview(zipOutputStream);
						}
						
						if (noticeExportOptions.getExportNoticeResponses()) {
							writeNoticeResponses(zipOutputStream);
						}
						
						if (noticeExportOptions.getExportUserNoticeHtml()) {
							writeUserNoticeHtmls(zipOutputStream);
						}
					}
				} catch (Exception e) {
					LOGGER.error("Error during legal hold export: " + legalHoldId, e);
				}
		    }
			
			private void writeCustodiansOverview(ZipOutputStream zipOutputStream) {
				// Write custodian overview CSV
				try (
					Writer writer = new StringWriter();
					CSVWriter csvWriter = new CSVWriter(writer)
				) {
					String[] overviewHeaders = { "Status", "name", "email", "Has Uploaded Data", "Has Collected Data", "Has Collections" };
					csvWriter.writeNext(overviewHeaders);

					// Write custodian info to CSV
					for (LegalHoldParticipation custodianParticipation : custodianParticipations) {
						String[] values = new String[6];
						
						// Get user status
						values[0] = iu.getString("CustodianState." + custodianParticipation.getCustodianState());

						// Get user info from user service
						String userId = custodianParticipation.getUserId();
						UserAccount userAccount = schedulerApplication.getUserServiceResource().getUser(userId);
						if (userAccount != null) {
							values[1] = userAccount.getName();
							values[2] = userAccount.getEmail();
						} else {
							values[1] = custodianParticipation.getUserId();
							values[2] = "";
						}

						// Get whether they have uploaded data based on notices
						boolean hasUploadedData = userToNoticeDatasetEvents.containsKey(userId);
						values[3] = iu.getString("LegalHoldResource.Boolean." + hasUploadedData);

						// Get whether they have collected data based on trigger configurations
						boolean hasJobs = false;
						List<TriggerConfigurationEvent> triggerConfigurationEvents = userToTriggerConfigurationEvents.get(userId);
						if (triggerConfigurationEvents != null && triggerConfigurationEvents.size() > 0) {
							hasJobs = true;
						}

						values[4] = iu.getString("LegalHoldResource.Boolean." + hasJobs);

						// Write row to CSV
						csvWriter.writeNext(values);
					}
					
					String custodiansOverviewCsvName = "Custodians Overview.csv";
					zipOutputStream.putNextEntry(new ZipEntry(custodiansOverviewCsvName));
					zipOutputStream.write(writer.toString().getBytes(StandardCharsets.UTF_8));
				} catch (Exception e) {
					LOGGER.error("Error writing custodians overview info CSV", e);
				}
			}
			
			private void writeDatasetsOverview(ZipOutputStream zipOutputStream) {
				// Write datasets overview CSV
				try (
					Writer writer = new StringWriter();
					CSVWriter csvWriter = new CSVWriter(writer)
				) {

					String[] overviewHeaders = { "name", "email", "Dataset ID", "Dataset Type", "Dataset Name", "Collection ID", "Collection Name" };
					csvWriter.writeNext(overviewHeaders);

					for (LegalHoldParticipation custodianParticipation : custodianParticipations) {
						
						String userId = custodianParticipation.getUserId();
						UserAccount userAccount = schedulerApplication.getUserServiceResource().getUser(userId);

						// Write notice dataset events to CSV
						List<NoticeDatasetEvent> noticeDatasetEvents = userToNoticeDatasetEvents.get(custodianParticipation.getUserId());
						if (noticeDatasetEvents != null) {
							for (NoticeDatasetEvent noticeDatasetEvent : noticeDatasetEvents) {
								String[] values = buildDatasetEvent(userAccount, userId, noticeDatasetEvent.getDatasetId(), null);

								csvWriter.writeNext(values);
							}
						}
					}
					
					String datasetsOverviewCsvName = "Datasets Overview.csv";
					zipOutputStream.putNextEntry(new ZipEntry(datasetsOverviewCsvName));
					zipOutputStream.write(writer.toString().getBytes(StandardCharsets.UTF_8));
				} catch (Exception e) {
					LOGGER.error("Error writing datasets overview info CSV", e);
				}
			}
			
			private String[] buildDatasetEvent(UserAccount userAccount, String userId, String datasetId, String collectionId) {
				String[] values = new String[7];
				
				if (userAccount != null) {
					values[0] = userAccount.getName();
					values[1] = userAccount.getEmail();
				} else {
					values[0] = userId;
					values[1] = "";
				}
				
				// Add dataset info
				values[2] = datasetId;

				Dataset dataset = schedulerApplication.getDatasetResource().getDataset(datasetId);
				if (dataset != null) {
					values[3] = LocalizableEnumUtils.getLocalizedString("SchedulerText", dataset.getType());
					values[4] = dataset.getName();
				}

				values[5] = "";
				values[6] = "";

				return values;
			}
			
			private void writeNoticesOverview(ZipOutputStream zipOutputStream) {
				try (
					Writer writer = new StringWriter();
					CSVWriter csvWriter = new CSVWriter(writer)
				) {
					// Write notices overview CSV headers
					String[] overviewHeaders = { "Type", "Subject", "Sent", "Viewed", "Responded", "Escalated" };
					csvWriter.writeNext(overviewHeaders);

					// Write notices CSV
					for (String noticeId : noticeIds) {
						// Get notice info
						com.ralravia.automate.utils.models.api.notice.Notice noticeModel = schedulerApplication.getNoticeResource().getNotice(noticeId);
						Map<String, com.ralravia.automate.utils.models.api.job.Parameter> noticeParameters = schedulerApplication.getNoticeUtils().getNoticeBuiltInParameters(noticeModel, null);

						NoticeInfo noticeInfo = new NoticeInfo(noticeModel, noticeIdToEvents.get(noticeId));
						noticeInfo.evaluateParameters(noticeParameters);

						// Build CSV row
						String[] values = {
							LocalizableEnumUtils.getLocalizedString("SchedulerText", noticeInfo.getType()),
							noticeInfo.getSubject(),
							String.valueOf(noticeInfo.getEventsCount()),
							String.valueOf(noticeInfo.getViewedCount()),
							String.valueOf(noticeInfo.getRespondedCount()),
							String.valueOf(noticeInfo.getEscalatedCount())
						};

						// Write row to CSV
						csvWriter.writeNext(values);
					}

					String noticesOverviewCsvName = "Notices Overview.csv";
					zipOutputStream.putNextEntry(new ZipEntry(noticesOverviewCsvName));
					zipOutputStream.write(writer.toString().getBytes(StandardCharsets.UTF_8));
				} catch (Exception e) {
					LOGGER.error("Error writing notices overview info CSV", e);
				}
			}
			
			private void writeNoticeResponses(ZipOutputStream zipOutputStream) {
				DateTimeFormatter excelDateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z").withZone(ZoneId.of("UTC"));
				for (String noticeId : noticeIds) {
					// Get notice info
					com.ralravia.automate.utils.models.api.notice.Notice noticeModel = schedulerApplication.getNoticeResource().getNotice(noticeId);

					// Skip any notices without response options
					if (!noticeModel.hasSurveyFormOptions()) {
						continue;
					}

					Map<String, com.ralravia.automate.utils.models.api.job.Parameter> noticeParameters = schedulerApplication.getNoticeUtils().getNoticeBuiltInParameters(noticeModel, null);
					
					// Write survey option responses for the notice to CSV
					try (
						Writer writer = new StringWriter();
						CSVWriter csvWriter = new CSVWriter(writer)
					) {
						// Create basic headers list for CSV
						List<String> responseHeaders = Arrays.asList("Custodian", "Response Date", "Escalated Date");
						List<String> headers = new ArrayList<>(responseHeaders);

						// Add notice forms labels to header
						List<FormOption> formOptions = new ArrayList<>(noticeModel.getSurveyFormOptions());
						formOptions.removeIf(formOption -> formOption.getType() == FormElementType.HEADER);

						for (FormOption formOption : formOptions) {
							String description;
							switch (formOption.getType()) {
								case DATA_UPLOAD:
								case CHECKBOX: {
									description = formOption.getLabel();
									break;
								}
								default: {
									description = formOption.getDescription();
									break;
								}
							}

							description = schedulerApplication.getNoticeUtils().evaluateParameters(noticeParameters, description);

							headers.add(description);
						}

						csvWriter.writeNext(headers.toArray(new String[0]));

						for (NoticeEvent noticeEventModel : noticeIdToEvents.get(noticeId)) {
							String[] values = new String[headers.size()];

							UserAccount noticeEventUser = schedulerApplication.getUserServiceResource().getUser(noticeEventModel.getUserId());
							Long respondedDate = noticeEventModel.getLastRespondedDate();
							Long escalatedDate = noticeEventModel.getEscalatedDate();

							// Add custodian name
							if (noticeEventUser != null) {
								values[0] = noticeEventUser.getName();
							} else {
								values[0] = "N/A";
							}

							// Add response date
							if (respondedDate != null) {
								values[1] = excelDateTimeFormatter.format(java.time.Instant.ofEpochMilli(respondedDate));
							} else {
								values[1] = "N/A";
							}

							// Add escalated date
							if (escalatedDate != null) {
								values[2] = excelDateTimeFormatter.format(java.time.Instant.ofEpochMilli(escalatedDate));
							} else {
								values[2] = "";
							}

							// Get survey values for the notice event
							Map<String, String> surveyFormValues = noticeEventModel.getSurveyFormValues();

							for (int i = 0; i < formOptions.size(); i++) {
								FormOption formOption = formOptions.get(i);
								
								if (respondedDate != null && surveyFormValues != null && surveyFormValues.get(formOption.getKey()) != null) {
									String value = surveyFormValues.get(formOption.getKey());

									// Convert checkbox values
									if (formOption.getType() == FormElementType.CHECKBOX) {
										if (Boolean.parseBoolean(value)) {
											value = iu.getString("LegalHoldResource.SurveyValue.Checked");
										} else {
											value = iu.getString("LegalHoldResource.SurveyValue.Unchecked");
										}
									}

									// Convert data upload file paths to human-readable file paths, one per line; add on the file size
									if (formOption.getType() == FormElementType.DATA_UPLOAD) {
										List<FileInfo> datasetFileInfos = schedulerApplication.getClientMatterDao().getDatasetRootFileInfos(value);

										value = datasetFileInfos.stream()
											.map(fileInfo -> {
												String relativePath = fileInfo.getRelativePath();

												if (relativePath == null) {
													relativePath = "N/A";
												}

												return relativePath + " / " + FormattingUtils.sizeToDisplaySize(fileInfo.getSize());
											})
											.collect(Collectors.joining("\n"));
									}

									values[i + responseHeaders.size()] = value;
								} else {
									values[i + responseHeaders.size()] = "";
								}
							}

							csvWriter.writeNext(values);
						}
						
						String noticeModelCsvName = getNoticeFolderName(noticeModel, noticeParameters) + "/Responses.csv";
						zipOutputStream.putNextEntry(new ZipEntry(noticeModelCsvName));
						zipOutputStream.write(writer.toString().getBytes(StandardCharsets.UTF_8));
					} catch (Exception e) {
						LOGGER.error("Error writing notice CSV for " + noticeId, e);
					}
				}
			}
			
			private void writeUserNoticeHtmls(ZipOutputStream zipOutputStream) throws IOException {
				NoticeHtmlBuilder noticeHtmlBuilder = new NoticeHtmlBuilder(schedulerApplication, user, noticeExportOptions);
				
				try (InputStream stylesInputStream = this.getClass().getResourceAsStream("/templates/userNoticeStyles.css")) {
					if (schedulerApplication.getConfiguration().getInlineUserNoticeCss()) {
						String cssText = IOUtils.toString(stylesInputStream, StandardCharsets.UTF_8);

						noticeHtmlBuilder.addStyleElement(cssText);
					} else {
						zipOutputStream.putNextEntry(new ZipEntry("styles.css"));

						try (
							ReadableByteChannel stylesReadableChannel = Channels.newChannel(stylesInputStream)
						) {
							// Left open: closing this channel would close the zip stream
							WritableByteChannel zipWriteableChannel = Channels.newChannel(zipOutputStream);
							ByteBuffer buffer = ByteBuffer.allocate(8192);

							while(stylesReadableChannel.read(buffer) != -1){
								buffer.flip();
								while(buffer.hasRemaining()){
									zipWriteableChannel.write(buffer);
								}
								buffer.compact();
							}
							noticeHtmlBuilder.linkStyleSheet("../../styles.css");
						}
					}
				} catch (Exception e) {
					LOGGER.error("Cannot add HTML notice CSS", e);
				}
				
				for (String noticeId : noticeIds) {
					// Create notice model object
					com.ralravia.automate.utils.models.api.notice.Notice notice = schedulerApplication.getNoticeResource().getNotice(noticeId);
					noticeHtmlBuilder.imprintNotice(notice);
					
					for (NoticeEvent noticeEvent : noticeIdToEvents.get(noticeId)) {
						String htmlResult = noticeHtmlBuilder.printNoticeEvent(noticeEvent);

				    	// Replace any built-in parameters
						Map<String, com.ralravia.automate.utils.models.api.job.Parameter> noticeEventParameters = schedulerApplication.getNoticeUtils().getNoticeEventBuiltInParameters(noticeEvent);
						String html = schedulerApplication.getNoticeUtils().evaluateParameters(noticeEventParameters, htmlResult);
						
						// Write file
						UserAccount noticeEventUser = schedulerApplication.getUserServiceResource().getUser(noticeEvent.getUserId());
						String username = (noticeEventUser != null) ? noticeEventUser.getName() : noticeEvent.getId();

						String sanitizedUserName = FormattingUtils.sanitizeFilename(username);
						String userNoticeHtmlName = getNoticeFolderName(notice, noticeEventParameters) + "/HTML/" + sanitizedUserName + " (" + noticeEvent.getId().substring(0,5) + ").html";

						zipOutputStream.putNextEntry(new ZipEntry(userNoticeHtmlName));
						zipOutputStream.write(html.getBytes(StandardCharsets.UTF_8));
					}
				}
			}
			
			private String getNoticeFolderName(com.ralravia.automate.utils.models.api.notice.Notice noticeModel, Map<String, com.ralravia.automate.utils.models.api.job.Parameter> noticeParameters) {
				String folderName = noticeModel.getSubject() + " (" + UidUtils.getShortId(noticeModel.getId()) + ")";
				String evaluatedFolderName = schedulerApplication.getNoticeUtils().evaluateParameters(noticeParameters, folderName);
				return FormattingUtils.sanitizeFilename(evaluatedFolderName);
			}
		};
		
		DateTimeFormatter fileDateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd").withZone(ZoneId.of("UTC"));
		String fileName = FormattingUtils.sanitizeFilename(fileDateTimeFormatter.format(java.time.Instant.ofEpochMilli(DateTime.now(DateTimeZone.UTC).getMillis())) + " " + legalHold.getName() + " (" + UidUtils.getShortId(legalHold.getId()) + ")");
		
		return ResponseUtils.buildStreamingOutputResponse(streamingOutput, fileName + ".zip");
	}
}
