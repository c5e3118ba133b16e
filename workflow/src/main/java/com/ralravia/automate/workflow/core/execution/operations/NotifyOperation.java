/*
 * Holds the settings of a notification step: whether to show an interactive message and whether to
 * send an email, plus the email's sender, recipients, subject, HTML body, attachments and SMTP
 * connection. Annotations place the email fields in one group with two rows. They tie each field's
 * visibility or enablement to the email, useSmtpService and smtpAuthentication flags, and the
 * getDisplay methods compute matching booleans from the same flags. Brace placeholders are kept as
 * plain text here and evaluated when the step runs. Prerequisite checks reject the interactive
 * option for unattended activities.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.models.internal.formbuilder.FieldComponentType;
import com.ralravia.automate.utils.models.internal.formbuilder.FormField;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldColumn;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldGroup;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldHelper;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRow;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldRows;
import com.ralravia.automate.utils.models.internal.formbuilder.OnField;
import com.ralravia.automate.utils.models.internal.formbuilder.PositionLabel;
import com.ralravia.automate.utils.models.internal.formbuilder.SensitiveField;
import com.ralravia.automate.utils.ui.OperationAlias;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTags;
import com.ralravia.automate.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The whole group shows only while email is on, and each child name must match a field or row name
 * declared below.
 */
@FormFieldGroup(name = "emailNotificationGroup", styled = false, visibleOn = @OnField(name = "email"),
        children = {
                "smtpServiceId", "emailFrom", "emailTo", "emailCc", "emailBcc", "emailSubject", "emailSmtpServerRow",
                "smtpAuthenticationRow", "emailMessage", "emailMessageIsHtml", "attachWorkflowLog", "attachReport", "additionalAttachments"
        })
@FormFieldRows({
        // Both rows show only while useSmtpService is false, so server, port, TLS and credentials
        // are typed by hand only when no configured service supplies them.
        @FormFieldRow(name = "emailSmtpServerRow",
                children = {"emailSmtpServer", "emailSmtpPort", "emailTLS"},
                visibleOn = @OnField(name = "useSmtpService", value = "false")),
        @FormFieldRow(name = "smtpAuthenticationRow",
                children = {"smtpAuthentication", "smtpUsername", "smtpPassword"},
                visibleOn = @OnField(name = "useSmtpService", value = "false"))
})
@OperationMetadata(alias = OperationAlias.NOTIFY, mode = ExecutionMode.AUTOMATE_NATIVE)
@OperationTags({
        @OperationTag(name = "Platform", value = "NUIX_AUTOMATE"),
        @OperationTag(name = "Category", value = "REPORTING")
})
@OperationLicenseModule(module = ModuleType.WORKFLOW_ENGINE)
public class NotifyOperation extends Operation {

    //region interactive
    public boolean interactive = false;

    // Title shown with the interactive message; the workflow name placeholder inside it is left
    // unevaluated at this point.
    public String interractiveTitle = "Workflow {workflow_name} notification";

    // Every getDisplay method in the interactive region returns the interactive flag alone, so
    // title, message and workbench option appear or hide together.
    public boolean getDisplayInterractiveTitle() {
        return interactive;
    }

    public String interactiveMessage = "Notification message\n\n";

    public boolean getDisplayInteractiveMessage() {
        return interactive;
    }

    public boolean interactiveShowWorkbench = false;

    public boolean getDisplayInteractiveShowWorkbench() {
        return interactive;
    }
    //endregion

    //region email
    @FormField
    public boolean email = true;

    // When true, sender, server, port, TLS and authentication come from the service named by
    // smtpServiceId, and the hand-typed values for those are overwritten at run time.
    @FormField(
            helpers = @FormFieldHelper(location = "#_notification"),
            visibleOn = @OnField(name = "email")
    )
    public boolean useSmtpService;

    // Visible only while useSmtpService is true; the constructor gives it a placeholder default
    // that is evaluated before the service lookup.
    @FormField(visibleOn = @OnField(name = "useSmtpService"))
    public String smtpServiceId;

    public boolean getDisplaySmtpService() {
        return email;
    }

    // This returns true only when the service is used, matching the annotation's visibility rule.
    public boolean getDisplaySmtpServiceId() {
        return email && useSmtpService;
    }

    // Hidden when a service is used, because the service's sender replaces this value.
    @FormField(visibleOn = @OnField(name = "useSmtpService", value = "false"))
    public String emailFrom = "automate@example.com";

    public boolean getDisplayEmailFrom() {
        return email && !useSmtpService;
    }

    @FormField
    public String emailTo = "";

    public boolean getDisplayEmailTo() {
        return email;
    }

    // Cc and Bcc are the only address fields marked not required; an empty string means no copy
    // recipients, and the execution log then omits those lines.
    @FormField(required = false)
    public String emailCc = "";

    public boolean getDisplayEmailCc() {
        return email;
    }

    @FormField(required = false)
    public String emailBcc = "";

