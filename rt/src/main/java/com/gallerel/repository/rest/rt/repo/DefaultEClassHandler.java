package com.gallerel.repository.rest.rt.repo;

import com.gallerel.repository.rest.RESTContext;
import com.gallerel.repository.rest.RESTException;
import com.gallerel.repository.rest.repo.EClassHandler;
import com.gallerel.repository.rest.resource.Attribute;
import com.gallerel.repository.rest.resource.Reference;
import com.gallerel.repository.rest.resource.Resource;
import com.gallerel.repository.rest.rt.server.RESTProvider;
import com.gallerel.repository.util.i18n.Message;
import com.gallerel.soa.model.security.IProtectedRepositoryObject;
import com.gallerel.soa.model.security.ObjectPermission;
import com.gallerel.soa.model.security.Role;
import com.gallerel.soa.model.security.SecurityArea;
import com.gallerel.soa.model.security.SecurityFactory;
import com.gallerel.soa.model.security.SecurityPackage;
import com.gallerel.soa.resourceset.ResourceSetQueryHandler;
import com.gallerel.soa.security.SecurityUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.logging.Level;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;

/**
 * The default EClass hanlder. Other EClassHandler's can 
 * extend to change or take over the transformation process.
 *
 */
public class DefaultEClassHandler extends AbstractEClassHandler implements EClassHandler {
	/** Transient permissions feature */
	public static final String DEFAULT_PERMISSION_FEATURE = "defaultPermission";

	/** Permissions class */
	public static final EClass OBJ_PERM_CLASS = SecurityPackage.eINSTANCE.getObjectPermission();

	/**
	 * Returned by getAccepts as this same shared array on every call, so callers must not modify
	 * its contents.
	 */
	private static final String[] DEFAULT_ACCEPTS = { "application/atom+xml" };

    protected RESTProvider restProvider;
    protected DefaultEFeatureHandler defaultEFeatureHandler;

	/**
	 * Constructor.
	 * 
	 * @param provider
	 */
	public DefaultEClassHandler(RESTProvider provider) {
		super();
		restProvider = provider;
		defaultEFeatureHandler = new DefaultEFeatureHandler(provider);
	}

	public String[] getAccepts() {
		return DEFAULT_ACCEPTS;
	}

	/**
	 * Writes the qualified class name, then every feature including inherited ones, then the
	 * synthetic defaultPermission reference for protected objects.
	 */
	@Override
	public void addObjectToResource(RESTContext ctx, EObject eobject, Resource resource) throws RESTException {
		EClass eclass = eobject.eClass();
		String qualName = RestEMFUtil.getQualifiedClassName(eclass);
		resource.setEClass(qualName);

		for (EStructuralFeature feature : eclass.getEAllStructuralFeatures()) {
			addFeatureToResource(feature, eobject, resource);
		}
		// isSuperTypeOf also matches every subtype. getContainedObjects relies on this rule when
		// it casts to IProtectedRepositoryObject for the defaultPermission name.
		if (SecurityPackage.eINSTANCE.getIProtectedRepositoryObject().isSuperTypeOf(eclass)) {
			addDefaultPermissionReference(ctx, eobject, resource);
		}

	}

	/**
	 * Merges the inbound resource into the object feature by feature, inherited features included.
	 * Excluded and readonly features are filtered out in getFeatureChanges.
	 */
	@Override
	public void getObjectChanges(RESTContext ctx, EObject eobject, Resource resource) throws RESTException {
		// Handle all features
		if (LOG.isLoggable(Level.FINE)) {
			LOG.fine("Input resource: " + resource);
		}
		EClass eclass = eobject.eClass();
		for (EStructuralFeature feature : eclass.getEAllStructuralFeatures()) {
			getFeatureChanges(ctx, feature, eobject, resource);
		}
	}

	@Override
	public EObject createObject(RESTContext ctx, EFactory efactory, EClass eclass, String name, Resource resource,
			boolean persist) throws RESTException {
		// The name is set before initRequiredAttributes, which only fills unset attributes, so a
		// required name is not replaced by its default. The resource values are merged only after
		// the persist call. A persist IOException becomes a 500 error. With a null resource the
		// object keeps only its name and defaults.
		EObject eobject = efactory.create(eclass);
		RestEMFUtil.setEObjectName(eobject, name);
		initRequiredAttributes(eobject);
		if (persist) {
			try {
				ctx.getRepo().persist(eobject);
			} catch (IOException e) {
				throw new RESTException(RESTException.INTERNAL_SERVER_ERROR, e);
			}
		}
		if (resource != null)
			getObjectChanges(ctx, eobject, resource);
		return eobject;
	}

