/*
 * Renders workflows and their operations as HTML reports and as structured printable options, and
 * builds a page that shows the difference between two rendered reports. getWorkflowHtmlReport
 * assembles the page header, description, prerequisites, parameters, usage and settings, then adds
 * one table row per operation whose options cell comes from getOperationOptionsReport.
 * getOperationOptionsReport and getOperationPrintableOptions both read an operation's public
 * instance fields by reflection, consult optional getDisplay getters and localize names through
 * the shared WorkflowText bundle. They pass array and collection values to the recursive
 * collection helpers, which come in an HTML form and a nested-list form. Most names and values
 * reach the HTML through encodeValueToHtml. diffHtml embeds two report strings and the bundled
 * diff script in one page, and the browser computes the marked-up difference when the page loads.
 */
package com.ralravia.automate.workflow.core.execution.workflow;

import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.general.InternationalizationUtils;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.formbuilder.SensitiveField;
import com.ralravia.automate.utils.ui.IconType;
import com.ralravia.automate.utils.ui.Icons;
import com.ralravia.automate.utils.workflow.ParameterType;
import com.ralravia.automate.utils.workflow.PrintableOption;
import com.ralravia.automate.utils.workflow.PrintableOptionStyle;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.operations.ConfigureParametersOperation;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.execution.options.configuration.ParameterListType;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringEscapeUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Workflow object rendering
 */
public class WorkflowRenderer {

    /**
     * Shared logger, used only to record IllegalAccessException raised while reading operation
     * fields by reflection.
     */
    private static final transient LoggerWrapper LOGGER = LogManagerUtils.getLogger(WorkflowRenderer.class);

    /**
     * Resolves every label, heading and yes/no value in this class against the WorkflowText
     * bundle; option names are looked up with the "Options." prefix followed by the Java field
     * name.
     */
    private static InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    /**
     * Matches each brace-delimited token such as {case_dir}. The reluctant .*? stops at the first
     * closing brace, so "{a}{b}" gives two matches rather than one spanning both. Group 1 includes
     * the braces, so the replacement keeps them visible.
     */
    private static Pattern parameterPattern = Pattern.compile("(\\{.*?})");

    /**
     * CSS style used for the workflow HTML report
     */
    public final static String WORKFLOW_REPORT_STYLE = "<style>\n" +
            "body{\n" +
            "  font-family: -apple-system,BlinkMacSystemFont,\"Segoe UI\",Roboto,Oxygen,Ubuntu,\"Fira Sans\",\"Droid Sans\",\"Helvetica Neue\",sans-serif;\n" +
            "  font-size: .9rem;\n" +
            "}\n" +
            "table.operations {\n" +
            "    border-collapse: collapse;\n" +
            "    margin-top: 10px;\n" +
            "}\n" +
            "table.operations th {\n" +
            "  background-color: #fafafa;\n" +
            "}\n" +
            "div.report-date{\n" +
            "  margin-top: -10px;\n" +
            "  margin-bottom: 10px;\n" +
            "}\n" +
            "th.operation {\n" +
            "  width:1px;  \n" +
            "}\n" +
            "th.index {\n" +
            "  width:16px;\n" +
            "}\n" +
            ".operations td, .operations th {\n" +
            "    border: 1px solid #dddddd;\n" +
            "    text-align: left;\n" +
            "    padding: 8px;\n" +
            "}\n" +
            ".details td, .details th {\n" +
            "    text-align: left;\n" +
            "}\n" +
            "img.operation-icon {\n" +
            "  width: 2rem;\n" +
            "}\n" +
            "\n" +
            "table.operation-name td {\n" +
            "    border-collapse: collapse;\n" +
            "    border: 0px;\n" +
            "    padding: 0px;\n" +
            "    margin: 0px;\n" +
            "}\n" +
            "table.settings {\n" +
            "    border-collapse: collapse;\n" +
            "    margin-top: 5px;\n" +
            "}\n" +
            ".settings td {\n" +
            "    border: 0px solid #dddddd;\n" +
            "    text-align: left;\n" +
            "    padding: 5px;\n" +
            "}\n" +
            ".settings td.multiline {\n" +
            "    border-left:  1px solid #dddddd;\n" +
            "}\n" +
            ".parameter{\n" +
            "    color: #005696;\n" +
            "}\n" +
            ".operations tr.operation-disabled {\n" +
            "  background-color: #cccccc;\n" +
            "}\n" +
            ".operations tr.operation-disabled table td > table {\n" +
            "  color: #a0a0a0;\n" +
            "}\n" +
            ".operations tr.operation-softFail {\n" +
            "  background-color: #F4ECCC;\n" +
            "}\n" +
            ".operations tr.operation-suppressWarnings {\n" +
            "}\n" +
            "ul {\n" +
            "  margin: 0px\n" +
            "}\n" +
            "li:not(:last-child) {\n" +
            "    margin-bottom: 10px;\n" +
            "}\n" +
            "li li {\n" +
            "    margin-bottom: 0px;\n" +
            "    margin-top: 5px;\n" +
            "}\n" +
            "ins {\n" +
            "    text-decoration: none;\n" +
            "    background-color: #d4fcbc;\n" +
            "}\n" +
            "del {\n" +
            "    text-decoration: line-through;\n" +
            "    background-color: #fbb6c2;\n" +
            "    color: #555;\n" +
            "}\n" +
            "img.logo{\n" +
            "  height: 2.5rem;\n" +
            "  vertical-align: bottom;\n" +
            "}\n" +
            "h1 {\n" +
            "    font-weight: 400;\n" +
            "    margin-bottom: 0px;\n" +
            "    margin-top: 0px;\n" +
            "}\n" +
            "h2 {\n" +
            "    font-weight: 400;\n" +
            "    margin-bottom: 2px;\n" +
            "    margin-top: 8px;\n" +
            "}\n" +
            "table.title td{\n" +
            "  vertical-align: baseline;\n" +
            "}\n" +
            "td.logo{\n" +
            "  padding-right: 5px;\n" +
            "}\n" +
            ".separator-parameter {\n" +
            "  width: 100%;\n" +
            "  min-width: 100%;\n" +
            "}\n" +
            ".separator-parameter:not(:first-child) {\n" +
            "  margin-top: 1.5rem;\n" +
            "}\n" +
            ".separator-parameter .separator {\n" +
            "  display: flex;\n" +
            "  align-items: center;\n" +
            "  text-align: center;\n" +
            "  margin-bottom: 0.875rem;\n" +
            "}\n" +
            ".separator-parameter .separator:before, .separator-parameter .separator:after {\n" +
            "  content: \"\";\n" +
            "  flex: 1;\n" +
            "  border-bottom: 1px solid hsl(0deg, 0%, 71%);\n" +
            "}\n" +
            ".separator-parameter .separator:not(:empty)::before {\n" +
            "  margin-right: 0.25em;\n" +
            "}\n" +
            ".separator-parameter .separator:not(:empty)::after {\n" +
            "  margin-left: 0.25em;\n" +
            "}\n" +
            ".separator-parameter .separator:last-child {\n" +
            "  margin-bottom: 1.375rem;\n" +
            "}\n" +
            ".separator-parameter-description {\n" +
            "  margin-bottom: 0.875rem;\n" +
            "}\n" +
            ".scripted-parameter {\n" +
            "  border-left:  1px solid #dddddd;\n" +
            "}\n" +
            "</style>\n";

