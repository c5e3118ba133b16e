/*
 * Bundles a job with what a worker needs to start it: the workflow XML, the execution profile, and
 * optional lookup maps of dataset metadata, data repositories and file library files. It also
 * carries a third-party services JSON string and a list of source parameters. The three-argument
 * constructor sets only the job, XML and profile, so the other five fields stay null until their
 * setters run. Getters return fields as stored, so callers must handle null maps and lists. The
 * copy constructor copies references rather than contents.
 */
package com.ralravia.automate.utils.models.internal.job;

import com.ralravia.automate.utils.models.api.dataset.DataRepository;
import com.ralravia.automate.utils.models.api.filelibrary.FileLibraryFile;
import com.ralravia.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.ralravia.automate.utils.workflow.DatasetMetadata;
import com.ralravia.automate.utils.workflow.SourceParameter;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * A payload object that wraps a job and contains what is needed to bootstrap a worker and run the
 *  embedded job.
 */
public class BootstrappableJob implements Serializable
{
    private JobModel jobModel;
    private String workflowXml;
    private ExecutionProfileModel executionProfile;

    /**
     * These maps are keyed by string, and none of them is created here. Each stays null unless its
     * setter is called, and a getter hands back the caller's own map.
     */
    private Map<String, DatasetMetadata> dataSetsMetadata;
    private Map<String, DataRepository> dataRepositories;
    private Map<String, FileLibraryFile> fileLibraryFiles;
    private String thirdPartyServicesJson;
    private List<SourceParameter> sourceParameters;

    /**
     * Leaves every field null; the setters fill them in one at a time.
     */
    public BootstrappableJob()
    {
    }

    public BootstrappableJob(JobModel jobModel, String workflowXml, ExecutionProfileModel executionProfile)
    {
        this.jobModel = jobModel;
        this.workflowXml = workflowXml;
        this.executionProfile = executionProfile;
    }

    /**
     * A shallow copy: the new object shares the same maps, list and model objects with o. Changing
     * an entry through either object is therefore seen by both, while replacing a field through a
     * setter affects only one.
     */
    public BootstrappableJob(BootstrappableJob o)
    {
        this.jobModel = o.jobModel;
        this.workflowXml = o.workflowXml;
        this.executionProfile = o.executionProfile;
        this.dataSetsMetadata = o.dataSetsMetadata;
        this.thirdPartyServicesJson = o.thirdPartyServicesJson;
        this.dataRepositories = o.dataRepositories;
        this.fileLibraryFiles = o.fileLibraryFiles;
        this.sourceParameters = o.sourceParameters;
    }

    public JobModel getJobModel()
    {
        return this.jobModel;
    }

    public void setJobModel(JobModel jobModel)
    {
        this.jobModel = jobModel;
    }

    public String getWorkflowXml()
    {
        return this.workflowXml;
    }

    public void setWorkflowXml(String workflowXml)
    {
        this.workflowXml = workflowXml;
    }

    public ExecutionProfileModel getExecutionProfile()
    {
        return this.executionProfile;
    }

    public void setExecutionProfile(ExecutionProfileModel executionProfile)
    {
        this.executionProfile = executionProfile;
    }

    public Map<String, DatasetMetadata> getDataSetsMetadata()
    {
        return this.dataSetsMetadata;
    }

    public void setDataSetsMetadata(Map<String, DatasetMetadata> dataSetsMetadata)
    {
        this.dataSetsMetadata = dataSetsMetadata;
    }

    public String getThirdPartyServicesJson()
    {
        return this.thirdPartyServicesJson;
    }

    public void setThirdPartyServicesJson(String thirdPartyServicesJson)
    {
        this.thirdPartyServicesJson = thirdPartyServicesJson;
    }

    public Map<String, DataRepository> getDataRepositories()
    {
        return this.dataRepositories;
    }

    public void setDataRepositories(Map<String, DataRepository> dataRepositories)
    {
        this.dataRepositories = dataRepositories;
    }

    public Map<String, FileLibraryFile> getFileLibraryFiles()
    {
        return this.fileLibraryFiles;
    }

    public void setFileLibraryFiles(Map<String, FileLibraryFile> fileLibraryFiles)
    {
        this.fileLibraryFiles = fileLibraryFiles;
    }

    public List<SourceParameter> getSourceParameters()
    {
        return this.sourceParameters;
    }

    public void setSourceParameters(List<SourceParameter> sourceParameters)
    {
        this.sourceParameters = sourceParameters;
    }

}
