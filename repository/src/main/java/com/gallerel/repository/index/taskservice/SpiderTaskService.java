/*
 * Exposes Maven repository indexing as a named task: the run overload taking a user, a token and
 * parameters passes the first parameter, a repository GUID, to the injected Maven service's index
 * method with false as the last argument. The Maven service must be set through the setter before
 * that run is called, and the TransactionData overload does nothing.
 */
package com.gallerel.repository.index.taskservice;

import com.gallerel.repository.maven.osgi.IRepositoryMavenService;
import com.gallerel.repository.taskservice.TaskService;
import com.gallerel.soa.repository.TransactionData;

public final class SpiderTaskService implements TaskService {

	IRepositoryMavenService mavenService;

	public IRepositoryMavenService getMavenService() {
		return mavenService;
	}
	
	
	
	public void setMavenService(IRepositoryMavenService ms) {
	    this.mavenService = ms;
	}
 
	public String getTaskTypeID() {
		// The fully qualified class name serves as the type ID, so it is unique to this class.
		return SpiderTaskService.class.getName();
	}

 	
	public void run(TransactionData transData, String... parameters) throws Exception {
		// not used for now
	}

	public String getTaskDescription() {
		return "SpiderTaskService";
	}

	public String getTaskName() {
		return "SpiderTaskService";
	}

	public String[] getExampleParameterList() {
		String[] paramList = new String[1];
		paramList[0]="{GUID for the Maven Repo Being Indexed}";
		return paramList;
	}

	/**
	 * With no parameters, reading parameters[0] throws ArrayIndexOutOfBoundsException before the
	 * service is called.
	 */
	public void run(String user, String externalToken, String... parameters)
			throws Exception {
		
		// parameters[0] will be the guid of the Maven Repository that is being indexed 
		mavenService.index(user, externalToken, parameters[0], false);
		
	}

}
