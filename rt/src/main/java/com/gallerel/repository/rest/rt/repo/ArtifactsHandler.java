package com.gallerel.repository.rest.rt.repo;

import com.gallerel.repository.rest.RESTContext;
import com.gallerel.repository.rest.RESTException;
import com.gallerel.repository.rest.resource.Attribute;
import com.gallerel.repository.rest.resource.Reference;
import com.gallerel.repository.rest.resource.Resource;
import com.gallerel.repository.rest.resource.ResourceFactory;
import com.gallerel.repository.rest.resource.ResourceFactoryImpl;
import com.gallerel.repository.rest.rt.media.MediaStore;
import com.gallerel.repository.rest.rt.server.RESTProvider;
import com.gallerel.soa.model.Artifact;
import com.gallerel.soa.model.SOA_NetworkFactory;
import com.gallerel.soa.repository.EMFUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EObject;

/**
 * Media-backed artifacts are created with external=false and their bytes go through MediaStore.
 * Artifacts created from Atom entries are marked external=true.
 */
public class ArtifactsHandler extends DefaultEClassHandler {

    private static final String UNKNOWN_FILENAME = "unknown";
    private static final String[] ACCEPTS = new String[] {"application/atom+xml","*/*"};
    private static final SOA_NetworkFactory FACTORY = SOA_NetworkFactory.eINSTANCE;
    private static ResourceFactory resourceFactory = new ResourceFactoryImpl();

    MediaStore mediaStore = MediaStore.getInstance();

    public ArtifactsHandler(RESTProvider provider) {
        super(provider);
    }

    @Override
    public String[] getAccepts() {
        return ACCEPTS;
    }

    @Override
    public void getMedia(RESTContext ctx, EObject eobject) throws RESTException {
        ctx.setContentType("application/octet-stream");
        ctx.setInputStream(mediaStore.getInputStream(ctx, eobject));
    }

    @Override
    public EObject updateMedia(RESTContext ctx, EObject eobject) throws RESTException {
        //ignore return type
        mediaStore.updateMedia(ctx, eobject);
        return eobject;
    }

    @Override
    public void deleteObject(RESTContext ctx, EObject eobject) throws RESTException {
        // The model object is deleted before its media, so if the super call throws, the stored
        // media is kept.
        super.deleteObject(ctx, eobject);
        mediaStore.deleteMedia(ctx, eobject);
    }

    protected Attribute makeReadonly(Resource resource, String name) {
        Attribute att = resource.getFirstAttribute(name);
        if (att == null) {
            return null;
        }
        return att.setReadonly(true);
    }

    @Override
    public void addObjectToResource(RESTContext ctx, EObject eobject, Resource resource) throws RESTException {
        super.addObjectToResource(ctx, eobject, resource);
        Artifact art = (Artifact) eobject;
        // Only non-external artifacts get media properties. The "uri" attribute is made read-only
        // and replaced by the media store URI only when both the attribute and that URI exist.
        if (!art.isExternal()) {
            Attribute att = makeReadonly(resource, "uri");
            String uri = mediaStore.getResourceUri(ctx, art);
            if (uri != null && att != null) {
                resource.setProperty("MediaContentType", "application/octet-stream");
                resource.setProperty("MediaUri", uri);
                att.setText(uri);
            }
        }
    }

    @Override
    public EObject createObjectWithMedia(RESTContext ctx, EFactory efactory, EClass eclass) throws RESTException {
        try {
            Artifact art = FACTORY.createArtifact();
            // The artifact is persisted before its name and media are set. Any failure here,
            // including from addMedia, is rethrown as an internal server error.
            ctx.getRepo().persist(art);
            String name = ctx.getSlug();
            // A missing or empty slug falls back to "unknown", so both name and file name are
            // always non-empty.
            if (name == null || "".equals(name)) {
                name = UNKNOWN_FILENAME;
            }
            art.setName(name);
            art.setFileName(name);
            art.setExternal(false);

            mediaStore.addMedia(ctx, art);
            return art;
        } catch (Exception e) {
            throw new RESTException(RESTException.INTERNAL_SERVER_ERROR, e);
        }
    }

    @Override
    public EObject createObject(RESTContext ctx, EFactory efactory, EClass eclass, String name, Resource resource, boolean persist) throws RESTException {
        // The resource is withheld from super and applied below, after the external flag is set.
        Artifact art = (Artifact) super.createObject(ctx, efactory, eclass, name, null, persist);
        art.setExternal(true);
        if (resource != null) {
            getObjectChanges(ctx, art, resource);
        }
        //remove version # from filename
        removeVersionFromFileName(art);
        return art;
    }

