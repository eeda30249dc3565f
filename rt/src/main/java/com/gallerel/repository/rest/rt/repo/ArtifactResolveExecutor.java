/*
 * Answers a REST query for one Maven artifact by resolving its dependency tree and returning one
 * resource for the root and one for each dependency found. resolveMavenDependencies gathers the
 * Maven repositories, rebuilds the URL-to-repository map, and calls the Maven service.
 * constructDepResourceStruct and processNextLevelDeps then walk the tree depth-first, sharing one
 * map of resources built so far. Each dependency reuses an artifact from its parent's depends list
 * or a repository query, or else gets a new external one. findContainingRepos reads and extends
 * the shared URL map, so it needs resolveMavenDependencies to have set it up first.
 */
package com.gallerel.repository.rest.rt.repo;

import com.gallerel.repository.maven.osgi.IRepositoryMavenService;
import com.gallerel.repository.rest.RESTContext;
import com.gallerel.repository.rest.RESTException;
import com.gallerel.repository.rest.RESTQuery;
import com.gallerel.repository.rest.resource.Attribute;
import com.gallerel.repository.rest.resource.Reference;
import com.gallerel.repository.rest.resource.Resource;
import com.gallerel.soa.expression.And;
import com.gallerel.soa.expression.Equals;
import com.gallerel.soa.expression.Expression;
import com.gallerel.soa.model.Artifact;
import com.gallerel.soa.model.ArtifactType;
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
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.maven.shared.dependency.tree.DependencyNode;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

public class ArtifactResolveExecutor extends AbstractMavenQueryExecutor {

    /**
     * Name of the parent reference used as a template; the references actually added are named
     * dependsIDs, which ArtifactsHandler reads back when creating artifacts.
     */
    public static final String RSC_ATTR_DEPENDS = "depends";
    public static final String RSC_ATTR_DEPENDS_IDS = "dependsIDs";
    private static final Logger LOG = Logger.getLogger(ArtifactResolveExecutor.class.getName());

    private IRepositoryMavenService mavenService;
    private RepositoryRESTAdapter restProvider;
    /**
     * Rebuilt at the start of each resolve and keyed by repository base URL; findContainingRepos
     * adds every repository it persists so later lookups can match it.
     */
    private Map<URI, MavenRepository> urlToReposMap;

    public ArtifactResolveExecutor(SOARepository soaRepo, SearchService searchService, IRepositoryMavenService mvnService, RepositoryRESTAdapter restProvider) {
        super(soaRepo, searchService);
        this.mavenService = mvnService;
        this.restProvider = restProvider;
    }

    @Override
    public Collection<Resource> queryResources(RESTContext ctx, TransactionData trnsData, RESTQuery query) throws RESTException {
        String artifactId = query.getDecodedParameter("artifactId");
        String groupId = query.getDecodedParameter("groupId");
        String version = query.getDecodedParameter("version");
        String mavenGuid = query.getDecodedParameter("mavenRepoGuid");
        String scope = query.getDecodedParameter("dependScope");
        List<Resource> foundDep = new ArrayList<Resource>();
        // All three coordinates are required, or an empty list is returned with no resolution;
        // mavenRepoGuid and dependScope are optional and pass through as null.
        if (artifactId == null || groupId == null || version == null) {
            return foundDep;
        }
        return resolveMavenDependencies(groupId, artifactId, version, mavenGuid, scope, ctx);
    }

