/*
 * Renders a notice and its per-recipient events as HTML by filling one template document that is
 * parsed once in the constructor and then changed in place. The constructor keeps references to
 * the template's containers and detaches reusable fragments, which later calls clone.
 * imprintNotice fills the notice-wide parts (subject, legal hold name, type, markdown message,
 * survey form) and records each survey field element by its option key. printNoticeEvent then
 * overwrites the per-event parts (recipient, dates, survey answers, comments) in that same
 * document and returns it serialized. imprintNotice must run before printNoticeEvent, which reads
 * the stored notice, and one imprint can serve any number of event prints.
 */
package com.ralravia.automate.scheduler.utils;

import com.ralravia.automate.dropwizard.utils.security.bearer.BearerUser;
import com.ralravia.automate.scheduler.SchedulerApplication;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.models.api.dataset.FileInfo;
import com.ralravia.automate.utils.models.api.legalhold.LegalHold;
import com.ralravia.automate.utils.models.api.legalhold.LegalHoldExportOptions;
import com.ralravia.automate.utils.models.api.notice.CommentType;
import com.ralravia.automate.utils.models.api.notice.FormElementType;
import com.ralravia.automate.utils.models.api.notice.FormOption;
import com.ralravia.automate.utils.models.api.notice.Notice;
import com.ralravia.automate.utils.models.api.notice.NoticeComment;
import com.ralravia.automate.utils.models.api.notice.NoticeEvent;
import com.ralravia.automate.utils.models.api.user.UserAccount;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Takes a {@link Notice} and its notice events and converts them to html
 */
public class NoticeHtmlBuilder {

    /**
     * Localized text source, used here to turn a notice type into a label through the key
     * "NoticeType." followed by the enum constant name.
     */
    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
    /**
     * Formats epoch milliseconds as a short date and time in the JVM's default locale; the UTC
     * zone is required because an Instant carries no zone and a localized formatter cannot format
     * it without one.
     */
    private final DateTimeFormatter localDateTimeFormatter = DateTimeFormatter.ofLocalizedDateTime( FormatStyle.SHORT )
            .withZone( ZoneId.of("UTC") );

    private final SchedulerApplication schedulerApplication;
    private final BearerUser user;
    private final LegalHoldExportOptions exportOptions;
    /**
     * The single document that every method edits; printNoticeEvent serializes it, so anything one
     * call leaves in it is still there for the next call unless overwritten or cleared.
     */
    private final Document userNoticeTemplate;
    private final Parser markdownParser;
    private final HtmlRenderer htmlRenderer;
    /**
     * Survey option key to the element inside surveyContainer that shows that option's answer;
     * imprintNotice fills it, reset clears it and printNoticeEvent writes event values through it.
     */
    private final Map<String, Element> optionKeyToElement;
    private final Element messageContainer;
    private final Element surveyContainer;
    private final Element commentContainer;
    /**
     * Detached fragment kept only as a source for clones, so it never appears in the output
     * itself.
     */
    private final Element checkboxTemplate;
    private final Element dataUploadTemplate;
    private final Element filesTableRowTemplate;
    private final Element commentDisplay;
    private final Element commentTemplate;
    private final Element adminNoteTemplate;

    /**
     * Set by imprintNotice and cleared by reset; printNoticeEvent reads its configuration, so it
     * must be non-null there.
     */
    private Notice notice;

