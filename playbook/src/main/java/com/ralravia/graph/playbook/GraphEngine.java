package com.ralravia.graph.playbook;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.ralravia.graph.playbook.engine.EngineAnalysisExecutionContext;
import com.ralravia.graph.playbook.engine.EngineStats;
import com.ralravia.graph.playbook.engine.ProcessingCallback;
import com.ralravia.graph.playbook.engine.ProxyFactory;
import com.ralravia.graph.playbook.engine.RuleExecutor;
import com.ralravia.graph.playbook.engine.entities.SourceNode;
import com.ralravia.graph.playbook.loader.MemGraphLoader;
import com.ralravia.graph.playbook.loader.MemGraphStore;
import com.ralravia.graph.playbook.nodes.EnginePlaybookNode;
import com.ralravia.graph.playbook.script.PrecompiledScriptEvaluator;

import java.io.Closeable;
import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import lombok.SneakyThrows;
import nuix.Case;
import nuix.Item;

import org.neo4j.driver.AuthTokens;
import org.neo4j.driver.Driver;
import org.neo4j.driver.GraphDatabase;
import org.neo4j.driver.Session;
import org.neo4j.driver.exceptions.ServiceUnavailableException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads playbook rule results into Neo4j. Items are evaluated on a fixed pool of producer threads
 * and their nodes are handed to the MemGraphLoader. An instance is single-use: once closed or
 * aborted, process() throws and queued work is dropped.
 */
public class GraphEngine implements Closeable {

    private static final Logger log = LoggerFactory.getLogger(GraphEngine.class);
    /**
     * Shared by every engine. When the bounded pool queue is full, the caller blocks instead of
     * getting a RejectedExecutionException.
     */
    private static final RejectedExecutionHandler BLOCK_EXECUTION_HANDLER = new BlockExecutionHandler();

    private final Driver driver;
    private final Session session;
    private final MemGraphLoader memGraphLoader;
    private final RuleExecutor ruleExecutor;
    private final ScriptEngine scriptEngine;
    private final LinkedBlockingQueue<Runnable> poolQueue;
    private final ExecutorService executorService;
    private final Settings settings;
    private final AtomicInteger itemsProcessed = new AtomicInteger();
    private final AtomicInteger itemsFailed = new AtomicInteger();
    private final AtomicInteger totalItems = new AtomicInteger();

    private boolean closed;

    public static GraphEngine load(
            final String uri,
            final String user,
            final String password,
            final String playbookFile
    ) {
        return load(uri, user, password, playbookFile, Settings.builder().build());
    }

    public static GraphEngine load(
            final String uri,
            final String user,
            final String password,
            final String playbookFile,
            final Settings settings
    ) {
        final Driver driver = GraphDatabase.driver(uri, AuthTokens.basic(user, password));

        // Verify the neo4j connection before opening a session
        try {
            // Fails fast on an unreachable server. The driver is closed before rethrowing so a
            // failed load leaves no open connection pool.
            driver.verifyConnectivity();
        } catch (ServiceUnavailableException e) {
            log.error("Unable to connect to Neo4j", e);
            driver.close();
            throw e;
        }

        final Session session = driver.session();
        try {
            return load(driver, session, playbookFile, settings);
        } catch (Throwable e) {
            session.close();
            driver.close();
            throw e;
        }
    }

    @VisibleForTesting
    static GraphEngine load(final Driver driver, final Session session, final String playbookFile) {
        return load(driver, session, playbookFile, Settings.builder().build());
    }