    @Override
    public Collection<? extends EObject> createObjects(RESTContext ctx, EFactory efactory, EClass eclass, Collection<Resource> resources, boolean persist) throws RESTException {

       // Sanity Check
       if (resources == null || resources.size() <= 0) {
           return Collections.emptyList();
       }

       // ArtifactResourceId -> Persisted Artifact Map
       Map<String, Artifact> persistedArtifactByRscId = new HashMap<String, Artifact>();
       // ArtifactResourceId -> Request Resource Map
       Map<String, Resource> requestRscsById = new HashMap<String, Resource>();
       // With duplicate ids the map keeps the last resource, and at most one artifact is created
       // per id.
       for (Resource rsc : resources) {
           requestRscsById.put(rsc.getId(), rsc);
       }

       // Create Resource Creation Context
       RecursionCtx rc = new RecursionCtx(ctx, eclass, efactory, persist);
       // Recursive Call for Each Resource
       Collection<String> empty = Collections.emptyList();
       // The shared map makes each id processed once, whether it is reached directly or through a
       // dependency. The result follows HashMap order, not request order.
       for (Resource rsc : resources) {
           doCreateArtifactTree(rsc, requestRscsById, persistedArtifactByRscId, empty, rc);
       }

       // Return
       return persistedArtifactByRscId.values();
    }

    /**
     * Recursive Artifact Creation and Population
     * @param targetRsc Current Resource
     * @param requestRscsById Container of All Requested Resource
     * @param persistedArtifactByRscId Current Artifact Creation Status
     * @param depIdsPath Ids of the resources on the current dependency path
     * @param rc Creation Context
     * @throws RESTException
     */
    private void doCreateArtifactTree(Resource targetRsc, Map<String, Resource> requestRscsById, Map<String, Artifact> persistedArtifactByRscId, Collection<String> depIdsPath, RecursionCtx rc)
            throws RESTException {

        // Sanity Check: skip unknown, already processed or looping resources
        String targetrscId = targetRsc.getId();
        // Skips ids not in the payload, ids already created, and ids on the current dependency
        // path. For a cycle A->B->A, the inner A call returns, so B gets no depends reference to
        // A, because A is not yet in the created map.
        if(requestRscsById.get(targetrscId) == null || persistedArtifactByRscId.get(targetrscId) != null || depIdsPath.contains(targetrscId))
            return;

        // Create Resource's Artifact Instance
        Artifact artifactEObj = null;

        // Get dependsIDs on current resource and recurse for each entry
        for (Reference dependsIdRef : targetRsc.getReferences(ArtifactResolveExecutor.RSC_ATTR_DEPENDS_IDS)) {
            // Depends references are added to targetRsc here, before getObjectChanges applies it
            // to the artifact, so they become part of that update.
            String id = dependsIdRef.getHref();
            // If the other resource is in the payload
            if(requestRscsById.get(id) != null){
                // Recurse into the other Artifact
                Collection<String> incrementedDepIdsPath = new ArrayList<String>();
                // Each branch gets its own copy of the path. Only ancestors count as a cycle, not
                // siblings already visited.
                incrementedDepIdsPath.addAll(depIdsPath);//We are going to other side, add ourself in depended on id path
                incrementedDepIdsPath.add(targetrscId);
                doCreateArtifactTree(requestRscsById.get(id), requestRscsById, persistedArtifactByRscId, incrementedDepIdsPath, rc);
                // Add dep to cur artifact from the recursion ( Depended on Artifact )
                addDepRefToArtifactResource(targetRsc, persistedArtifactByRscId.get(id));
            }
            // If the other resource is NOT in the payload
            else{
                // Check DB for existing depended on artifact
                String eid = RestEMFUtil.getObjectID(rc.getEclass(), id);
                // A dependency outside the payload is linked only if it already exists in the
                // repository. Otherwise it is silently dropped.
                URI uri = EMFUtil.getProxyURI(rc.getEclass(), eid);
                // If depended on artifact is in the database we can add to current candidate
                if(restProvider.getRepository().getEObject(uri, true) != null){
                    addDepRefToArtifactResource(targetRsc, id);
                }
            }
        }

        // if target rsc has a guid then we want the underlying persisted eobj if it exists
        if (targetRsc.getFirstAttribute("guid") != null
                && targetRsc.getFirstAttribute("guid").getText() != null
                && targetRsc.getFirstAttribute("guid").getText().trim().length() > 0) {
            // A non-blank guid means the existing artifact is reused. Any lookup failure is
            // swallowed and a new artifact is created instead.
            try {
                String eid = RestEMFUtil.getObjectID(rc.getEclass(), targetrscId);
                URI uri = EMFUtil.getProxyURI(rc.getEclass(), eid);
                artifactEObj = (Artifact)restProvider.getRepository().getEObject(uri, true);
            } catch(Exception e) {
                // ignore
            }
        }


        // This goes through this class's createObject, so the new artifact is marked external.
        if (artifactEObj == null) {
            // Store and Initialize Name
            Attribute nameAtt = targetRsc.getFirstAttribute("name");
            String name = nameAtt == null ? null : nameAtt.getText();
            // Publish
            artifactEObj = (Artifact) createObject(rc.getCtx(), rc.getEfactory(), rc.getEclass(), name, null, rc.isPersist());
        }

        // Update with current published resource
        getObjectChanges(rc.getCtx(), artifactEObj, targetRsc);

        // Remove version #
        removeVersionFromFileName(artifactEObj);

        // Add to Currently Processed Cache
        persistedArtifactByRscId.put(targetrscId, artifactEObj);
    }

