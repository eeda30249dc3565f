package com.gallerel.repository.rest.rt.repo;

import com.gallerel.repository.rest.RESTContext;
import com.gallerel.repository.rest.RESTException;
import com.gallerel.repository.rest.resource.Resource;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * An EMF EStructuralFeature handler.
 *
 */
public interface EFeatureHandler {
    
    /**
     * Add the contents of the feature to the resource
     * @param qualName the rest name for the feature
     * @param feature the structural feature to be handled
     * @param eobject the EObject
     * @param resource the resource to which to add the value
     */
    void addFeatureToResource(String qualName, EStructuralFeature feature, 
        EObject eobject, Resource resource) throws RESTException;

    /**
     * Pull in changes to structured features.
     * @param ctx the request context
     * @param qualName the rest name for the feature
     * @param feature structural feature which may have changed
     * @param eobject which contains the structural feature
     * @param resource the resource from which to get changed values
     */
    void getFeatureChanges(RESTContext ctx, String qualName, EStructuralFeature feature, 
        EObject eobject, Resource resource) throws RESTException;
    
    /**
     * newList holds the wanted values and oldList the current ones. Callers pass the model's list
     * as oldList, or an empty list when only adding.
     */
    void getReferenceListChanges(RESTContext ctx,  EReference ref, 
        EObject eobject, EList<EObject> newList, EList<EObject> oldList) throws RESTException;

}