    /**
     * The template resource must contain every id and class looked up below, because remove() and
     * child(0) are called on the lookup results directly.
     */
    public NoticeHtmlBuilder(final SchedulerApplication schedulerApplication, final BearerUser user, final LegalHoldExportOptions exportOptions) throws IOException{
        this.schedulerApplication = schedulerApplication;
        this.user = user;
        this.exportOptions = exportOptions;

        optionKeyToElement = new HashMap<>();

        this.markdownParser = Parser.builder().build();
        this.htmlRenderer = HtmlRenderer.builder().build();

        userNoticeTemplate = Jsoup.parse(IOUtils.toString(getClass().getResourceAsStream("/templates/userNoticeTemplate.html"), StandardCharsets.UTF_8));

        // Save container and template locations
        messageContainer = userNoticeTemplate.getElementById("userNoticeMessageContainer");
        surveyContainer = userNoticeTemplate.getElementById("userNoticeSurveyContainer");
        commentContainer = userNoticeTemplate.getElementById("userNoticeCommentContainer");
        checkboxTemplate = userNoticeTemplate.getElementById("checkboxTemplate");
        // remove() takes the element out of the document but keeps the Java reference, so it can
        // still be cloned later.
        checkboxTemplate.remove();
        dataUploadTemplate = userNoticeTemplate.getElementById("dataUploadTemplate");
        dataUploadTemplate.remove();
        // The file row is the first child of the data-upload template's row group; removing it
        // means every clone of dataUploadTemplate starts with an empty file table that
        // printNoticeEvent fills.
        filesTableRowTemplate = dataUploadTemplate.getElementsByClass("table-row-group").first().child(0);
        filesTableRowTemplate.remove();
        commentDisplay = userNoticeTemplate.getElementById("userNoticeCommentDisplay");
        // Document order matters: the first element with this class is taken as the regular
        // comment and the second as the admin note, and removing both leaves commentContainer
        // empty.
        Elements commentTemplates = commentContainer.getElementsByClass("notice-comment__background");
        commentTemplate = commentTemplates.get(0);
        commentTemplate.remove();
        adminNoteTemplate = commentTemplates.get(1);
        adminNoteTemplate.remove();
    }

    /**
     * Each call adds another style element to the head, and reset does not remove them, so styles
     * stay for every notice this builder prints.
     */
    public void addStyleElement(String styles) {
        Element styleElement = userNoticeTemplate.head().appendElement("style");
        styleElement.html(styles);
        // TODO: need to add a minify step here. need to be able to inject a class that references the destination user notice
    }

    /**
     * Like addStyleElement, this adds one link element per call and it stays across notices.
     */
    public void linkStyleSheet(String href) {
        Element styleLinkElement = userNoticeTemplate.head().appendElement("link");
        styleLinkElement.attr("rel", "stylesheet");
        styleLinkElement.attr("href", href);
    }

    /**
     * Resets first so that nothing from a previously imprinted notice remains, then fills the
     * notice-level fields and builds the survey.
     */
    public void imprintNotice(Notice notice) {
        reset();
        this.notice = notice;

        // The legal hold is needed only for its name; the result is dereferenced without a check.
        LegalHold legalHold = schedulerApplication.getLegalHoldResource().getLegalHold(notice.getLegalHoldId());

        // Fill in the user details
        userNoticeTemplate.getElementById("userNoticeSubjectValue").html(FormattingUtils.encodeForHtml(notice.getSubject()));
        userNoticeTemplate.getElementById("userNoticeLegalHoldNameValue").html(FormattingUtils.encodeForHtml(legalHold.getName()));
        // The type label comes from the localized text source and is HTML-encoded before
        // insertion, like the subject and name above.
        userNoticeTemplate.getElementById("userNoticeTypeLabel").html(FormattingUtils.encodeForHtml(iu.getString("NoticeType." + notice.getType().name())));
        // Fill in and convert the message
        if(notice.getMessage() != null){
            // The message is HTML-encoded before markdown parsing, so markup typed in the message
            // comes out as visible text, and the rendered markdown is then inserted as HTML.
            Node markdownDocument = markdownParser.parse(FormattingUtils.encodeForHtml(notice.getMessage()));
            messageContainer.html(htmlRenderer.render(markdownDocument));
        }

        // Build and append the survey template if necessary.
        if(notice.hasSurveyFormOptions()){
            // The survey is built as a detached element and appended, so its ids become searchable
            // from surveyContainer in the loop below.
            surveyContainer.appendChild(buildNoticeSurvey(notice.getSurveyFormOptions()));
            // Get all options ids so we can store the elements for lookup
            for(FormOption option : notice.getSurveyFormOptions()){
                String key = option.getKey();
                // For checkboxes the key matches the inner input, because buildNoticeSurvey puts
                // the id there rather than on the wrapper.
                Element optionElement = surveyContainer.getElementById(key);
                // Don't store header types
                if(FormElementType.HEADER.equals(option.getType()))continue;
                // Don't store null values
                if(optionElement == null)continue;
                optionKeyToElement.put(key, optionElement);
            }
        }

    }

