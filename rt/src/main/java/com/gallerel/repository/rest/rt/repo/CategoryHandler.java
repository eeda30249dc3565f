package com.gallerel.repository.rest.rt.repo;

import com.gallerel.repository.rest.RESTContext;
import com.gallerel.repository.rest.RESTException;
import com.gallerel.repository.rest.repo.EClassHandler;
import com.gallerel.repository.rest.resource.Reference;
import com.gallerel.repository.rest.resource.Resource;
import com.gallerel.repository.rest.rt.server.RESTProvider;
import com.gallerel.soa.model.Category;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/**
 * Category-specific handler that adds the subcollection for the 
 * list of artifacts in the category.
 *
 */
public class CategoryHandler 
    extends DefaultEClassHandler
    implements EClassHandler
{
    /** Name of feature for subcollection feed */
    public static final String SUBCOLLECTION_CONTENT_FEATURE = "categoryContent";

    /**
     * Constructor.
     * @param provider 
     */
    public CategoryHandler(RESTProvider provider)
    {
        super(provider);
    }

    /**
     * This implementation adds a reference for the category content
     * feed.
     */
    @Override
    public void addObjectToResource(RESTContext ctx, EObject eobject,
                                    Resource resource)
        throws RESTException
    {
        super.addObjectToResource(ctx, eobject, resource);

        // Adds a feed link "categories/<id>;categoryContent" whose size is the current number of
        // artifacts in the category.
        Reference reference = resource.addReference(SUBCOLLECTION_CONTENT_FEATURE);
        reference.setMin(0);
        reference.setMax(-1);
        reference.setSize(((Category)eobject).getContent().size());
        reference.setType("application/atom+xml; type=feed");

        String id = RestEMFUtil.getResourceId(eobject);
        reference.setHref(
                "categories/" 
                + id 
                + ";" 
                + SUBCOLLECTION_CONTENT_FEATURE);
    }

    /**
     * This implementation determines if the category content feed is being
     * queried here.
     * @throws RESTException 
     */
    @Override
    public EClass getContainedClass(RESTContext ctx, EObject eobject,
            String refName) throws RESTException
    {

        // The subcollection name maps to the model's "content" feature. Any other name is passed
        // to super unchanged.
        if (SUBCOLLECTION_CONTENT_FEATURE.equals(refName))
        {
            return super.getContainedClass(ctx, eobject, "content");
        }

        // Handles case for classes that contain nested
        // objects.
        return super.getContainedClass(ctx, eobject, refName);
    }

    /**
     * This implementation retrieves the list of artifact
     * objects for the category containment feed.
     */
    @SuppressWarnings("unchecked")
    @Override
    public EList getContainedObjects(RESTContext ctx, EObject eobject, String refName)
            throws RESTException
    {
        if (SUBCOLLECTION_CONTENT_FEATURE.equals(refName))
        {
            Category category = (Category)eobject;
            // The collection title is set only for the category content feed. Other references
            // keep whatever super sets.
            ctx.setCollectionTitle("Category " + category.getName());
            return category.getContent();
        }

        return super.getContainedObjects(ctx, eobject, refName);
    }

}