	@Override
	public Collection<? extends EObject> createObjects(RESTContext ctx, EFactory efactory, EClass eclass,
			Collection<Resource> resources, boolean persist) throws RESTException {
		// A null or empty collection yields an empty list. Results keep input order. Each name
		// comes from the first "name" attribute, or "" when it is absent or has null text.
		Collection<EObject> createdEObjs = new LinkedList<EObject>();
		if (resources != null && resources.size() > 0) {
			for (Resource rsc : resources) {
				Attribute nameAttr = rsc.getFirstAttribute("name");
				String name = (nameAttr != null && nameAttr.getText() != null) ? nameAttr.getText() : "";
				createdEObjs.add(createObject(ctx, efactory, eclass, name, rsc, persist));
			}
		}
		return createdEObjs;
	}

	@Override
	public EObject createObjectWithMedia(RESTContext ctx, EFactory efactory, EClass eclass) throws RESTException {
		// This handler creates no media-backed objects and always returns null.
		return null;
	}

	@Override
	public void getMedia(RESTContext ctx, EObject eobject) throws RESTException {
		// Clearing the input stream means the object is served with no media content.
		ctx.setInputStream(null);
	}

	@Override
	public EObject updateMedia(RESTContext ctx, EObject eobject) throws RESTException {
		return null;
	}

	/**
	 * Add a feature to the given REST resource. This method takes in to account
	 * feature exclusion and calls out to {@link EFeatureHandler}s based on
	 * configuration.
	 * 
	 * @param feature
	 *            The feature to add.
	 * @param eobject
	 *            The source object to introspect.
	 * @param resource
	 *            The resource that will contain the new feature.
	 * @throws RESTException
	 */
	public void addFeatureToResource(EStructuralFeature feature, EObject eobject, Resource resource)
			throws RESTException {
		// Exclusion is checked before the handler lookup, so a configured handler never sees an
		// excluded feature. Readonly features are still written here.
		String qualName = RestEMFUtil.getQualifiedName(feature);
		// Check for excluded features
		if (restProvider.isFeatureExcluded(qualName)) {
			return;
		}

		EFeatureHandler handler = restProvider.getEFeatureHandler(qualName);

		if (handler == null) {
			handler = defaultEFeatureHandler;
		}
		handler.addFeatureToResource(qualName, feature, eobject, resource);
	}

	/**
	 * This implementation checks for a transient containment class feature.
	 * 
	 * @throws RESTException
	 */
	@Override
	public EList getContainedObjects(RESTContext ctx, EObject eobject, String refName) throws RESTException {
		// defaultPermission is not a structural feature. It must be checked first, or the lookup
		// below would return null and raise NO_SUBCOLLECTION.
		if (DEFAULT_PERMISSION_FEATURE.equals(refName)) {
			// Need to create dynamic suncontained elements
			IProtectedRepositoryObject ipo = (IProtectedRepositoryObject) eobject;
			ctx.setCollectionTitle("Default Permissions " + RestEMFUtil.getResourceName(eobject));
			return getDefaultPermission(ctx, ipo);
		}
		// An unknown name gives NO_SUBCOLLECTION and an attribute name gives SUBCOLLECTION_ERROR,
		// both as 400 Bad Request.
		EStructuralFeature feature = eobject.eClass().getEStructuralFeature(refName);
		if (feature == null) {
			throw new RESTException(RESTException.BAD_REQUEST, new Message(BUNDLE, "NO_SUBCOLLECTION",
					new Object[] { refName }));
		}
		if (!(feature instanceof EReference)) {
			throw new RESTException(RESTException.BAD_REQUEST, new Message(BUNDLE, "SUBCOLLECTION_ERROR",
					new Object[] { refName }));
		}
		// The many-valued branch hands back the list from eGet itself. The single-valued branch
		// builds a new list of zero or one element, so adding to it does not change the object.
		if (feature.isMany()) {
			// Cast is on the safe side, not checked by eGet() anyway :(
			return (EList) eobject.eGet(feature);
		} else {
			// Feature is not multi-valued, contained object will be 0 or 1
			EList elist = new BasicEList();
			if (eobject.eIsSet(feature)) {
				elist.add(eobject.eGet(feature));
			}
			return elist;
		}
	}

