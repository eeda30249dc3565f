/*
 * Maps an EObject's EMF attributes and references onto a REST Resource for output, and applies
 * values from an incoming Resource back onto the EObject. Every helper reads its per-name settings
 * from the bound RESTProvider: hidden and readonly flags, XSD types, whether a class can be
 * referenced, collection hrefs, EClass lookup by collection name, and the repository. Outgoing
 * links take the form collectionHref/id for single entries and collectionHref/id;refName for
 * feeds. getReferencedObject parses the two-segment form back into a loaded object. Both
 * list-change methods diff the new list against the old one, then add to the live feature list
 * before removing from it.
 */
package com.gallerel.repository.rest.rt.repo;

import com.gallerel.repository.rest.RESTContext;
import com.gallerel.repository.rest.RESTException;
import com.gallerel.repository.rest.resource.Attribute;
import com.gallerel.repository.rest.resource.Reference;
import com.gallerel.repository.rest.resource.Resource;
import com.gallerel.repository.rest.rt.osgi.MessageBundle;
import com.gallerel.repository.rest.rt.server.RESTProvider;
import com.gallerel.repository.util.i18n.Message;
import com.gallerel.soa.model.repository.IPersistableObject;
import com.gallerel.soa.repository.EMFUtil;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Generic handler for a EFeature 
 */
public abstract class AbstractEFeatureHandler implements EFeatureHandler {

    protected static final Logger LOG =
        Logger.getLogger(AbstractEFeatureHandler.class.getName());

    /**
     * {@link MessageBundle}. Common format strings for exceptions thrown
     * by this class are stored here. All exceptions should use the same
     * formats below to present a coherent set of exceptions to the user.
     */
    protected static final ResourceBundle BUNDLE =
        MessageBundle.getInstance();
    
    
    /**
     * This RESTProvider instance
     */
    protected RESTProvider restProvider;

    /**
     * Constructor binds this object to its RESTProvider
     */
    public AbstractEFeatureHandler(RESTProvider provider) {
        // All helpers below read settings and the repository through this provider, so they rely
        // on it being set here.
        restProvider = provider;
    }

    /**
     * Utility method to add attribute's value to the Resource
     */
    protected void addAttributeToResource(String qualName, EAttribute att, Object value, Resource resource)
            throws RESTException {
        // Bounds are copied directly from the EAttribute, so a many-valued attribute carries EMF's
        // -1 for an unbounded upper bound.
        Attribute resourceAtt = resource.addAttribute(att.getName());
        resourceAtt.setMin(att.getLowerBound());
        resourceAtt.setMax(att.getUpperBound());
        
        // The hidden and readonly lookups use the qualified name passed in, not the bare attribute
        // name. A hidden attribute still gets its name, bounds and type below, but never its
        // value.
        boolean isHidden = restProvider.isHidden(qualName);
        if (isHidden) {
            resourceAtt.setHidden(true);
        }
        
        boolean isReadonly = restProvider.isReadonly(qualName);
        if (isReadonly) {
            resourceAtt.setReadonly(true);
        }
        
        resourceAtt.setType(restProvider.getXsdType(att));
        if (value != null && !isHidden) {
            EDataType type = att.getEAttributeType();
            // Timestamp values are stored as objects. Every other type is converted to text by its
            // EDataType, so an EInt value 5 becomes "5".
            if (type.getInstanceClass().equals(Timestamp.class)) {
                resourceAtt.setObject(value);
            } else {
                resourceAtt.setText(EcoreUtil.convertToString(type, value));
            }
        }
    }

    /**
     * Utility method to add reference's href info to the Resource
     */
    protected void addReferenceToResource(EReference ref, EObject eobject, int min, int max, Resource resource)
            throws RESTException {
        // Without a target, the reference's declared type decides whether it can be referenced.
        // With a target, its runtime class decides, which may be a subclass with its own
        // collection.
        EClass eclass = null;
        if (eobject == null) {
            eclass = ref.getEReferenceType();
        } else {
            eclass = eobject.eClass();
        }
        String className = RestEMFUtil.getQualifiedClassName(eclass);
        if (restProvider.isReferenceable(className)) {
            Reference reference = resource.addReference(ref.getName());
            reference.setMin(min);
            reference.setMax(max);
            reference.setType("application/atom+xml; type=entry");
            // The EClass recorded is always the declared reference type, even when the target's
            // runtime class was used for the lookups.
            reference.setEClass(RestEMFUtil.getQualifiedClassName(ref.getEReferenceType()));
            String colHref = restProvider.getCollectionHref(className);
            // Containment references get no collection href, even when the provider has one for
            // the class.
            if ((colHref != null) && !ref.isContainment()) {
                reference.setCollectionHref(colHref);
            }
            // For a null target the entry carries only bounds, types and possibly the collection
            // href, with no href or text.
            if (eobject != null) {
                reference.setHref(getHref(eobject, colHref));
                reference.setText(RestEMFUtil.getResourceName(eobject));
            }
        } else {
            // When the class cannot be referenced, no Reference is added and the provider's
            // internalError is called instead.
            restProvider.internalError("reference " + RestEMFUtil.getQualifiedName(ref) +
                    " of class " + className + " is not referenceable");
        }
    }