    /**
     * Minified browser script that splits two HTML strings into tag, word and whitespace tokens,
     * finds matching token blocks and renders the result with ins and del markup. It publishes its
     * entry function as window.htmldiff, or through define or module.exports when those exist, and
     * the page built by diffHtml calls it. The ins and del colours come from
     * WORKFLOW_REPORT_STYLE.
     */
    public static final String SCRIPT_COMPARE_HTML = "!function(){var e,n,t,r,i,f,_,a,o,s,u,h,l,c,d,b,p;o=function(e){return\">\"===e},s=function(e){return\"<\"===e},h=function(e){return/^\\s+$/.test(e)},u=function(e){return/^\\s*<[^>]+>\\s*$/.test(e)},l=function(e){return!u(e)},e=function(){return function(e,n,t){this.start_in_before=e,this.start_in_after=n,this.length=t,this.end_in_before=this.start_in_before+this.length-1,this.end_in_after=this.start_in_after+this.length-1}}(),a=function(e){var n,t,r,i,f,_;for(f=\"char\",t=\"\",_=[],r=0,i=e.length;r<i;r++)switch(n=e[r],f){case\"tag\":o(n)?(t+=\">\",_.push(t),t=\"\",f=h(n)?\"whitespace\":\"char\"):t+=n;break;case\"char\":s(n)?(t&&_.push(t),t=\"<\",f=\"tag\"):/\\s/.test(n)?(t&&_.push(t),t=n,f=\"whitespace\"):/[\\w\\#@]+/i.test(n)?t+=n:(t&&_.push(t),t=n);break;case\"whitespace\":s(n)?(t&&_.push(t),t=\"<\",f=\"tag\"):h(n)?t+=n:(t&&_.push(t),t=n,f=\"char\");break;default:throw new Error(\"Unknown mode \"+f)}return t&&_.push(t),_},f=function(n,t,r,i,f,_,a){var o,s,u,h,l,c,d,b,p,g,w,v,k,m,y;for(s=i,o=_,u=0,w={},c=h=m=i,y=f;m<=y?h<y:h>y;c=m<=y?++h:--h){for(k={},d=0,b=(p=r[n[c]]).length;d<b;d++)if(!((l=p[d])<_)){if(l>=a)break;null==w[l-1]&&(w[l-1]=0),v=w[l-1]+1,k[l]=v,v>u&&(s=c-v+1,o=l-v+1,u=v)}w=k}return 0!==u&&(g=new e(s,o,u)),g},d=function(e,n,t,r,i,_,a,o){var s;return null!=(s=f(e,0,t,r,i,_,a))&&(r<s.start_in_before&&_<s.start_in_after&&d(e,n,t,r,s.start_in_before,_,s.start_in_after,o),o.push(s),s.end_in_before<=i&&s.end_in_after<=a&&d(e,n,t,s.end_in_before+1,i,s.end_in_after+1,a,o)),o},r=function(e){var n,t,r,i,f,_;if(null==e.find_these)throw new Error(\"params must have find_these key\");if(null==e.in_these)throw new Error(\"params must have in_these key\");for(r={},n=0,i=(f=e.find_these).length;n<i;n++)for(r[_=f[n]]=[],t=e.in_these.indexOf(_);-1!==t;)r[_].push(t),t=e.in_these.indexOf(_,t+1);return r},_=function(e,n){var t,i;return i=[],t=r({find_these:e,in_these:n}),d(e,n,t,0,e.length,0,n.length,i)},n=function(n,t){var r,i,f,a,o,s,u,h,l,c,d,b,p,g,w,v;if(null==n)throw new Error(\"before_tokens?\");if(null==t)throw new Error(\"after_tokens?\");for(w=g=0,p=[],r={\"false,false\":\"replace\",\"true,false\":\"insert\",\"false,true\":\"delete\",\"true,true\":\"none\"},(d=_(n,t)).push(new e(n.length,t.length,0)),a=f=0,h=d.length;f<h;a=++f)\"none\"!==(i=r[[w===(c=d[a]).start_in_before,g===c.start_in_after].toString()])&&p.push({action:i,start_in_before:w,end_in_before:\"insert\"!==i?c.start_in_before-1:void 0,start_in_after:g,end_in_after:\"delete\"!==i?c.start_in_after-1:void 0}),0!==c.length&&p.push({action:\"equal\",start_in_before:c.start_in_before,end_in_before:c.end_in_before,start_in_after:c.start_in_after,end_in_after:c.end_in_after}),w=c.end_in_before+1,g=c.end_in_after+1;for(v=[],u={action:\"none\"},o=function(e){return\"equal\"===e.action&&(e.end_in_before-e.start_in_before==0&&/^\\s$/.test(n.slice(e.start_in_before,+e.end_in_before+1||9e9)))},s=0,l=p.length;s<l;s++)o(b=p[s])&&\"replace\"===u.action||\"replace\"===b.action&&\"replace\"===u.action?(u.end_in_before=b.end_in_before,u.end_in_after=b.end_in_after):(v.push(b),u=b);return v},t=function(e,n,t){var r,i,f,_,a,o;for(_=void 0,f=i=0,a=(n=n.slice(e,+n.length+1||9e9)).length;i<a&&(o=n[f],!0===(r=t(o))&&(_=f),!1!==r);f=++i);return null!=_?n.slice(0,+_+1||9e9):[]},p=function(e,n){var r,i,f,_,a;for(_=\"\",f=0,r=n.length;;){if(f>=r)break;if(i=t(f,n,l),f+=i.length,0!==i.length&&(_+=\"<\"+e+\">\"+i.join(\"\")+\"</\"+e+\">\"),f>=r)break;f+=(a=t(f,n,u)).length,_+=a.join(\"\")}return _},(c={equal:function(e,n,t){return n.slice(e.start_in_before,+e.end_in_before+1||9e9).join(\"\")},insert:function(e,n,t){var r;return r=t.slice(e.start_in_after,+e.end_in_after+1||9e9),p(\"ins\",r)},delete:function(e,n,t){var r;return r=n.slice(e.start_in_before,+e.end_in_before+1||9e9),p(\"del\",r)}}).replace=function(e,n,t){return c.delete(e,n,t)+c.insert(e,n,t)},b=function(e,n,t){var r,i,f,_;for(_=\"\",r=0,i=t.length;r<i;r++)f=t[r],_+=c[f.action](f,e,n);return _},(i=function(e,t){var r;return e===t?e:(e=a(e),t=a(t),r=n(e,t),b(e,t,r))}).html_to_tokens=a,i.find_matching_blocks=_,_.find_match=f,_.create_index=r,i.calculate_operations=n,i.render_operations=b,\"function\"==typeof define?define([],function(){return i}):\"undefined\"!=typeof module&&null!==module?module.exports=i:\"undefined\"!=typeof window&&(window.htmldiff=i)}();";
    /**
     * Creates a textual representation of the elements contained in a collection
     * @param c collection to process
     * @param fieldName the name of the field that includes c
     * @param nestingLevel number of levels nested in collections
     */
    public static String getCollectionRepresentation(Object[] c, String fieldName, int nestingLevel) {
        //No entries, empty
        int size = c.length;
        // An empty array yields "" rather than an empty list, so callers can test length() to
        // decide whether to emit a settings row at all.
        if (size == 0) {
            return "";
        }
        // Arrays.asList gives a fixed-size list view, so both overloads share one iteration path;
        // nestingLevel is passed unchanged because the caller has already chosen it.
        return WorkflowRenderer.getIterableRepresentation(Arrays.asList(c), fieldName, nestingLevel);
    }