	/**
	 * This implementation checks for a transient containment class feature.
	 * 
	 * @throws RESTException
	 */
	@Override
	public EClass getContainedClass(RESTContext ctx, EObject eobject, String refName) throws RESTException {
		// Mirrors getContainedObjects so the synthetic feature reports ObjectPermission as its
		// element class.
		if (DEFAULT_PERMISSION_FEATURE.equals(refName)) {
			return OBJ_PERM_CLASS;
		}
		EStructuralFeature feature = eobject.eClass().getEStructuralFeature(refName);
		if (feature == null) {
			throw new RESTException(RESTException.BAD_REQUEST, new Message(BUNDLE, "NO_SUBCOLLECTION",
					new Object[] { refName }));
		}
		if (!(feature instanceof EReference)) {
			throw new RESTException(RESTException.BAD_REQUEST, new Message(BUNDLE, "SUBCOLLECTION_ERROR",
					new Object[] { refName }));
		}
		EReference ref = (EReference) feature;
		return ref.getEReferenceType();
	}

	/**
	 * This implementation handles construction of transient objects as well as
	 * containment links.
	 * 
	 * @throws RESTException
	 */
	@Override
	public EObject createContainedObject(RESTContext ctx, EObject eobject, String refName) throws RESTException {
		// defaultPermission is not handled here and yields NO_SUBCOLLECTION. The descriptor for
		// the declared reference type decides the concrete class, the factory and the handler that
		// builds the object. The object takes its name from the slug and is created with persist
		// false.
		EStructuralFeature feature = eobject.eClass().getEStructuralFeature(refName);
		if (feature == null) {
			throw new RESTException(RESTException.BAD_REQUEST, new Message(BUNDLE, "NO_SUBCOLLECTION",
					new Object[] { refName }));
		}
		if (!(feature instanceof EReference)) {
			throw new RESTException(RESTException.BAD_REQUEST, new Message(BUNDLE, "SUBCOLLECTION_ERROR",
					new Object[] { refName }));
		}
		EReference ref = (EReference) feature;
		EClass refClass = ref.getEReferenceType();
		CollectionDescriptor desc = restProvider.getDescriptor(refClass);
		refClass = desc.getEClass();
		EFactory efactory = desc.getEPackage().getEFactoryInstance();
		EObject newEObject = desc.getHandler().createObject(ctx, efactory, refClass, ctx.getSlug(), ctx.getResource(),
				false);
		// Many-valued: an empty old list and a one-element new list make the change a pure
		// addition routed through the reference's feature handler. Single-valued: eSet replaces
		// any current value without any feature handler.
		if (ref.isMany()) {
			EList<EObject> oldList, newList;
			oldList = new BasicEList();
			newList = new BasicEList();
			newList.add(newEObject);

			getReferenceListChanges(ctx, ref, eobject, newList, oldList);
		} else {
			eobject.eSet(ref, newEObject);
		}
		return newEObject;
	}

	/**
	 * This implementation gets the list of differences between the current
	 * object and an inbound Resource. If the feature is not excluded nor
	 * readonly, then a handler is retrieved and the property data merged with
	 * the EObject.
	 * 
	 * @param ctx
	 *            The REST context.
	 * @param resource
	 *            The inbound REST resource.
	 * @param feature
	 *            The structural feature to process.
	 * @param eobject
	 *            The EObject to merge with.
	 * @throws RESTException
	 */
	protected void getFeatureChanges(RESTContext ctx, EStructuralFeature feature, EObject eobject, Resource resource)
			throws RESTException {
		// Readonly features are skipped only on input. addFeatureToResource still outputs them.
		String qualName = RestEMFUtil.getQualifiedName(feature);
		// Do not do anything for excluded/readonly features
		if (restProvider.isFeatureExcluded(qualName) || restProvider.isReadonly(qualName)) {
			return;
		}

		EFeatureHandler handler = restProvider.getEFeatureHandler(qualName);

		if (handler == null) {
			handler = defaultEFeatureHandler;
		}
        handler.getFeatureChanges(ctx, qualName, feature, eobject, resource);
	}