    private List<Resource> resolveMavenDependencies(String groupId, String artifactId, String version, String mavenGuid, String scope, RESTContext ctx)
        throws RESTException {

        try {
            List<MavenRepository> mavenRepoList = new ArrayList<MavenRepository>();
            MavenRepository specifiedRepo = null;
            // A repository named by guid is put first in the list given to the Maven service; an
            // unknown guid is simply ignored.
            if (mavenGuid != null) {
                specifiedRepo = getMavenRepo(mavenGuid);
                if (specifiedRepo != null) {
                    mavenRepoList.add(specifiedRepo);
                }
            }
            List<EObject> reposObjs = ResourceSetQueryHandler.executeQuery(getSOARepository().getResourceSet(), SOA_NetworkPackage.eINSTANCE.getMavenRepository(), true);
            for (EObject obj : reposObjs) {
                MavenRepository currentRepo = (MavenRepository)obj;
                //don't add the specified repo twice
                if (specifiedRepo == null || !currentRepo.getGuid().equals(specifiedRepo.getGuid())) {
                    mavenRepoList.add(currentRepo);
                }
            }

            this.urlToReposMap = new HashMap<URI, MavenRepository>(mavenRepoList.size());
            for (MavenRepository repos : mavenRepoList) {
                // Repositories without a URL stay out of the map, so findContainingRepos can never
                // match them by prefix.
                if (repos.getUrl() != null) {
                    urlToReposMap.put(repos.getUrl(), repos);
                }
            }

            //populate a cache so we don't have to hit the repo so much
            Map<String, ArtifactType> knownTypes = MavenRepoQueryExecutor.getArtifactTypesKnownToDepot(getSOARepository().getResourceSet());

            //Maven Resolve
            DependencyNode depNode = mavenService.resolve(groupId, artifactId, version, scope, mavenRepoList);
            // A null tree yields an empty list rather than an error.
            if (depNode == null) {
                return new ArrayList<Resource>();
            } else {
                Map<String, Resource> resources = new HashMap<String, Resource>();

                // Only the first child's subtree is walked; a node with no children makes get(0)
                // throw, which the catch below turns into a server error.
                Resource resource = constructDepResourceStruct(
                        (DependencyNode)depNode.getChildren().get(0), //skip the artifact, it's a boiler plate container
                        null,
                        resources,
                        knownTypes,
                        ctx);


                //also mark the root
                resource.addAttribute("depRoot").setText("true");
                // Returns each resource collected during the walk once, in no particular order.
                return new ArrayList<Resource>(resources.values());
            }
        } catch (Exception e) {
            // Any failure, including a RESTException raised deeper down, is rethrown as an
            // internal server error.
            throw new RESTException(RESTException.INTERNAL_SERVER_ERROR, e);
        }
    }