    /**
     * Add depended on Artifact Model to target current resource's artifact as relationship
     * @param artifactRsc
     * @param  childArtifact
     * @throws RESTException
     */
    private void addDepRefToArtifactResource(Resource artifactRsc, Artifact  childArtifact) throws RESTException {
        if(artifactRsc == null || childArtifact == null)
            return;
        // The reference is built from the child artifact's resource id.
        addDepRefToArtifactResource(artifactRsc, RestEMFUtil.getResourceId(childArtifact));
    }

    /**
     * Add depended on Artifact Model to target current artifact resource as relationship by URL
     * @param artifactRsc
     * @param depId
     */
    private void addDepRefToArtifactResource(Resource artifactRsc, String depId) {
        // Blank ids never produce a reference.
        if(artifactRsc==null || depId==null|| depId.trim().length()==0){
            return;
        }

        // Sanity Check - Reference List Traverse if Existed
        for (Reference ref : artifactRsc.getReferences("depends")) {
            // If existed
            if (ref.getHref() != null && ref.getHref().equals("artifacts/" + depId)) {
                // An identical "artifacts/<id>" href is already present, so nothing is added.
                return;
            }
        }

        // Reference List Refresh - Sanitizing Trash from Previous calls
        // a single empty placeholder tag may be present;
        //if no href then we are good otherwise not
        if (artifactRsc.getReferences("depends").size() == 1
                && (artifactRsc.getFirstReference("depends").getHref() == null
                        || artifactRsc.getFirstReference("depends").getHref().trim().length() == 0))
        {
            // A single depends reference with a blank href is a placeholder. It is removed so it
            // does not sit beside the real reference. It is removed only when it is the only one.
            artifactRsc.getReferences("depends").remove(0);
        }

        // Depends On - Create reference for depended on eobj to artifactrsc
        Reference depends = resourceFactory.createReference("depends");
        depends.setMin(0);
        depends.setMax(-1);
        depends.setSize(-1);
        depends.setType("application/atom+xml; type=entry");
        depends.setHref("artifacts/" + depId);
        artifactRsc.addReference(depends);
    }

    /**
     * Remove version from artifact file name
     * @param art
     */
    private void removeVersionFromFileName(Artifact art) {
        if(art.getFileName() != null && art.getVersion() !=null){
            // Every occurrence of "-<version>" is removed. For example, file name "lib-1.2.jar"
            // with version "1.2" becomes "lib.jar".
            art.setFileName(art.getFileName().replace("-" +art.getVersion(), ""));
        }
    }

    /**
     * Context Container Class for Recursive Artifact Create/Populate Calls
     *
     */
    private class RecursionCtx{

        private RESTContext ctx;
        private EFactory efactory;
        private EClass eclass;
        private boolean persist;

        /**
         * Note the argument order: eclass comes before efactory, unlike the handler methods.
         */
        public RecursionCtx(RESTContext ctx, EClass eclass, EFactory efactory, boolean persist) {
            this.ctx = ctx;
            this.eclass = eclass;
            this.efactory = efactory;
            this.persist = persist;
        }

        protected RESTContext getCtx() {
            return ctx;
        }

        protected EFactory getEfactory() {
            return efactory;
        }

        protected EClass getEclass() {
            return eclass;
        }

        protected boolean isPersist() {
            return persist;
        }

    }

}