	/**
	 * Process changes in a change list of EReference objects. If no
	 * EFeatureHandler is specified, then the default is used.
	 * 
	 * @param ctx
	 *            The REST context.
	 * @param ref
	 *            The reference to process.
	 * @param eobject
	 *            The object to merge with.
	 * @param newList
	 *            The list of new values for the reference.
	 * @param oldList
	 *            The list of original values for the reference.
	 * @throws RESTException
	 */
	private void getReferenceListChanges(RESTContext ctx, EReference ref, EObject eobject, EList<EObject> newList,
			EList<EObject> oldList) throws RESTException {
		// Unlike getFeatureChanges, this checks neither exclusion nor readonly.
		String qualName = RestEMFUtil.getQualifiedName(ref);
		EFeatureHandler handler = restProvider.getEFeatureHandler(qualName);
		if (handler == null) {
			handler = defaultEFeatureHandler;
		}
		handler.getReferenceListChanges(ctx, ref, eobject, newList, oldList);
	}

	/**
	 * Initialize an EObject with any required values. The name has already been
	 * set, so subclasses must override to handle other cases.
	 * 
	 * @param eobject
	 *            the object to initialized
	 * @throws RESTException
	 */
	protected void initRequiredAttributes(EObject eobject) throws RESTException {
		// Only single-valued required attributes that are still unset are filled. Many-valued ones
		// stay empty. The value is the attribute's EMF default, which can be null.
		for (EAttribute att : eobject.eClass().getEAllAttributes()) {
			if (att.isRequired() && !eobject.eIsSet(att) && !att.isMany()) {
				eobject.eSet(att, att.getDefaultValue());
			}
		}
	}

	/*
	 * Private Methods
	 */

	/**
	 * Add a default permissions reference to the given resource.
	 * 
	 * @param eobject
	 *            The object to which the default permissions apply.
	 * @param resource
	 *            The REST resource representing the object.
	 */
	private void addDefaultPermissionReference(RESTContext ctx, EObject eobject, Resource resource)
			throws RESTException {
		// Always describes exactly one ObjectPermission. For example, collection "services" and id
		// "42" give href "services/42;defaultPermission", the name getContainedObjects answers to.
		Reference reference = resource.addReference(DEFAULT_PERMISSION_FEATURE);
		reference.setMin(1);
		reference.setMax(1);
		reference.setSize(1);
		reference.setType("application/atom+xml; type=feed");
		reference.setEClass(RestEMFUtil.getQualifiedClassName(OBJ_PERM_CLASS));
		String id = RestEMFUtil.getResourceId(eobject);
		reference.setHref(resource.getCollection() + "/" + id + ";" + DEFAULT_PERMISSION_FEATURE);
	}

	/**
	 * Get the default permission object, as a containment object.
	 * 
	 * @param ctx
	 *            The REST context.
	 * @param ipo
	 *            The object to get a default permission object for.
	 * @return The default permission object.
	 */
	@SuppressWarnings("unchecked")
	private EList getDefaultPermission(RESTContext ctx, IProtectedRepositoryObject ipo) {
		// Always returns a list. It is empty when the role query fails, since the failure is only
		// logged. Otherwise it holds one in-memory ObjectPermission, even when no role matches.
		EList elist = new BasicEList();
		// Query for the roles in this repo
		Collection<EObject> roles = null;
		try {
			roles = ResourceSetQueryHandler.executeQuery(ctx.getRepo().getResourceSet(), SecurityPackage.eINSTANCE
					.getRole(), true);
		} catch (Exception ex) {
			LOG.warning("Unable to retrieve Roles " + ex);
			return elist;
		}

		// Pick out the roles that can access one or more areas
		Collection<String> secAreas = SecurityUtil.getSecurityAreas(ipo, true);
		ObjectPermission op = SecurityFactory.eINSTANCE.createObjectPermission();
		op.setGuid("nonexist");

		// Each role is added at most once per list, because the break stops after its first area
		// found among the object's security areas.
		for (EObject eObj : roles) {
			Role role = (Role) eObj;

			for (SecurityArea area : role.getCanRead()) {
				if (secAreas.contains(area.getAreaId())) {
					op.getRolesRead().add(role);
					break;
				}
			}

			for (SecurityArea area : role.getCanUpdate()) {
				if (secAreas.contains(area.getAreaId())) {
					op.getRolesUpdate().add(role);
					break;
				}
			}

			for (SecurityArea area : role.getCanDelete()) {
				if (secAreas.contains(area.getAreaId())) {
					op.getRolesDelete().add(role);
					break;
				}
			}
		}
		elist.add(op);
		return elist;
	}
}
