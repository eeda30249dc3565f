/*
 * Answers artifact searches by merging hits from indexed Maven repositories with matching
 * artifacts stored in the repository. queryResources reads the "search" text and an optional
 * comma-separated "_repos" guid filter. It first builds read-only artifacts from the Lucene
 * documents of each ready Maven repository, then adds stored artifacts into the same map. Both
 * sources are keyed by constructRscKey, so a readable stored artifact with the same name, group,
 * version and extension replaces the Maven hit, and an unreadable one removes it. The values of
 * the map are the result.
 */
package com.gallerel.repository.rest.rt.repo;

import com.gallerel.repository.maven.osgi.IRepositoryMavenService;
import com.gallerel.repository.rest.RESTContext;
import com.gallerel.repository.rest.RESTException;
import com.gallerel.repository.rest.RESTQuery;
import com.gallerel.repository.rest.resource.Resource;
import com.gallerel.soa.model.Artifact;
import com.gallerel.soa.model.ArtifactRepository;
import com.gallerel.soa.model.ArtifactType;
import com.gallerel.soa.model.IndexStates;
import com.gallerel.soa.model.MavenRepository;
import com.gallerel.soa.model.SOA_NetworkFactory;
import com.gallerel.soa.model.SOA_NetworkPackage;
import com.gallerel.soa.repository.SOARepository;
import com.gallerel.soa.repository.TransactionData;
import com.gallerel.soa.resourceset.QueryResourceSet;
import com.gallerel.soa.resourceset.ResourceSetQueryHandler;
import com.gallerel.soa.search.SearchService;
import com.gallerel.soa.security.SecurityContext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.document.Document;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

public class MavenRepoQueryExecutor extends RESTQueryExecutor {

    public static final String OBJ_FIELD_GROUP = "namespace";
    public static final String OBJ_FIELD_ARTIFACT = "name";
    public static final String OBJ_FIELD_VERSION = "version";
    public static final String OBJ_FIELD_URL = "uri";
    /**
     * Stands in for a missing artifact name when a key is built.
     */
    private static final String DEFAULT_ARTIFACT_NAME = "<Unknown>";
    private static final Logger LOG = Logger.getLogger(MavenRepoQueryExecutor.class.getName());
    
    /**
     * Runs the per-repository Lucene searches.
     */
    private IRepositoryMavenService mavenService;
    /**
     * Builds resources from objects and decides read permission for stored artifacts.
     */
    private RepositoryRESTAdapter restProvider;

    /**
     *
     * Constructor
     * 
     * @param soaRepo the repository to query
     * @param searchService the search service
     * @param mvnService the maven service used to search maven repositories
     * @param restProvider the REST adapter used to build resources
     */
    public MavenRepoQueryExecutor(SOARepository soaRepo, SearchService searchService,
        IRepositoryMavenService mvnService, RepositoryRESTAdapter restProvider) {
        super(soaRepo, searchService);
        this.mavenService = mvnService;
        this.restProvider = restProvider;
    }
    
    @Override
    public Collection<Resource> queryResources(RESTContext ctx, TransactionData trnsData, RESTQuery query) throws RESTException {
        
        // Without a search parameter, neither source is queried and an empty result is returned.
        String searchQueryStr = query.getDecodedParameter("search");
        if (searchQueryStr == null) {
            return Collections.emptyList();
        }
        
        String reposFilterStr = query.getDecodedParameter("_repos");
        List<String> acceptedReposGuids = new ArrayList<String>();
        // Tokens are trimmed and blank ones dropped, so " a, ,b " gives [a, b]. An empty list
        // means every repository is accepted.
        if (reposFilterStr != null && reposFilterStr.trim().length() > 0) {
            StringTokenizer tokenizer = new StringTokenizer(reposFilterStr, ",");
            while (tokenizer.hasMoreTokens()) {
                String tok = tokenizer.nextToken().trim();
                if (tok.length() > 0) {
                    acceptedReposGuids.add(tok);
                }
            }
        }        
        Map<String, Resource> mavenResults = queryMavenArtifacts(searchQueryStr, 
                                                                 acceptedReposGuids);        

        // The order matters: Maven hits go in first, so stored artifacts with the same key can
        // overwrite or remove them.
        queryDepotArtifacts(ctx, query, acceptedReposGuids, mavenResults);
                
        return mavenResults.values();
        
    }

