/*
 * Turns REST query parameters or stored queries into lists of EObjects from the SOA repository.
 * queryObjects checks its parameters in a fixed order (emfql, sql, search, rootContents) and, if
 * none is present, returns every object of the given EClass. EMFQL and SQL queries run either
 * against the one EClass given or against all queryable classes. That class set is derived once
 * from the collection passed to setEclasses and then cached. A SQLException for a single class is
 * skipped; other failures become HTTP 500, and an unparsable EMFQL string becomes HTTP 400.
 */
package com.gallerel.repository.rest.rt.repo;

import com.gallerel.repository.rest.RESTContext;
import com.gallerel.repository.rest.RESTException;
import com.gallerel.repository.rest.RESTQuery;
import com.gallerel.repository.rest.resource.Attribute;
import com.gallerel.repository.rest.resource.Resource;
import com.gallerel.repository.rest.resource.ResourceFactory;
import com.gallerel.repository.rest.resource.ResourceFactoryImpl;
import com.gallerel.repository.rest.rt.osgi.MessageBundle;
import com.gallerel.repository.util.i18n.Message;
import com.gallerel.soa.expression.Expression;
import com.gallerel.soa.expression.Term;
import com.gallerel.soa.expression.serialization.ExpressionSerializer;
import com.gallerel.soa.model.SOA_NetworkPackage;
import com.gallerel.soa.model.StoredQuery;
import com.gallerel.soa.repository.ModelRegistry;
import com.gallerel.soa.repository.SOARepository;
import com.gallerel.soa.repository.TransactionData;
import com.gallerel.soa.repository.jdbc.EMFSQLUtil;
import com.gallerel.soa.repository.jdbc.resource.JDBCResource;
import com.gallerel.soa.repository.status.RepositoryException;
import com.gallerel.soa.resourceset.QueryResourceSet;
import com.gallerel.soa.resourceset.ResourceSetQueryHandler;
import com.gallerel.soa.search.SearchService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Logger;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/**
 * REST query executor. This query handler process standard EMFQL and raw SQL queries
 * as well as inbuilt parameters such as 'search'.
 */
public class RESTQueryExecutor {
    private static final ResourceBundle BUNDLE = 
        MessageBundle.getInstance();
    
    private static final Logger LOG = Logger.getLogger(RESTQueryExecutor.class.getName());

    private static final ResourceFactory RESOURCE_FACTORY =
        new ResourceFactoryImpl();

    private SOARepository soaRepo;

    private SearchService searchService;

    /**
     * Root classes used to build queryableClasses; this must be set before any query that names no
     * EClass.
     */
    private Collection<EClass> eclasses;

    /**
     * Built on first use by getAllQueryableClasses and never rebuilt, so later calls to
     * setEclasses do not change it.
     */
    private Set<EClass> queryableClasses;

    /**
     * Constructor.
     *
     * @param soaRepo The SOA Repository.
     *
     * @param searchService The Search Service.
     */
    public RESTQueryExecutor(SOARepository soaRepo, SearchService searchService) {
        this.soaRepo = soaRepo;
        this.searchService = searchService;
    }

    /**
     * Get a Logger instance.
     *
     * @return The Logger.
     */
    public Logger getLogger() {
        return LOG;
    }

    /**
     * Set the list of Eclasses that are queryable.
     */
    public void setEclasses(Collection<EClass> inEclasses) {
        this.eclasses = inEclasses;
    }

    /**
     * Get the SOA Repository.
     *
     * @return The SOA Repository.
     */
    public SOARepository getSOARepository() {
        return soaRepo;
    }

    /**
     * Get the resource factory.
     *
     * @return The resource factory.
     */
    ResourceFactory getResourceFactory() {
        return RESOURCE_FACTORY;
    }

    /**
     * Query REST Objects.
     *
     * @param ctx The RESTContext.
     *
     * @param query The RESTQuery.
     *
     * @param eclass The EClass.
     *
     * @return The list of EObjects.
     *
     * @throws RESTException Thrown for REST errors.
     */
    public List<EObject> queryObjects(RESTContext ctx, RESTQuery query, EClass eclass)
        throws RESTException {
        // be careful to decode the query string here.
        String queryStr = query.getDecodedParameter("emfql");
        // Only the first parameter found is used; a request that carries both emfql and sql runs
        // only the EMFQL query.
        if (queryStr != null) {
            // emfql query
            return queryEmfql(ctx, eclass, queryStr);
        }
        queryStr = query.getDecodedParameter("sql");
        if (queryStr != null) {
            // sql query
            return querySql(ctx, eclass, queryStr);
        }

        queryStr = query.getDecodedParameter("search");
        if (queryStr != null) {
            // search query
            return textSearch(ctx, queryStr);
        }

        // Read without decoding; only its presence matters, and it selects the root folder
        // listing.
        queryStr = query.getParameter("rootContents");
        if (queryStr != null) {
            // root contents
            return rootContents(ctx, queryStr);
        }

        // With no query parameter and no EClass there is nothing to list, so an empty list is
        // returned rather than an error.
        if (eclass == null) {
            LOG.warning("no eclass supplied; returning no objects");
            return new ArrayList<EObject>();
        }

        try {
            QueryResourceSet rs = soaRepo.getResourceSet();
            // Fetches every stored instance of the EClass without a filter expression.
            return ResourceSetQueryHandler.executeQuery(rs, eclass, true);
        } catch (Exception e) {
            LOG.warning("Exception " + e);
            throw new RESTException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
        }
    }

