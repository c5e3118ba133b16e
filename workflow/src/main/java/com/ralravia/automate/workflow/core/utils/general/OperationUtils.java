/*
 * Builds the form configuration of each licensed operation class found by
 * ReflectionUtils.getOperationClasses, keyed and sorted by operation alias, and holds private
 * helpers that dump localized enum names to a JSON file and turn enum arrays into name sets. For
 * each class the license module is looked up along the superclass chain. Tags, parameters and
 * helpers are then read from repeatable annotations and attached to the FormConfiguration that the
 * given FormFieldProcessor derives from the class. A class with metadata but no license module
 * anywhere in its hierarchy is still added, but it is logged and makes the whole call throw once
 * every class has been processed.
 */
package com.ralravia.automate.workflow.core.utils.general;

import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.LocalizableEnumUtils;
import com.ralravia.automate.utils.general.SerializationUtils;
import com.ralravia.automate.utils.licence.ModuleType;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.internal.formbuilder.FormConfiguration;
import com.ralravia.automate.utils.models.internal.formbuilder.FormFieldProcessor;
import com.ralravia.automate.utils.models.internal.formbuilder.OperationHelperConfiguration;
import com.ralravia.automate.utils.models.internal.formbuilder.OperationParameterConfiguration;
import com.ralravia.automate.utils.workflow.ExecutionMode;
import com.ralravia.automate.workflow.core.execution.annotations.OperationHelper;
import com.ralravia.automate.workflow.core.execution.annotations.OperationLicenseModule;
import com.ralravia.automate.workflow.core.execution.annotations.OperationMetadata;
import com.ralravia.automate.workflow.core.execution.annotations.OperationParameter;
import com.ralravia.automate.workflow.core.execution.annotations.OperationTag;
import com.ralravia.automate.workflow.core.execution.operations.Operation;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

/** Contains a collection of helper methods related to interacting with {@link Operation} classes. */
public class OperationUtils {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(OperationUtils.class);

    /**
     * Extract form configurations for all licensed operations, keyed by operation alias.
     *
     * @param formFieldProcessor - object that processes form field annotations on operation classes
     * @return a map containing form configurations for all licensed operations
     * @throws IOException if an error occurs
     * @throws URISyntaxException if an error occurs
     */
    public static Map<String, FormConfiguration> getOperationFormConfigurations(FormFieldProcessor formFieldProcessor)
            throws IOException, URISyntaxException {
        // A TreeMap keeps the result sorted by alias; if two classes share an alias, the class
        // processed later replaces the earlier entry.
        Map<String, FormConfiguration> operationFormConfigurations = new TreeMap<>();
        // Set instead of thrown at once, so every unlicensed-definition class is logged before the
        // call fails.
        boolean todoException = false;
        // If the processor returns null, no module counts as licensed, so every class that has a
        // license module is skipped.
        Set<ModuleType> licensedModules = formFieldProcessor.getLicensedModules();
        for (Class<? extends Operation> operationClazz : ReflectionUtils.getOperationClasses()) {
            // Walks from the class up through its superclasses and stops at the first one carrying
            // OperationLicenseModule, so the nearest annotation wins. Example: class B extends A,
            // only A has module X; B is licensed exactly when X is in licensedModules.
            boolean operationHasLicenseDefinition = false, operationLicensed = false;
            Class<? extends Operation> c = operationClazz;
            while (true) {
                OperationLicenseModule operationLicenseModule = c.getAnnotation(OperationLicenseModule.class);
                if (operationLicenseModule != null) {
                    ModuleType module = operationLicenseModule.module();
                    if (licensedModules != null && licensedModules.contains(module)) {
                        operationLicensed = true;
                    }
                    operationHasLicenseDefinition = true;
                    break;
                }
                Class<?> superclass = c.getSuperclass();
                // Reaching the top of the hierarchy without finding the annotation leaves
                // operationHasLicenseDefinition false.
                if (superclass == null) {
                    break;
                }
                c = (Class<? extends Operation>) superclass;
            }
            // Insertion order puts Platform, Category and ExecutionMode first, followed by custom
            // tags in annotation order.
            Map<String, Set<String>> tags = new LinkedHashMap<>();
            OperationMetadata operationMetadata = operationClazz.getAnnotation(OperationMetadata.class);
            OperationTag[] operationTags = operationClazz.getAnnotationsByType(OperationTag.class);
            // Classes without OperationMetadata get no configuration, and their license state is
            // never checked or reported.
            if (operationMetadata != null) {
                if (operationHasLicenseDefinition) {
                    if (!operationLicensed) {
                        continue;
                    }
                } else {
                    // The class is still processed and added below; the exception comes only after
                    // the loop.
                    todoException = true;
                    LOGGER.error("Operation " + operationClazz.getSimpleName() + " does not have license definition");
                }
                tags.put("Platform", new HashSet<>());// put platform
                tags.put("Category", new HashSet<>());// put category
                // The key is the simple name of ExecutionMode, and the set holds the names of the
                // modes declared in the metadata.
                tags.put(ExecutionMode.class.getSimpleName(), buildEnumSet(operationMetadata.mode()));
                // A tag whose name matches an existing key is merged into that set rather than
                // replacing it; for example a tag named Category with values A and B turns the
                // empty Category set into {A, B}.
                for (OperationTag operationTag : operationTags) {
                    tags.computeIfAbsent(operationTag.name(), k -> new HashSet<>())
                            .addAll(Arrays.asList(operationTag.value()));
                }
                List<OperationParameterConfiguration> parameters = new ArrayList<>();
                OperationParameter[] operationParameters = operationClazz.getAnnotationsByType(OperationParameter.class);
                for (OperationParameter operationParameter : operationParameters) {
                    parameters.add(new OperationParameterConfiguration(operationParameter.label(),
                            operationParameter.parameter()));
                }
                List<OperationHelperConfiguration> helpers = new ArrayList<>();
                OperationHelper[] operationHelpers = operationClazz.getAnnotationsByType(OperationHelper.class);
                for (OperationHelper operationHelper : operationHelpers) {
                    helpers.add(new OperationHelperConfiguration(operationHelper.label(), operationHelper.icon()));
                }

                // The template receives the class simple name under @class and the alias name
                // under operationAlias, next to whatever the processor put there.
                FormConfiguration operationFormConfiguration =
                        formFieldProcessor.getClassFormConfiguration(operationClazz);
                operationFormConfiguration.getTemplate().put("@class", operationClazz.getSimpleName());
                operationFormConfiguration.getTemplate().put("operationAlias", operationMetadata.alias().name());
                operationFormConfiguration.setOperationParameters(parameters);
                operationFormConfiguration.setOperationHelpers(helpers);
                operationFormConfiguration.setTags(tags);
                operationFormConfigurations.put(operationMetadata.alias().name(),
                        operationFormConfiguration);
            }
        }
        // Thrown only after every class has been handled, so the caller gets no map when any
        // operation with metadata lacks a license module.
        if (todoException) {
            throw new IllegalStateException("todo");
        }
        return operationFormConfigurations;
    }