    /**
     * Turns a plural field label, usually the localized one, into the word printed before a nested
     * list. Two full labels are matched first; otherwise only the text after the last space is
     * looked up, so "Saved Searches" becomes "Searches" and then "Search". Any word missing from
     * the switch, such as "Keywords", yields "", which the HTML renderer treats as no heading.
     */
    public static String fieldNameToSingularItem(String name) {
        String singularFieldName = "";

        // These labels are compared before the last-word split because their final words, "List"
        // and "Metadata", have no entry in the switch.
        if (name.equals("Password List")) {
            return "Password";
        }

        if (name.equals("Custom Metadata")) {
            return "Metadata";
        }

        // lastIndexOf keeps only the final word of a multi-word label; a label without spaces is
        // looked up as it stands.
        if (name.contains(" ")) {
            name = name.substring(name.lastIndexOf(' ') + 1);
        }

        // Matching is exact and case-sensitive, so a label in another language or another casing
        // falls to default and produces no heading.
        switch (name) {
            case "Searches":
                singularFieldName = "Search";
                break;
            case "Exclusions":
                singularFieldName = "Exclusion";
                break;
            case "Inclusions":
                singularFieldName = "Inclusion";
                break;
            case "Stages":
                singularFieldName = "Stage";
                break;
            case "Languages":
                singularFieldName = "Language";
                break;
            case "Sets":
                singularFieldName = "Set";
                break;
            case "Names":
                singularFieldName = "Name";
                break;
            case "Queries":
                singularFieldName = "Query";
                break;
            case "Views":
                singularFieldName = "View";
                break;
            default:
                break;
        }
        return singularFieldName;
    }

    /**
     * Renders each non-null element as an li and wraps them all in one ul. Arrays and nested
     * collections recurse at nestingLevel + 1, booleans become localized Yes or No,
     * StaticParameter elements are written by generateReportParameter, and any other value is
     * HTML-encoded from toString(). Elements whose rendering is empty are dropped, and if nothing
     * remains the method returns "" with no ul.
     */
    public static String getIterableRepresentation(Collection collection, String fieldName, int nestingLevel) {

        StringBuilder fieldValueRepresentation = new StringBuilder();

        for (Object collectionValue : collection) {
            // Null entries produce neither an item nor an empty li.
            if (collectionValue == null) {
                continue;
            }
            String value;

            //Array collection value
            if (collectionValue instanceof Object[]) {
                // The nested list becomes the content of a single li in this list, so nesting
                // appears as a ul inside an li.
                value = WorkflowRenderer.getCollectionRepresentation((Object[]) collectionValue, fieldName, nestingLevel + 1);
            } else if (collectionValue instanceof Collection) {
                //List collection value
                value = WorkflowRenderer.getCollectionRepresentation((Collection) collectionValue, fieldName, nestingLevel + 1);
            } else if (collectionValue instanceof Boolean) {
                // The cast unboxes a value that the instanceof check has already shown to be a
                // non-null Boolean.
                if ((boolean) collectionValue) {
                    value = iu.getString("Options.Yes");
                } else {
                    value = iu.getString("Options.No");
                }
            } else {
                // StaticParameter writes its own li, plus optional script and library rows,
                // straight into the builder. The continue skips the shared append below, because
                // value is never assigned on this path.
                if (collectionValue instanceof StaticParameter) {
                    WorkflowRenderer.generateReportParameter((StaticParameter) collectionValue, fieldValueRepresentation);
                    continue;
                }
                //Other values: string, int, long, etc...
                value = WorkflowRenderer.encodeValueToHtml(collectionValue.toString());
            }
            // Without this check, empty results such as nested empty collections would leave blank
            // bullets.
            if (value.length() > 0) {
                fieldValueRepresentation.append("<li>").append(value).append("</li>\n");
            }
        }


        if (fieldValueRepresentation.length() > 0) {
            // A new builder is created because the ul must enclose everything already appended.
            fieldValueRepresentation = new StringBuilder("<ul>" + fieldValueRepresentation + "</ul>");
            // Only level 1 receives the singular heading. Callers start at level 0, so the heading
            // appears on each list nested one level inside the field's value. Example: a field
            // labelled "Saved Searches" holding [["a","b"]] renders the inner list as
            // "<span>Search: </span>" followed by its ul.
            if (fieldName != null && nestingLevel == 1) {
                String singularFieldName = fieldNameToSingularItem(fieldName);
                // When the singular name is empty, no span is added and the list appears without a
                // heading.
                if (singularFieldName.length() > 0) {
                    fieldValueRepresentation.insert(0, "<span>" + singularFieldName + ": </span>\n");
                }
            }
        }

        return fieldValueRepresentation.toString();
    }

