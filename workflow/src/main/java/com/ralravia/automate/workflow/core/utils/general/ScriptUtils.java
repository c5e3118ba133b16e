/*
 * Turns an allowed-values script into a list of strings for a job parameter, and maps "lang:"
 * script-path prefixes to language and engine names. The two-overload getScriptAllowedValues picks
 * an engine from the library file type or the inline language, then splits into two paths.
 * PowerShell code goes through getPowershellScriptAllowedValues: placeholders are substituted, a
 * temp .ps1 file is run as an external process, and the lines of a results file are read back. Any
 * other language is evaluated by a cached JSR-223 engine on its own thread, with the built-in
 * parameters and REST clients bound into a fresh context. Both paths share getBuiltInParameters
 * and throw TimeoutException once the configured millisecond limit passes.
 */
package com.ralravia.automate.workflow.core.utils.general;

import com.ralravia.automate.utils.general.FileUtils;
import com.ralravia.automate.utils.general.FormattingUtils;
import com.ralravia.automate.utils.logging.ApiClientsLogChannels;
import com.ralravia.automate.utils.logging.LogChannel;
import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.models.api.client.Client;
import com.ralravia.automate.utils.models.api.client.Matter;
import com.ralravia.automate.utils.models.api.filelibrary.FileLibraryFile;
import com.ralravia.automate.utils.models.api.job.Parameter;
import com.ralravia.automate.utils.models.api.workflowlibrary.Workflow;
import com.ralravia.automate.utils.models.api.workflowlibrary.WorkflowLibrary;
import com.ralravia.automate.utils.workflow.ScriptLanguage;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.execution.script.GenericRestClient;
import com.ralravia.automate.workflow.core.execution.script.JobSubmissionAutomateRestClient;
import com.ralravia.automate.workflow.core.execution.script.JobSubmissionDiscoverRestClient;
import com.ralravia.automate.workflow.core.execution.script.JobSubmissionGenAiRestClient;
import com.ralravia.automate.workflow.core.execution.script.JobSubmissionGenericRestClient;
import com.ralravia.automate.workflow.core.execution.script.JobSubmissionRelativityRestClient;
import com.ralravia.automate.workflow.core.execution.script.RestApplication;
import com.ralravia.automate.workflow.core.execution.script.RestApplicationsConfiguration;
import com.ralravia.automate.workflow.core.execution.script.RestClient;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.SimpleScriptContext;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Utility class used to deal with script operations.
 */
public final class ScriptUtils {

    /**
     * Shared by the static methods and by the reader and script threads they start.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ScriptUtils.class);

    /**
     * Created on first use by getScriptEngine and then reused for every later lookup.
     */
    private static ScriptEngineManager scriptEngineManager;
    /**
     * Cache of engines keyed by the exact name passed in, so "ruby" and "Ruby" would be cached as
     * separate entries.
     */
    private static Map<String, ScriptEngine> scriptEngines;

    /**
     * Synchronized because the manager, the HashMap cache and the check-then-put below are shared
     * static state; without the lock, two concurrent callers could each create an engine or
     * corrupt the map. Each engine is shared by all callers, while bindings stay per run because
     * every evaluation gets its own SimpleScriptContext.
     */
    private static synchronized ScriptEngine getScriptEngine(String scriptEngineName) {
        if(scriptEngineManager == null) {
            scriptEngineManager = new ScriptEngineManager();
        }

        if(scriptEngines == null) {
            scriptEngines = new HashMap<>();
        }

        // A name the manager cannot resolve also gets stored, as a null value, so later calls take
        // the cache miss branch again and retry the lookup.
        ScriptEngine scriptEngine = scriptEngines.get(scriptEngineName);
        if(scriptEngine == null) {
            scriptEngine = scriptEngineManager.getEngineByName(scriptEngineName);
            scriptEngines.put(scriptEngineName, scriptEngine);
        }

        return scriptEngine;
    }