    /**
     * Builds the resource for one node, registers it in allDepResources before recursing into its
     * children, and returns it; parentDepends is null for the root.
     */
    private Resource constructDepResourceStruct(DependencyNode depRoot, List<Artifact> parentDepends, Map<String, Resource> allDepResources, Map<String, ArtifactType> knownTypes
        , RESTContext ctx) throws RESTException, URISyntaxException {
        Resource depRsc;
        Artifact eObjArtifact = null;

        // Returns early when a resource is already stored under this node's key, so a dependency
        // reached twice is built only once.
        depRsc = findDepInProcessedResources(depRoot, allDepResources, ctx);
        if (depRsc != null) {
            return depRsc;
        }

        String mvnVersion = depRoot.getArtifact().getVersion();
        String mvnArtifactId = depRoot.getArtifact().getArtifactId();
        String mvnGroupId = depRoot.getArtifact().getGroupId();
        String mvnArtifactType = depRoot.getArtifact().getArtifactHandler().getPackaging();
        String mvnDownloadUrl = depRoot.getArtifact().getDownloadUrl();
        // May create and persist a new repository for this download URL.
        MavenRepository foundIn = findContainingRepos(depRoot, ctx);

        //search in candidates eObj list
        if (depRsc == null && parentDepends != null && parentDepends.size() > 0) {
            for (Artifact candidate: parentDepends) {
                // Matches a candidate on name, namespace and version; the first candidate that
                // also belongs to foundIn wins, or any matching candidate when foundIn is null.
                if (candidate.getName().equals(mvnArtifactId) && candidate.getNamespace().equals(mvnGroupId) && candidate.getVersion().equals(mvnVersion)) {

                    if ((foundIn != null && candidate.getFoundIn().contains(foundIn)) || foundIn == null) {
                        eObjArtifact = candidate;
                        depRsc = restProvider.doGetResource(ctx, RepositoryRESTAdapter.getSecurityContext(ctx), restProvider.getDescriptor("artifacts"), candidate);
                        allDepResources.put(depRsc.getId(), depRsc);
                        break;
                    }
                }
            }
        }

        //search in repository
        if (depRsc == null) {
            try {
                QueryResourceSet rs = restProvider.getRepository().getResourceSet();
                Expression expr = constructQueryExpression(mvnVersion, mvnArtifactId, mvnGroupId, foundIn);
                // execute query
                EClass ec = SOA_NetworkPackage.eINSTANCE.getArtifact();
                List<EObject> eobjs = ResourceSetQueryHandler.executeQuery(rs, ec, expr, true);
                // Only a single exact match is used; zero or several matches fall through to
                // making a new artifact.
                if (eobjs.size() == 1) {
                    // found resource for this query
                    eObjArtifact = (Artifact)eobjs.get(0);
                    depRsc = restProvider.doGetResource(ctx, RepositoryRESTAdapter.getSecurityContext(ctx), restProvider.getDescriptor("artifacts"), eObjArtifact, true);
                    allDepResources.put(depRsc.getId(), depRsc);
                }
            } catch (IOException e) {
                LOG.log(Level.FINE, "exception caught", e);
                throw new RESTException(RESTException.INTERNAL_SERVER_ERROR, e);
            } catch (Exception e) {
                LOG.log(Level.FINE, "exception caught", e);
                throw new RESTException(RESTException.INTERNAL_SERVER_ERROR, e);
            }
        }

        // Don't have in repo.  Make one
        if (depRsc == null) {
            //if this depResource is not found in the repository we create a new Artifact eObject and store it
            eObjArtifact = SOA_NetworkFactory.eINSTANCE.createArtifact();
            eObjArtifact.setName(mvnArtifactId);
            eObjArtifact.setNamespace(mvnGroupId);
            // Example: a download URL ending in ".../foo/1.0/foo-1.0.jar" gives the file name
            // "foo-1.0.jar".
            eObjArtifact.setUri(new URI(mvnDownloadUrl));
            eObjArtifact.setFileName(mvnDownloadUrl.substring(mvnDownloadUrl.lastIndexOf('/') + 1));
            eObjArtifact.setVersion(mvnVersion);
            if (foundIn != null) {
                eObjArtifact.getFoundIn().add(foundIn);
            }

            MavenRepoQueryExecutor.guessArtifactType(eObjArtifact, mvnArtifactType, knownTypes);

            eObjArtifact.setExternal(true);
            eObjArtifact.setModifiable(false);
            eObjArtifact.setGuid(null);

            //save resource infos
            depRsc = restProvider.doGetResource(ctx, RepositoryRESTAdapter.getSecurityContext(ctx),
                    restProvider.getDescriptor("artifacts"), eObjArtifact);
            // The id comes from constructRscKey so that it is keyed the same way
            // findDepInProcessedResources looks artifacts up.
            depRsc.setId(MavenRepoQueryExecutor.constructRscKey(eObjArtifact));
            allDepResources.put(depRsc.getId(), depRsc);
        }

        // add resolved status
        boolean isResolved = !mvnDownloadUrl.startsWith("null");
        Attribute resolvedAttr = depRsc.addAttribute("resolved");
        resolvedAttr.setText("" + isResolved);
        resolvedAttr.setType("xsd:boolean");
        resolvedAttr.setMax(1);
        resolvedAttr.setMin(0);
        resolvedAttr.setReadonly(true);

        // Recursion happens after the resource is stored, so a repeat of the same key further down
        // returns early instead of descending again.
        processNextLevelDeps(depRsc, eObjArtifact, depRoot.getChildren(), allDepResources, knownTypes
            , ctx);
        return depRsc;
    }

    private void processNextLevelDeps(Resource parentResource, Artifact parentEObj, List<DependencyNode> nextLevelDeps, Map<String, Resource> allDepResources, Map<String, ArtifactType> knownTypes
        , RESTContext ctx) throws RESTException, URISyntaxException {
        if (nextLevelDeps == null || nextLevelDeps.size() == 0) return;
        for (DependencyNode dep: nextLevelDeps) {
            // This artifact's depends list becomes the candidate list for each child; a newly made
            // artifact offers none.
            Resource depRsc = constructDepResourceStruct(dep, parentEObj == null ? null : parentEObj.getDepends(), allDepResources, knownTypes
                , ctx);
            //now add reference to resource
            Reference refTemplate = parentResource.getFirstReference(RSC_ATTR_DEPENDS);
            Reference depRef = parentResource.addReference(RSC_ATTR_DEPENDS_IDS);
            // A dependency shared by several parents is one resource, but each parent gets its own
            // dependsIDs reference to it.
            depRef.setText(depRsc.getName());
            depRef.setHref(depRsc.getId());
            depRef.setCollectionHref(refTemplate.getCollectionHref());
            depRef.setEClass(refTemplate.getEClass());
            depRef.setMax(-1);
            depRef.setMin(0);
            depRef.setType(refTemplate.getType());
        }
    }