    @SneakyThrows
    @VisibleForTesting
    static GraphEngine load(final Driver driver, final Session session, final String playbookFile, final Settings settings) {
        final Playbook playbook = Playbook.loadFrom(new File(playbookFile));

        final EnginePlaybookNode enginePlaybookNode = playbook.loadEnginePlaybook();

        // nashorn.args is JVM-wide, so the previous value is kept and restored in the finally
        // block. Other script engines created later then do not inherit the ES6 flag.
        final String oldNashornValue = System.getProperty("nashorn.args");
        ScriptEngine scriptEngine;
        try {
            // Set nashorn to use ES6
            System.setProperty("nashorn.args", "--language=es6");
            final ScriptEngineManager factory = new ScriptEngineManager();
            // This name can resolve to null on a JVM with no JavaScript engine. That null would
            // reach the wrapper and the execution context unchecked.
            scriptEngine = factory.getEngineByName("JavaScript");

            if (!settings.isDisableContextCache()) {
                scriptEngine = new PrecompiledScriptEvaluator(scriptEngine);
            }
        } finally {
            // Restores the earlier value if one existed. Otherwise it clears the property, so it
            // is never left set to the ES6 flag.
            Optional.ofNullable(oldNashornValue)
                    .ifPresentOrElse(nashornArg -> System.setProperty("nashorn.args", nashornArg),
                            () -> System.clearProperty("nashorn.args"));
        }

        // Setup graph loader
        final MemGraphStore memGraphStore = new MemGraphStore(session, settings);
        final MemGraphLoader memGraphLoader = new MemGraphLoader(
                session,
                enginePlaybookNode.getRunBeforeLoad(),
                enginePlaybookNode.getRunAfterLoad(),
                memGraphStore,
                settings);

        // Setup execution service
        final LinkedBlockingQueue<Runnable> poolQueue = new LinkedBlockingQueue<>(settings.getIncomingQueueSize());
        // Core and max size are equal, so the pool never grows past producerThreads. Because the
        // queue is bounded by incomingQueueSize, a full queue triggers BLOCK_EXECUTION_HANDLER.
        final ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(settings.getProducerThreads(),
                settings.getProducerThreads(), 0L, TimeUnit.MILLISECONDS,
                poolQueue,
                new ThreadFactoryBuilder()
                        .setNameFormat(settings.getRulesExecutorThreadGroupName() + "-%d")
                        .build(),
                BLOCK_EXECUTION_HANDLER);

        return new GraphEngine(
                driver,
                session,
                memGraphLoader,
                new RuleExecutor(enginePlaybookNode.getRules(), settings),
                scriptEngine,
                poolQueue,
                threadPoolExecutor,
                settings);
    }

    /**
     * With no items given, one proxy Item is processed. The proxy's name suggests it raises a
     * playbook exception when used, so rules that touch the item fail through itemException.
     */
    public void process(final Case aCase) {
        process(aCase, ImmutableList.of(ProxyFactory.withUnavailableObjectPlaybookException(Item.class)));
    }

    public void process(final Case aCase, final ProcessingCallback callback) {
        process(aCase, ImmutableList.of(ProxyFactory.withUnavailableObjectPlaybookException(Item.class)),
                callback);
    }

    public void process(final Case aCase, final List<Item> items) {
        process(aCase, items, ProcessingCallback.NoOp.INSTANCE);
    }

    public void process(final Case aCase, List<Item> items, ProcessingCallback callback) {
        Preconditions.checkState(!closed, "Engine is already closed");

        // This counts every item up front, including ones later skipped by close or abort. As a
        // result, totalItems can exceed itemsProcessed.
        this.totalItems.addAndGet(items.size());
        final EngineAnalysisExecutionContext executionContext = new EngineAnalysisExecutionContext(aCase, Optional.empty(), scriptEngine, settings);
        for (final Item item : items) {
            // Re-checked on each item so that abort() from another thread stops submission midway
            // through the list.
            if (closed)
                return;

            final EngineAnalysisExecutionContext itemContext = executionContext.withItem(item);
            process(itemContext, callback);
        }
    }

    private void process(final EngineAnalysisExecutionContext executionContext, final ProcessingCallback callback) {
        if (closed)
            return;

        // Can block the caller while the pool queue is full (see BlockExecutionHandler). This
        // throttles producers to the rule threads' speed.
        executorService.submit(() -> processAsync(executionContext, callback));
    }