    /**
     * Fills all per-event fields of the current template and returns the whole document as a
     * string. Each optional row is shown by removing its style attribute or hidden with display
     * none, so a row hidden for one event shows again for a later one. Lookups are null-checked,
     * so a template without a given row simply skips it.
     */
    public String printNoticeEvent(NoticeEvent noticeEvent) throws IOException {

        // write out user details
        // Determine if we should remove the user icon from the doc
        UserAccount noticeEventUser = schedulerApplication.getUserServiceResource().getUser(noticeEvent.getUserId());
        String username;
        String userIconSvgString = null;
        if (noticeEventUser != null) {
            username = noticeEventUser.getName();
            if (exportOptions.getIncludeIcons()) {
                // The icon is requested with the builder's own bearer user while naming the
                // event's user.
                userIconSvgString = getUserSvgIcon(user, username);
            }
        }
        else {
            username = noticeEvent.getUserId();
        }

        Element recipientNameValue = userNoticeTemplate.getElementById("userNoticeRecipientNameValue");
        if (recipientNameValue != null) {
            recipientNameValue.html(FormattingUtils.encodeForHtml(username));
        }

        Element userIconContainer = userNoticeTemplate.getElementById("userNoticeRecipientUserIconContainer");
        if (userIconContainer != null) {
            if (userIconSvgString != null) {
                // Emptying first keeps repeated calls from stacking images; the SVG text is
                // embedded as a base64 data URI such as "data:image/svg+xml;base64,PHN2Zy8+" for
                // the markup "<svg/>".
                userIconContainer.empty();
                // the svg is embedded as an image; add class to support CSS styling of it
                userIconContainer.appendElement("img")
                        .addClass("round-image")
                        .attr("src", "data:image/svg+xml;base64,"
                                + Base64.getEncoder().encodeToString(userIconSvgString.getBytes(StandardCharsets.UTF_8)));
            }
            else {
                userIconContainer.attr("style", "display: none;");
            }
        }

        Element sentDateElement = userNoticeTemplate.getElementById("userNoticeSentValue");
        if (sentDateElement != null) {
            // Example: a sent date of 0 ms is the instant 1970-01-01T00:00Z, printed in the short
            // localized form for UTC.
            String sentDate = localDateTimeFormatter.format(Instant.ofEpochMilli(noticeEvent.getSentDate()));
            sentDateElement.html(FormattingUtils.encodeForHtml(sentDate));
        }

        Element respondByDateContainer = userNoticeTemplate.getElementById("userNoticeRespondByRow");
        if (respondByDateContainer != null) {
            // respond by date is conditional on require response
            if (Boolean.TRUE.equals(notice.getConfiguration().getRequireResponse())) {
                respondByDateContainer.removeAttr("style");
                Element respondByDateValueElement = userNoticeTemplate.getElementById("userNoticeRespondByValue");
                if (respondByDateValueElement != null) {
                    // The respond-by instant is derived by the notice configuration from this
                    // event's sent date, so different events of one notice can show different
                    // deadlines.
                    long respondByDate = notice.getConfiguration().getRespondByMillis(noticeEvent.getSentDate());
                    respondByDateValueElement.html(FormattingUtils.encodeForHtml(localDateTimeFormatter.format(Instant.ofEpochMilli(respondByDate))));
                }
            }
            else {
                respondByDateContainer.attr("style", "display: none;");
            }
        }

        // Also decides below whether survey answers are shown: with no recorded response every
        // field is written blank.
        Long respondedDate = noticeEvent.getLastRespondedDate();
        Element respondedDateContainer = userNoticeTemplate.getElementById("userNoticeRespondedRow");
        if (respondedDateContainer != null) {
            // need to handle if no response has been recorded (hide the responded date element)
            if (respondedDate != null) {
                respondedDateContainer.removeAttr("style");
                Element respondedDateValueElement = userNoticeTemplate.getElementById("userNoticeRespondedValue");
                if (respondedDateValueElement != null) {
                    respondedDateValueElement.html(FormattingUtils.encodeForHtml(localDateTimeFormatter.format(Instant.ofEpochMilli(respondedDate))));
                }
            }
            else {
                respondedDateContainer.attr("style", "display: none;");
            }
        }

        Element lastRemindedDateContainer = userNoticeTemplate.getElementById("userNoticeLastRemindedRow");
        if (lastRemindedDateContainer != null) {
            Long lastRemindedDate = noticeEvent.getLastRemindedDate();
            if (lastRemindedDate != null) {
                lastRemindedDateContainer.removeAttr("style");
                Element lastRemindedDateValueElement = userNoticeTemplate.getElementById("userNoticeLastRemindedValue");
                if (lastRemindedDateValueElement != null) {
                    lastRemindedDateValueElement.html(FormattingUtils.encodeForHtml(localDateTimeFormatter.format(Instant.ofEpochMilli(lastRemindedDate))));
                }
            }
            else {
                lastRemindedDateContainer.attr("style", "display: none;");
            }
        }

        Element escalatedDateContainer = userNoticeTemplate.getElementById("userNoticeEscalatedRow");
        if (escalatedDateContainer != null) {
            Long escalatedDate = noticeEvent.getEscalatedDate();
            if (escalatedDate != null) {
                escalatedDateContainer.removeAttr("style");
                Element escalatedDateValueElement = userNoticeTemplate.getElementById("userNoticeEscalatedValue");
                if (escalatedDateValueElement != null) {
                    escalatedDateValueElement.html(FormattingUtils.encodeForHtml(localDateTimeFormatter.format(Instant.ofEpochMilli(escalatedDate))));
                }
            }
            else {
                escalatedDateContainer.attr("style", "display: none;");
            }
        }

        // Add in survey response values from the notice event
        Map<String, String> surveyValues = noticeEvent.getSurveyFormValues();
        for(String key : optionKeyToElement.keySet()){
            Element optionElement = optionKeyToElement.get(key);
            // Starting from "" means an unanswered event overwrites any answers left in the fields
            // by the previous event; a responded event can still get null for a key absent from
            // its values.
            String optionValue = "";
            // we only need to bother with the value if the notice event has been responded to
            if (respondedDate != null && surveyValues != null) {
                optionValue = surveyValues.get(key);
            }
            switch (optionElement.tagName()){
                case "label":
                    // Label elements get the value as encoded HTML text.
                    optionElement.html(FormattingUtils.encodeForHtml(optionValue));
                    break;
                case "div":
                    // A div carrying the data-upload class treats the answer as a dataset
                    // identifier and lists that dataset's root files in its table.
                    if(optionElement.hasClass("data-upload")){
                        Element filesTableRowGroupElement = optionElement.getElementsByClass("table-row-group").first();
                        // Cleanup just in case
                        filesTableRowGroupElement.children().remove();
                        if(optionValue != null && exportOptions.getIncludeDatasetFiles()) {
                            List<FileInfo> datasetFileInfos = schedulerApplication.getClientMatterDao().getDatasetRootFileInfos(optionValue);
                            for (FileInfo fileInfo : datasetFileInfos) {
                                Element filesTableRowElement = filesTableRowTemplate.clone();
                                Elements rowLabels = filesTableRowElement.getElementsByTag("label");
                                // The row template's first label takes the relative path and its
                                // second the size converted for display.
                                rowLabels.get(0).text(fileInfo.getRelativePath());
                                rowLabels.get(1).text(FormattingUtils.sizeToDisplaySize(fileInfo.getSize()));
                                filesTableRowGroupElement.appendChild(filesTableRowElement);
                            }
                        }
                    }
                    break;
                default:
                    // Handle checkbox elements and default to simple val insertion if no specific logic for specific input types
                    if(optionElement.attr("type").equalsIgnoreCase("checkbox")){
                        optionElement.attr("checked", "true".equalsIgnoreCase(optionValue));
                    } else {
                        // Other inputs and textareas take the value through val(), with null
                        // written as an empty string.
                        optionElement.val(optionValue == null ? "" : optionValue);
                    }
                    break;
            }
        }

        List<NoticeComment> noticeComments = null;
        // Comments are fetched only when at least one kind is enabled, and the disabled kind is
        // then filtered out of the list, which must therefore be mutable.
        if (exportOptions.getIncludeComments() || exportOptions.getIncludeAdminNotes()) {
            noticeComments = schedulerApplication.getSchedulerConfigurationDao().getNoticeComments(noticeEvent.getId());
        }
        if (noticeComments != null) {
            if (!exportOptions.getIncludeComments()) {
                noticeComments.removeIf(comment -> comment.getType() == CommentType.REGULAR);
            }
            if (!exportOptions.getIncludeAdminNotes()) {
                noticeComments.removeIf(comment -> comment.getType() == CommentType.ADMIN_NOTE);
            }
        }
        // Cleared on every call so comments from an earlier event are never shown for this one.
        commentContainer.children().remove();
        if (noticeComments != null && !noticeComments.isEmpty()) {
            // The comment section is shown only when at least one comment remains after filtering,
            // and hidden otherwise.
            commentDisplay.removeAttr("style");
            for (NoticeComment noticeComment : noticeComments) {
                UserAccount commentUser = schedulerApplication.getUserServiceResource().getUser(noticeComment.getUserId());
                String commentUsername;
                String commentUserIconSvgString = null;
                if (commentUser != null) {
                    commentUsername = commentUser.getName();
                    if (exportOptions.getIncludeIcons()) {
                        commentUserIconSvgString = getUserSvgIcon(user, commentUsername);
                    }
                } else {
                    // Falls back to the raw user id, as for the recipient, when the account is not
                    // found.
                    commentUsername = noticeComment.getUserId();
                }

                Element comment;
                if (noticeComment.getType() == CommentType.ADMIN_NOTE) {
                    comment = adminNoteTemplate.clone();
                }
                else {
                    comment = commentTemplate.clone();
                }
                // Appended to the container that is emptied before each event's comments are
                // added, so comments from an earlier event do not carry over.
                commentContainer.appendChild(comment);

                Element commentIconContainer = comment.getElementsByClass("icon").first();
                if (commentUserIconSvgString != null) {
                    // Unlike the recipient icon, comment icons are inlined as SVG markup; the
                    // width and height are set to empty strings so CSS on the round-image class
                    // decides the size.
                    commentIconContainer.html(commentUserIconSvgString);
                    commentIconContainer.getElementsByTag("svg").first()
                            // add class to support CSS styling of the svg
                            .addClass("round-image")
                            .attr("width", "")
                            .attr("height", "");
                }
                else {
                    // Each comment is a fresh clone, so hiding the icon here affects only this
                    // comment.
                    commentIconContainer.attr("style", "display: none;");
                }

                // The template's first label takes the author name and its second the creation
                // date; the message goes into the first element found by the wordwrap class
                // lookup.
                Elements commentLabels = comment.getElementsByTag("label");
                commentLabels.get(0).html(FormattingUtils.encodeForHtml(commentUsername));
                commentLabels.get(1).html(FormattingUtils.encodeForHtml(localDateTimeFormatter.format(Instant.ofEpochMilli(noticeComment.getCreatedDate()))));
                comment.getElementsByClass("label is-wordwrap").get(0).html(FormattingUtils.encodeForHtml(noticeComment.getMessage()));
            }
        }
        else {
            commentDisplay.attr("style", "display: none;");
        }

        // The result is a snapshot: the next call edits the same document again.
        return userNoticeTemplate.toString();
    }