    /**
     * Determines the name of a scripting engine based on a script path
     * @return Name of the scripting engine or null if one cannot be determined
     */
    public static String getScriptEngineName(String value) {
        // Only ruby, python and the two JavaScript prefixes are recognised here; "powershell:" and
        // any unprefixed value fall through to null. For example, "js:lib/values.js" gives
        // "ECMAScript".
        String scriptEngineName = null;
        if(value.startsWith("ruby:")) {
            scriptEngineName = "ruby";
        } else if(value.startsWith("python:")) {
            scriptEngineName = "python";
        } else if(value.startsWith("ecmascript:") || value.startsWith("js:")) {
            scriptEngineName = "ECMAScript";
        }

        return scriptEngineName;
    }

    /**
     * Determines the name of a scripting engine based on the script language
     * @param language script language
     * @return Name of the scripting engine or null if one cannot be determined
     */
    public static String getScriptEngineName(ScriptLanguage language) {
        // A language not matched by the switch leaves null. The PowerShell engine name here is
        // spelled "Powershell", unlike the "PowerShell" that getScriptAllowedValues compares
        // against.
        String scriptEngineName = null;
        switch(language) {
            case PYTHON:
                scriptEngineName = "python";
                break;
            case RUBY:
                scriptEngineName = "ruby";
                break;
            case ECMA_SCRIPT:
                scriptEngineName = "ECMAScript";
                break;
            case POWERSHELL:
                scriptEngineName = "Powershell";
                break;
        }
        return scriptEngineName;
    }

    /**
     * Determines the script language based on a script path
     * @param value Script path
     * @return Script language or null if it could not be determined
     */
    public static ScriptLanguage getScriptLanguage(String value) {

        // Prefixes are tested in a fixed order and each is matched case-sensitively, so
        // "Ruby:x.rb" returns null.
        if(value.startsWith("ruby:")) {
            return ScriptLanguage.RUBY;
        } else if(value.startsWith("python:")) {
            return ScriptLanguage.PYTHON;
        } else if(value.startsWith("ecmascript:") || value.startsWith("js:")) {
            return ScriptLanguage.ECMA_SCRIPT;
        } else if(value.startsWith("powershell:")) {
            return ScriptLanguage.POWERSHELL;
        }

        return null;
    }

    /**
     * Retrieves the path of a script trimming the script language information if required
     * @param language Script language
     * @param value Script path
     * @return Script path trimmed
     */
    public static String getScriptPath(ScriptLanguage language, String value) {

        // String.replace removes every occurrence of the prefix, not just the leading one. For
        // example, "python:a/python:b.py" becomes "a/b.py".
        switch (language) {
            case PYTHON:
                return value.replace("python:", "");
            case RUBY:
                return value.replace("ruby:", "");
            case ECMA_SCRIPT:
                // The JavaScript case strips whichever of its two prefixes the value starts with.
                // If the value has neither, it breaks out and reaches the final replace below.
                if (value.startsWith("ecmascript:")) {
                    return value.replace("ecmascript:", "");
                } else if (value.startsWith("js:")) {
                    return value.replace("js:", "");
                }
                break;
            // PowerShell breaks out of the switch so that the shared return below strips the
            // "powershell:" prefix.
            case POWERSHELL:
                break;
            default:
                return null;
        }

        return value.replace("powershell:", "");
    }

    /**
     * Builds the placeholder set that a script can reference: brace-wrapped context names, plus
     * the entries of the cascading parameter map that come before the parameter being computed.
     * Null client, matter, workflow or library objects just leave their placeholders out. Values
     * are read as-is and may be null.
     */
    private static Set<StaticParameter> getBuiltInParameters(String username, String parameterName, Client client, Matter matter,
                                                             WorkflowLibrary workflowLibrary, Workflow workflow,
                                                             LinkedHashMap<String, String> parameterNameValueMap) throws Exception {
        Set<StaticParameter> parameters = new HashSet<>();
        // Added unconditionally, even when username or parameterName is null.
        parameters.add(new StaticParameter("{user_name}", username));
        parameters.add(new StaticParameter("{parameter_name}", parameterName));

        if (matter != null) {
            parameters.add(new StaticParameter("{matter_id}", matter.getId()));
            parameters.add(new StaticParameter("{matter_name}", matter.getName()));
            parameters.add(new StaticParameter("{matter_reference}", matter.getReference()));
        }

        if (client != null) {
            parameters.add(new StaticParameter("{client_id}", client.getId()));
            parameters.add(new StaticParameter("{client_name}", client.getName()));
            parameters.add(new StaticParameter("{client_reference}", client.getReference()));
        }

        if (workflow != null) {
            parameters.add(new StaticParameter("{workflow_id}", workflow.getId()));
            parameters.add(new StaticParameter("{workflow_name}", workflow.getName()));
        }

        if (workflowLibrary != null) {
            parameters.add(new StaticParameter("{library_id}", workflowLibrary.getId()));
            parameters.add(new StaticParameter("{library_name}", workflowLibrary.getName()));
        }

        // The map is walked in insertion order and stops at the current parameter, so only earlier
        // parameters are visible. For example, with entries A="x", B=null, C="y" and parameterName
        // "C", the set gets A="x" and B="B".
        if (parameterNameValueMap != null) {
            for (Map.Entry<String, String> entry: parameterNameValueMap.entrySet()) {
                if (entry.getKey().equals(parameterName)) {
                    break;
                }

                String value = entry.getValue();
                // A parameter with no value yet is exposed with its own name as the value.
                if (value == null) {
                    value = entry.getKey();
                }

                parameters.add(new StaticParameter(entry.getKey(), value));
            }
        }

        return parameters;
    }