    /**
     * Appends one li holding the parameter's encoded toString(). When script code is present, it
     * then adds a settings table with the localized script language beside the encoded code. When
     * isUseLibraryFile is set and the id is not blank, it adds the localized library-file line. It
     * writes into the caller's builder and returns nothing, which is why getIterableRepresentation
     * continues straight after calling it.
     */
    private static void generateReportParameter(StaticParameter parameter, StringBuilder fieldValueRepresentation) {
        String parameterRepresentation = WorkflowRenderer.encodeValueToHtml(parameter.toString());
        fieldValueRepresentation.append("<li>").append(parameterRepresentation).append("</li>\n");
        // The script row is added only for non-null, non-empty code, and getScriptLanguage() is
        // read only inside this branch.
        if (parameter.getScriptCode() != null && parameter.getScriptCode().length() > 0) {
            String scriptCode = WorkflowRenderer.encodeValueToHtml(parameter.getScriptCode());
            // The code cell uses the multiline class, which draws the left border defined in
            // WORKFLOW_REPORT_STYLE; encodeValueToHtml has already wrapped multi-line code in pre.
            fieldValueRepresentation.append("<table class=\"settings\"><tr><td>").append(WorkflowRenderer.encodeValueToHtml(parameter.getScriptLanguage().toLocalizedString())).append(": </td><td class=\"multiline\">").append(scriptCode).append("</td></tr></table>");
        }
        // Both the flag and a non-blank id are required. The id is trimmed only for this test; the
        // printed value is the encoded, untrimmed id.
        if (parameter.isUseLibraryFile() && parameter.getLibraryFileId() != null && !parameter.getLibraryFileId().trim().equals("")) {
            fieldValueRepresentation.append(iu.getFormattedString("General.LibraryFileId", WorkflowRenderer.encodeValueToHtml(parameter.getLibraryFileId())));
        }
    }

    /**
     * Creates a textual representation of the elements contained in a collection
     * @param c collection to process
     * @param fieldName the name of the field that includes c
     * @param nestingLevel number of levels nested in collections
     */
    public static String getCollectionRepresentation(Collection c, String fieldName, int nestingLevel) {
        //No entries, empty
        int size = c.size();
        // An empty collection returns "", matching the array overload. A non-empty collection
        // whose elements are all null or render empty also ends up as "" inside
        // getIterableRepresentation.
        if (size == 0) {
            return "";
        }
        return WorkflowRenderer.getIterableRepresentation(c, fieldName, nestingLevel);
    }

    /**
     * Builds a standalone page whose script compares two previously rendered reports in the
     * browser. Each report is embedded as a JavaScript template literal, htmldiff merges the two,
     * and the result replaces the placeholder div. Both arguments must be non-null, since replace
     * is called on them.
     */
    public static String diffHtml(String originalHtml, String newHtml) {
        StringBuilder result = new StringBuilder();
        result.append("<html>\n");
        result.append("<head>\n");
        result.append("<title>Compare Workflows</title>\n");
        result.append("</head>\n");
        result.append(WorkflowRenderer.WORKFLOW_REPORT_STYLE);
        result.append("<body>\n");
        // The "---" placeholder stays visible until the script overwrites innerHTML, so it is what
        // appears if the script does not run.
        result.append("<div id=\"output\">---</div>\n");
        result.append("<script type=\"text/javascript\">");
        result.append(WorkflowRenderer.SCRIPT_COMPARE_HTML);
        result.append("let originalHTML = `\n");
        // Escapes the three characters that are special inside a backtick literal. Backslashes are
        // doubled first; doing this after the other two would also double the backslashes those
        // steps insert. Example: "a`b${c}" becomes "a\`b\${c}", so the literal holds the original
        // text and c is not interpolated.
        result.append(originalHtml.replace("\\", "\\\\").replace("`", "\\`").replace("$", "\\$"));
        result.append("`;\n");
        result.append("let newHTML = `\n");
        // Uses the same escaping order as the original report, so both literals decode to exactly
        // their input.
        result.append(newHtml.replace("\\", "\\\\").replace("`", "\\`").replace("$", "\\$"));
        result.append("`;\n");
        // htmldiff returns its first argument unchanged when the two strings are identical.
        // Otherwise it returns merged markup with insertions in ins and deletions in del.
        result.append("let output = htmldiff(originalHTML, newHTML);\n");
        result.append("document.getElementById(\"output\").innerHTML = output;\n");
        result.append("</script>\n");
        result.append("</body>\n");
        result.append("</html>\n");
        return result.toString();
    }

    /**
     * Non-verbose form: fields hidden by getDisplay hints, null values and empty values are left
     * out of the options cells.
     */
    public static String getWorkflowHtmlReport(ImmutableWorkflow workflow, long defaultLastModifiedEpoch) {
        return WorkflowRenderer.getWorkflowHtmlReport(workflow, defaultLastModifiedEpoch, false);
    }

