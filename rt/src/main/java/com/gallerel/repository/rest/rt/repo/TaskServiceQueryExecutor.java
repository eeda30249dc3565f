/*
 * Answers a REST query by listing the task services held by a RestServiceBean as resources. Each
 * task service becomes one resource named after its task name, using the task type ID as resource
 * id, with three string attributes: typeid, name and description. Any failure while building the
 * list is logged at SEVERE and rethrown as an internal server error.
 */
package com.gallerel.repository.rest.rt.repo;

import com.gallerel.repository.rest.RESTContext;
import com.gallerel.repository.rest.RESTException;
import com.gallerel.repository.rest.RESTQuery;
import com.gallerel.repository.rest.resource.Resource;
import com.gallerel.repository.rest.rt.osgi.RestServiceBean;
import com.gallerel.repository.taskservice.TaskService;
import com.gallerel.soa.repository.SOARepository;
import com.gallerel.soa.repository.TransactionData;
import com.gallerel.soa.search.SearchService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;

/**
 * query executor for TaskServices
 */
public class TaskServiceQueryExecutor extends RESTQueryExecutor {

    /**
     * Source of the task services; set once in the constructor.
     */
    private RestServiceBean restServiceBean;

    public TaskServiceQueryExecutor(SOARepository soaRepo, SearchService searchService,
            RestServiceBean restServiceBean) {
        super(soaRepo, searchService);
        this.restServiceBean = restServiceBean;
    }

    @Override
    public Collection<Resource> queryResources(RESTContext ctx, TransactionData trnsData, RESTQuery query) throws RESTException {
        // Only the decoded search parameter is read; the context and transaction data are not
        // consulted.
        return queryTaskServices(query.getDecodedParameter("search"));
    }

    private Collection<com.gallerel.repository.rest.resource.Resource>
        queryTaskServices(String query) throws RESTException {
        try {
            List<com.gallerel.repository.rest.resource.Resource> resources
                = new ArrayList<com.gallerel.repository.rest.resource.Resource>();

            Collection<TaskService> taskList = restServiceBean.getTaskServices();
            for (TaskService task : taskList) {
                Resource resource = getResourceFactory().createResource(task.getTaskName());
                // The task type ID serves as both the resource id and the typeid attribute value.
                resource.setId(task.getTaskTypeID());
                addAttribute(resource, "typeid", task.getTaskTypeID(),
                                    "xsd:normalizedString");
                addAttribute(resource, "name", task.getTaskName(),
                                        "xsd:normalizedString");
                addAttribute(resource, "description", task.getTaskDescription(),
                                        "xsd:normalizedString");
                resources.add(resource);
            }

            return resources;

        } catch (Exception e) {
            // Only the localized message is logged; the full exception travels as the cause of the
            // RESTException.
            getLogger().log(Level.SEVERE, "Error querying lucene index: " + e.getLocalizedMessage());
            throw new RESTException(RESTException.INTERNAL_SERVER_ERROR, e);
        }
    }

}