    /**
     * Runs PowerShell code as an external process and reads its output from a results file rather
     * than from stdout. The script must write one value per line to the path substituted for
     * {results_file}. If the file was never created, opening it throws FileNotFoundException.
     */
    private static List<String> getPowershellScriptAllowedValues(long allowedParameterValuesScriptTimeout,
                                                                 String username, Parameter parameter, Client client, Matter matter,
                                                                 WorkflowLibrary workflowLibrary, Workflow workflow,
                                                                 LinkedHashMap<String, String> parameterNameValueMap,
                                                                 String scriptCode) throws Exception {
        List<String> result = new ArrayList<>();

        String powershellLocation;
        // The interpreter path is fixed per OS: Windows PowerShell on Windows and pwsh under
        // /usr/bin elsewhere.
        if (OsUtils.getOsWindows()) {
            powershellLocation = "C:\\Windows\\System32\\WindowsPowerShell\\v1.0\\powershell.exe";
        } else {
            powershellLocation = "/usr/bin/pwsh";
        }

        /* Get built-in parameters to pass to the script */
        Set<StaticParameter> parameters = getBuiltInParameters(
                username, parameter.getName(), client, matter, workflowLibrary, workflow, parameterNameValueMap
        );

        /* Create powershell output results file to gather results in */
        String resultsFile = FileUtils.createTempFilePath(
                "powershell_" + FormattingUtils.dateTimeToInternationalDateTimeString(DateTime.now(DateTimeZone.UTC)),
                ".txt").toFile().getAbsolutePath();

        // The script is written to a new temp file on every call, so concurrent evaluations don't
        // overwrite each other's code.
        Path powershellScriptLocation = FileUtils.createTempFilePath("Automate", ".ps1");

        /* Replace built-in parameters in the script, each value escaped as PowerShell reads it in a double-quoted
         * string, so that it stays text there */
        scriptCode = scriptCode.replace("{results_file}", resultsFile);
        // Placeholders are plain text substitutions, applied in HashSet iteration order.
        // Parameters with a null value are skipped, which leaves their placeholder text in the
        // script.
        for (StaticParameter param: parameters) {
            if (param.getValue() == null) {
                continue;
            }
            // The regex puts a backtick before each backtick, dollar sign, straight double quote
            // or typographic double quote; "$0" in the replacement is the matched character. For
            // example, a value of say "hi" $x becomes say `"hi`" `$x.
            scriptCode = scriptCode.replace(param.getName(), param.getValue().replaceAll("[`$\"\u201C\u201D\u201E]", "`$0"));
        }

        /* Write the script contents to disk */
        LOGGER.info("Creating temporary PowerShell script file " + powershellScriptLocation);
        // The file must be fully written before the process starts, because PowerShell reads it at
        // launch.
        FileUtils.writeToFile(scriptCode, powershellScriptLocation);

        List<String> commandLine = new ArrayList<>();
        commandLine.add(powershellLocation);
        commandLine.add(powershellScriptLocation.toAbsolutePath().toString());

        // The script path is passed as a separate argument, so the command line goes through no
        // shell parsing.
        ProcessBuilder builder = new ProcessBuilder(commandLine);
        Process powershellCommandProcess = builder.start();

        // Both pipes are read with the platform default charset; their content is discarded
        // anyway.
        final BufferedReader standardInputReader = new BufferedReader(new InputStreamReader(powershellCommandProcess.getInputStream()));
        final BufferedReader errorReader = new BufferedReader(new InputStreamReader(powershellCommandProcess.getErrorStream()));
        // Stdout and stderr are drained on separate threads, because a child process can block
        // once an undrained OS pipe buffer fills. Without this, a chatty script could hang until
        // the timeout. Each reader is closed when its thread ends.
        Thread standardOutputThread = new Thread(() -> {
            try {
                suppressOutput(standardInputReader);
            } catch(IOException e) {
                LOGGER.error("Failed to run powershell allowed values", e);
            } finally {
                try {
                    standardInputReader.close();
                } catch (IOException e) {
                    LOGGER.error("Cannot close stream", e);
                }
            }
        });
        standardOutputThread.setName("Powershell Allowed Values Script Standard Output Thread");
        standardOutputThread.start();

        Thread standardErrorThread = new Thread(() -> {
            try {
                suppressOutput(errorReader);
            } catch(IOException e) {
                LOGGER.error("Failed to run powershell allowed values", e);
            } finally {
                try {
                    errorReader.close();
                } catch (IOException e) {
                    LOGGER.error("Cannot close stream", e);
                }
            }
        });
        standardErrorThread.setName("Powershell Allowed Values Script Standard Error Thread");
        standardErrorThread.start();

        try {
            // The returned boolean is ignored; isAlive below decides whether the limit was hit.
            powershellCommandProcess.waitFor(allowedParameterValuesScriptTimeout, TimeUnit.MILLISECONDS);

            // On timeout the process is killed and the readers are interrupted before
            // TimeoutException is thrown. A reader only notices the interrupt between lines, or
            // when its stream closes after the kill.
            if (powershellCommandProcess.isAlive()) {

                try {
                    powershellCommandProcess.destroyForcibly();
                } catch(Exception e) {
                    LOGGER.error("Cannot destroy external application process", e);
                }

                if (standardOutputThread.isAlive()) {
                    standardOutputThread.interrupt();
                }

                if (standardErrorThread.isAlive()) {
                    standardErrorThread.interrupt();
                }

                throw new TimeoutException("Script execution did not complete in " + allowedParameterValuesScriptTimeout + " ms");
            }

            // Joining the readers ensures the pipes are fully consumed before the results file is
            // read.
            standardOutputThread.join();
            standardErrorThread.join();
        } catch (InterruptedException e) {
            LOGGER.error("Cannot wait for script execution to complete", e);
            // The process is killed here too, so an interrupted caller leaves no PowerShell
            // running.
            powershellCommandProcess.destroyForcibly();
            throw new java.util.concurrent.TimeoutException("Script execution interrupted");
        }

        // Try-with-resources closes the results file even when the checks below throw.
        try(BufferedReader resultReader = new BufferedReader(new FileReader(resultsFile))) {
            String line;

            // Every line is trimmed, so leading and trailing whitespace never reaches the returned
            // values.
            while((line = resultReader.readLine()) != null) {
                result.add(line.trim());
            }

            // An empty results file is reported by throwing NullPointerException rather than by
            // returning an empty list.
            if (result.size() == 0) {
                throw new NullPointerException();
            }

            // remove(Object) deletes the first element equal to "", which is one empty entry from
            // the list.
            if (result.get(result.size() - 1).trim().equals("")) {
                result.remove(result.get(result.size() - 1));
            }

            return result;
        }
    }