    /**
     * Builds a detached form-builder block with one table row per option: a heading for header
     * options, a description label when present, then a disabled, read-only control whose id is
     * the option key so imprintNotice can find it again.
     */
    public Element buildNoticeSurvey(List<FormOption> surveyFormOptions){
        Element noticeSurveyContainer = new Element("div").addClass("form-builder");
        Element tableRowGroup = noticeSurveyContainer.appendElement("div").addClass("form-table align-top").appendElement("div").addClass("table-row-group");

        for(FormOption option : surveyFormOptions){
            Element tableCell = tableRowGroup.appendElement("div").addClass("table-row").appendElement("div").addClass("table-cell");

            // Header options get a heading label and, through the switch below, no control.
            if(FormElementType.HEADER.equals(option.getType())){
                tableCell.appendElement("label").addClass("label is-heading").html(FormattingUtils.encodeForHtml(option.getTitle()));
            }

            if(option.getDescription() != null){
                tableCell.appendElement("label").addClass("label is-wordwrap").html(FormattingUtils.encodeForHtml(option.getDescription()));
            }

            String optionId = option.getKey();
            switch (option.getType()){
                case HEADER:
                    // Don't need to do any more work for this case
                    break;
                case CHECKBOX:
                    Element checkbox = checkboxTemplate.clone();
                    // The clone's template id is dropped so that each checkbox does not repeat it.
                    checkbox.removeAttr("id");
                    // The label's existing text is kept and the encoded option label is appended
                    // after it.
                    checkbox.getElementsByTag("input").first().attr("id", optionId); // Setting the id on the parent is ignored and needs to be on the child.
                    checkbox.getElementsByTag("label").first().append(FormattingUtils.encodeForHtml(option.getLabel()));
                    tableCell.appendChild(checkbox);
                    break;
                case TEXTAREA:
                    tableCell.appendElement("textarea")
                            .addClass("textarea is-readonly")
                            .attr("id", optionId)
                            .attr("rows", "4")
                            .attr("disabled", true);
                    break;
                case NUMBER:
                    tableCell.appendElement("input")
                            .addClass("input is-readonly")
                            .attr("style", "width: 10rem;")
                            .attr("id", optionId)
                            .attr("type","number")
                            .attr("disabled", true);
                    break;
                case DATE:
                    tableCell.appendElement("input")
                            .addClass("input is-readonly")
                            .attr("style", "width: 10rem;")
                            .attr("id", optionId)
                            .attr("type","date")
                            .attr("disabled", true);
                    break;
                case TIME:
                    tableCell.appendElement("input")
                            .addClass("input is-readonly")
                            .attr("style", "width: 10rem;")
                            .attr("id", optionId)
                            .attr("type","time")
                            .attr("disabled", true);
                    break;
                case DROPDOWN:
                    tableCell.appendElement("input")
                            .addClass("input is-readonly")
                            .attr("style", "width: 10rem;")
                            .attr("id", optionId)
                            .attr("disabled", true);
                    // TODO: Need to add a select here with options to choose from
                    break;
                case DATA_UPLOAD:
                    // The option key becomes the id of the outer data-upload div, and its first
                    // label shows the option label.
                    Element dataUpload = dataUploadTemplate.clone().attr("id", optionId);
                    dataUpload.getElementsByTag("label").first().html(FormattingUtils.encodeForHtml(option.getLabel()));
                    tableCell.appendChild(dataUpload);
                    break;
                // Any other type gets a plain disabled input, which printNoticeEvent fills through
                // val().
                default:
                    tableCell.appendElement("input")
                            .addClass("input is-readonly")
                            .attr("id", option.getKey())
                            .attr("disabled", true);
                    break;
            }

        }
        return noticeSurveyContainer;

    }

    /**
     * Clears the stored notice, the option map and the message, survey and comment containers.
     * Per-event fields such as recipient and dates are not cleared here; printNoticeEvent
     * overwrites or hides them on each call.
     */
    public void reset(){
        notice = null;
        optionKeyToElement.clear();
        messageContainer.children().remove();
        surveyContainer.children().remove();
        commentContainer.children().remove();
    }

    /**
     * Returns the icon's SVG text only when the response status is 200 and its media type equals
     * image/svg+xml; MediaType equality also compares parameters, so a type with a charset
     * parameter yields null. Any other result also yields null, which callers treat as no icon.
     */
    private String getUserSvgIcon(BearerUser user, String username) throws IOException {
        Response response = schedulerApplication.getMediaResources().getUserIcon(user, username);
        if (Response.Status.OK.getStatusCode() == response.getStatus() &&
                response.getMediaType().equals(new MediaType("image", "svg+xml"))) {
            InputStream iconStream = (InputStream) response.getEntity();
            return IOUtils.toString(iconStream, StandardCharsets.UTF_8);
        }
        else {
            return null;
        }
    }

}