    /**
     * Writes the localized translations of the enum fields of all operations to a temporary JSON file.
     *
     * @throws IOException if an error occurs
     * @throws URISyntaxException if an error occurs
     */
    private static void writeAllOperationEnumTranslationsToFile() throws IOException, URISyntaxException {
        // Each class's map is merged with putAll, so two enum types with the same simple name,
        // even in different packages, end up as one entry, and the class processed later wins.
        File tempFile = FileUtils.createTempFile("EnumsTranslations", "1.0");
        Map<String, Map<Enum<?>, String>> enumTranslations = new HashMap<>();
        for (Class<? extends Operation> operationClazz : ReflectionUtils.getOperationClasses()) {
            enumTranslations.putAll(getEnumFieldTranslations(operationClazz));
        }
        try (BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(tempFile))) {
            bufferedWriter.write(SerializationUtils.toJson(enumTranslations));
        }
        LOGGER.info("--------------------------------------------------------------------------------");
        LOGGER.info("-----------------------------Enum Translations File: " + tempFile.getAbsolutePath());
        LOGGER.info("--------------------------------------------------------------------------------");
    }

    /**
     * Maps the simple name of each enum-typed field's declared type to a map from each of its
     * constants to its localized string. Only fields declared directly as an enum type count;
     * arrays or collections of enums are not inspected.
     */
    private static Map<String, Map<Enum<?>, String>> getEnumFieldTranslations(Class<?> clazz) {
        Map<String, Map<Enum<?>, String>> enumTranslations = new HashMap<>();
        for (Field field : com.ralravia.automate.utils.general.ReflectionUtils.getAllDeclaredFields(clazz, true)) {
            field.setAccessible(true);
            Class<?> type = field.getType();
            if (type.isEnum()) {
                Map<Enum<?>, String> values = new HashMap<>();
                for (Object enumConstant : type.getEnumConstants()) {
                    Enum<?> enumValue = (Enum) enumConstant;
                    values.put(enumValue, LocalizableEnumUtils.getLocalizedString(enumValue));
                }
                // An enum with no constants adds no entry.
                if (values.size() > 0) {
                    enumTranslations.put(type.getSimpleName(), values);
                }
            }
        }
        return enumTranslations;
    }

    /**
     * Converting to a set drops repeated modes, and the order of the names is not kept.
     */
    private static Set<String> buildEnumSet(Enum<?>... values) {
        return Arrays.stream(values).map(Enum::name).collect(Collectors.toSet());
    }
}