    /**
     * Reads and discards lines until EOF, or returns early once the thread's interrupt flag is
     * seen. Thread.interrupted also clears that flag.
     */
    private static void suppressOutput(BufferedReader reader) throws IOException {
        while(reader.readLine() != null) {
            if (Thread.interrupted()) {
                return;
            }
        }
    }

    /**
     * Returns the values which are allowed for a given parameter script evaluation
     * @param allowedParameterValuesScriptTimeout amount of time to wait for the script to finish computing the allowed
     *                                            parameter values
     * @param username Name of the user launching Automate job
     * @param parameter Parameter object
     * @param client client to use as context when evaluating script parameters
     * @param matter matter to use as context when evaluating script parameters
     * @param workflowLibrary workflow library to use as context when evaluating script parameters
     * @param workflow workflow to use as context when evaluating script parameters
     * @param parameterNameValueMap current map of parameters previous to getting this parameter since some parameters
     *                              could depend on the others (cascading parameters)
     * @return list of allowed values
     */
    public static List<String> getScriptAllowedValues(long allowedParameterValuesScriptTimeout,
                                                      String username, Parameter parameter, Client client, Matter matter, WorkflowLibrary workflowLibrary,
                                                      Workflow workflow, LinkedHashMap<String, String> parameterNameValueMap) throws Exception {

        // Delegates with no library file and no REST application configuration.
        return getScriptAllowedValues(allowedParameterValuesScriptTimeout,
                username, parameter, client, matter, workflowLibrary, workflow, parameterNameValueMap, null, null);
    }

