/*
 * Registers fifteen named example schemas as OpenAPI components, so the API docs can show
 * map-shaped payloads whose keys vary at runtime. Each schema is a plain object with one sample
 * property. The property's key stands for the variable key, and its value shows the expected value
 * type. addCustomComponents builds all of them as locals and installs them on the document in a
 * single call at the end.
 */
package com.ralravia.automate.utils.api;

import com.ralravia.automate.utils.api.response.State;
import com.ralravia.automate.utils.api.response.Status;
import com.ralravia.automate.utils.models.internal.event.EventType;

import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.IntegerSchema;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;

public class OpenApiHelper {

    /**
     * oas.components(...) sets a new Components object, so any components already set on oas
     * before this call are replaced rather than merged.
     */
    public static void addCustomComponents(OpenAPI oas) {

        // The sample value is wrapped in an ArraySchema to show a key mapping to a list of
        // strings, unlike ParametersValue below, where a key maps to a single string.
        Schema parameterAllowedValues = new Schema()
                .addProperty("{sample_parameter}", new ArraySchema().items(new StringSchema().example("value 1")));

        Schema parametersValue = new Schema()
                .addProperty("{sample_parameter}", new StringSchema().example("value 1"));

        Schema headersWithRegex = new Schema()
                .addProperty("Custodian", new StringSchema().example("\\w+"));

        Schema exceptionValues = new Schema()
                .addProperty("exception", new StringSchema().example("com.sun.mail.util.MailConnectException"));

        Schema tags = new Schema().addProperty("ELIGIBLE_FOR_LOCAL_POOL", new StringSchema().example("true"));

        Schema nuixProfilesValues = new Schema().addProperty("Profile1", new StringSchema().example("<xml></node></xml>"));

        Schema nuixPlaybooksValues = new Schema().addProperty("Playbook1", new StringSchema().example("Playbook:\n..."));

        // Principals and Scopes share one shape: a key that maps to an array of strings.
        Schema principals = new Schema().addProperty("BUILTIN", new ArraySchema().items(new StringSchema().example("AUTHENTICATED_USER")));

        Schema scopes = new Schema().addProperty("BUILTIN", new ArraySchema().items(new StringSchema().example("ALL_CLIENTS")));

        Schema resolvedIds = new Schema().addProperty("11111111-1111-1111-1111-111111111111", new StringSchema().example("Sample name"));

        Schema profileIds = new Schema().addProperty("Configuration Profile.npf", new StringSchema().example("11111111-1111-1111-1111-111111111111"));

        Schema fileParameterIds = new Schema().addProperty("{parameter_file}", new StringSchema().example("11111111-1111-1111-1111-111111111111"));

        // The example uses the enum constant names instead of literals, so it stays in step when
        // EventType.Kind or EventType.Type constants are renamed.
        Schema eventKindsTypes = new Schema()
                .addProperty(EventType.Kind.API_KEY.name(),
                        new ArraySchema().items(new StringSchema().example(EventType.Type.API_KEY_ADDED.name())));

        // A populated Status instance serves as the example value instead of a literal string, so
        // the sample follows the Status class itself.
        Status exampleStatus = new Status();
        exampleStatus.setCode(State.OK);
        exampleStatus.resetOkMessage("All the steps in the process were completed successfully", "Process successful");

        Schema resourcesStatus = new Schema()
                .addProperty("11111111-1111-1111-1111-111111111111", new Schema().example(exampleStatus));

        // The schema nests two levels, category name then setting name, before reaching an integer
        // value: DIAGNOSTIC_CATEGORY -> DIAGNOSTIC_LEVEL_SETTING -> 2.
        Schema settingsCategoriesNamesValues = new Schema()
                .addProperty("DIAGNOSTIC_CATEGORY", new Schema().addProperty("DIAGNOSTIC_LEVEL_SETTING", new IntegerSchema().example(2)));

        // The strings passed to addSchemas are the component names these schemas appear under in
        // the generated document, so anything that refers to them by name must match exactly.
        oas.components(
                new Components().addSchemas("ParametersAllowedValues", parameterAllowedValues)
                        .addSchemas("ParametersValue", parametersValue)
                        .addSchemas("HeadersWithRegex", headersWithRegex)
                        .addSchemas("ExceptionValues", exceptionValues)
                        .addSchemas("Tags", tags)
                        .addSchemas("NuixProfilesValues", nuixProfilesValues)
                        .addSchemas("NuixPlaybooksValues", nuixPlaybooksValues)
                        .addSchemas("Principals", principals)
                        .addSchemas("Scopes", scopes)
                        .addSchemas("ResolvedIds", resolvedIds)
                        .addSchemas("ProfileIds", profileIds)
                        .addSchemas("FileParameterIds", fileParameterIds)
                        .addSchemas("EventKindsTypes", eventKindsTypes)
                        .addSchemas("ResourcesStatus", resourcesStatus)
                        .addSchemas("SettingsCategoriesNamesValues", settingsCategoriesNamesValues)
        );
    }

}
