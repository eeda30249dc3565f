package com.gallerel.repository.rest.rt.repo;

import com.gallerel.repository.rest.RESTContext;
import com.gallerel.repository.rest.RESTException;
import com.gallerel.repository.rest.repo.EClassHandler;
import com.gallerel.repository.rest.resource.Resource;
import com.gallerel.repository.rest.rt.osgi.MessageBundle;

import java.util.Collection;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;

/**
 * Base EClassHandler: deleteObject is implemented generically, all other
 * operations report an unsupported operation unless overridden.
 */
abstract public class AbstractEClassHandler implements EClassHandler {

    /**
     * {@link MessageBundle}. Common format strings for exceptions thrown by this class are
     * stored here. All exceptions should use the same formats below to present
     * a coherent set of exceptions to the user.
     */
    protected static final ResourceBundle BUNDLE =
        MessageBundle.getInstance();
    
    protected static final Logger LOG =
        Logger.getLogger(AbstractEClassHandler.class.getName());
    
    /**
     * @see com.gallerel.repository.rest.repo.EClassHandler
     * #deleteObject(com.gallerel.repository.rest.RESTContext,
     * org.eclipse.emf.ecore.EObject)
     */
    public void deleteObject(RESTContext ctx, EObject eobject)
        throws RESTException {
        // A contained object is detached from its container's feature. A top-level object is
        // removed from its Resource's contents. Nothing is persisted here.
        if (eobject.eContainer() != null) {
            EReference ref = eobject.eContainmentFeature();
            // A many-valued containment holds a list, so the object is removed by identity from
            // that list. A single-valued containment is unset instead, which clears both the slot
            // and the object's container.
            if (ref.isMany()) {
        		// Remove eobject from the containing EObject's collection
                @SuppressWarnings("unchecked")
                Collection <EObject> col =
                    (Collection <EObject>) eobject.eContainer().eGet(ref);
                col.remove(eobject);
            } else {
        		// It's safe to remove eobject from the containing EObject here...
                eobject.eContainer().eUnset(ref);
            }
        } else {
            // An object with neither a container nor a Resource gets an unchecked RuntimeException
            // with no message, not a RESTException.
            if (eobject.eResource() == null) {
                // Neither contained nor in a Resource
                throw new RuntimeException();
            }
    		// It's safe to remove eobject from the containing Resource here...
            eobject.eResource().getContents().remove(eobject);
        }
    }

    /**
     * @see com.gallerel.repository.rest.repo.EClassHandler
     * #addObjectToResource(com.gallerel.repository.rest.RESTContext,
     * org.eclipse.emf.ecore.EObject,
     * com.gallerel.repository.rest.resource.Resource)
     */
    public void addObjectToResource(RESTContext ctx, EObject eobject, Resource resource)
            throws RESTException {
        // This is the default for every unsupported operation: status INTERNAL_SERVER_ERROR
        // wrapping UnsupportedOperationException. Subclasses override only the operations they
        // handle.
        throw new RESTException(RESTException.INTERNAL_SERVER_ERROR, new UnsupportedOperationException());
    }

    /**
     * @see com.gallerel.repository.rest.repo.EClassHandler
     * #createObject(com.gallerel.repository.rest.RESTContext,
     * org.eclipse.emf.ecore.EFactory,
     * org.eclipse.emf.ecore.EClass,
     * java.lang.String,
     * com.gallerel.repository.rest.resource.Resource,
     * boolean)
     */
    public EObject createObject(RESTContext ctx, EFactory efactory, EClass eclass,
            String name, Resource resource, boolean persist) throws RESTException {
        throw new RESTException(RESTException.INTERNAL_SERVER_ERROR, new UnsupportedOperationException());
    }