    private Map<String, Resource> queryMavenArtifacts(String query, List<String> acceptedReposGuids) throws RESTException {
        Map<String, Resource> resources = new HashMap<String, Resource>();
        try {
            // Artifact types are loaded once per query and keyed by name, for matching packaging
            // values below.
            Map<String, ArtifactType> artifactTypes = getArtifactTypesKnownToDepot(getSOARepository().getResourceSet());
            List<EObject> mvnReposEobjs = ResourceSetQueryHandler.executeQuery(getSOARepository().getResourceSet(),
                                                                               SOA_NetworkPackage.eINSTANCE.getMavenRepository(), 
                                                                               true);

            for (EObject eobject : mvnReposEobjs) {
                MavenRepository mavenRepo = (MavenRepository)eobject;

                if (acceptedReposGuids.size() == 0
                    || acceptedReposGuids.contains(mavenRepo.getGuid())) {
                    getLogger().log(Level.FINE, "querying maven repos: " + mavenRepo.getName());
                } else {
                    continue;
                }

                // Only repositories whose index state is READY are searched, and a null iterator
                // from the search skips that repository.
                if (mavenRepo.getIndexState().equals(IndexStates.READY)) {
                    getLogger()
                        .log(Level.FINE, "Querying being passed executed: " + query);
                    Iterator<Document> docs = mavenService.search(query, mavenRepo);
                    if (docs == null) {
                        continue;
                    }
                    
                    int count = 0;
                    while (docs.hasNext()) { 
                        Document doc = docs.next();
                        count++;
                        // groupId, version and packaging each fall back to their "parent" field
                        // when the document lacks its own.
                        String groupId = (doc.get("groupId") != null) ? doc.get("groupId") 
                            : doc.get("parent groupId");
                    
                        String version = (doc.get("version") != null) ? doc.get("version") 
                            : doc.get("parent version"); 
                        
                        
                        String packaging = (doc.get("packaging") != null) ? doc.get("packaging") 
                            : doc.get("parent packaging");
                        
                        // The artifact is built only for this response. It is marked external and
                        // not modifiable, has a null guid so constructResource gives it a
                        // key-based id, and lists the Maven repository it came from.
                        Artifact modelArtifact = SOA_NetworkFactory.eINSTANCE.createArtifact();
                        modelArtifact.setName(doc.get("artifactId"));
                        modelArtifact.setNamespace(groupId);
                        String urlStr = doc.get("url");
                        modelArtifact.setUri(new URI(urlStr));
                        // The file name is the text after the last slash of the URL, so
                        // ".../foo-1.0.jar" gives "foo-1.0.jar".
                        modelArtifact.setFileName(urlStr.substring(urlStr.lastIndexOf('/') + 1));
                        modelArtifact.setVersion(version);
                        guessArtifactType(modelArtifact, packaging, artifactTypes);
                        modelArtifact.setExternal(true);
                        modelArtifact.setModifiable(false);
                        modelArtifact.setGuid(null);
                        modelArtifact.getFoundIn().add(mavenRepo);
                        // The resource is built with no request or security context and then made
                        // neither editable nor deletable.
                        Resource resource = constructResource(null, modelArtifact, resources, null);
                        resource.setEditable(false);
                        resource.setDeletable(false);
                        getLogger().log(Level.FINE, "rsc ready: " + resource.getId());
                    }
                    getLogger().log(Level.FINE, "Querying hits returned: {0}", count);
                    
                }
            }
            
            return resources;
        } catch (Exception e) {
            e.printStackTrace();
            getLogger().log(Level.SEVERE, "Error querying lucene index ", e);
            throw new RESTException(RESTException.INTERNAL_SERVER_ERROR, e);
        }
    }
    
    private void queryDepotArtifacts(RESTContext ctx, RESTQuery query, List<String> acceptedReposGuids, Map<String, Resource> mavenResults) throws RESTException {
        // also add any generic depot artifacts matching
        EClass artifactEClass = SOA_NetworkPackage.eINSTANCE.getArtifact();
        // Uses the inherited queryObjects to run the request's query against the Artifact class.
        List<EObject> eobjs = queryObjects(ctx, query, artifactEClass);
        
        SecurityContext securityCtx = RepositoryRESTAdapter.getSecurityContext(ctx);        
        for (EObject eobj : eobjs) {
            // Only exact Artifact instances pass this check; objects of subclasses are skipped.
            if (!artifactEClass.equals(eobj.eClass())
                ) {
                continue;
            }
            
            Artifact artifactObj = (Artifact)eobj;
            // The filter looks only at the first foundIn repository, so when a filter is set,
            // artifacts with no foundIn entry are left out.
            if (acceptedReposGuids.size() == 0 
                || (artifactObj.getFoundIn().size() > 0 && acceptedReposGuids.contains(artifactObj.getFoundIn().get(0).getGuid()))) {
                if (restProvider.isReadAuthorized(securityCtx, eobj)) {
                    constructResource(ctx, eobj, mavenResults, securityCtx);
                } else {
                    // since permission to read this depot artifact
                    // has been denied, remove it from the collection result
                    if (eobj instanceof Artifact) {
                        // Removing the entry under the same key also drops any Maven hit that
                        // matches an artifact the caller may not read.
                        mavenResults.remove(constructRscKey(artifactObj));
                    }
                }
            }
        }
    }

