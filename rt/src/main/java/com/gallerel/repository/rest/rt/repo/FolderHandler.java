/*
 * Extends the default folder handling with a virtual "allContent" reference that is not a model
 * feature. Every folder resource gets a link to it, with a size equal to the number of children
 * plus content entries. Requests for that reference name are answered with the folder's children
 * followed by its content, under a collection title made from the folder name. getContainedClass
 * and getContainedObjects match that one name and pass every other name to the superclass.
 */
package com.gallerel.repository.rest.rt.repo;

import com.gallerel.repository.rest.RESTContext;
import com.gallerel.repository.rest.RESTException;
import com.gallerel.repository.rest.repo.EClassHandler;
import com.gallerel.repository.rest.resource.Reference;
import com.gallerel.repository.rest.resource.Resource;
import com.gallerel.repository.rest.rt.server.RESTProvider;
import com.gallerel.soa.model.Folder;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/**
 * Intercepts all requests for folders.
 * This class adds a virtual reference allowing you to see
 * all children and all contents of this folder.
 *
 */
public class FolderHandler extends DefaultEClassHandler
    implements EClassHandler {
    
    /**
     * This name is written into the link and matched again when the reference is requested.
     */
    public static final String ALL_CONTENT_FEATURE = "allContent";

    /**
     * Constructor.
     */
    public FolderHandler(RESTProvider restProvider) {
        super(restProvider);
    }
    
    /** {@inheritDoc} */
    @Override
    public void addObjectToResource(RESTContext ctx, EObject eobject,
        Resource resource) 
        throws RESTException {
        
        super.addObjectToResource(ctx, eobject, resource);
        // The cast requires the handled object to be a Folder; any other type fails here with a
        // ClassCastException.
        Folder folder = (Folder)eobject;
        addAllContentReference(folder, resource);
    }
    
    /** {@inheritDoc} */
    @Override
    public EClass getContainedClass(RESTContext ctx, EObject eobject, String refName)
        throws RESTException {
        if (ALL_CONTENT_FEATURE.equals(refName)) {
            // For the virtual reference, the reported contained class is the folder's own EClass.
            return eobject.eClass();
        } else {
            return super.getContainedClass(ctx, eobject, refName);
        }
    }


    /** {@inheritDoc} */
    @Override
    public EList getContainedObjects(RESTContext ctx, EObject eobject, String refName)
        throws RESTException {
        if (ALL_CONTENT_FEATURE.equals(refName)) {
            Folder folder = (Folder)eobject;
            // The collection title is "Folder " plus the folder name, for example "Folder docs".
            ctx.setCollectionTitle("Folder " + folder.getName());
            return getAllContents(ctx, folder);
        } else {
            return super.getContainedObjects(ctx, eobject, refName);
        }
    }


    /**
     * The link is unbounded (min 0, max -1) and typed as an Atom feed. Its size is counted when
     * written, so 2 children and 3 content items give 5. The href has the form folders/<resource
     * id>;allContent.
     */
    private void addAllContentReference(Folder folder, Resource resource)
        throws RESTException {
        EList children = folder.getChildren();
        EList content = folder.getContent();
        Reference reference = resource.addReference(ALL_CONTENT_FEATURE);
        reference.setMin(0);
        reference.setMax(-1);
        reference.setSize(children.size() + content.size());
        reference.setType("application/atom+xml; type=feed");
        String id = RestEMFUtil.getResourceId(folder);
        reference.setHref("folders/" + id + ";" +
            ALL_CONTENT_FEATURE);
    }

    /**
     * Builds a new list with children first and then content, so changes to the returned list do
     * not touch the folder's own lists.
     */
    private EList getAllContents(RESTContext ctx, Folder folder) {
        EList elist = new BasicEList();
        elist.addAll(folder.getChildren());
        elist.addAll(folder.getContent());
        return elist;    
    }

}