    /**
     * Builds the full report in two parts. The first is a header and a details table with
     * description, prerequisites, parameter list, usage and settings. The second is an operations
     * table with one row per operation, holding its number, icon, name and options cell. verbose
     * is passed on to getOperationOptionsReport and controls which option fields appear.
     */
    public static String getWorkflowHtmlReport(ImmutableWorkflow workflow, long defaultLastModifiedEpoch, boolean verbose) {
        // The workflow's own timestamp takes precedence, and defaultLastModifiedEpoch is used only
        // when that is null. The value is read as milliseconds since the epoch in UTC and then
        // formatted by FormattingUtils for display.
        long lastModifiedEpoch = defaultLastModifiedEpoch;
        if (workflow.getLastModifiedEpoch() != null) {
            lastModifiedEpoch = workflow.getLastModifiedEpoch();
        }
        // The header is built as one concatenation. Sections with nothing to show contribute "",
        // except the parameters section, which always emits its heading. The logo is inlined as a
        // base64 SVG data URI, so the page needs no external image files.
        StringBuilder result = new StringBuilder("<html>\n" +
                "<head>\n" +
                "<title>" + WorkflowRenderer.encodeValueToHtml(workflow.getName()) + "</title>\n" +
                "</head>\n" +
                WorkflowRenderer.WORKFLOW_REPORT_STYLE +
                "<body>\n" +
                "<table class=\"title\"><tr><td class=\"logo\">\n" +
                "<h1><img class=\"logo\" src=\"data:image/svg+xml;base64," + Icons.getInstance().getImageBase64(IconType.AUTOMATE_WORKFLOW_LOGO) + "\" />\n" +
                WorkflowRenderer.encodeValueToHtml("Automate " + iu.getFormattedString("WorkflowReport.Name", workflow.getName())) + "</h1></td></tr></table>" +
                "<table class=\"details\">" +
                WorkflowRenderer.getWorkflowDescription(workflow.getDescription()) +
                WorkflowRenderer.getWorkflowPrerequisites(workflow.getPrerequisites()) +
                workflow.useReadOnlyOperations(WorkflowRenderer::getWorkflowParameters) +
                WorkflowRenderer.getWorkflowUsage(workflow.getUsage()) +
                "<tr><td><h2>" + iu.getString("General.Settings") + "</h2></td></tr>" +
                "<tr><td>" + iu.getString("General.ExecutionMode") + ": " + workflow.getExecutionMode().toLocalizedString() + "</td></tr>" +
                "<tr><td>" + iu.getString("Options.LastModifiedDate") + ": " + FormattingUtils.dateTimeToLocalString(new DateTime(lastModifiedEpoch, DateTimeZone.UTC)) + "</td></tr>" +
                "</table>" +
                "<h2>" + iu.getString("General.Operations") + "</h2>\n" +
                "<table class=\"operations\">\n");
        // Header cells of the operations table; each row appended below supplies exactly these
        // three cells in the same order.
        result.append("   <tr>\n");
        result.append("       <th class=\"index\">").append(iu.getString("WorkflowExecution.Status.HashTagColumn")).append("</th>").append("\n");
        result.append("       <th class=\"operation\">").append(iu.getString("WorkflowExecution.Status.OperationColumn")).append("</th>").append("\n");
        result.append("       <th class=\"options\">").append(iu.getString("WorkflowExecution.Status.OptionsColumn")).append("</th>").append("\n");
        result.append("   </tr>");

        // finalResult refers to the same builder as result, so rows appended inside the callback
        // come before the closing tags appended after it.
        StringBuilder finalResult = result;
        workflow.useReadOnlyOperations(operations -> {
            // The counter is incremented before use, so rows are numbered from 1, and disabled
            // operations still take a number.
            int operationId = 0;
            for (Operation operation : operations) {
                operationId++;
                // A tr carries only one class, so later checks overwrite earlier ones. An
                // operation that is both disabled and soft-fail gets operation-softFail, and
                // suppressWarnings overrides both.
                String tdClass = "";
                if (operation.disabled) {
                    tdClass = " class=\"operation-disabled\"";
                }
                // softFail is compared through Boolean.TRUE.equals, so a null value counts as
                // false instead of failing on unboxing.
                if (Boolean.TRUE.equals(operation.softFail)) {
                    tdClass = " class=\"operation-softFail\"";
                }
                if (Boolean.TRUE.equals(operation.suppressWarnings)) {
                    tdClass = " class=\"operation-suppressWarnings\"";
                }
                finalResult.append("   <tr").append(tdClass).append(">").append("\n");
                finalResult.append("       <td>").append(operationId).append("</td>").append("\n");
                // Each operation icon is inlined as base64 SVG, the same way as the page logo.
                String svgImage = Icons.getInstance().getImageBase64(operation.getIconType());
                finalResult.append("       <td><table class=\"operation-name\"><tr><td class=\"operation-icon\"><img class=\"operation-icon\" src=\"data:image/svg+xml;base64,").append(svgImage).append("\" /></td><td>").append(operation.getOperationName()).append("</td></tr></table></td>").append("\n");
                // The options cell holds one small settings table per reported field, preceded by
                // any flag lines and notes.
                finalResult.append("       <td>").append(WorkflowRenderer.getOperationOptionsReport(operation, verbose)).append("</td>").append("\n");
                finalResult.append("   </tr>\n");
            }
        });
        // Closes the operations table, body and html that the header string opened.
        result.append("</table>\n");
        result.append("</body>\n");
        result.append("</html>");
        return result.toString();
    }

    /**
     * Returns a heading row plus one row per line of the description, or "" when the description
     * is null or only whitespace.
     */
    private static String getWorkflowDescription(String description) {
        if (description != null && !description.trim().equals("")) {
            StringBuilder result = new StringBuilder("<tr><td><h2>" + iu.getString("General.Description") + "</h2></td></tr>");
            return WorkflowRenderer.generateDetailsRows(result, description);
        }
        return "";
    }

    /**
     * Builds the usage section the same way as the description: a heading row plus one row per
     * line, or "" when the text is blank.
     */
    private static String getWorkflowUsage(String usage) {
        if (usage != null && !usage.trim().equals("")) {
            StringBuilder result = new StringBuilder("<tr><td><h2>" + iu.getString("General.Usage") + "</h2></td></tr>");
            return WorkflowRenderer.generateDetailsRows(result, usage);
        }
        return "";
    }

    /**
     * Appends rows to the caller's heading and returns the combined string. Multi-line text is
     * split so each line becomes its own row. Because no single line then contains "\n",
     * encodeValueToHtml highlights braces in each line instead of wrapping the text in pre.
     */
    private static String generateDetailsRows(StringBuilder result, String text) {
        // String.split drops trailing empty strings, so "a\nb\n\n" gives rows for "a" and "b"
        // only, while blank lines in the middle still produce empty rows.
        if (text.contains("\n")) {
            //Multiline text
            String[] textLines = text.split("\n");
            for (String textLine : textLines) {
                result.append("<tr><td>").append(WorkflowRenderer.encodeValueToHtml(textLine)).append("</td></tr>");
            }
        } else {
            // Single-line text gets the same encoding and brace highlighting as each line of
            // multi-line text.
            result.append("<tr><td>").append(WorkflowRenderer.encodeValueToHtml(text)).append("</td></tr>");
        }
        return result.toString();
    }

    /**
     * A null or empty list omits the whole section; otherwise each prerequisite becomes one
     * encoded li.
     */
    private static String getWorkflowPrerequisites(List<String> prerequisites) {
        if (prerequisites == null || prerequisites.size() == 0) {
            return "";
        }
        StringBuilder result = new StringBuilder("<tr><td><h2>" + iu.getString("General.Prerequisites") + "</h2></td></tr>");
        result.append("<tr><td><ul>");
        for (String prerequisite : prerequisites) {
            result.append("<li>").append(WorkflowRenderer.encodeValueToHtml(prerequisite)).append("</li>");
        }
        result.append("</ul></td></tr>");
        return result.toString();
    }