    /**
     * Utility method to add link info to another Collection in the Resource
     */
    protected void addSubReferenceToResource(String qualName, EObject eobject, EReference ref, Resource resource)
    		throws RESTException {
        // Unlike addReferenceToResource, referenceability and the collection href come from the
        // owning object's class, not from the referenced type.
        EClass eclass = eobject.eClass();
        String qualClassName =  RestEMFUtil.getQualifiedClassName(eclass);
        if (restProvider.isReferenceable(qualClassName)) {
        	// Size counts the current targets. A many-valued reference holding 3 objects gives 3,
        	// and a single-valued one gives 1 if set and 0 otherwise.
        	int size = 0;
        	if (ref.isMany()) {
        		size = ((EList<?>) eobject.eGet(ref)).size();
        	} else {
        		size = eobject.eIsSet(ref) ? 1 : 0;
        	}
            Reference reference = resource.addReference(ref.getName());
            reference.setMin(ref.getLowerBound());
            reference.setMax(ref.getUpperBound());
            reference.setSize(size);
            reference.setType("application/atom+xml; type=feed");
            reference.setEClass(RestEMFUtil.getQualifiedClassName(ref.getEReferenceType()));
            String colHref = restProvider.getCollectionHref(qualClassName);
            // With collection href "items", resource id "42" and reference "parts", the link
            // becomes "items/42;parts".
            reference.setHref(getHref(eobject, colHref, ref.getName()));
        } else {
            restProvider.internalError("reference " +
            		RestEMFUtil.getQualifiedName(ref) +
                    " of class " + qualClassName + " is not referenceable");
        }
    }

    /**
     * Utility method to compare the attribute's value with the one in the Resource
     */
    protected void getAttributeChanges(RESTContext ctx, EAttribute att, EObject eobject, Resource resource ) {
        // Only the first Resource attribute with this name is read. If the Resource has none, the
        // object is left unchanged.
        Attribute resourceAtt = resource.getFirstAttribute(att.getName());
        if (resourceAtt != null) {
            Object newValue = getObject(resourceAtt, att.getEAttributeType());
            Object oldValue = eobject.eGet(att);
            // eSet runs only when the value differs. Null to null does nothing, while a non-null
            // old value with empty incoming text sets the attribute to null.
            if ((oldValue == null && newValue != null) ||
                    (oldValue != null && !oldValue.equals(newValue))) {
                eobject.eSet(att, newValue);
            }
        }
    }

    /**
     * Utility method to set the reference of eobject to newObject
     */
    protected void getReferenceChanges(RESTContext ctx, EReference ref, EObject eobject, EObject newObject) {
    	// The reference is set without comparing, and a null newObject sets it to null.
    	eobject.eSet(ref, newObject);
    }

    /**
     * Utility method to get attribute' string form as an object
     */
    protected Object getObject(Attribute att, EDataType type) {
        Object obj = null;
        // Null or empty text yields null instead of being parsed, so an empty value clears the
        // attribute.
        if (att.getText() != null && att.getText().length() != 0) {
            obj = EcoreUtil.createFromString(type, att.getText());
        }
        return obj;
    }

    /**
     * Generic utility method to get a new reference from a Reference
     */
    protected EObject getReferencedObject(Reference reference, RESTContext ctx) throws RESTException {
        // A reference without an href means no target, and null is returned instead of an error.
        String href = reference.getHref();
        if (href == null) {
            return null;
        }
        // The href must split into exactly two segments. "items/42" gives collection "items" and
        // id segment "42", while "items", "items/" and "a/b/c" are rejected as BAD_REQUEST.
        String[] parts = href.split("/");
        if (parts.length != 2) {
            throw new RESTException(RESTException.BAD_REQUEST, new Message(BUNDLE, "BAD_REFERENCE", new Object[] {reference.getHref()}));
        }
        // The first segment must name a collection the provider knows. Otherwise the request is
        // rejected before any repository access.
        EClass eclass = restProvider.getEClass(parts[0]);
        if (eclass == null) {
            throw new RESTException(RESTException.BAD_REQUEST, new Message(BUNDLE, "UNKNOWN_REFERENCE_COLLECTION", new Object[] {reference.getHref()}));
        }
        // The id segment is converted for the class, turned into a proxy URI and loaded on demand.
        // An href that parses but resolves to nothing is reported as a server error rather than a
        // bad request.
        String eid = RestEMFUtil.getObjectID(eclass, parts[1]);
        URI uri = EMFUtil.getProxyURI(eclass, eid);
        EObject eobject = restProvider.getRepository().getEObject(uri, true);
        if (eobject == null) {
            throw new RESTException(RESTException.INTERNAL_SERVER_ERROR, new Message(BUNDLE, "MISSING_OBJECT", new Object[] {reference.getHref()}));
        }
        return eobject;
    }

