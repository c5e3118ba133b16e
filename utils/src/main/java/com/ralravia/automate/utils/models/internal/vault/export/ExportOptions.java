/*
 * Combines the export region with one options object per service (mail, groups, drive, chat and
 * voice) in a single mutable bean. No field is initialised here, so every getter returns null
 * until its setter has been called. Callers must therefore null-check each service's options
 * before reading them.
 */
package com.ralravia.automate.utils.models.internal.vault.export;

public class ExportOptions {
	/**
	 * Region of which the export files will be created
	 */
	private ExportRegion region;
	/**
	 * The setters store the passed options objects themselves without copying, so later changes
	 * made through the caller's reference are visible here.
	 */
	private MailExportOptions mailOptions;
	private GroupsExportOptions groupsOptions;
	private DriveExportOptions driveOptions;
	private HangoutsChatExportOptions hangoutsChatOptions;
	private VoiceExportOptions voiceOptions;

	public ExportRegion getRegion() {
		return region;
	}

	public void setRegion(ExportRegion region) {
		this.region = region;
	}

	public MailExportOptions getMailOptions() {
		return mailOptions;
	}

	public void setMailOptions(MailExportOptions mailOptions) {
		this.mailOptions = mailOptions;
	}

	public GroupsExportOptions getGroupsOptions() {
		return groupsOptions;
	}

	public void setGroupsOptions(GroupsExportOptions groupsOptions) {
		this.groupsOptions = groupsOptions;
	}

	public DriveExportOptions getDriveOptions() {
		return driveOptions;
	}

	public void setDriveOptions(DriveExportOptions driveOptions) {
		this.driveOptions = driveOptions;
	}

	public HangoutsChatExportOptions getHangoutsChatOptions() {
		return hangoutsChatOptions;
	}

	public void setHangoutsChatOptions(HangoutsChatExportOptions hangoutsChatOptions) {
		this.hangoutsChatOptions = hangoutsChatOptions;
	}

	public VoiceExportOptions getVoiceOptions() {
		return voiceOptions;
	}

	public void setVoiceOptions(VoiceExportOptions voiceOptions) {
		this.voiceOptions = voiceOptions;
	}
}