    /**
     * Collects user parameters from every ConfigureParametersOperation, in operation order; other
     * operation types contribute nothing. The heading and the ul are emitted even when no
     * parameter is found.
     */
    private static String getWorkflowParameters(List<Operation> operations) {
        StringBuilder result = new StringBuilder("<tr><td><h2>" + iu.getString("General.Parameters") + "</h2></td></tr><tr><td><ul>");
        for (Operation operation : operations) {
            if (operation instanceof ConfigureParametersOperation) {
                ConfigureParametersOperation configurationOperation = (ConfigureParametersOperation) operation;
                // A null parameter list is skipped; an empty one adds nothing.
                List<StaticParameter> userParameters = configurationOperation.getParameterFromListType(ParameterListType.USER_PARAMETERS);
                if (userParameters != null) {
                    for (StaticParameter parameter : userParameters) {
                        // Separator in HTML report
                        if (parameter.getParameterType() == ParameterType.SEPARATOR) {
                            // A separator is drawn as a labelled divider, styled by the
                            // separator-parameter rules, instead of a bullet. Its description row
                            // is added only when non-empty, and continue keeps the separator out
                            // of the li path below.
                            result.append("<div class=\"separator-parameter\"><div class=\"separator\"><label class=\"label\">").append(WorkflowRenderer.encodeValueToHtml(parameter.getFriendlyName())).append("</label></div>");
                            if (parameter.getDescription() != null && !parameter.getDescription().equals("")) {
                                result.append("<div class=\"separator-parameter-description\"><label>").append(WorkflowRenderer.encodeValueToHtml(parameter.getDescription())).append("</label></div>");
                            }
                            result.append("</div>");
                            continue;
                        }

                        // An ordinary parameter shows its combined friendly name and name,
                        // followed by ": description" only when the description has visible
                        // characters.
                        result.append("<li>").append(WorkflowRenderer.encodeValueToHtml(parameter.getFriendlyNameAndName()));
                        if (parameter.getDescription() != null && !parameter.getDescription().trim().equals("")) {
                            result.append(": ").append(WorkflowRenderer.encodeValueToHtml(parameter.getDescription()));
                        }
                        result.append("</li>");
                    }
                }
            }
        }
        result.append("</ul></td></tr>");
        return result.toString();
    }

    /**
     * Escapes the value with escapeHtml4, then either wraps multi-line text in pre so its line
     * breaks survive, or marks each {…} token with the parameter span. Example: "Copy {source} to
     * {target}" gets two spans and otherwise stays the same. escapeHtml4 leaves braces alone, so
     * the pattern still finds them after escaping. Multi-line values are not highlighted. A null
     * argument fails at result.contains, because escapeHtml4 returns null for null input.
     */
    private static String encodeValueToHtml(String optionValue) {
        String result = StringEscapeUtils.escapeHtml4(optionValue);
        if (result.contains("\n")) {
            result = "<pre>" + result + "</pre>";
        } else {
            Matcher matcher = WorkflowRenderer.parameterPattern.matcher(result);
            // $1 is the captured token including its braces, so the visible text is unchanged and
            // only its colour differs.
            result = matcher.replaceAll("<span class=\"parameter\">$1</span>");
        }
        return result;
    }

    /**
     * Creates a textual representation of the elements contained in a collection
     * @param c collection to process
     * @param fieldName the name of the field that includes c
     * @param nestingLevel number of levels nested in collections
     */
    public static Object getCollectionRepresentationText(Object[] c, String fieldName, int nestingLevel, List<Object> fieldValuePrintableOption) {
        //No entries, empty
        int size = c.length;
        // Unlike the HTML variant, this returns null rather than "" for an empty array, and
        // callers drop null representations.
        if (size == 0) {
            return null;
        }
        // The shared accumulator is passed through, so items from this array are added to the
        // caller's list.
        return WorkflowRenderer.getIterableRepresentationText(Arrays.asList(c), fieldName, nestingLevel, fieldValuePrintableOption);
    }

    /**
     * Creates a textual representation of the elements contained in a collection
     * @param c collection to process
     * @param fieldName the name of the field that includes c
     * @param nestingLevel number of levels nested in collections
     */
    public static Object getCollectionRepresentationText(Collection c, String fieldName, int nestingLevel, List<Object> fieldValuePrintableOption) {
        //No entries, empty
        int size = c.size();
        // Returns null for an empty collection, matching the array overload.
        if (size == 0) {
            return null;
        }
        return WorkflowRenderer.getIterableRepresentationText(c, fieldName, nestingLevel, fieldValuePrintableOption);
    }

    /**
     * Nested-list counterpart of getIterableRepresentation, producing PrintableOption values.
     * Every recursion level shares the accumulator fieldValuePrintableOption. A nested collection
     * adds its own items to the accumulator and returns it; since that return value is a List, not
     * a String, the parent does not add it to its own items. Example: label "Saved Searches" with
     * [["a","b"],"c"] at level 0 yields [["Search",["a","b"]],["c"]]. Nested entries come first
     * because they are added during the loop.
     */
    public static Object getIterableRepresentationText(Collection collection, String fieldName, int nestingLevel, List<Object> fieldValuePrintableOption) {

        List<String> singularItem = new ArrayList<>();

        for (Object collectionValue : collection) {
            if (collectionValue == null) {
                continue;
            }
            Object value;

            //Array collection value
            if (collectionValue instanceof Object[]) {
                value = WorkflowRenderer.getCollectionRepresentationText((Object[]) collectionValue, fieldName, nestingLevel + 1, fieldValuePrintableOption);
            } else if (collectionValue instanceof Collection) {
                //List collection value
                value = WorkflowRenderer.getCollectionRepresentationText((Collection) collectionValue, fieldName, nestingLevel + 1, fieldValuePrintableOption);
            } else if (collectionValue instanceof Boolean) {
                if ((boolean) collectionValue) {
                    value = iu.getString("Options.Yes");
                } else {
                    value = iu.getString("Options.No");
                }
            } else {
                //Other values: string, int, long, etc...
                value = collectionValue.toString();
            }
            // Only strings are kept here; nested results are already in the accumulator, and empty
            // strings are dropped.
            if ((value instanceof String) && value.toString().length() > 0) {
                singularItem.add(value.toString());
            }
        }



        if (singularItem.size() > 0) {
            // Unlike the HTML variant, the heading pair is added even when fieldNameToSingularItem
            // returns "", so consumers can receive an empty heading.
            if (fieldName != null && nestingLevel == 1) {
                String singularFieldName = WorkflowRenderer.fieldNameToSingularItem(fieldName);
                List<Object> header = new ArrayList<>();
                header.add(singularFieldName);
                header.add(singularItem);
                fieldValuePrintableOption.add(header);
            } else {
                fieldValuePrintableOption.add(singularItem);
            }
        }

        // This tests the shared list, not this level's items. A level with no items of its own
        // still returns the list if deeper levels or the caller have filled it.
        if (fieldValuePrintableOption.size() > 0) {
            return fieldValuePrintableOption;
        }

        return null;
    }