    /**
     * When doGetResource returns null, nothing is stored. An artifact without a guid gets the key
     * as its id, and a later resource with the same key replaces the earlier map entry.
     */
    private Resource constructResource(RESTContext ctx, EObject eobj, Map<String, Resource> mavenResults, SecurityContext securityCtx) throws RESTException {
        Resource resource = restProvider.doGetResource(ctx, securityCtx, restProvider.getDescriptor("artifacts"), eobj);
        if (resource != null) {
            Artifact artifactObj = (Artifact)eobj;
            if (artifactObj.getGuid() == null) {
                resource.setId(constructRscKey(artifactObj));
            }
            mavenResults.put(constructRscKey(artifactObj), resource);
        }
        return resource;
    }

    /**
     * The extension comes from the file name, or from the URI path when there is no file name.
     */
    static String constructRscKey(Artifact artifactEObj) {
        String path = artifactEObj.getFileName();
        if (path == null) {
            URI uri = artifactEObj.getUri();
            if (uri != null) {
                path = uri.getPath();
            }
        }        
        return constructRscKey(artifactEObj.getName(), 
                               artifactEObj.getNamespace(), 
                               artifactEObj.getVersion(), 
                               getExtension(path), 
                               null);
    }
    
    /**
     * Joins the parts as name-group-version.ext, leaving out null parts and using <Unknown> for a
     * null name. For example ("junit", "junit", "4.12", "jar") gives junit-junit-4.12.jar, which
     * is then URL-encoded as UTF-8, so spaces become '+'.
     */
    static String constructRscKey(String name, String group, String version, String ext, ArtifactRepository foundInObj) {
        StringBuilder sb = new StringBuilder();
        if (name == null) {
            sb.append(DEFAULT_ARTIFACT_NAME);
        } else {
            sb.append(name);
        }
        if (group != null) {
            sb.append("-").append(group);
        }
        if (version != null) {
            sb.append("-").append(version);
        }

        if (ext != null) {
            sb.append(".").append(ext);
        }
        
        try {
            return URLEncoder.encode(sb.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOG.log(Level.SEVERE, "problem while url encoding", e);
            // If encoding fails, the raw key is returned with spaces replaced by underscores.
            return sb.toString().replaceAll(" ", "_");
        }
    }
    
    
    
    /**
     * Maps every ArtifactType in the resource set by name; when two types share a name, the one
     * seen later wins.
     */
    static Map<String, ArtifactType> getArtifactTypesKnownToDepot(QueryResourceSet rs) throws Exception, IOException {
 // artifact types known to depot
 List<EObject> mvnArtifactTypesEobjs = ResourceSetQueryHandler.executeQuery(rs, 
                                                                            SOA_NetworkPackage.eINSTANCE.getArtifactType(), 
                                                                            true);
 
 Map<String, ArtifactType> artifactTypes = new HashMap<String, ArtifactType>(mvnArtifactTypesEobjs.size());
 for(EObject eobject : mvnArtifactTypesEobjs) {
     ArtifactType type = (ArtifactType)eobject;
     artifactTypes.put(type.getName(), type);
 }
 return artifactTypes;
}

    /**
     * Matching ignores case and surrounding whitespace, so packaging " JAR" matches marker "jar".
     * The first matching type, in HashMap iteration order, is set on the artifact and returned.
     * When there is no match or an input is empty, it returns null and leaves the type unset.
     */
    static ArtifactType guessArtifactType(Artifact modelArtifact, String packaging, Map<String, ArtifactType> artifactTypes) {
        if (artifactTypes != null 
            && artifactTypes.size() > 0
            && packaging != null 
            && packaging.length() > 0) {
            packaging = packaging.toLowerCase().trim();
            
            for (ArtifactType at : artifactTypes.values()) {
                for (String marker : at.getMarkers()) {
                    marker = marker.toLowerCase().trim();
                    if (marker.equals(packaging)) {
                        modelArtifact.setType(at);
                        return at;                        
                    }                        
                }
            }
        }
        return null;
    }
        

    /**
     * Returns the text after the last dot, so "lib/foo-1.0.tar.gz" gives "gz". A path with no dot,
     * or a null path, gives null.
     */
    private static String getExtension(String path) {
        if (path == null) {
            return null;
        }
        int i = path.lastIndexOf(".");
        if (i == -1) {
            return null;
        }
        return path.substring(i + 1);
    }
}