    /**
     * Query for Resources.
     *
     * @param ctx The RESTContext.
     *
     * @param trnsData The TransactionData.
     *
     * @param query The RESTQuery.
     *
     * @return The list of Resources.
     *
     * @throws RESTException Thrown for REST errors.
     */
    public Collection<Resource> queryResources(RESTContext ctx,
                                               TransactionData trnsData,
                                               RESTQuery query)
        throws RESTException {
        // Always returns a new empty list whatever the arguments; overriding subclasses supply the
        // actual resources.
        return new ArrayList<Resource>();
    }

    /**
     * Dispatches on the stored query's type in the same way as queryObjects, without the
     * rootContents case; an unknown type is logged and yields an empty list.
     */
    public EList runStoredQuery(RESTContext ctx, EClass eclass, StoredQuery query)
        throws RESTException {
        String type = query.getType();
        if ("emfql".equals(type)) {
            // emfql query
            return new BasicEList(queryEmfql(ctx, eclass, query.getQuery()));
        }
        if ("sql".equals(type)) {
            // sql query
            return new BasicEList(querySql(ctx, eclass, query.getQuery()));
        }
        if ("search".equals(type)) {
            // query on search service
            return new BasicEList(textSearch(ctx, query.getQuery()));
        }
        LOG.warning("Unknown query type \"" + type + "\"");
        return new BasicEList();
    }

    private List<EObject> textSearch(RESTContext ctx, String query)
        throws RESTException {
        LOG.fine("Search query " + query);
        // Without a search service a search returns nothing instead of failing.
        if (searchService == null) {
            LOG.warning("No search service present; returning empty collection");
            return new ArrayList<EObject>();
        }

        // The collection title is set only when a search actually runs.
        ctx.setCollectionTitle("Search: " + query);

        try {
            List<EObject> result = searchService.search(query);
            // A null result from the search service is turned into an empty list so that callers
            // never receive null.
            if (result == null) {
                result = Collections.emptyList();
            }
            return result;
        }
        catch (RepositoryException e) {
            throw new RESTException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
        }
    }

    private List<EObject> queryEmfql(RESTContext ctx, EClass eclass, String query)
        throws RESTException {

        List<EObject> elist = new ArrayList<EObject>();
        // Parsing happens once before the loop, so a malformed query fails with HTTP 400 before
        // any class is queried.
        Expression expr = getExpression(query);
        Collection<EClass> queryClasses = null;
        if (eclass != null) {
            queryClasses = Collections.singleton(eclass);
        } else {
            // With no EClass, the same expression runs against every queryable class and the
            // results are concatenated.
            queryClasses = getAllQueryableClasses();
        }
        for (EClass ec : queryClasses) {
                try {
                    QueryResourceSet rs = soaRepo.getResourceSet();
                    // The last argument is true only when the caller named a single EClass, and
                    // false when the query fans out across all queryable classes.
                    List<EObject> eobjs =
                        ResourceSetQueryHandler.executeQuery(rs,ec, expr, eclass != null);
                    LOG.fine("Query on " + ec.getName() + ": " + eobjs.size());
                    elist.addAll(eobjs);
                } catch (java.sql.SQLException e) {
                    // SQL errors for a single class are ignored
                } catch (Exception e) {
                    // A SQLException for one class is dropped silently and the loop goes on; any
                    // other exception aborts the whole query with HTTP 500.
                    throw new RESTException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
                }
        }
        return elist;
    }

