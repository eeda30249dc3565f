package com.gallerel.repository.rest.rt.repo;

import com.gallerel.repository.rest.RESTException;
import com.gallerel.repository.rest.resource.Resource;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 *
 * This handler forces the containment reference to be treated
 * as a sub-reference.
 *
 */
public class ObjectControlHandler extends DefaultEFeatureHandler {

    /**
     * @param rest the REST adapter
     */
    public ObjectControlHandler(RepositoryRESTAdapter rest) {
        super(rest);
        
    }
    
    /** {@inheritDoc} */
    @Override
    public void addFeatureToResource(String qualName, EStructuralFeature feature, 
                                        EObject eobject, Resource resource) throws RESTException {

        // Every feature routed here becomes a sub-reference rather than inline content; a feature
        // that is not an EReference fails this cast.
        addSubReferenceToResource(qualName, eobject, (EReference)feature, resource);
    }

}
