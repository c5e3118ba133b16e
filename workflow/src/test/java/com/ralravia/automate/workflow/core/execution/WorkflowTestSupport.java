package com.ralravia.automate.workflow.core.execution;

import com.ralravia.automate.utils.general.TimestampedString;
import com.ralravia.automate.utils.licence.services.LicenceInfo;
import com.ralravia.automate.utils.workflow.Parameters;
import com.ralravia.automate.utils.models.api.dataset.DataRepository;
import com.ralravia.automate.utils.models.api.thirdparty.ThirdPartyService;
import com.ralravia.automate.workflow.core.execution.operations.DataRepositoryOperation;
import com.ralravia.automate.workflow.core.execution.operations.ExcludeItemsOperation;
import com.ralravia.automate.workflow.core.execution.operations.Operation;
import com.ralravia.automate.workflow.core.execution.operations.ThirdPartyServiceOperation;
import com.ralravia.automate.workflow.core.execution.workflow.Workflow;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecution;
import com.ralravia.automate.workflow.core.execution.workflow.WorkflowExecutionListener;
import com.ralravia.automate.workflow.core.nuix.ExecutionContext;
import com.ralravia.automate.workflow.core.utils.general.SerializerFactory;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import nuix.Case;
import nuix.EvidenceContainer;
import nuix.Item;
import nuix.Licence;
import nuix.Processor;
import nuix.SimpleCase;
import nuix.Utilities;
import nuix.engine.Engine;
import nuix.engine.GlobalContainerFactory;

/**
 * Starts tests behind the engine licence: an engine and a case opened on the engine stand-in,
 * handed to ExecutionContext/WorkflowExecution as the Engine program hands them on, with the
 * licence info the Engine program receives once the product licence is validated.
 */
public class WorkflowTestSupport implements AutoCloseable {
    public final Path folder;
    public final File caseFolder;
    public final Engine engine;
    public WorkflowExecution execution;
    /** The licence info the Engine program hands on; a test may add modules or third-party licences. */
    public final LicenceInfo licenceInfo = new LicenceInfo();
    /** The outside services the Engine program hands to the operations that use them (none by default). */
    public final Map<String, ThirdPartyService> thirdPartyServices = new HashMap<>();
    /** The data repositories the Engine program hands each operation that uses one, by id. */
    public final Map<String, DataRepository> dataRepositories = new HashMap<>();

