/*
 * Exposes stored queries over REST with an extra many-valued reference whose contents are the
 * query's results. When a query is rendered, the base class fills the resource and then a
 * queryResult reference is added. Following that reference uses the query's category, or "search"
 * when there is none, to pick both the element class and the executor that runs the query.
 */
package com.gallerel.repository.rest.rt.repo;

import com.gallerel.repository.rest.RESTContext;
import com.gallerel.repository.rest.RESTException;
import com.gallerel.repository.rest.repo.EClassHandler;
import com.gallerel.repository.rest.resource.Reference;
import com.gallerel.repository.rest.resource.Resource;
import com.gallerel.repository.rest.rt.server.RESTProvider;
import com.gallerel.soa.model.StoredQuery;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

public class StoredQueryHandler extends DefaultEClassHandler implements EClassHandler {

    public static final String QUERY_RESULT_FEATURE = "queryResult";
    
    /**
     * Collection used whenever a stored query has a null or empty category.
     */
    private static final String DEFAULT_COLLECTION  = "search";

    public StoredQueryHandler(RESTProvider provider) {
        super(provider);
    }

    @Override
    public void addObjectToResource(
        RESTContext ctx, EObject eobject, Resource resource
    ) throws RESTException {
        super.addObjectToResource(ctx, eobject, resource);
        // Any object that is not a StoredQuery fails here with a ClassCastException, after the
        // base class has already filled the resource.
        StoredQuery query = (StoredQuery)eobject;
        
        addQueryResultFeature(ctx, query, resource);
    }

    @Override
    public EClass getContainedClass(
        RESTContext ctx, EObject eobject, String refName
    ) throws RESTException {
        if (QUERY_RESULT_FEATURE.equals(refName)) {
            String collection = ((StoredQuery)eobject).getCategory();
            // Same fallback as getContainedObjects, so the reported element class matches the
            // collection the query runs against.
            return restProvider.getEClass(collection == null || "".equals(collection)
                                          ? DEFAULT_COLLECTION : collection);
        }
        return super.getContainedClass(ctx, eobject, refName);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public EList getContainedObjects(
        RESTContext ctx, EObject eobject, String refName
    ) throws RESTException {
        if (QUERY_RESULT_FEATURE.equals(refName)) {
            StoredQuery query = (StoredQuery)eobject;
            String collection = query.getCategory();
            if (collection == null || "".equals(collection)) {
                collection = DEFAULT_COLLECTION;
            }
            // Example: type "text", query "foo" and no category give the title "Query text=foo
            // [search]".
            ctx.setCollectionTitle("Query " + query.getType() + "=" + query.getQuery()
                                   + " [" + collection + "]");
            return restProvider.getQueryExecutor(collection)
                               .runStoredQuery(ctx,
                                               restProvider.getEClass(collection),
                                               query);
        }
        return super.getContainedObjects(ctx, eobject, refName);
    }

    private void addQueryResultFeature(
        RESTContext ctx, StoredQuery query, Resource resource
    ) throws RESTException {
        Reference reference = resource.addReference(QUERY_RESULT_FEATURE);
        reference.setMin(0);
        // Max -1 marks the reference as unbounded; size -1 gives no element count.
        reference.setMax(-1);
        reference.setSize(-1);
        reference.setType("application/atom+xml; type=feed"); 
        // For a query whose resource id is q1 this yields queries/q1;queryResult, the reference
        // name that getContainedObjects answers.
        reference.setHref("queries" + "/" + RestEMFUtil.getResourceId(query) + ";" + QUERY_RESULT_FEATURE);
    }

}