    private List<EObject> querySql(RESTContext ctx, EClass eclass, String query)
        throws RESTException {

        List<EObject> elist = new ArrayList<EObject>();
        Collection<EClass> queryClasses = null;
        if (eclass != null) {
            queryClasses = Collections.singleton(eclass);
        } else {
            queryClasses = getAllQueryableClasses();
        }

        // The JDBC resource is looked up once and shared by every class in the loop.
        JDBCResource jdbcResource = getJdbcResource();
        for (EClass ec : queryClasses) {
            try {
                // The raw SQL string is run unchanged against each class in turn.
                List<EObject> eobjs = jdbcResource.queryObjects(ec, query);
                LOG.fine("Query on " + ec.getName() + ": " + eobjs.size());
                elist.addAll(eobjs);
            } catch (java.sql.SQLException e) {
                // SQL errors for a single class are ignored
                LOG.fine("Ignoring SQL exception " + e);
            } catch (Exception e) {
                // Unlike a SQLException, which is logged at fine level and skipped, any other
                // failure stops the loop and is reported as HTTP 500.
                throw new RESTException(HttpURLConnection.HTTP_INTERNAL_ERROR, e);
            }
        }
        return elist;
    }

    /**
     * Root folders plus all objects that belong to no folder.
     */
    private List<EObject> rootContents(RESTContext ctx, String queryStr)
        throws RESTException {
        // get folder with no parent
        EClass folderClass = SOA_NetworkPackage.eINSTANCE.getFolder();
        // Root folders are Folder objects whose parent is null.
        List<EObject> rootFolders = queryEmfql(ctx, folderClass,
                                               "isnull:parent");
        LOG.fine("Root folders: " + rootFolders.size());

        // Passing no EClass runs this over all queryable classes, collecting every object with no
        // belongsTo.
        List<EObject> contents = queryEmfql(ctx, null, "isnull:belongsTo");
        LOG.fine("Root contents: " + contents.size());

        // add the folders to this list
        contents.addAll(rootFolders);
        // The result lists the unfiled objects first and the root folders after them.
        return contents;
    }

    /**
     * Returns the first JDBCResource in the repository's resource set, or null if there is none or
     * if getting the resource set throws IOException.
     */
    private JDBCResource getJdbcResource() {
        try {
            for (org.eclipse.emf.ecore.resource.Resource resource : soaRepo.getResourceSet().getResources()) {
               if (resource instanceof JDBCResource ) {
                   return (JDBCResource)resource;
               }
            }
        } catch (IOException e) {
            LOG.warning("Exception getting JDBC Resource; " + e);
        }
        return null;
    }

    /**
     * Synchronized so that concurrent first calls build the set only once; the HashSet keeps a
     * class once even when several root classes yield the same table class.
     */
    private synchronized Collection<EClass> getAllQueryableClasses() {
    	if ( queryableClasses == null ) {
	        queryableClasses = new HashSet<EClass> ();
	        ModelRegistry reg = soaRepo.getModelRegistry();
	        for (EClass eclass : eclasses) {
	        	queryableClasses.addAll(EMFSQLUtil.getTableClasses(eclass, reg));
	        }
    	}
        return queryableClasses;
    }

    private Expression getExpression(String query)
        throws RESTException {
        try {
            Term term = ExpressionSerializer.deserialize(query);

            // A null term or any term that is not an Expression is rejected with HTTP 400 and the
            // EMFQL_BAD_TERM message.
            if ( ! (term instanceof Expression) ) {
                LOG.info("EMFQL Term: " + ((term == null) ? "<null>" : term.getClass()));
               throw new RESTException(HttpURLConnection.HTTP_BAD_REQUEST,
                    new Message(BUNDLE,"EMFQL_BAD_TERM",
                                new Object[] {query}));
           }
           return (Expression)term;
        }
        catch (RESTException e) {
            // Rethrown as is, so that the bad-term error is not replaced by the generic parse
            // error below.
            throw e;
        }
        catch (Exception e) {
            // Any other deserialization failure becomes HTTP 400 with the EMFQL_PARSE_ERROR
            // message, which quotes the query text.
            LOG.fine("Error parsing EMFQL query: " + e);
            throw new RESTException(HttpURLConnection.HTTP_BAD_REQUEST,
                           new Message(BUNDLE,"EMFQL_PARSE_ERROR",
                               new Object[] {query}));
        }
    }

    /**
     * Add an attribute to a Resource.
     *
     * @param resource The Resource.
     *
     * @param name The Attribute Name.
     *
     * @param value The Attribute Value.
     *
     * @param type The Attribute Type.
     */
    protected void addAttribute(Resource resource, String name,
                                String value, String type) {
        // A null value adds no attribute at all, instead of an empty one.
        if (value == null) {
            return;
        }
        Attribute newAttrib = RESOURCE_FACTORY.createAttribute(name);
        newAttrib.setText(value);
        newAttrib.setType(type);
        resource.addAttribute(newAttrib);
    }
}