    /**
     * Generic utility method to get and perform any attribute changes
     */
    @SuppressWarnings("unchecked")
    public void getAttributeListChanges(RESTContext ctx, EAttribute att, EObject eobject, EList newList, EList oldList) {
        // The diff uses contains(), so only membership counts. With old [a,b] and new [b,c], c is
        // added and a removed, while old [a,b] and new [b,a] changes nothing.
        EList addList = new BasicEList();
        EList removeList = new BasicEList();
        for (Object o : newList) {
            if (!oldList.contains(o)) {
                addList.add(o);
            }
        }
        for (Object o : oldList) {
            if (!newList.contains(o)) {
                removeList.add(o);
            }
        }
        // When the lists hold the same members, the method returns without reading the feature.
        if (addList.size() == 0 && removeList.size() == 0) {
            return;
        }
        // Changes go into the live list returned by eGet, not into the oldList argument.
        EList values = (EList) eobject.eGet(att);
        if (addList.size() > 0) {
            for (Object o : addList) {
                values.add(o);
            }
        }
        if (removeList.size() > 0) {
            for (Object o : removeList) {
                values.remove(o);
            }
        }
    }

    
    /**
     * Generic utility method to get and perform any reference changes
     */
    @SuppressWarnings("unchecked")
    public void getReferenceListChanges(RESTContext ctx, EReference ref, EObject eobject,
            EList<EObject> newList, EList<EObject> oldList) {
        EList<EObject> addList = new BasicEList<EObject>();
        EList<EObject> removeList = new BasicEList<EObject>();
        for (EObject o : newList) {
            if (!oldList.contains(o)) {
                addList.add(o);
            }
        }
        for (EObject o : oldList) {
            // Objects that RestEMFUtil.isInternal reports as internal are never removed, even when
            // absent from the new list.
            if (!newList.contains(o) && !RestEMFUtil.isInternal(o)) {
                removeList.add(o);
            }
        }
        if (addList.size() == 0 && removeList.size() == 0) {
            return;
        }
        EList<EObject> values = (EList<EObject>) eobject.eGet(ref);
        if (addList.size() > 0) {
            for (EObject o : addList) {
                values.add(o);
            }
        }
        if (removeList.size() > 0) {
            for (EObject o : removeList) {
                values.remove(o);
            }
        }
    }

    /**
     * Generic utility method to call Repository::persist()
     */
    protected void addNewObject(EObject eobject) throws RESTException {
        // An IOException from persist is wrapped as an INTERNAL_SERVER_ERROR RESTException.
        try {
            restProvider.getRepository().persist(eobject);
        } catch (IOException e) {
            throw new RESTException(RESTException.INTERNAL_SERVER_ERROR, e);
        }
    }

    /**
     * The cast requires the object to implement IPersistableObject. With collection "items" and id
     * "42", the result is "items/42".
     */
    protected String getHref(EObject eobject, String collectionHref) throws RESTException {
        IPersistableObject po = (IPersistableObject) eobject;
        String id = RestEMFUtil.getResourceId(po);
        return collectionHref + "/" + id;
    }

    /**
     * Same as the two-argument form, with ";" and the reference name appended to mark the object's
     * sub-collection.
     */
    private String getHref(EObject eobject, String collHref, String subname) throws RESTException {
        IPersistableObject po = (IPersistableObject) eobject;
        String id = RestEMFUtil.getResourceId(po);
        return collHref + "/" + id + ";" + subname;
    }

    /**
     * Returns -1 for anything that is not an EObject. For an EObject the value comes from
     * EMFUtil.getGenerationNumber, called with -1 as its second argument.
     */
    protected long getVersion(Object object) {
        long version = -1;
        if (object instanceof EObject) {
            EObject eobject = (EObject) object;
            version = EMFUtil.getGenerationNumber(eobject, -1L);
        }
        return version;
    }
}
