/*
 * Runs the Elasticsearch configuration step on its own thread. It resolves the host, username,
 * password and fingerprint parameters, publishes each connection setting as a built-in workflow
 * parameter, then connects and fetches cluster info to confirm the connection and publish
 * {es_version}. Success is signalled through trackFinished, and failure by storing the throwable
 * in exception and setting executionState to ERROR, so callers follow state rather than a return
 * value.
 */
package com.ralravia.automate.workflow.core.execution.operations;

import co.elastic.clients.elasticsearch.ElasticsearchClient;
import co.elastic.clients.elasticsearch.core.InfoResponse;

import com.ralravia.automate.utils.logging.LogManagerUtils;
import com.ralravia.automate.utils.logging.LoggerWrapper;
import com.ralravia.automate.utils.workflow.ExecutionState;
import com.ralravia.automate.utils.workflow.StaticParameter;
import com.ralravia.automate.workflow.core.utils.es.EsConfig;
import com.ralravia.automate.workflow.core.utils.es.EsFactory;

import java.io.IOException;

public class ElasticSearchConfigureOperationImplementation extends ElasticSearchConfigureOperation {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(BrainspaceUseDatasetOperation.class);

    private transient String stageName;
    private transient double percentageComplete;

    @Override
    public void startTriggered() throws Exception {
        // startTriggered returns as soon as the thread starts; all work and error handling happen
        // inside the lambda.
        startTriggerThread = new Thread(() -> {
            try {
                stageName = "";

                // Overwrites the form fields with their evaluated values, so later reads see
                // resolved strings rather than parameter references; port is an int and is used as
                // is.
                host = executionContext.evalParameters(host, this);
                username = executionContext.evalParameters(username, this);
                password = executionContext.evalProtectedParameter(password);
                certificateFingerprint = executionContext.evalParameters(certificateFingerprint, this);

                // The parameters are published before the connection test, so they are already set
                // even if connecting then fails.
                executionContext.getExecutionBuiltInParameters().put(
                        trackParameter(new StaticParameter("{wfn_es_host}", host)));

                executionContext.getExecutionBuiltInParameters().put(
                        trackParameter(new StaticParameter("{wfn_es_port}", "" + port)));

                executionContext.getExecutionBuiltInParameters().put(
                        trackParameter(new StaticParameter("{wfn_es_username}", username)));

                executionContext.getExecutionBuiltInParameters().put(
                        trackParameter(new StaticParameter("{wfn_es_password}", password)));

                executionContext.getExecutionBuiltInParameters().put(
                        trackParameter(new StaticParameter("{wfn_es_certificateFingerprint}", certificateFingerprint)));

                // Example: a configured count of 0 on an 8-processor machine becomes 8, and that
                // resolved number is what gets published and logged.
                if (bulkOperationsCount <= 0) {
                    bulkOperationsCount = Runtime.getRuntime().availableProcessors();
                }

                executionContext.getExecutionBuiltInParameters().put(
                        trackParameter(new StaticParameter("{wfn_es_bulk_operations_count}", "" + bulkOperationsCount)));

                EsConfig esConfig = new EsConfig();
                esConfig.setHost(host);
                esConfig.setPort(port);
                esConfig.setUsername(username);
                esConfig.setPassword(password);
                esConfig.setCertFingerprint(certificateFingerprint);

                // The password is left out of the execution log.
                this.addExecutionLog(iu.getFormattedString("ElasticSearchConfigureOperation.Host", host));
                this.addExecutionLog(iu.getFormattedString("ElasticSearchConfigureOperation.Port", port));
                this.addExecutionLog(iu.getFormattedString("ElasticSearchConfigureOperation.Username", username));
                this.addExecutionLog(iu.getFormattedString("ElasticSearchConfigureOperation.BulkOperations", bulkOperationsCount));

                if (certificateFingerprint != null && certificateFingerprint.trim().length() > 0) {
                    this.addExecutionLog(iu.getFormattedString("ElasticSearchConfigureOperation.CertificateFingerprint", certificateFingerprint));
                }

                try {
                    LOGGER.info("Connecting to ElasticSearch");
                    // info() makes a request to the cluster, so an I/O failure while connecting
                    // surfaces here.
                    ElasticsearchClient esClient = EsFactory.getEsClient(esConfig);
                    InfoResponse esInfo = esClient.info();
                    LOGGER.info("ElasticSearch version: " + esInfo.version().toString());
                    this.addExecutionLog(iu.getFormattedString("ElasticSearchConfigureOperation.Name", esInfo.name()));
                    this.addExecutionLog(iu.getFormattedString("ElasticSearchConfigureOperation.ClusterName", esInfo.clusterName()));
                    this.addExecutionLog(iu.getFormattedString("ElasticSearchConfigureOperation.Version", esInfo.version().number()));
                    executionContext.getExecutionBuiltInParameters().put(
                            trackParameter(new StaticParameter("{es_version}", esInfo.version().number())));
                } catch (IOException e) {
                    // Rethrows with a localised message built from the original message; the outer
                    // catch then records it as the operation's exception.
                    throw new IOException(iu.getFormattedString("ElasticSearchConfigureOperation.CannotConnect", e.getMessage()));
                }

                // Reached only when every step above succeeded.
                trackFinished();
            } catch (Throwable e) {
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
            }
        });

        // The name is set before start so the thread carries the operation's name for its whole
        // life.
        startTriggerThread.setName("Automate - Operation " + getOperationName());

        startTriggerThread.start();
    }

    @Override
    protected double getPercentageComplete() {
        return percentageComplete;
    }
}