    /**
     * @see com.gallerel.repository.rest.repo.EClassHandler
     * #createObjects(com.gallerel.repository.rest.RESTContext,
     * org.eclipse.emf.ecore.EFactory,
     * org.eclipse.emf.ecore.EClass,
     * java.util.Collection,
     * boolean)
     */
    public Collection<? extends EObject> createObjects(RESTContext ctx, EFactory efactory, EClass eclass,
            Collection<Resource> resources, boolean persist) throws RESTException {
        // This does not fall back to calling createObject for each resource. A subclass that
        // supports batches must override it separately.
        throw new RESTException(RESTException.INTERNAL_SERVER_ERROR, new UnsupportedOperationException());
    }

	/**
     * @see com.gallerel.repository.rest.repo.EClassHandler
     * #createObjectWithMedia(com.gallerel.repository.rest.RESTContext,
     * org.eclipse.emf.ecore.EFactory,
     * org.eclipse.emf.ecore.EClass)
     */
	public EObject createObjectWithMedia(RESTContext ctx, EFactory efactory,
			EClass eclass) throws RESTException {
        // The media operations (createObjectWithMedia, getMedia, updateMedia) are independent of
        // each other and of createObject. Each one a subclass supports must be overridden on its
        // own.
        throw new RESTException(RESTException.INTERNAL_SERVER_ERROR, new UnsupportedOperationException());
	}

	/**
     * @see com.gallerel.repository.rest.repo.EClassHandler
     * #getMedia(com.gallerel.repository.rest.RESTContext,
     * org.eclipse.emf.ecore.EObject)
     */
	public void getMedia(RESTContext ctx, EObject eobject) throws RESTException {
        throw new RESTException(RESTException.INTERNAL_SERVER_ERROR, new UnsupportedOperationException());
	}

	/**
     * @see com.gallerel.repository.rest.repo.EClassHandler
     * #getObjectChanges(com.gallerel.repository.rest.RESTContext,
     * org.eclipse.emf.ecore.EObject,
     * com.gallerel.repository.rest.resource.Resource)
     */
	public void getObjectChanges(RESTContext ctx, EObject eobject, Resource resource) throws RESTException {
        throw new RESTException(RESTException.INTERNAL_SERVER_ERROR, new UnsupportedOperationException());
	}

	/**
     * @see com.gallerel.repository.rest.repo.EClassHandler
     * #updateMedia(com.gallerel.repository.rest.RESTContext,
     * org.eclipse.emf.ecore.EObject)
     */
	public EObject updateMedia(RESTContext ctx, EObject eobject) throws RESTException {
        throw new RESTException(RESTException.INTERNAL_SERVER_ERROR, new UnsupportedOperationException());
	}
	
    /**
     * @see com.gallerel.repository.rest.repo.EClassHandler
     * #createContainedObject(com.gallerel.repository.rest.RESTContext,
     * org.eclipse.emf.ecore.EObject, java.lang.String)
     */
    public EObject createContainedObject(RESTContext ctx, EObject containingEObject,
            String subcollection) throws RESTException {
        // createContainedObject, getContainedClass and getContainedObjects all fail by default, so
        // subcollection access works only where a subclass overrides them.
        throw new RESTException(RESTException.INTERNAL_SERVER_ERROR, new UnsupportedOperationException());
    }

	/**
     * @see com.gallerel.repository.rest.repo.EClassHandler
     * #getContainedClass(com.gallerel.repository.rest.RESTContext,
     * org.eclipse.emf.ecore.EObject, java.lang.String)
     */
    public EClass getContainedClass(RESTContext ctx, EObject containingEObject, String subcollection)
            throws RESTException {
        throw new RESTException(RESTException.INTERNAL_SERVER_ERROR, new UnsupportedOperationException());
    }

	/**
     * @see com.gallerel.repository.rest.repo.EClassHandler
     * #getContainedObjects(com.gallerel.repository.rest.RESTContext,
     * org.eclipse.emf.ecore.EObject, java.lang.String)
     */
    public EList getContainedObjects(RESTContext ctx, EObject eobject, String refName) throws RESTException {
        throw new RESTException(RESTException.INTERNAL_SERVER_ERROR, new UnsupportedOperationException());
    }

}