    /**
     * Binds values into ENGINE_SCOPE of the per-run context. Each name is bound both plain and
     * with a "$" prefix, so the same identifiers can be written in different script syntaxes.
     * Aliases map to the same client instance.
     */
    private static void exposeParametersInScriptingContext(Set<StaticParameter> parameters, SimpleScriptContext simpleScriptContext,
                                                           LinkedHashMap<String, String> parameterNameValueMap,
                                                           Map<RestApplication, RestClient> restClients) {

        // The full map is copied, including the current and later parameters, unlike the cut-off
        // set built by getBuiltInParameters.
        LinkedHashMap<String, String> parameterValues = new LinkedHashMap<>();
        if (parameterNameValueMap != null) {
            for (Map.Entry<String, String> entry: parameterNameValueMap.entrySet()) {
                parameterValues.put(entry.getKey(), entry.getValue());
            }
        }

        /* Expose the built-in parameters into the script scoping so they can easily be used in scripts */
        for (StaticParameter localParameter: parameters) {
            // Drops the first and last character, turning "{user_name}" into "user_name". A name
            // shorter than two characters makes substring throw.
            String variableName = localParameter.getName().substring(1, localParameter.getName().length() - 1);
            simpleScriptContext.setAttribute(variableName, localParameter.getValue(), ScriptContext.ENGINE_SCOPE);
            simpleScriptContext.setAttribute("$" + variableName, localParameter.getValue(),
                    ScriptContext.ENGINE_SCOPE);
        }

        // Scripts receive the copied name-value map through this wrapper, bound as "parameters".
        ScriptAllowedValueParameters scriptAllowedValueParameters = new ScriptAllowedValueParameters(parameterValues);

        simpleScriptContext.setAttribute("parameters", scriptAllowedValueParameters,
                ScriptContext.ENGINE_SCOPE);
        simpleScriptContext.setAttribute("$parameters", scriptAllowedValueParameters,
                ScriptContext.ENGINE_SCOPE);

        /* Automate REST */
        RestClient restAutomate = restClients.get(RestApplication.AUTOMATE);
        // Four spellings of the Automate client are bound, including the "rampiva" names, so
        // scripts written against any of them resolve to the same object.
        simpleScriptContext.setAttribute("restRampiva", restAutomate, ScriptContext.ENGINE_SCOPE);
        simpleScriptContext.setAttribute("$restRampiva", restAutomate, ScriptContext.ENGINE_SCOPE);
        simpleScriptContext.setAttribute("rest_rampiva", restAutomate, ScriptContext.ENGINE_SCOPE);
        simpleScriptContext.setAttribute("$rest_rampiva", restAutomate, ScriptContext.ENGINE_SCOPE);
        simpleScriptContext.setAttribute("restAutomate", restAutomate, ScriptContext.ENGINE_SCOPE);
        simpleScriptContext.setAttribute("$restAutomate", restAutomate, ScriptContext.ENGINE_SCOPE);
        simpleScriptContext.setAttribute("rest_automate", restAutomate, ScriptContext.ENGINE_SCOPE);
        simpleScriptContext.setAttribute("$rest_automate", restAutomate, ScriptContext.ENGINE_SCOPE);

        /* Discover REST */
        RestClient restDiscover = restClients.get(RestApplication.DISCOVER);
        simpleScriptContext.setAttribute("restDiscover", restDiscover, ScriptContext.ENGINE_SCOPE);
        simpleScriptContext.setAttribute("$restDiscover", restDiscover, ScriptContext.ENGINE_SCOPE);
        simpleScriptContext.setAttribute("rest_discover", restDiscover, ScriptContext.ENGINE_SCOPE);
        simpleScriptContext.setAttribute("$rest_discover", restDiscover, ScriptContext.ENGINE_SCOPE);

        /* GenAI REST */
        RestClient restGenAi = restClients.get(RestApplication.GEN_AI);
        simpleScriptContext.setAttribute("genAi", restGenAi, ScriptContext.ENGINE_SCOPE);
        simpleScriptContext.setAttribute("$genAi", restGenAi, ScriptContext.ENGINE_SCOPE);
        simpleScriptContext.setAttribute("gen_ai", restGenAi, ScriptContext.ENGINE_SCOPE);
        simpleScriptContext.setAttribute("$gen_ai", restGenAi, ScriptContext.ENGINE_SCOPE);

        /* REL REST */
        RestClient restRelativity = restClients.get(RestApplication.RELATIVITY);
        simpleScriptContext.setAttribute("restRelativity", restRelativity, ScriptContext.ENGINE_SCOPE);
        simpleScriptContext.setAttribute("$restRelativity", restRelativity, ScriptContext.ENGINE_SCOPE);
        simpleScriptContext.setAttribute("rest_relativity", restRelativity, ScriptContext.ENGINE_SCOPE);
        simpleScriptContext.setAttribute("$rest_relativity", restRelativity, ScriptContext.ENGINE_SCOPE);

        /* Generic REST */
        GenericRestClient rest = new JobSubmissionGenericRestClient("JobSubmissionGenericRestClient");
        // Unlike the others, the generic client is created here on every call. It is not in
        // restClients, so closeRestClients never closes it.
        simpleScriptContext.setAttribute("rest", rest, ScriptContext.ENGINE_SCOPE);
        simpleScriptContext.setAttribute("$rest", rest, ScriptContext.ENGINE_SCOPE);
    }