    /**
     * Reflection-based counterpart of getOperationOptionsReport that returns structured entries
     * instead of HTML. Flag options (disabled, field overwrite, soft fail, suppress warnings,
     * skippable) come first as unnamed entries. They are followed by one entry per public instance
     * field that passes the filters below, in the order Class.getFields returns them, which the
     * JDK does not specify. includeSensitiveOptions decides whether fields annotated with
     * SensitiveField may appear.
     */
    public static List<PrintableOption> getOperationPrintableOptions(Operation operation, boolean verbose, boolean includeSensitiveOptions) {
        List<PrintableOption> options = new ArrayList<>();

        //Use reflection to list operation properties
        Map<String, Method> methods = new HashMap<>();
        // Indexes public methods by name so each getDisplay lookup below is a single map access.
        // For overloaded names, only the last method seen is kept.
        for (Method method : operation.getClass().getMethods()) {
            methods.put(method.getName(), method);
        }

        if (operation.disabled) {
            options.add(new PrintableOption(null, null, iu.getString("Options.Disabled")));
        }

        if (operation.enableFieldOverwrite) {
            options.add(new PrintableOption(null, null, iu.getString("Options.EnableFieldOverwrite")));
        }

        if (Boolean.TRUE.equals(operation.softFail)) {
            options.add(new PrintableOption(null, null, iu.getString("Options.SoftFail")));
        }

        if (Boolean.TRUE.equals(operation.suppressWarnings)) {
            options.add(new PrintableOption(null, null, iu.getString("Options.SuppressWarnings")));
        }

        if (operation.skippable) {
            options.add(new PrintableOption(null, null, iu.getString("Options.Skippable")));
        }

        for (Field field : operation.getClass().getFields()) {
            try {
                int fieldModifiers = field.getModifiers();
                // getFields returns public members, and transient and static ones are skipped
                // here, so only non-transient instance state is listed.
                if (Modifier.isTransient(fieldModifiers) || Modifier.isStatic(fieldModifiers) || Modifier.isPrivate(fieldModifiers) || Modifier.isProtected(fieldModifiers)) {
                    continue;
                }

                // fieldName starts as the Java field name and is used for the getDisplay lookup
                // and the localization key. Only after those steps is it replaced by the localized
                // label. The skip list below covers flags already emitted above, plus notes and
                // printableOptions, which are never listed as settings.
                String fieldName = field.getName();

                //Ignore fields we have handled manually above
                if (fieldName.equals("disabled") || fieldName.equals("softFail") || fieldName.equals("skippable") || fieldName.equals("notes") || fieldName.equals("printableOptions") || fieldName.equals("enableFieldOverwrite")) {
                    continue;
                }

                // Skip sensitive fields unless we are showing sensitive content
                if (!includeSensitiveOptions && field.getAnnotation(SensitiveField.class) != null) {
                    continue;
                }

                //Look for hints of whether a field should be reported or not
                if (!verbose) {
                    // Derives the hint getter name from the field name, for example "scanFamily"
                    // becomes "getDisplayScanFamily". Only a result equal to Boolean false hides
                    // the field. A null or true result, any other value, a missing getter, or an
                    // exception thrown inside the getter all leave the field shown. In verbose
                    // mode the hints are not consulted.
                    String getDisplayMethodName = "getDisplay" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
                    if (methods.containsKey(getDisplayMethodName)) {
                        Method getDisplayMethod = methods.get(getDisplayMethodName);
                        try {
                            // An IllegalAccessException from invoke is not caught here; the outer
                            // handler logs it, and this field is skipped.
                            Object result = getDisplayMethod.invoke(operation);
                            if (result != null) {
                                if (result.equals(false)) {
                                    continue;
                                }
                            }
                        } catch (InvocationTargetException ex) {
                            //Do nothing here, if for some reason something
                            //goes wrong with a get display method invocation,
                            //just show field.
                        }
                    }
                }

                //Translate field name to proper human name
                String localizedFieldName = iu.getString("Options." + fieldName);
                // A blank translation means the field has no report label, so it is left out
                // entirely, even in verbose mode.
                if (localizedFieldName.trim().length() != 0) {
                    fieldName = localizedFieldName;

                    // field.get may throw IllegalAccessException, which the catch at the end of
                    // the loop body handles.
                    Object fieldValue = field.get(operation);

                    // In verbose mode a null value is kept as "", so the field is still listed
                    // with an empty value; otherwise the field is skipped.
                    if (fieldValue == null) {
                        if (verbose) {
                            fieldValue = "";
                        } else {
                            continue;
                        }
                    }

                    //Translate boolean values to human friendly yes or no
                    if (fieldValue instanceof Boolean) {
                        // Boolean fields show the same localized Yes and No used for booleans
                        // inside collections.
                        if ((boolean) fieldValue) {
                            fieldValue = iu.getString("Options.Yes");
                        } else {
                            fieldValue = iu.getString("Options.No");
                        }
                    }

                    // Non-verbose mode hides any value whose toString() is empty, including the ""
                    // that stands in for null only in verbose mode.
                    if (fieldValue.toString().equals("") && !verbose) {
                        continue;
                    }

                    PrintableOptionStyle style = null;
                    Object fieldValueRepresentation;

                    if (fieldValue instanceof Object[]) {
                        // Each field gets a fresh accumulator starting at nesting level 0, so
                        // items never carry over between fields. A null result, from an empty or
                        // all-null collection, drops the field even in verbose mode.
                        fieldValueRepresentation = WorkflowRenderer.getCollectionRepresentationText((Object[]) fieldValue, fieldName, 0, new ArrayList<Object>());
                    } else if (fieldValue instanceof Collection) {
                        fieldValueRepresentation = WorkflowRenderer.getCollectionRepresentationText((Collection) fieldValue, fieldName, 0, new ArrayList<Object>());
                    } else {
                        fieldValueRepresentation = fieldValue.toString();
                        // A value that spans lines is tagged CODE so a consumer can render it as a
                        // block; collection values never get a style.
                        if (fieldValue.toString().contains("\n")) {
                            style = PrintableOptionStyle.CODE;
                        }
                    }
                    if (fieldValueRepresentation != null) {
                        options.add(new PrintableOption(fieldName, style, fieldValueRepresentation));
                    }
                }
            } catch (IllegalAccessException ex) {
                // The failure is logged and only this field is lost; the loop goes on with the
                // next field.
                LOGGER.error("Unexpected error", ex);
            }
        }

        return options;
    }

