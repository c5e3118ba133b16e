package com.ralravia.automate.utils.utilization;

import java.io.Serializable;

/**
 * The records that describe a job when it starts: the job and what it runs with and for.
 */
public class JobStart implements Serializable {

	/**
	 * Any member may be null. This class defines no equals or hashCode, so two instances are equal
	 * only if they are the same object.
	 */
	private Client client;
	private Matter matter;
	private Library library;
	private Workflow workflow;
	private Server server;
	private Engine engine;
	private ResourcePool resourcePool;
	private ExecutionProfile executionProfile;
	/**
	 * The job holds its own matter, engine, workflow, resource pool and execution profile ids.
	 * Nothing here ties them to the objects above, so they can disagree.
	 */
	private Job job;

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public Matter getMatter() {
		return matter;
	}

	public void setMatter(Matter matter) {
		this.matter = matter;
	}

	public Library getLibrary() {
		return library;
	}

	public void setLibrary(Library library) {
		this.library = library;
	}

	public Workflow getWorkflow() {
		return workflow;
	}

	public void setWorkflow(Workflow workflow) {
		this.workflow = workflow;
	}

	public Server getServer() {
		return server;
	}

	public void setServer(Server server) {
		this.server = server;
	}

	public Engine getEngine() {
		return engine;
	}

	public void setEngine(Engine engine) {
		this.engine = engine;
	}

	public ResourcePool getResourcePool() {
		return resourcePool;
	}

	public void setResourcePool(ResourcePool resourcePool) {
		this.resourcePool = resourcePool;
	}

	public ExecutionProfile getExecutionProfile() {
		return executionProfile;
	}

	public void setExecutionProfile(ExecutionProfile executionProfile) {
		this.executionProfile = executionProfile;
	}

	public Job getJob() {
		return job;
	}

	public void setJob(Job job) {
		this.job = job;
	}

}