    private void processAsync(final EngineAnalysisExecutionContext executionContext, final ProcessingCallback callback) {
        // Tasks already queued when abort() runs return here without touching the callback or the
        // counters.
        if (closed)
            return;

        final Item finalItem = executionContext.getItem();
        Case aCase = executionContext.getCaze();

        callback.beforeItemProcessed(finalItem, executionContext);

        try {
            final List<SourceNode> sourceNodes = ruleExecutor.evaluate(executionContext);

            memGraphLoader.loadNodes(sourceNodes);

            callback.afterItemProcessed(finalItem, executionContext, sourceNodes);
        } catch (Throwable e) {
            log.error("Unable to process item {} in case {}", finalItem, aCase, e);
            callback.itemException(finalItem, executionContext, new RuntimeException("Unable to process item", e));
            itemsFailed.incrementAndGet();
        }
        // This counts failed items too, so itemsProcessed includes itemsFailed.
        itemsProcessed.incrementAndGet();
    }

    public EngineStats getEngineStats() {
        return new EngineStats(
                poolQueue.size(),
                memGraphLoader.getQueueSize(),
                memGraphLoader.isLoading(),
                memGraphLoader.getCacheSize(),
                itemsProcessed.get(),
                itemsFailed.get(),
                totalItems.get(),
                memGraphLoader.getTotalNodesCommitted(),
                memGraphLoader.getTotalEdgesCommitted(),
                memGraphLoader.getPendingEdgesCount(),
                memGraphLoader.getPendingNodesCount());
    }

    public void abort() {
        log.warn("Aborting load");
        // Set first so that running and queued tasks and process() stop as early as possible.
        // After this, close() returns at once.
        this.closed = true;
        this.memGraphLoader.abort();
        // Interrupts running tasks. clear() then drops anything still queued, including work put
        // back by the blocking handler.
        executorService.shutdownNow();
        poolQueue.clear();
        session.close();
        driver.close();
        log.warn("Engine execution was aborted");
    }

    @SneakyThrows
    @Override
    public void close() {
        if (closed || executorService.isShutdown()) {
            log.warn("Engine is already closed");
            return;
        }
        log.debug("Shutting down RulesProcessor");
        executorService.shutdown();
        // This waits up to rulesExecutionTimeout rounds of max(timeout/10, 1) minutes each. For
        // example, a timeout of 30 gives up to 30 waits of 3 minutes.
        for (int i = 0; i < settings.getRulesExecutionTimeout(); i++) {
            if (executorService.awaitTermination(Math.max(settings.getRulesExecutionTimeout() / 10, 1), TimeUnit.MINUTES)) {
                closed = true;
                break;
            } else {
                log.debug("Waiting for RulesProcessor to finish processing");
            }
        }

        // On timeout, shutdown goes ahead anyway. Rule tasks may still be running while the loader
        // and session are closed.
        if (!closed) {
            log.warn("RulesProcessor did not terminate in a timely manner");
            closed = true;
        }

        log.debug("Waiting for MemGraphLoader to finish processing");
        // Closed before the session because the loader writes through that session and must flush
        // pending nodes first.
        memGraphLoader.close();
        session.close();
        driver.close();

        log.debug("GraphEngine has been shutdown");
    }

    private GraphEngine(Driver driver, Session session, MemGraphLoader memGraphLoader, RuleExecutor ruleExecutor,
                        ScriptEngine scriptEngine, LinkedBlockingQueue<Runnable> poolQueue,
                        ExecutorService executorService, Settings settings) {
        this.driver = driver;
        this.session = session;
        this.memGraphLoader = memGraphLoader;
        this.ruleExecutor = ruleExecutor;
        this.scriptEngine = scriptEngine;
        this.poolQueue = poolQueue;
        this.executorService = executorService;
        this.settings = settings;
    }

    // Blocks the submitting thread until the pool queue has room
    private static class BlockExecutionHandler implements RejectedExecutionHandler {
        @SneakyThrows
        @Override
        public void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
            // put() waits for free space. If the executor is shut down while the caller waits, the
            // task is queued but never runs.
            executor.getQueue().put(runnable);
        }
    }
}