    /**
     * Returns operation options as HTML report. Transient and static options
     * are not included.
     * @param operation operation to be processed
     * @param verbose verbose report
     * @return HTML report
     */
    private static String getOperationOptionsReport(Operation operation, boolean verbose) {

        // Output order is flag divs, then the notes table, then one settings table per reported
        // field. An operation with nothing to show yields "", leaving its cell empty.
        StringBuilder htmlReport = new StringBuilder();

        //Use reflection to list operation properties
        Map<String, Method> methods = new HashMap<>();
        for (Method method : operation.getClass().getMethods()) {
            methods.put(method.getName(), method);
        }

        if (operation.disabled) {
            htmlReport.append("<div class=\"operation-disabled\">" + iu.getString("Options.Disabled") + "</div>");
        }

        if (Boolean.TRUE.equals(operation.softFail)) {
            htmlReport.append("<div class=\"operation-softFail\">" + iu.getString("Options.SoftFail") + "</div>");
        }

        if (Boolean.TRUE.equals(operation.suppressWarnings)) {
            htmlReport.append("<div class=\"operation-suppressWarnings\">" + iu.getString("Options.SuppressWarnings") + "</div>");
        }

        // Boolean.TRUE.equals makes a null enableFieldOverwrite count as off.
        if (Boolean.TRUE.equals(operation.enableFieldOverwrite)) {
            htmlReport.append("<div class=\"operation-softFail\">" + iu.getString("Options.EnableFieldOverwrite") + "</div>");
        }

        if (operation.skippable) {
            htmlReport.append("<div class=\"operation-skippable\">" + iu.getString("Options.Skippable") + "</div>");
        }

        // Notes are trimmed before encoding, so leading or trailing blank lines alone do not force
        // a pre block; a note that still spans lines is wrapped in pre.
        if (operation.notes != null && operation.notes.length() > 0) {
            htmlReport.append("<table class=\"settings\"><tr><td>").append("Notes").append(": </td><td class=\"notes\">").append(WorkflowRenderer.encodeValueToHtml(operation.notes.trim())).append("</td></tr></table>");
        }

        for (Field field : operation.getClass().getFields()) {
            try {
                int fieldModifiers = field.getModifiers();
                // This uses the same modifier filter as getOperationPrintableOptions: only public,
                // non-static, non-transient fields continue.
                if (Modifier.isTransient(fieldModifiers) || Modifier.isStatic(fieldModifiers) || Modifier.isPrivate(fieldModifiers) || Modifier.isProtected(fieldModifiers)) {
                    continue;
                }

                String fieldName = field.getName();

                //Ignore fields we have handled manually above
                if (fieldName.equals("disabled") || fieldName.equals("skippable") || fieldName.equals("softFail") || fieldName.equals("enableFieldOverwrite") || fieldName.equals("notes") || fieldName.equals("printableOptions")) {
                    continue;
                }

                //Look for hints of whether a field should be reported or not
                if (!verbose) {
                    // Same hint rule as in getOperationPrintableOptions: only a getter returning
                    // Boolean false hides the field, and only when not verbose.
                    String getDisplayMethodName = "getDisplay" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
                    if (methods.containsKey(getDisplayMethodName)) {
                        Method getDisplayMethod = methods.get(getDisplayMethodName);
                        try {
                            Object result = getDisplayMethod.invoke(operation);
                            if (result != null) {
                                if (result.equals(false)) {
                                    continue;
                                }
                            }
                        } catch (InvocationTargetException ex) {
                            //Do nothing here, if for some reason something
                            //goes wrong with a get display method invocation,
                            //just show field.
                        }
                    }
                }

                //Translate field name to proper human name
                String localizedFieldName = iu.getString("Options." + fieldName);
                // A blank localized label leaves the field out; otherwise the label replaces the
                // Java name for display.
                if (localizedFieldName.trim().length() != 0) {
                    fieldName = localizedFieldName;

                    Object fieldValue = field.get(operation);

                    if (fieldValue == null) {
                        if (verbose) {
                            fieldValue = "";
                        } else {
                            continue;
                        }
                    }

                    //Translate boolean values to human friendly yes or no
                    if (fieldValue instanceof Boolean) {
                        if ((boolean) fieldValue) {
                            fieldValue = iu.getString("Options.Yes");
                        } else {
                            fieldValue = iu.getString("Options.No");
                        }
                    }

                    if (fieldValue.toString().equals("") && !verbose) {
                        continue;
                    }

                    String fieldValueRepresentation;

                    if (fieldValue instanceof Object[]) {
                        // Collection rendering starts at level 0, so the singular heading appears
                        // on lists nested one level inside the value.
                        fieldValueRepresentation = WorkflowRenderer.getCollectionRepresentation((Object[]) fieldValue, fieldName, 0);
                    } else if (fieldValue instanceof Collection) {
                        fieldValueRepresentation = WorkflowRenderer.getCollectionRepresentation((Collection) fieldValue, fieldName, 0);
                    } else {
                        // Scalar values go through encodeValueToHtml, gaining brace highlighting
                        // or a pre wrapper.
                        fieldValueRepresentation = WorkflowRenderer.encodeValueToHtml(fieldValue.toString());
                    }

                    String tdClass = "";
                    // Collection output has a "\n" after every li, and text wrapped in pre keeps
                    // its line breaks, so both get the multiline class and its left border.
                    if (fieldValueRepresentation.contains("\n")) {
                        tdClass = " class=\"multiline\"";
                    }
                    // An empty representation adds no row; in particular, an empty collection is
                    // omitted even in verbose mode.
                    if (fieldValueRepresentation.length() > 0) {
                        htmlReport.append("<table class=\"settings\"><tr><td>").
                                append(WorkflowRenderer.encodeValueToHtml(fieldName)).
                                append(": </td><td").
                                append(tdClass).
                                append(">").
                                append(fieldValueRepresentation).
                                append("</td></tr></table>");
                    }

                }
            } catch (IllegalAccessException ex) {
                // The failure is logged and reporting continues with the next field, so one
                // unreadable field does not abort the options cell.
                LOGGER.error("Unexpected error", ex);
            }
        }

        return htmlReport.toString();
    }
}