    /**
     * Writes the files (name, text, name, text, ...) to folder/evidence, creates a case in
     * folder/case and loads the files into it as evidence "Evidence 1".
     */
    public WorkflowTestSupport(Path folder, String... namesAndTexts) throws IOException {
        this.folder = folder;
        // Modules go into a HashSet rather than the Set.of result itself, because tests add
        // modules to this set and Set.of is immutable; an add on it would throw
        // UnsupportedOperationException.
        licenceInfo.setEditions(new HashSet<>());
        licenceInfo.setModules(new HashSet<>(Set.of("WORKFLOW_ENGINE", "WORKFLOW_LEGAL")));
        Path evidence = Files.createDirectories(folder.resolve("evidence"));
        // The arguments are read in pairs (name, then text). An odd count writes the earlier pairs
        // and then throws ArrayIndexOutOfBoundsException. No arguments leave the evidence folder
        // empty.
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            Files.writeString(evidence.resolve(namesAndTexts[i]), namesAndTexts[i + 1]);
        }
        engine = GlobalContainerFactory.newContainer().newEngine(new HashMap<>());
        caseFolder = folder.resolve("case").toFile();
        Case nuixCase = engine.getUtilities().getCaseFactory().create(caseFolder, new HashMap<>());
        // The cast to SimpleCase is what gives access to createProcessor.
        Processor processor = ((SimpleCase) nuixCase).createProcessor();
        EvidenceContainer container = processor.newEvidenceContainer("Evidence 1");
        container.addFile(evidence.toFile());
        container.save();
        processor.process();
        // The case is closed here because runXml, names, metadata and openCase each open the case
        // folder again.
        nuixCase.close();
    }

    /**
     * Runs a workflow of the given operations (made with their defaults, options set by the test)
     * after saving it as a workflow file is saved and parsing it back.
     */
    public WorkflowExecution run(Operation... operations) throws Exception {
        Workflow workflow = new Workflow("Test");
        workflow.getOperations().addAll(List.of(operations));
        // The workflow goes through the serializer and back, so these operations are parsed by the
        // same path as a saved workflow file.
        return runXml(SerializerFactory.getSerializer().serialize(workflow));
    }

    /**
     * Runs a workflow of the given operation elements, written as in a workflow file (for
     * example {@code <closeCase/>}), on the case.
     */
    public WorkflowExecution run(String operationsXml) throws Exception {
        // The operation elements are pasted in as given, without escaping, so they must already be
        // well-formed XML.
        return runXml("<workflow><name>Test</name><operations>" + operationsXml + "</operations></workflow>");
    }

    /**
     * Opens the workflow file text on the case and runs it unattended, as the Engine program
     * does, and waits for it to end. The workflow closes the case when it ends; the finished
     * execution is returned.
     */
    public WorkflowExecution runXml(String workflowXml) throws Exception {
        Case nuixCase = engine.getUtilities().getCaseFactory().open(caseFolder);
        // The utilities are wrapped so that getLicence reports a two-worker licence, while every
        // other call reaches the engine.
        ExecutionContext executionContext = new ExecutionContext(nuixCase, null, null, licensed(engine.getUtilities()), engine.getVersion(), false, new Parameters(), null);
        // This is the same object the test changed, so modules added before run are the ones this
        // execution sees.
        executionContext.licenceInfo = licenceInfo;
        execution = new WorkflowExecution(executionContext);
        execution.openWorkflow(workflowXml);
        // Object methods (equals, hashCode, toString) go to a plain object. Returning null from
        // hashCode would throw NullPointerException once the listener is stored in a hashed
        // collection.
        Object plain = new Object();
        execution.addWorkflowExecutionListener((WorkflowExecutionListener) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WorkflowExecutionListener.class}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(plain, args);
            }
            // The maps are handed over at each operation start, so entries a test puts in before
            // run are the ones the operation gets.
            if (method.getName().equals("beforeOperationStart") && args[1] instanceof ThirdPartyServiceOperation) {
                ((ThirdPartyServiceOperation) args[1]).setThirdPartyServices(thirdPartyServices);
            }
            if (method.getName().equals("beforeOperationStart") && args[1] instanceof DataRepositoryOperation) {
                ((DataRepositoryOperation) args[1]).setDataRepositories(dataRepositories);
            }
            // Every other listener call gets null. That suits only methods that return void or an
            // object.
            return null;
        }));
        execution.runWorkflow(true);
        // The run waits up to 60 seconds, checking every 50 ms (at most 1200 checks).
        long deadline = System.currentTimeMillis() + 60000;
        while (execution.isWorkflowRunning() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        // A workflow still running at the deadline fails the test with its log, instead of handing
        // back a half-run execution.
        if (execution.isWorkflowRunning()) {
            throw new IllegalStateException("Workflow still running:\n" + execution.getExecutionLog());
        }
        return execution;
    }

    /** The utilities as an engine holding a licence (of two workers) hands them on. */
    private static Utilities licensed(Utilities utilities) {
        Licence licence = new Licence() {
            public String getDescription() { return "Test licence"; }
            public String getShortName() { return "test"; }
            public Integer getWorkers() { return 2; }
            public boolean isAudited() { return false; }
        };
        return (Utilities) Proxy.newProxyInstance(Utilities.class.getClassLoader(), new Class<?>[] {Utilities.class}, (proxy, method, args) -> {
            try {
                return method.getName().equals("getLicence") ? licence : method.invoke(utilities, args);
            } catch (InvocationTargetException e) {
                // The handler rethrows the engine's own exception. A bare
                // InvocationTargetException would reach the caller wrapped in
                // UndeclaredThrowableException.
                throw e.getCause();
            }
        });
    }

    /** Reopens the case, as the workflow left it. */
    public Case openCase() throws IOException {
        // The caller must close the case it gets back.
        return engine.getUtilities().getCaseFactory().open(caseFolder);
    }

    /** The names of the items that the query finds in the case, in case order. */
    public List<String> names(String query) throws IOException {
        Case nuixCase = openCase();
        try {
            return nuixCase.search(query).stream().map(Item::getName).collect(Collectors.toList());
        } finally {
            nuixCase.close();
        }
    }

    /** The custom metadata values of the first item that the query finds, one for each name. */
    public List<Object> metadata(String query, String... names) throws IOException {
        Case nuixCase = openCase();
        try {
            // get(0) throws IndexOutOfBoundsException when the query finds nothing. A name with no
            // custom metadata yields null in the list.
            Map<String, Object> metadata = nuixCase.search(query).get(0).getCustomMetadata();
            return Arrays.stream(names).map(metadata::get).collect(Collectors.toList());
        } finally {
            nuixCase.close();
        }
    }

    /** An Exclude Items operation that excludes what the query finds, as "Personal". */
    public static ExcludeItemsOperation exclusion(String query) {
        ExcludeItemsOperation exclude = new ExcludeItemsOperation();
        // Each exclusion row is a pair: the exclusion name, then the query.
        exclude.exclusions = new ArrayList<>(List.<Object[]>of(new String[]{"Personal", query}));
        return exclude;
    }

    /** The running log of the last run's operation at the position, a line each. */
    public String runningLog(int position) {
        // This needs a finished run, since execution is null before the first run. position counts
        // from 0.
        return execution.getWorkflow().getOperations().get(position).getRunningLog().getLog().stream()
                .map(TimestampedString::getString).collect(Collectors.joining("\n"));
    }

    @Override
    public void close() {
        engine.close();
    }
}