    /**
     * Builds one client per REST application. Each gets a log channel looked up by channel name
     * and username, so API traffic is logged per user. A null configuration argument makes the
     * first getConfigurations call throw.
     */
    private static Map<RestApplication, RestClient> createRestClients(RestApplicationsConfiguration restApplicationsConfiguration, String username) {
        Map<RestApplication, RestClient> restClients = new HashMap<>();
        LogChannel rampivaChannel = ApiClientsLogChannels.getInstance().getLogChannel("logApiAutomate",
                username);
        LogChannel discoverChannel = ApiClientsLogChannels.getInstance().getLogChannel("logApiDiscover",
                username);
        LogChannel relativityChannel = ApiClientsLogChannels.getInstance().getLogChannel("logApiRelativity",
                username);
        LogChannel genAiChannel = ApiClientsLogChannels.getInstance().getLogChannel("logApiGenAi",
                username);
        // Each client takes its own entry from the configuration map; the map lookup returns null
        // for an application with no entry.
        restClients.put(RestApplication.AUTOMATE, new JobSubmissionAutomateRestClient(
                restApplicationsConfiguration.getConfigurations().get(RestApplication.AUTOMATE), rampivaChannel));
        restClients.put(RestApplication.DISCOVER, new JobSubmissionDiscoverRestClient(
                restApplicationsConfiguration.getConfigurations().get(RestApplication.DISCOVER),
                discoverChannel
        ));
        restClients.put(RestApplication.RELATIVITY, new JobSubmissionRelativityRestClient(
                restApplicationsConfiguration.getConfigurations().get(RestApplication.RELATIVITY),
                relativityChannel
        ));
        restClients.put(RestApplication.GEN_AI, new JobSubmissionGenAiRestClient(
                restApplicationsConfiguration.getConfigurations().get(RestApplication.GEN_AI),
                genAiChannel
        ));
        return restClients;
    }

    /**
     * Each client is closed in its own try, so one failing close is logged and the rest are still
     * closed.
     */
    private static void closeRestClients(Map<RestApplication, RestClient> restClients) {
        for (RestClient restClient: restClients.values()) {
            try {
                restClient.close();
            } catch(Exception e) {
                LOGGER.error("Cannot close REST client ", e);
            }
        }
    }