    private Resource findDepInProcessedResources(DependencyNode dep, Map<String, Resource> allRscs, RESTContext ctx) throws URISyntaxException {
        // The extension keeps the dot, e.g. ".jar"; computing the key calls findContainingRepos,
        // which may persist a repository even when the lookup then hits.
        String extension = dep.getArtifact().getDownloadUrl().substring(dep.getArtifact().getDownloadUrl().lastIndexOf("."));
        String depKey = MavenRepoQueryExecutor.constructRscKey(dep.getArtifact().getArtifactId(), dep.getArtifact().getGroupId(), dep.getArtifact().getVersion(), extension, findContainingRepos(dep, ctx));
        return allRscs.get(depKey);
    }

    /**
     * Returns repository containing this artifact
     * @param dep
     * @param ctx
     * @return
     * @throws URISyntaxException
     */
    private MavenRepository findContainingRepos(DependencyNode dep, RESTContext ctx) throws URISyntaxException {
        String downloadUrl = dep.getArtifact().getDownloadUrl();
        MavenRepository repo = null;
        if (downloadUrl != null) {
            //first try existing repos
            for (URI reposUri: urlToReposMap.keySet()) {
                // Prefix match against every known repository URL; if several match, the last one
                // seen in the map's iteration order is kept.
                if (downloadUrl.startsWith(reposUri.toString())) {
                    repo = urlToReposMap.get(reposUri);
                }
            }
            if (repo == null) {
                //no repo, create one?
                boolean passed = false;
                String groupId = dep.getArtifact().getGroupId();
                String groupUrlPart = groupId.replace(".", "/");
                String[] repoUrls = downloadUrl.split(groupUrlPart);
                if (repoUrls.length > 0) {
                    String repoUrl = repoUrls[0];
                    if (repoUrl != null) {
                        SecurityContext securityCtx = RepositoryRESTAdapter.getSecurityContext(ctx);
                        // switch to write transaction
                        restProvider.getRepository().endRead(true);
                        restProvider.getRepository().startWrite(RepositoryRESTAdapter.getTransactionData(securityCtx));
                        try {
                            repo = SOA_NetworkFactory.eINSTANCE.createMavenRepository();
                            repo.setUrl(new URI(repoUrl));
                            repo.setName(repo.getUrl().getHost() + " Repository");
                            repo.setId(repo.getUrl().getHost());
                            restProvider.getRepository().persist(repo);
                            // Registering the new URL lets later dependencies from the same
                            // repository match by prefix without persisting again.
                            this.urlToReposMap.put(repo.getUrl(), repo);
                            passed = true;
                        } catch (IOException ioe) {
                            LOG.warning("Error persisting maven repository with url: " + repoUrl);
                            // On a failed persist the artifact is treated as having no repository.
                            repo = null;
                        } finally {
                            // switch back to read.
                            restProvider.getRepository().endWrite(passed);
                            restProvider.getRepository().startRead(RepositoryRESTAdapter.getTransactionData(securityCtx));
                        }
                    }
                }
            }
        }
        return repo;
    }

    /**
     * Construct query to find exact match of the artifact
     * @param mvnVersion
     * @param mvnArtifactId
     * @param mvnGroupId
     * @param foundIn
     * @return
     */
    private Expression constructQueryExpression(String mvnVersion, String mvnArtifactId, String mvnGroupId, MavenRepository foundIn) {
        // query construct
        Expression expr = new And(
                new Object[] { new Equals(new Object[] { "name", mvnArtifactId }),
                               new Equals(new Object[] { "namespace", mvnGroupId }),
                               new Equals(new Object[] { "version", mvnVersion })
                });
        // With a known repository the match must also share its guid; otherwise an artifact from
        // any repository matches.
        if (foundIn != null) {
            expr = new And(
                        new Object[] { expr,
                                       new Equals(new Object[] { "foundIn.guid", foundIn.getGuid() })
            });
        }
        return expr;
    }
}