    public boolean getDisplayEmailBcc() {
        return email;
    }

    @FormField
    public String emailSubject = "{workflow_name} status";

    public boolean getDisplayEmailSubject() {
        return email;
    }

    @FormField
    public String emailSmtpServer = "{smtp_server}";

    public boolean getDisplayEmailSmtpServer() {
        return email && !useSmtpService;
    }

    // Default 25; on the service path the service's port replaces it, and this value is kept only
    // when the service reports no port.
    @FormField(
            positionLabel = @PositionLabel(left = "port")
    )
    public int emailSmtpPort = 25;

    public boolean getDisplayEmailSmtpPort() {
        return email && !useSmtpService;
    }

    @FormField
    public boolean emailTLS = true;

    // On the service path this flag is recomputed from the service's authentication method, so the
    // form value matters only for hand-typed SMTP settings.
    @FormField
    public boolean smtpAuthentication;

    // Enabled only while smtpAuthentication is on; its display method additionally requires that
    // no service is used.
    @FormField(
            enableOn = @OnField(name = "smtpAuthentication"),
            positionLabel = @PositionLabel(left = "username")
    )
    public String smtpUsername;

    // Marked sensitive and kept out of printable options; at run time it is resolved through
    // protected-parameter evaluation rather than plain evaluation.
    @SensitiveField
    @ExcludeFromPrintableOptions
    @FormField(
            enableOn = @OnField(name = "smtpAuthentication"),
            positionLabel = @PositionLabel(left = "password")
    )
    public String smtpPassword;

    public boolean getDisplayEmailTLS() {
        return email && !useSmtpService;
    }

    public boolean getDisplaySmtpAuthentication() {
        return email && !useSmtpService;
    }

    public boolean getDisplaySmtpUsername() {
        return email && smtpAuthentication && !useSmtpService;
    }

    public boolean getDisplaySmtpPassword() {
        return email && smtpAuthentication && !useSmtpService;
    }

    // Default body is an HTML page built from placeholders for style, logo, workflow name and
    // status; it is kept out of printable options.
    @ExcludeFromPrintableOptions
    @FormField(
            componentType = FieldComponentType.SCRIPT_PANE,
            scriptLanguage = "html"
    )
    public String emailMessage = "<!DOCTYPE html>\n" +
            "<html>\n" +
            "<style>{simple_style_html}</style>\n" +
            "<body>\n" +
            "{automate_logo_html}\n\n" +
            "<h2>Workflow {workflow_name} status</h2>\n" +
            "{workflow_status_html}\n" +
            "\n" +
            "</body>\n" +
            "</html>\n";

    public boolean getDisplayEmailMessage() {
        return email;
    }

    // Defaults to true to match the HTML default body; both send paths pass it on as the HTML
    // format flag.
    @FormField
    public boolean emailMessageIsHtml = true;

    public boolean getDisplayEmailMessageIsHtml() {
        return email;
    }

    @FormField
    public boolean attachWorkflowLog = true;

    public boolean getDisplayAttachWorkflowLog() {
        return email;
    }

    @FormField
    public boolean attachReport = true;

    // Each row is an Object array whose first element is read as a file path string; rows with a
    // blank first element are skipped when sending.
    @FormField(
            required = false,
            columnFields = @FormFieldColumn(label = "attachment")
    )
    public List<Object[]> additionalAttachments;

    public boolean getDisplayAttachReport() {
        return email;
    }

    public boolean getDisplayAdditionalAttachments() {
        return email;
    }
    //endregion

    public NotifyOperation() {
        // Declares that this step does not need a case to run.
        requiresCase = false;

        // Placeholder defaults that are resolved when the step runs; authentication starts off.
        smtpServiceId = "{smtp_service_id}";
        smtpAuthentication = false;
        smtpUsername = "{smtp_username}";
        smtpPassword = "{smtp_password}";

        // Starts empty so the attachment loop always has a list to iterate unless the field is
        // replaced.
        additionalAttachments = new ArrayList<>();
    }

    @Override
    public String getOperationName() {
        return iu.getString("NotifyOperation.Property.Name");
    }

    @Override
    public OperationAlias getOperationAlias() {
        return OperationAlias.NOTIFY;
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity)  {
        List<String> prerequisites = super.getPrerequisites(activity);
        // Only the two unattended activities are checked: interactive true with RUN_UNATTENDED
        // adds one message, while interactive true with any other activity adds nothing.
        if((activity == PrerequisitesActivity.RUN_UNATTENDED || activity == PrerequisitesActivity.SUBMIT_UNATTENDED) && interactive) {
            prerequisites.add(iu.getString("NotifyOperation.Prerequisites.CannotUseInteractiveSetting"));
        }
        return prerequisites;
    }

    @Override
    public Set<Feature> getRequiredFeatures() {
        // Builds a new empty set on each call, so this step demands no features.
        Set<Feature> features = new HashSet<>();
        return features;
    }
}