    /**
     * Return the resulting allowed values of an allowed parameter values dynamic (script based) computation.
     */
    public static List<String> getScriptAllowedValues(long allowedParameterValuesScriptTimeout,
                                                      String username, Parameter parameter,
                                                      Client client, Matter matter, WorkflowLibrary workflowLibrary,
                                                      Workflow workflow, LinkedHashMap<String, String> parameterNameValueMap,
                                                      FileLibraryFile libraryFile, RestApplicationsConfiguration restApplicationsConfiguration) throws Exception {

        // Only used for the log line before evaluation; getBuiltInParameters reads the name from
        // parameter again.
        String parameterName = parameter.getName();

        // Stays null when neither switch matches, which makes the check after the branches throw.
        String scriptEngineName = null;
        String scriptCode = "";

        /* Step 1: Determine script engine and get the code for given parameter (from file library or inline) */
        if (parameter.isUseLibraryFile()) {
            // A library file is decoded and read as UTF-8, and its engine comes from the file type
            // rather than the parameter's language. This path needs a non-null libraryFile.
            byte[] fileData = FileUtils.decodeFileData(libraryFile.getData());
            scriptCode = new String(fileData, StandardCharsets.UTF_8);
            switch (libraryFile.getNuixFileType()) {
                case PYTHON_SCRIPT:
                    scriptEngineName = "python";
                    break;
                case POWERSHELL_SCRIPT:
                    scriptEngineName = "PowerShell";
                    break;
                case JS_SCRIPT:
                    scriptEngineName = "ECMAScript";
                    break;
                case RUBY_SCRIPT:
                    scriptEngineName = "ruby";
                    break;
            }
        } else {
            // Inline scripts use the parameter's own code and language.
            scriptCode = parameter.getScriptCode();
            switch (parameter.getScriptLanguage()) {
                case PYTHON:
                    scriptEngineName = "python";
                    break;
                case RUBY:
                    scriptEngineName = "ruby";
                    break;
                case ECMA_SCRIPT:
                    scriptEngineName = "ECMAScript";
                    break;
                case POWERSHELL:
                    scriptEngineName = "PowerShell";
                    break;
            }
        }

        // Rejects unsupported file types or languages before any process, engine or REST client is
        // created.
        if (scriptEngineName == null) {
            throw new Exception("Invalid script engine type");
        }

        /* Step 2: if the script is a powershell script, use the specific behavior */
        if (scriptEngineName.equals("PowerShell")) {
            // PowerShell returns early, so it never creates REST clients or a script context.
            return getPowershellScriptAllowedValues(allowedParameterValuesScriptTimeout, username, parameter,
                    client, matter, workflowLibrary, workflow, parameterNameValueMap, scriptCode);
        }

        // Filled by the script thread and read only after join has returned with the thread
        // finished, which makes the thread's writes visible here.
        List<String> result = new ArrayList<>();

        /* Step 3: prepare the script engine specific context to run the script and expose some global parameters
         * so they can be easily accessed from within the script code */
        ScriptEngine scriptEngine = getScriptEngine(scriptEngineName);

        // A new context per call keeps bindings from one evaluation out of the next, even though
        // the engine instance is shared.
        SimpleScriptContext simpleScriptContext = new SimpleScriptContext();

        // Script stdout is split into lines and logged at info level; stderr goes to error level.
        // Autoflush on the PrintWriters pushes each println through to the listeners.
        LineOutputStream lineOutputStream = new LineOutputStream();
        lineOutputStream.addListener((line) -> LOGGER.info(line));

        simpleScriptContext.setWriter(new PrintWriter(lineOutputStream, true));

        LineOutputStream lineErrorOutputStream = new LineOutputStream();
        lineErrorOutputStream.addListener((line) -> LOGGER.error(line));
        simpleScriptContext.setErrorWriter(new PrintWriter(lineErrorOutputStream, true));

        // The same placeholder set as the PowerShell path, here turned into script variables
        // rather than text substitutions.
        Set<StaticParameter> parameters = getBuiltInParameters(
                username, parameter.getName(), client, matter, workflowLibrary, workflow, parameterNameValueMap
        );

        // Create REST implementations to be used by client libraries
        Map<RestApplication, RestClient> restClients = createRestClients(restApplicationsConfiguration, username);

        // The finally block closes the REST clients after success, failure or timeout.
        try {
            /* Step 4: expose script bindings */
            exposeParametersInScriptingContext(parameters, simpleScriptContext, parameterNameValueMap, restClients);

            /* Step 5: run the script in a new thread */
            LOGGER.info("Evaluating allowed parameter " + parameterName + " values from " + scriptEngineName + " code");

            // Carries any exception out of the script thread so the caller's thread can rethrow
            // it.
            final List<Exception> exceptionList = new ArrayList<>();

            // Copied into an effectively final local so the lambda can capture it.
            String finalScriptCode = scriptCode;
            Thread scriptThread = new Thread(() -> {
                try {
                    // The result is the eval return value or, when that is null, the "result"
                    // variable from the context. For example, a script whose last statement only
                    // assigns result = ["a", "b"] is read through the fallback.
                    Object scriptResult = scriptEngine.eval(finalScriptCode, simpleScriptContext);

                    if (scriptResult == null) {
                        scriptResult = simpleScriptContext.getAttribute("result", ScriptContext.ENGINE_SCOPE);
                    }

                    // Neither a return value nor a "result" variable is reported as
                    // NullPointerException, which is collected below like any other failure.
                    if (scriptResult == null) {
                        throw new NullPointerException();
                    }

                    /* If it is a JavaScript object, get the values() and send them to caller view */
                    if (scriptResult.getClass().getSimpleName().contains("ScriptObjectMirror")) {
                        // Matched by simple class name and called through reflection, so no
                        // engine-specific type is needed at compile time. For example, a
                        // JavaScript array ["a", "b"] yields its values() collection, giving "a"
                        // and "b".
                        try {
                            Method valuesMethod = scriptResult.getClass().getMethod("values");
                            Object valuesReponse = valuesMethod.invoke(scriptResult);
                            LOGGER.info("Reflection scriptResult values method call response: " + valuesReponse);
                            if (valuesReponse != null && valuesReponse instanceof Collection) {
                                for (Object item : (Collection<?>) valuesReponse) {
                                    result.add(item.toString());
                                }
                            } else {
                                // A non-collection values() response falls back to the object's
                                // own string form.
                                result.add(scriptResult.toString());
                            }
                        } catch (NoSuchMethodException e) {
                            LOGGER.warn("Cannot find scriptResult " + scriptResult.getClass() + " class values method", e);
                            result.add(scriptResult.toString());
                        }
                    } else {
                        // Any Java collection contributes one string per item, in iteration order.
                        // Any other object becomes a single value; a null item makes toString
                        // throw, and that exception is collected.
                        if (scriptResult instanceof Collection) {
                            for (Object item : (Collection<?>)scriptResult) {
                                result.add(item.toString());
                            }
                        } else {
                            result.add(scriptResult.toString());
                        }
                    }
                } catch (Exception e) {
                    // Catching Exception covers engine errors and the checked exceptions from the
                    // reflective call. Errors are not caught.
                    exceptionList.add(e);
                }
            });

            // The name tags this thread in thread dumps and logs.
            scriptThread.setName("Automate - Automate - Allowed Parameters Script");
            scriptThread.start();

            try {
                // join with a millisecond limit returns either when the script ends or when the
                // limit passes. A limit of 0 means join waits with no limit.
                scriptThread.join(allowedParameterValuesScriptTimeout);

                if (scriptThread.isAlive()) {
                    // The interrupt is only a request; TimeoutException is thrown whether or not
                    // the engine stops.
                    scriptThread.interrupt();
                    throw new TimeoutException("Script execution did not complete in " + allowedParameterValuesScriptTimeout + " ms");
                }
            } catch (InterruptedException e) {
                LOGGER.error("Cannot wait for script execution to complete", e);
                scriptThread.interrupt();
                throw new java.util.concurrent.TimeoutException("Script execution interrupted");
            }

            // Only the first collected exception is rethrown. Since the thread adds at most one,
            // nothing else is lost.
            if (exceptionList.size() > 0) {
                throw exceptionList.get(0);
            }
        } finally {
            // Clients are closed after the thread has finished or the timeout has been raised.
            closeRestClients(restClients);
        }

        /* Step 6: return the computed values */
        return result;
    }
}
