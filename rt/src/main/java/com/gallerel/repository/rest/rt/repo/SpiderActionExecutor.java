/*
 * Handles a REST request that starts indexing a Maven repository and replies with one "Scheduler"
 * resource that describes the outcome. The repository is found from the mavenRepoGuid parameter.
 * If it exists, the Maven service indexes it on behalf of the requesting user's id and SSO token,
 * and the reply carries "successful" and the repository id. If it does not exist, the reply
 * carries "not a valid repository" and no error status. Only a ParseException from the indexing
 * call is turned into HTTP 500.
 */
package com.gallerel.repository.rest.rt.repo;

import com.gallerel.repository.maven.osgi.IRepositoryMavenService;
import com.gallerel.repository.rest.RESTContext;
import com.gallerel.repository.rest.RESTException;
import com.gallerel.repository.rest.RESTQuery;
import com.gallerel.repository.rest.resource.Resource;
import com.gallerel.soa.model.MavenRepository;
import com.gallerel.soa.repository.SOARepository;
import com.gallerel.soa.repository.TransactionData;
import com.gallerel.soa.search.SearchService;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.lucene.queryParser.ParseException;

public class SpiderActionExecutor extends AbstractMavenQueryExecutor {
    /**
     * Performs the indexing; it is supplied at construction and used on every request.
     */
    private IRepositoryMavenService mavenService;
    /**
     * Constructor.
     *
     * @param soaRepo The SOA Repository.
     *
     * @param searchService The Search Service.
     *
     * @param mavenService The Maven service used for indexing.
     */
    public SpiderActionExecutor(SOARepository soaRepo,
        SearchService searchService, IRepositoryMavenService mavenService) {
        super(soaRepo, searchService);
        this.mavenService = mavenService;
    }

    @Override
    public Collection<Resource> queryResources(RESTContext ctx,TransactionData trnsData, RESTQuery query)
        throws RESTException {
        String id = query.getDecodedParameter("mavenRepoGuid");
        // A null result, for example an unknown or missing guid, selects the "not a valid
        // repository" reply below.
        MavenRepository mavenRepo = getMavenRepo(id);		

        List<Resource> resourceList = new ArrayList<Resource>();
        
        try {
            if (mavenRepo != null) {
                // Indexing runs with the caller's user id and SSO token from the transaction data,
                // so it acts as the requesting user.
                mavenService.index(trnsData.getUserId(), trnsData.getSsoToken(), id, true);

                Resource resource = getResourceFactory().createResource("Scheduler");
                addAttribute(resource, "result", "successful", "xsd:normalizedString");
                addAttribute(resource, "id", mavenRepo.getId(), "xsd:normalizedString");
                addAttribute(resource, "directory", null, "xsd:normalizedString");
                resourceList.add(resource);
            }
            else {
                // An unknown repository still yields a normal one-item response whose result
                // attribute carries the message, not an HTTP error status.
                Resource resource = getResourceFactory().createResource("Scheduler");
                addAttribute(resource, "result", "not a valid repository", "xsd:normalizedString");
                resourceList.add(resource);
            }
        } catch (ParseException pe) {
            // A ParseException is reported as a server error (HTTP 500), not as a bad request.
            throw new RESTException(HttpURLConnection.HTTP_INTERNAL_ERROR, pe);
        }
        
        return resourceList;
    }
}
