/*
 * Translates an object's EMF structural features to and from REST resource entries.
 * addFeatureToResource branches on attribute versus reference, on multiplicity and on containment.
 * It writes one entry per value, or one null entry for an empty list so the feature still appears.
 * A single contained object is expanded in place by running each feature of the reference type
 * through the provider's registered handler, or through this one. getFeatureChanges goes the other
 * way: it reads attribute texts or reference links from the incoming resource, turns them into
 * model values, and hands old and new values to the inherited change methods.
 */
package com.gallerel.repository.rest.rt.repo;

import com.gallerel.repository.rest.RESTContext;
import com.gallerel.repository.rest.RESTException;
import com.gallerel.repository.rest.resource.Attribute;
import com.gallerel.repository.rest.resource.Reference;
import com.gallerel.repository.rest.resource.Resource;
import com.gallerel.repository.rest.rt.server.RESTProvider;
import com.gallerel.repository.util.i18n.Message;

import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EObjectEList;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Handles an EFeature in all its glory.
 *
 */
public class DefaultEFeatureHandler extends
    AbstractEFeatureHandler {

    /**
     * Constructor.
     * 
     * @param provider
     *            the REST provider
     */
    public DefaultEFeatureHandler(RESTProvider provider) {
        super(provider);
    }

    /** {@inheritDoc} */
    public void addFeatureToResource(String qualName, EStructuralFeature feature,
        EObject eobject, Resource resource) throws RESTException {

        // Attributes and references each take their own branch; any other kind of feature is
        // reported to the provider as an internal error.
        if (feature instanceof EAttribute) {
            if (feature.isMany()) {
                // Each element of a many-valued attribute becomes its own entry under qualName, so
                // a list of three strings gives three entries. An empty list gives one entry with
                // a null value, which getFeatureChanges later reads back as empty.
                EList elist = (EList)eobject.eGet(feature);
                if (elist.size() == 0) {
                    addAttributeToResource(qualName, (EAttribute) feature, 
                                            null, resource);
                } else {
                    for (Object o : elist) {
                        addAttributeToResource(qualName, (EAttribute) feature, 
                                           o, resource);
                    }
                }
            } else {
                // For a single-valued attribute, a null owner gives a null value instead of a
                // lookup.
                Object value = eobject == null ? null : eobject.eGet(feature);
                addAttributeToResource(qualName, (EAttribute) feature, 
                                       value, resource);
            }
        } else if (feature instanceof EReference) {
            EReference ref = (EReference)feature;
            // Many-valued containment goes to the inherited addSubReferenceToResource, while a
            // single contained object is inlined below.
            if (ref.isContainment()) {
                if (ref.isMany()) {
                    addSubReferenceToResource(qualName, eobject, ref, resource);
                } else {
                    // Nothing is written when there is no owner or when the single containment
                    // reference is unset.
                    if (eobject == null || !eobject.eIsSet(ref)) {
                        return;
                    }
                    EObject eo = (EObject)eobject.eGet(ref);
                    addContainedReferenceToResource(ref, eo, resource);
                }
            } else {
                if (ref.isMany()) {
                    // The reference list is copied into a BasicEList so that iter.remove below
                    // drops objects flagged by RestEMFUtil.isInternal from the copy only, not from
                    // the model's own list.
                    EList<EObject> elist = new 
                        BasicEList((EList)eobject.eGet(ref));
                    Iterator<EObject> iter = elist.iterator();
                    while (iter.hasNext()) {
                        EObject eo = iter.next();
                        // A proxy is resolved against the owning object before the isInternal
                        // check, so the check sees the real target.
                        if (eo.eIsProxy()) {
                            eo = EcoreUtil.resolve(eo, eobject);
                        }
                        if (RestEMFUtil.isInternal(eo)) {
                            iter.remove();
                        } else {
                            
                            addReferenceToResource(ref, 
                                    eo, 
                                    ref.getLowerBound(),
                                    ref.getUpperBound(), 
                                    resource);
                            
                        }
                    }
                    // When the list was empty or every target was flagged internal, one null
                    // reference is still added, so the feature appears with its lower and upper
                    // bounds.
                    if (elist.size() == 0) {
                        addReferenceToResource(ref, 
                                null, 
                                ref.getLowerBound(),
                                ref.getUpperBound(), 
                                resource);
                    }
                } else {
                    // For a single non-containment reference, a null owner gives null, and a
                    // target flagged by isInternal is also written as null. Either way the
                    // reference entry and its bounds are still written.
                    EObject eo = eobject == null ? null : 
                        (EObject)eobject.eGet(ref);
                    if (eo != null && eo.eIsProxy()) {
                        eo = EcoreUtil.resolve(eo, eobject);
                    }
                    addReferenceToResource(ref, 
                            RestEMFUtil.isInternal(eo) ? null : eo, 
                            ref.getLowerBound(),
                            ref.getUpperBound(), 
                            resource);
                }
            }
                
        } else {
            restProvider.internalError("only attributes and references are supported");
        }
    }

    /**
     * Inlines one contained object by handling each feature declared directly on the reference's
     * type. getEStructuralFeatures leaves out inherited features, and the runtime class of eobject
     * is not consulted. Excluded qualified names are skipped, and a handler registered for a name
     * takes precedence over this class.
     */
    private void addContainedReferenceToResource(EReference ref, EObject eobject, Resource resource) throws RESTException {
        EClass refClass = ref.getEReferenceType();
        for (EStructuralFeature feature : refClass.getEStructuralFeatures()) {
            String qualName = RestEMFUtil.getQualifiedName(feature);
            if (restProvider.isFeatureExcluded(qualName)) {
                continue;
            }
            EFeatureHandler handler = restProvider.getEFeatureHandler(qualName);
            if (handler == null) {
                handler = this;
            }        
            handler.addFeatureToResource(qualName, feature, eobject, resource);
        }
        
    }

    /** {@inheritDoc} */
    public void getFeatureChanges(RESTContext ctx, String qualName, 
        EStructuralFeature feature, EObject eobject, Resource resource)
        throws RESTException {

        if (feature instanceof EAttribute) {
            EAttribute eAtt = (EAttribute)feature;
            if (eAtt.isMany()) {
                List<Attribute> atts = resource.getAttributes(eAtt.getName());
                EList elist = (EList)eobject.eGet(eAtt);
                if (elist == null) {
                    restProvider.internalError("null list for attribute " + eAtt.getName());
                }
                EList newList = new BasicEList();
                // A single attribute with null text is the placeholder that addFeatureToResource
                // writes for an empty list, so it is treated as no values.
                if (atts.size() == 1 && atts.get(0).getText() == null) {
                    atts.clear();
                }
                // When both the request and the model hold no values, there is nothing to compare.
                if (atts.size() == 0 && elist.size() == 0) {
                    return;
                }
                for (Attribute att : atts) {
                    // Each attribute text is converted by getObject to the attribute's data type,
                    // keeping the order of the resource.
                    newList.add(getObject(att, eAtt.getEAttributeType()));
                }
                getAttributeListChanges(ctx, eAtt, eobject, newList, elist);
            } else {
                getAttributeChanges(ctx, eAtt, eobject, resource);
            }
        } else if (feature instanceof EReference) {
            EReference eRef = (EReference)feature;
            // Containment references are not read from the request at all.
            if (eRef.isContainment()) {
                LOG.fine("containment reference; ignoring");
                return;
            }
            
            List<Reference> refs = resource.getReferences(feature.getName());
            if (eRef.isMany()) {
                EObjectEList<EObject> elist = (EObjectEList)eobject.eGet(eRef);
                if (elist == null) {
                    restProvider.internalError("null list for reference " + eRef.getName());
                }
                EList<EObject> newList = new BasicEList<EObject>();
                // A lone reference without an href is the empty-list placeholder, treated the same
                // way as the attribute case above.
                if (refs.size() == 1 && refs.get(0).getHref() == null) {
                    refs.clear();
                }
                if (refs.size() == 0 && elist.size() == 0) {
                    return;
                }
                for (Reference ref : refs) {
                    // Links that getReferencedObject resolves to null are left out of the new list
                    // instead of failing the request.
                    EObject o = getReferencedObject(ref, ctx);
                    if (o != null) {
                        newList.add(o);
                    }
                }
                getReferenceListChanges(ctx, eRef, eobject, newList, elist);
            } else {
                // A single-valued reference accepts at most one link; two or more are rejected as
                // BAD_REQUEST with the TOO_MANY_REFS message.
                if (refs.size() > 1) {
                    throw 
                        new RESTException(RESTException.BAD_REQUEST,
                            new Message(BUNDLE, "TOO_MANY_REFS", 
                                new Object[] {eRef.getName()}));
                }
                // No link at all clears the reference by passing null as the new value.
                if (refs.size() == 0) {
                    getReferenceChanges(ctx, eRef, eobject, null);
                } else {
                    EObject oldValue = (EObject)eobject.eGet(eRef);
                    EObject newValue = getReferencedObject(refs.get(0), ctx);
                    // This is an identity comparison: a change is recorded only when the resolved
                    // object is a different instance from the current value.
                    if (oldValue != newValue) {
                        getReferenceChanges(ctx, eRef, eobject, newValue);
                    }
                }
            }
        } else {
            restProvider.internalError("only attributes and references supported");
        }
    }
}
