package com.gallerel.repository.rest.rt.repo;

import com.gallerel.repository.maven.osgi.IRepositoryMavenService;
import com.gallerel.repository.rest.RESTContext;
import com.gallerel.repository.rest.RESTException;
import com.gallerel.repository.rest.RESTQuery;
import com.gallerel.repository.rest.osgi.RESTCollectionService;
import com.gallerel.repository.rest.repo.EClassHandler;
import com.gallerel.repository.rest.resource.Resource;
import com.gallerel.repository.rest.resource.ResourceFactory;
import com.gallerel.repository.rest.resource.ResourceFactoryImpl;
import com.gallerel.repository.rest.rt.osgi.MessageBundle;
import com.gallerel.repository.rest.rt.osgi.RestServiceBean;
import com.gallerel.repository.rest.rt.server.RESTAdapter;
import com.gallerel.repository.rest.rt.server.RESTProvider;
import com.gallerel.repository.util.i18n.Message;
import com.gallerel.soa.model.SOA_NetworkPackage;
import com.gallerel.soa.model.collaboration.CollaborationPackage;
import com.gallerel.soa.model.folder.FolderPackage;
import com.gallerel.soa.model.repository.RepositoryPackage;
import com.gallerel.soa.model.security.SecurityPackage;
import com.gallerel.soa.model.userattributes.UserAttributesPackage;
import com.gallerel.soa.repository.EMFUtil;
import com.gallerel.soa.repository.SOARepository;
import com.gallerel.soa.repository.TransactionData;
import com.gallerel.soa.search.SearchService;
import com.gallerel.soa.security.AuthorizationException;
import com.gallerel.soa.security.SecurityContext;
import com.gallerel.soa.security.SecurityService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EFactory;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EPackage;

/**
 * Serves the repository over REST. Each collection name maps to a CollectionDescriptor. Requests
 * open a read or write transaction on the repository, check the security service per object, and
 * turn EObjects into Resources. With no security service, every check passes except the internal
 * and modifiable ones.
 */
public class RepositoryRESTAdapter implements RESTAdapter, RESTProvider {

	private static final ResourceBundle BUNDLE = MessageBundle
			.getInstance();
	private static final Logger LOG = Logger.getLogger(RepositoryRESTAdapter.class.getName());
	/**
	 * User id recorded in transactions when the request carries no SecurityContext.
	 */
	private static final String UNKNOWN_USER = "unknown";
	/**
	 * Security area checked for downloads. Read access in this area lets a user fetch media
	 * without general read rights.
	 */
	private static final Collection<String> DOWNLOAD_AREAS = Collections
			.singletonList("Download");
	private Map<String, CollectionDescriptor> collections;
	/**
	 * Maps a qualified class name to a collection name, used to link objects to their collection.
	 * A key may map to null (see makeReferenceable).
	 */
	private Map<String, String> eClassPaths;
	/**
	 * Maps a collection name to its EClass. Resource-based collections have no entry.
	 */
	private Map<String, EClass> collectionEClasses;
	private Set<String> excludedFeatures;
	private Set<String> hiddenFeatures;
	private Set<String> readonlyFeatures;
	private Map<String, String> xsdTypeMap;
	private Map<String, EFeatureHandler> featureHandlers;
	private SOARepository soaRepo;
	private SecurityService securityService;
	private ResourceFactory resourceFactory;
	private RESTQueryExecutor defaultQueryExecutor;

	/**
	 * Registration order matters. All collections and referenceable interfaces must be in place
	 * before the final loop hands collectionEClasses to the query executors. If two collections
	 * register the same class, the later one owns it in eClassPaths.
	 */
	public RepositoryRESTAdapter(SOARepository soaRepo,
			SecurityService securityService, SearchService searchService,
			Map<String, String> config, IRepositoryMavenService mavenService, RestServiceBean restServiceBean ) {
		hiddenFeatures = new HashSet<String>();
		resourceFactory = new ResourceFactoryImpl();
		this.soaRepo = soaRepo;
		this.securityService = securityService;
		collections = new HashMap<String, CollectionDescriptor>();
		eClassPaths = new HashMap<String, String>();
		collectionEClasses = new HashMap<String, EClass>();
		defaultQueryExecutor = new RESTQueryExecutor(soaRepo, searchService);
		EClassHandler defaultEClassHandler = new DefaultEClassHandler(this);
		EClassHandler searchHandler = new SearchHandler(this);
		String spiderDirectory = config.get("spider.index.dir");
		addCollaborationCollections(defaultEClassHandler);
		addRepositoryCollections(defaultEClassHandler);
		addUserAttributeCollections(defaultEClassHandler);
		addSecurityCollections(defaultEClassHandler);
		addSchedulingCollections( searchService, restServiceBean, defaultEClassHandler);
		addSOANCollections(defaultEClassHandler);
		addSearchCollections(searchHandler);		
		addMavenResourceCollections(soaRepo, searchService, mavenService,
				searchHandler, spiderDirectory);

		// Interface classes with a null path count as referenceable, but they have no collection.
		// getCollectionHref returns null for them and getDescriptor(EClass) fails with NOT_FOUND.
		makeReferenceable(FolderPackage.eINSTANCE.getIFolderContent(), null);
		makeReferenceable(FolderPackage.eINSTANCE.getIFolder(), "folders");
		makeReferenceable(FolderPackage.eINSTANCE.getICategorizable(), null);
		makeReferenceable(FolderPackage.eINSTANCE.getICategory(), "categories");
		hiddenFeatures.add("security.User.password");
		hiddenFeatures.add("scheduling.ScheduledTask.password");
		markReadOnlyFeatures();
		initXSDTypeMap();
		initializeExclusions();
		featureHandlers = new HashMap<String, EFeatureHandler>();
		featureHandlers.put("repository.IVersionedObject.version",
				new VersionHandler(this));
		featureHandlers.put("userattributes.ITagged.tags", new TagsHandler(
				this));
		featureHandlers.put("repository.IPersistableObject.timestamp",
				new TimestampHandler(this));
		featureHandlers.put(
				"security.IProtectedRepositoryObject.objectControl",
				new ObjectControlHandler(this));
		featureHandlers.put("security.User.password", new PasswordHandler(this,
				true));
		featureHandlers.put("security.User.userid", new UserIdHandler(this));
		featureHandlers.put("scheduling.ScheduledTask.password",
				new PasswordHandler(this, false));

		// Most collections share defaultQueryExecutor, so it receives the same eclasses several
		// times. values() is a live view of collectionEClasses, so later registrations show up in
		// it. Each executor, however, caches its queryable classes on first use and will not see
		// them afterwards. getDescriptor cannot fail here because the names come from the map
		// itself.
		for (String collection : getCollections()) {
			try {
				getDescriptor(collection).getQueryExecutor().setEclasses(
						collectionEClasses.values());
			} catch (RESTException e) {
				e.printStackTrace();
			}
		}
	}

	private void markReadOnlyFeatures() {
		readonlyFeatures = new HashSet<String>();
		readonlyFeatures.add("repository.IPersistableObject.timestamp");
		readonlyFeatures.add("repository.IPersistableObject.lastEditedBy");
		readonlyFeatures.add("repository.IPersistableObject.guid");
		readonlyFeatures.add("repository.IPersistableObject.createdBy");
		readonlyFeatures
				.add("repository.IPersistableObject.generationNumber");
		readonlyFeatures.add("model.Artifact.external");
		readonlyFeatures.add("model.MavenRepository.lastIndexed");
		readonlyFeatures.add("model.MavenRepository.nextIndex");
		readonlyFeatures.add("model.MavenRepository.indexState");
		readonlyFeatures.add("scheduling.ScheduledTask.lastRun");
		readonlyFeatures.add("scheduling.ScheduledTask.duration");
		readonlyFeatures.add("scheduling.ScheduledTask.state");
	}

	private void initXSDTypeMap() {
		xsdTypeMap = new HashMap<String, String>();
		xsdTypeMap.put("EString", "xsd:normalizedString");
		xsdTypeMap.put("Timestamp", "xsd:dateTime");
		xsdTypeMap.put("URI", "xsd:anyURI");
		xsdTypeMap.put("ELong", "xsd:long");
		xsdTypeMap.put("EInt", "xsd:int");
		xsdTypeMap.put("EIntegerObject", "xsd:integer");
		xsdTypeMap.put("EBoolean", "xsd:boolean");
		xsdTypeMap.put("EShort", "xsd:short");
	}

	/**
	 * Initialise all Maven Resource Collections
	 */
	private void addMavenResourceCollections(SOARepository soaRepository,
			SearchService searchService, IRepositoryMavenService mavenService,
			EClassHandler searchHandler, String spiderDirectory) {

		// All three collections are resource-based and answered by their own executors through
		// queryResources.
		MavenRepoQueryExecutor mavenQueryExecutor = new MavenRepoQueryExecutor(
				soaRepository, searchService, mavenService, this);
		ArtifactResolveExecutor artifactResolverExecutor = new ArtifactResolveExecutor(
				soaRepository, searchService, mavenService, this);
		SpiderActionExecutor spiderActionExecutor = new SpiderActionExecutor(
				soaRepository, searchService, mavenService);

		addResourceCollection("mavenreposearch", searchHandler,
				mavenQueryExecutor);
		addResourceCollection("artifactResolve", searchHandler,
				artifactResolverExecutor);
		addResourceCollection("spiderAction", searchHandler,
				spiderActionExecutor);
	}

	/**
	 * Registers a resource-based collection served by the given query executor.
	 */
	private void addResourceCollection(String name, EClassHandler handler,
			RESTQueryExecutor queryExecutor) {
		// Resource-based collections carry no EPackage or EClass. They never enter eClassPaths or
		// collectionEClasses and cannot be reached by class lookup.
		CollectionDescriptor cd = new CollectionDescriptor(name).setEPackage(
				null).setEClass(null).setHandler(handler).setIsResourceBased(
				true).setQueryExecutor(queryExecutor);
		collections.put(name, cd);
		if (cd.getEClass() != null) {
			String className = RestEMFUtil.getQualifiedClassName(cd.getEClass());
			eClassPaths.put(className, name);
			collectionEClasses.put(name, cd.getEClass());
		}
	}

	private void addRepositoryCollections(EClassHandler defaultEClassHandler) {
		addCollection("properties", RepositoryPackage.eINSTANCE,
				RepositoryPackage.eINSTANCE.getProperty(), new PropertyHandler(this));
		// Read-only collection: create, update and delete requests get 403 before any transaction
		// starts.
		addCollection("auditevents", RepositoryPackage.eINSTANCE,
				RepositoryPackage.eINSTANCE.getAuditEvent(), defaultEClassHandler, false,
				false);
	}

	private void addCollaborationCollections(EClassHandler defaultEClassHandler) {
		addCollection("comments", CollaborationPackage.eINSTANCE,
				CollaborationPackage.eINSTANCE.getComment(), defaultEClassHandler);
	}

	private void addUserAttributeCollections(EClassHandler defaultEClassHandler) {
		addCollection("tags", UserAttributesPackage.eINSTANCE,
				UserAttributesPackage.eINSTANCE.getUserAttributeDefinition(),
				defaultEClassHandler);
		addCollection("useratts", UserAttributesPackage.eINSTANCE,
				UserAttributesPackage.eINSTANCE.getUserAttributeValue(),
				defaultEClassHandler);
	}

	private void addSearchCollections(EClassHandler searchHandler) {
		// With no class, the handler alone decides the content, and nothing is registered for
		// class lookup.
		addCollection("search", null, null, searchHandler);
	}

	private void addSecurityCollections(EClassHandler defaultEClassHandler) {
		addCollection("users", SecurityPackage.eINSTANCE,
				SecurityPackage.eINSTANCE.getUser(), new UserHandler(this));
		addCollection("roles", SecurityPackage.eINSTANCE,
				SecurityPackage.eINSTANCE.getRole(), new RoleHandler(this));
		addCollection("securityareas", SecurityPackage.eINSTANCE,
				SecurityPackage.eINSTANCE.getSecurityArea(), defaultEClassHandler, false,
				false);
		addCollection("objectpermissions", SecurityPackage.eINSTANCE,
				SecurityPackage.eINSTANCE.getObjectPermission(),
				new ObjectPermissionHandler(this));
	}
	
	private void addSchedulingCollections(SearchService searchService, RestServiceBean restServiceBean,
			EClassHandler defaultEClassHandler) {
		TaskServiceQueryExecutor taskServiceQueryExecutor = new TaskServiceQueryExecutor(soaRepo, searchService, restServiceBean );
		addResourceCollection("taskservices", defaultEClassHandler, taskServiceQueryExecutor );
	}

	private void addSOANCollections(EClassHandler defaultEClassHandler) {
		// Filter enabled: list requests return only objects whose class is exactly this one, not
		// subclasses. The same holds for artifactrepositories.
		addCollection("artifacts", SOA_NetworkPackage.eINSTANCE,
				SOA_NetworkPackage.eINSTANCE.getArtifact(), new ArtifactsHandler(
						this), true, true);
		addCollection("artifacttypes", SOA_NetworkPackage.eINSTANCE,
				SOA_NetworkPackage.eINSTANCE.getArtifactType(), defaultEClassHandler);
		addCollection("applicationtypes", SOA_NetworkPackage.eINSTANCE,
				SOA_NetworkPackage.eINSTANCE.getApplicationType(), defaultEClassHandler);
		addCollection("folders", SOA_NetworkPackage.eINSTANCE,
				SOA_NetworkPackage.eINSTANCE.getFolder(), new FolderHandler(this));
		addCollection("categories", SOA_NetworkPackage.eINSTANCE,
				SOA_NetworkPackage.eINSTANCE.getCategory(), new CategoryHandler(this));
		addCollection("applications", SOA_NetworkPackage.eINSTANCE,
				SOA_NetworkPackage.eINSTANCE.getApplication(), defaultEClassHandler);
		addCollection("profiles", SOA_NetworkPackage.eINSTANCE,
				SOA_NetworkPackage.eINSTANCE.getDeploymentProfile(), new DeploymentProfileHandler(
						this));
		addCollection("versionedprofiles", SOA_NetworkPackage.eINSTANCE,
				SOA_NetworkPackage.eINSTANCE.getVersionedProfile(), new VersionedProfileHandler(
						this));
		addCollection("queries", SOA_NetworkPackage.eINSTANCE,
				SOA_NetworkPackage.eINSTANCE.getStoredQuery(), new StoredQueryHandler(
						this));
		addCollection("containers", SOA_NetworkPackage.eINSTANCE,
				SOA_NetworkPackage.eINSTANCE.getContainer(), new ContainerHandler(this));
		addCollection("artifactrepositories", SOA_NetworkPackage.eINSTANCE,
				SOA_NetworkPackage.eINSTANCE.getArtifactRepository(), defaultEClassHandler, true, true);
		addCollection("mavenrepositories", SOA_NetworkPackage.eINSTANCE,
				SOA_NetworkPackage.eINSTANCE.getMavenRepository(), defaultEClassHandler);
		addCollection("installedartifacts", SOA_NetworkPackage.eINSTANCE,
				SOA_NetworkPackage.eINSTANCE.getInstalledArtifact(), defaultEClassHandler);
		addCollection("installedapplications", SOA_NetworkPackage.eINSTANCE,
				SOA_NetworkPackage.eINSTANCE.getInstalledApplication(), defaultEClassHandler);
		addCollection("configurationOverrides", SOA_NetworkPackage.eINSTANCE,
				SOA_NetworkPackage.eINSTANCE.getConfigurationOverride(),
				defaultEClassHandler);
	}

	private void initializeExclusions() {
		excludedFeatures = new HashSet<String>();
		excludedFeatures.add("repository.IPersistableObject.generationNumber");
		excludedFeatures.add("repository.IPersistableObject.internal");
		excludedFeatures.add("repository.IPersistableObject.modifiable");
		excludedFeatures.add("repository.Version.tracker");
		excludedFeatures.add("model.Container.adminPolicies");
		excludedFeatures.add("model.Container.builtInServices");
		excludedFeatures.add("model.Container.deployedParticipants");
		excludedFeatures.add("scheduling.ScheduledTask.affectedObjects");
		excludedFeatures.add("scheduling.ScheduledTask.token");
	}

	/**
	 * Returns a copy, so callers may modify it. Order is unspecified.
	 */
	public List<String> getCollections() {
		return new ArrayList(collections.keySet());
	}

	public String[] getCollectionAccepts(String collection) throws RESTException {
		CollectionDescriptor desc = getDescriptor(collection);
		return desc.getHandler().getAccepts();
	}

	/**
	 * The read transaction starts before the try and always ends in finally. The resource list is
	 * set only when no exception escaped, since throwException always throws. Objects the user may
	 * not read are dropped silently instead of failing the request.
	 */
	public void getCollection(RESTContext ctx, String collection,
			RESTQuery query) throws RESTException {
		CollectionDescriptor desc = getDescriptor(collection);
		List<Resource> resources = new ArrayList();
		SecurityContext securityCtx = getSecurityContext(ctx);
		soaRepo.startRead(getTransactionData(securityCtx));
		try {
			if (desc.isResourceBased()) {
				TransactionData trnsData = getTransactionData(securityCtx);
				resources.addAll(desc.getQueryExecutor().queryResources(ctx,
						trnsData, query));
			} else {
				// The collection is editable when the user may create its class with no container.
				ctx.setEditable(isCreateAuthorized(securityCtx, desc.getEClass(),
						null));
				List<EObject> eobjs = desc.getQueryExecutor().queryObjects(ctx,
						query, desc.getEClass());
				handleErrorsAndWarnings();
				List<EObject> filteredEObjs = applyEclassFilter(ctx, eobjs);
				Iterator<EObject> itr = filteredEObjs.iterator();
				while (itr.hasNext()) {
					EObject eobj = itr.next();
					if (isReadAuthorized(securityCtx, eobj)) {
						Resource resource = doGetResource(ctx, securityCtx, desc,
								eobj, desc.isFilterEnabled());
						if (resource != null) {
							resources.add(resource);
						}
					}
				}
			}
			// Executors such as text search may already have set a title, and it is kept.
			if (ctx.getCollectionTitle() == null) {
				ctx.setCollectionTitle(desc.getCollectionTitle());
			}
		} catch (Exception e) {
			throwException(e);
		} finally {
			soaRepo.endRead(true);
		}
		ctx.setResourceList(resources);
	}

	/**
	 * Items are described with no descriptor, so each links to the collection of its own class.
	 * Items of unregistered classes are left out.
	 */
	public void getSubCollection(RESTContext ctx, String collection, String id,
			String subcollection) throws RESTException {
		CollectionDescriptor desc = getDescriptor(collection);
		ctx.setRepo(soaRepo);
		List<Resource> resources = new ArrayList();
		SecurityContext securityCtx = getSecurityContext(ctx);
		soaRepo.startRead(getTransactionData(securityCtx));
		try {
			EObject containingEObject = getEObject(desc.getEClass(), collection,
					id);
			ctx.setEditable(isCreateAuthorized(securityCtx, desc.getEClass(),
					containingEObject));
			EList eobjs = desc.getHandler().getContainedObjects(ctx,
					containingEObject, subcollection);
			List<EObject> filteredEObjs = applyEclassFilter(ctx, eobjs);
			Iterator<EObject> itr = filteredEObjs.iterator();
			while (itr.hasNext()) {
				EObject eobject = itr.next();
				if (isReadAuthorized(securityCtx, eobject)) {
					Resource resource = doGetResource(ctx, securityCtx, null,
							eobject);
					if (resource != null) {
						resources.add(resource);
					}
				}
			}
			if (ctx.getCollectionTitle() == null) {
				ctx.setCollectionTitle(desc.getCollectionTitle() + ": " + RestEMFUtil.getResourceName(containingEObject));
			}
		} catch (Exception e) {
			throwException(e);
		} finally {
			soaRepo.endRead(true);
		}
		ctx.setResourceList(resources);
	}

	/**
	 * eclass_filter holds qualified class names separated by commas. Names are not trimmed and
	 * must equal RestEMFUtil.getQualifiedClassName exactly, so subclasses and entries with spaces
	 * do not match. Empty tokens between commas are skipped. A blank value returns the input
	 * unchanged.
	 */
	static List<EObject> applyEclassFilter(RESTContext ctx, List eobjs) {
		if (ctx.getRestQuery() != null
				&& ctx.getRestQuery().isSet("eclass_filter")) {
			String commaDelimitedEClasses = ctx.getRestQuery().getParameter("eclass_filter");
			if (commaDelimitedEClasses == null
					|| (commaDelimitedEClasses.trim().length() == 0)) {
				return eobjs;
			}
			StringTokenizer tokenizer = new StringTokenizer(
					commaDelimitedEClasses, ",");
			final List<String> acceptedEClasses = new ArrayList<String>();
			while (tokenizer.hasMoreElements()) {
				acceptedEClasses.add(tokenizer.nextToken());
			}
			final List<EObject> acceptedEObjs = new ArrayList<EObject>();
			for (final Object obj : eobjs) {
				final EObject eobject = (EObject) obj;
				if (acceptedEClasses
						.contains(RestEMFUtil.getQualifiedClassName(eobject
								.eClass()))) {
					acceptedEObjs.add(eobject);
				}
			}
			return acceptedEObjs;
		}
		return eobjs;
	}

	/**
	 * The id "prototype" is reserved. It returns a fresh object built from the request with
	 * persist false, outside any transaction and without a read check. An update whose body is a
	 * prototype resource then creates the object instead of editing one.
	 */
	public void getResource(RESTContext ctx, String collection, String id)
			throws RESTException {
		CollectionDescriptor desc = getDescriptor(collection);
		SecurityContext securityCtx = getSecurityContext(ctx);
		if ("prototype".equals(id)) {
			EClass eclass = desc.getEClass();
			EFactory efactory = desc.getEPackage().getEFactoryInstance();
			EObject eobject = desc.getHandler().createObject(ctx, efactory,
					eclass, ctx.getSlug(), ctx.getResource(), false);
			Resource r = doGetResource(ctx, securityCtx, desc, eobject);
			r.markAsPrototype();
			ctx.setResource(r);
		} else {
			soaRepo.startRead(getTransactionData(securityCtx));
			try {
				EObject eobject = getEObject(desc.getEClass(), collection, id);
				if (!isReadAuthorized(securityCtx, eobject)) {
					throw new RESTException(RESTException.FORBIDDEN, new Message(BUNDLE,
							"UNAUTH_READ", new Object[] {
									securityCtx.getUser(),
									RestEMFUtil.getResourceName(eobject) }));
				}
				Resource resource = doGetResource(ctx, securityCtx, desc,
						eobject);
				ctx.setResource(resource);
			} catch (Exception e) {
				throwException(e);
			} finally {
				soaRepo.endRead(true);
			}
		}
	}

	public void createResource(RESTContext ctx, String collection)
			throws RESTException {
		CollectionDescriptor desc = getDescriptor(collection);
		// Read-only collections are refused before the write transaction begins, so nothing needs
		// rolling back. passed stays false on any exception, including refused authorization, so
		// endWrite discards the changes.
		if (!desc.isWritable()) {
			throw new RESTException(RESTException.FORBIDDEN, new Message(BUNDLE, "READONLY_COLLECTION", new Object[] { "create in" }));
		}
		ctx.setRepo(soaRepo);
		SecurityContext securityCtx = getSecurityContext(ctx);
		soaRepo.startWrite(getTransactionData(securityCtx));
		boolean passed = false;
		try {
			authorizeWrite(securityCtx, isCreateAuthorized(securityCtx, desc.getEClass(), null));
			EClass eclass = desc.getEClass();
			EFactory efactory = desc.getEPackage().getEFactoryInstance();
			EObject eobject = desc.getHandler().createObject(ctx, efactory,
					eclass, ctx.getSlug(), ctx.getResource(), true);
			Resource r = doGetResource(ctx, securityCtx, desc, eobject);
			ctx.setResource(r);
			passed = true;
		} catch (Exception e) {
			throwException(e);
		} finally {
			soaRepo.endWrite(passed);
		}
	}

	public void createResources(RESTContext ctx, String collection)
			throws RESTException {
		CollectionDescriptor desc = getDescriptor(collection);
		if (!desc.isWritable()) {
			throw new RESTException(RESTException.FORBIDDEN, new Message(BUNDLE,"READONLY_COLLECTION", new Object[] { "create in" }));
		}
		ctx.setRepo(soaRepo);
		SecurityContext securityCtx = getSecurityContext(ctx);
		soaRepo.startWrite(getTransactionData(securityCtx));
		boolean passed = false;
		try {
			authorizeWrite(securityCtx, isCreateAuthorized(securityCtx, desc.getEClass(), null));
			EClass eclass = desc.getEClass();
			EFactory efactory = desc.getEPackage().getEFactoryInstance();
			Collection<? extends EObject> eobjects = desc.getHandler()
					.createObjects(ctx, efactory, eclass, ctx.getResourceList(),
							true);
			// The request's resource list is replaced with one resource per created object, in the
			// handler's order.
			ctx.setResourceList(new ArrayList(eobjects.size()));
			for (EObject eObj : eobjects) {
				ctx.getResourceList().add(
						doGetResource(ctx, securityCtx, desc, eObj));
			}
			passed = true;
		} catch (Exception e) {
			throwException(e);
		} finally {
			soaRepo.endWrite(passed);
		}
	}

	public void createSubcollectionResource(RESTContext ctx,
			String collection, String id, String subcollection)
			throws RESTException {
		CollectionDescriptor desc = getDescriptor(collection);
		if (!desc.isWritable()) {
			throw new RESTException(RESTException.FORBIDDEN, new Message(BUNDLE, "READONLY_COLLECTION", new Object[] { "create in" }));
		}
		ctx.setRepo(soaRepo);
		SecurityContext securityCtx = getSecurityContext(ctx);
		soaRepo.startWrite(getTransactionData(securityCtx));
		boolean passed = false;
		try {
			EObject containingEObject = getEObject(desc.getEClass(), collection,
					id);
			authorizeWrite(securityCtx, isCreateAuthorized(securityCtx, desc.getEClass(), containingEObject));
			EObject newObject = desc.getHandler().createContainedObject(ctx,
					containingEObject, subcollection);
			// The new object is reported under the collection of its own class, which may differ
			// from the parent's. An unregistered class gives NOT_FOUND and rolls back.
			desc = getDescriptor(newObject.eClass());
			Resource r = doGetResource(ctx, securityCtx, desc, newObject);
			ctx.setResource(r);
			passed = true;
		} catch (Exception e) {
			throwException(e);
		} finally {
			soaRepo.endWrite(passed);
		}
	}

	public void updateResource(RESTContext ctx, String collection, String id)
			throws RESTException {
		CollectionDescriptor desc = getDescriptor(collection);
		if (!desc.isWritable()) {
			throw new RESTException(RESTException.FORBIDDEN, new Message(BUNDLE,"READONLY_COLLECTION", new Object[] { "update in" }));
		}
		ctx.setRepo(soaRepo);
		SecurityContext securityCtx = getSecurityContext(ctx);
		soaRepo.startWrite(getTransactionData(securityCtx));
		boolean passed = false;
		try {
			EObject eobject = null;
			// A prototype resource turns the update into a create, checked with create rights
			// rather than edit rights.
			if (ctx.getResource().isPrototype()) {
				authorizeWrite(securityCtx, isCreateAuthorized(securityCtx, desc.getEClass(), null));
				EClass eclass = desc.getEClass();
				EFactory efactory = desc.getEPackage().getEFactoryInstance();
				eobject = desc.getHandler().createObject(ctx, efactory, eclass,
						ctx.getSlug(), ctx.getResource(), true);
			} else {
				eobject = getEObject(desc.getEClass(), collection, id);
				// With an adapter attached, isEditAuthorized (here and in doGetResource) never
				// takes its refusal for objects with no resource and no adapters. The security
				// service decides instead.
				eobject.eAdapters().add(new AdapterImpl());
				authorizeWrite(securityCtx, isEditAuthorized(securityCtx, eobject));
				desc.getHandler().getObjectChanges(ctx, eobject,
						ctx.getResource());
			}
			Resource r = doGetResource(ctx, securityCtx, desc, eobject);
			ctx.setResource(r);
			passed = true;
		} catch (Exception e) {
			throwException(e);
		} finally {
			soaRepo.endWrite(passed);
		}
	}

	public void deleteResource(RESTContext ctx, String collection, String id)
			throws RESTException {
		CollectionDescriptor desc = getDescriptor(collection);
		if (!desc.isWritable()) {
			throw new RESTException(RESTException.FORBIDDEN, new Message(BUNDLE, "READONLY_COLLECTION", new Object[] { "delete from" }));
		}
		ctx.setRepo(soaRepo);
		SecurityContext securityCtx = getSecurityContext(ctx);
		soaRepo.startWrite(getTransactionData(securityCtx));
		boolean passed = false;
		try {
			// Same lookup as getEObject, but without the NOT_FOUND error.
			String eid = RestEMFUtil.getObjectID(desc.getEClass(), id);
			URI uri = EMFUtil.getProxyURI(desc.getEClass(), eid);
			EObject eobject = soaRepo.getEObject(uri, true);
			// A missing object ends the request without error. passed is still false, so the empty
			// write is ended as failed, and deleting an absent id is silent.
			if (eobject == null) {
				return;
			}
			authorizeWrite(securityCtx, isDeleteAuthorized(securityCtx, eobject));
			desc.getHandler().deleteObject(ctx, eobject);
			passed = true;
		} catch (Exception e) {
			throwException(e);
		} finally {
			soaRepo.endWrite(passed);
		}
	}

	public void createMediaResource(RESTContext ctx, String collection)
			throws RESTException {
		CollectionDescriptor desc = getDescriptor(collection);
		if (!desc.isWritable()) {
			throw new RESTException(RESTException.FORBIDDEN, new Message(BUNDLE,"READONLY_COLLECTION", new Object[] { "create in" }));
		}
		ctx.setRepo(soaRepo);
		SecurityContext securityCtx = getSecurityContext(ctx);
		soaRepo.startWrite(getTransactionData(securityCtx));
		boolean passed = false;
		try {
			authorizeWrite(securityCtx, isCreateAuthorized(securityCtx, desc.getEClass(), null));
			EClass eclass = desc.getEClass();
			EFactory efactory = desc.getEPackage().getEFactoryInstance();
			EObject eobject = desc.getHandler().createObjectWithMedia(ctx,
					efactory, eclass);
			// The handler returns null when this collection takes no media. The result is 415 and
			// the write is rolled back.
			if (eobject == null) {
				throw new RESTException(415, new Message(BUNDLE,"MEDIA_NOT_SUPPORTED", new Object[] { desc.getName() }));
			}
			Resource r = doGetResource(ctx, securityCtx, desc, eobject);
			ctx.setResource(r);
			passed = true;
		} catch (Exception e) {
			throwException(e);
		} finally {
			soaRepo.endWrite(passed);
		}
	}

	public void getMediaResource(RESTContext ctx, String collection, String id)
			throws RESTException {
		CollectionDescriptor desc = getDescriptor(collection);
		SecurityContext securityCtx = getSecurityContext(ctx);
		soaRepo.startRead(getTransactionData(securityCtx));
		try {
			EObject eobject = getEObject(desc.getEClass(), collection, id);
			// Either general read rights or read rights in the download area are enough to fetch
			// the media.
			if (!isReadAuthorized(securityCtx, eobject)) {
				if (!isDownloadAuthorized(securityCtx, eobject)) {
					throw new RESTException(RESTException.FORBIDDEN, new Message(BUNDLE,"UNAUTH_READ", new Object[] {
							securityCtx.getUser(),
							RestEMFUtil.getResourceName(eobject) }));
				}
			}
			desc.getHandler().getMedia(ctx, eobject);
			// The handler signals missing media by leaving no input stream.
			if (ctx.getInputStream() == null) {
				throw new RESTException(415, new Message(BUNDLE,"MEDIA_NOT_SUPPORTED", new Object[] { desc.getName() }));
			}
		} catch (Exception e) {
			throwException(e);
		} finally {
			soaRepo.endRead(true);
		}
	}

	public void updateMediaResource(RESTContext ctx, String collection,
			String id) throws RESTException {
		CollectionDescriptor desc = getDescriptor(collection);
		if (!desc.isWritable()) {
			throw new RESTException(RESTException.FORBIDDEN, new Message(BUNDLE,"READONLY_COLLECTION", new Object[] { "update in" }));
		}
		ctx.setRepo(soaRepo);
		SecurityContext securityCtx = getSecurityContext(ctx);
		soaRepo.startWrite(getTransactionData(securityCtx));
		boolean passed = false;
		try {
			EObject eobject = getEObject(desc.getEClass(), collection, id);
			authorizeWrite(securityCtx, isEditAuthorized(securityCtx, eobject));
			eobject = desc.getHandler().updateMedia(ctx, eobject);
			if (eobject == null) {
				throw new RESTException(415, new Message(BUNDLE, "MEDIA_NOT_SUPPORTED", new Object[] { desc.getName() }));
			}
			Resource r = doGetResource(ctx, securityCtx, desc, eobject);
			ctx.setResource(r);
			passed = true;
		} catch (Exception e) {
			throwException(e);
		} finally {
			soaRepo.endWrite(passed);
		}
	}

	/**
	 * Also true for interface classes registered with a null path.
	 */
	public boolean isReferenceable(String className) {
		return eClassPaths.containsKey(className);
	}

	public String getCollectionHref(String className) {
		return (eClassPaths.get(className));
	}

	public boolean isFeatureExcluded(String qualName) {
		return excludedFeatures.contains(qualName);
	}

	public boolean isHidden(String qualName) {
		return hiddenFeatures.contains(qualName);
	}

	public boolean isReadonly(String qualName) {
		return readonlyFeatures.contains(qualName);
	}

	public EClass getEClass(String name) {
		return collectionEClasses.get(name);
	}

	public EFeatureHandler getEFeatureHandler(String qualName) {
		return featureHandlers.get(qualName);
	}

	public String getXsdType(EAttribute att) throws RESTException {
		EDataType etype = att.getEAttributeType();
		// Order matters. CLOB strings map to xsd:string before the table would give
		// normalizedString, and enums are handled before the lookup by type name. Example: a
		// non-CLOB EString gives xsd:normalizedString, a CLOB one gives xsd:string.
		if (etype.getInstanceClass() == String.class && RestEMFUtil.isClob(att)) {
			return "xsd:string";
		}
		if (etype instanceof EEnum) {
			return "xsd:normalizedString";
		}
		String xsdType = xsdTypeMap.get(etype.getName());
		// internalError always throws, so null is never returned.
		if (xsdType == null) {
			internalError("No mapping for type " + etype.getName());
		}
		return xsdType;
	}

	/**
	 * Always throws, with status NOT_IMPLEMENTED.
	 */
	public void internalError(String msg) throws RESTException {
		throw new RESTException(RESTException.NOT_IMPLEMENTED, new Message(BUNDLE, "INTERNAL_ERROR", new Object[] { msg }));
	}

	public SOARepository getRepository() {
		return soaRepo;
	}

	private CollectionDescriptor addCollection(final String name,
			EPackage epackage, EClass eclass, EClassHandler handler,
			boolean enableFilter, boolean writable) {
		// enableFilter becomes the omitSubclasses flag when the collection is listed in
		// getCollection.
		return addCollection(name, epackage, eclass, handler).setFilterEnabled(enableFilter).setWritable(writable);
	}

	private CollectionDescriptor addCollection(String name, EPackage epackage,
			EClass eclass, EClassHandler handler) {
		CollectionDescriptor cd = new CollectionDescriptor(name).setEPackage(
				epackage).setEClass(eclass).setHandler(handler).setIsResourceBased(
				false).setQueryExecutor(defaultQueryExecutor);
		collections.put(name, cd);
		// A later registration of the same class replaces the earlier collection as its href
		// target.
		if (eclass != null) {
			String className = RestEMFUtil.getQualifiedClassName(eclass);
			eClassPaths.put(className, name);
			collectionEClasses.put(name, eclass);
		}
		return cd;
	}

	private void removeCollection(String name) {
		collections.remove(name);
	}

	/**
	 * A null path makes the class referenceable without a collection.
	 */
	private void makeReferenceable(EClass eclass, String path) {
		String className = RestEMFUtil.getQualifiedClassName(eclass);
		eClassPaths.put(className, path);
	}

	public CollectionDescriptor getDescriptor(String collection)
			throws RESTException {
		CollectionDescriptor desc = collections.get(collection);
		if (desc == null) {
			throw new RESTException(RESTException.NOT_FOUND, new Message(BUNDLE, "UNKNOWN_COLLECTION", new Object[] { collection }));
		}
		return desc;
	}

	public CollectionDescriptor getDescriptor(EClass eclass)
			throws RESTException {
		String collection = eClassPaths.get(RestEMFUtil
				.getQualifiedClassName(eclass));
		if (collection == null) {
			throw new RESTException(RESTException.NOT_FOUND, new Message(BUNDLE, "UNKNOWN_COLLECTION_CLASS", 
					new Object[] { RestEMFUtil.getQualifiedClassName(eclass) }));
		}
		return getDescriptor(collection);
	}

	/**
	 * Unlike getDescriptor(EClass), returns null instead of throwing for unknown classes and for
	 * classes with a null path.
	 */
	public CollectionDescriptor findDescriptor(EClass eclass)
			throws RESTException {
		String collection = eClassPaths.get(RestEMFUtil
				.getQualifiedClassName(eclass));
		if (collection == null) {
			return null;
		}
		return getDescriptor(collection);
	}

	public RESTQueryExecutor getQueryExecutor(String collection)
			throws RESTException {
		return getDescriptor(collection).getQueryExecutor();
	}

	private EObject getEObject(EClass eclass, String collection, String id)
			throws RESTException {
		String eid = RestEMFUtil.getObjectID(eclass, id);
		URI uri = EMFUtil.getProxyURI(eclass, eid);
		EObject eobject = soaRepo.getEObject(uri, true);
		if (eobject == null) {
			throw new RESTException(RESTException.NOT_FOUND, new Message(BUNDLE, "NOT_FOUND", new Object[] { collection, id }));
		}
		return eobject;
	}

	/**
	 * With desc null, the descriptor comes from the object's own class. When that class has no
	 * collection, null is returned and callers skip the object. Editable and deletable flags are
	 * computed per object for the current user.
	 */
	Resource doGetResource(RESTContext ctx, SecurityContext securityCtx,
			CollectionDescriptor desc, EObject eobject) throws RESTException {
		String name = RestEMFUtil.getResourceName(eobject);
		String id = RestEMFUtil.getResourceId(eobject);
		if (desc == null) {
			desc = findDescriptor(eobject.eClass());
			if (desc == null) {
				LOG
						.fine("cannot add object " + eobject
								+ " to collection");
				return null;
			}
		}
		Resource resource = resourceFactory.createResource(name, desc
				.getName(), id);
		desc.getHandler().addObjectToResource(ctx, eobject, resource);
		resource.setEditable(isEditAuthorized(securityCtx, eobject));
		resource.setDeletable(isDeleteAuthorized(securityCtx, eobject));
		if (LOG.isLoggable(Level.FINE)) {
			LOG.fine(resource.toString());
		}
		return resource;
	}

	Resource doGetResource(RESTContext ctx, SecurityContext securityCtx,
			CollectionDescriptor desc, EObject eobject, boolean omitSubclasses)
			throws RESTException {
		// omitSubclasses keeps only exact instances of the collection class. Otherwise any
		// instance of the class or a subtype is accepted, and the descriptor is dropped so the
		// object links to the collection of its own class. Example: an object of a subtype
		// registered under another collection is listed here, but its resource names that other
		// collection.
		if (omitSubclasses) {
			if (eobject.eClass().equals(desc.getEClass())) {
				return doGetResource(ctx, securityCtx, desc, eobject);
			}
		} else {
			if (desc == null || desc.getEClass() == null
					|| desc.getEClass().isSuperTypeOf(eobject.eClass())) {
				return doGetResource(ctx, securityCtx, null, eobject);
			}
		}
		if (LOG.isLoggable(Level.FINE)) {
			LOG.fine("ignoring eobject " + eobject
					+ "; eclass is not " + desc.getEClass());
		}
		return null;
	}

	/**
	 * Null when the request has no "securityctx" attribute or it holds another type.
	 */
	static SecurityContext getSecurityContext(RESTContext ctx) {
		Object o = ctx.getRequestAttribute("securityctx");
		if (o instanceof SecurityContext) {
			return (SecurityContext) o;
		}
		return null;
	}

	/**
	 * Without a SecurityContext the transaction is attributed to "unknown" with no SSO token.
	 */
	static TransactionData getTransactionData(SecurityContext ctx) {
		String ssoToken = null;
		String userId = UNKNOWN_USER;
		if (ctx != null) {
			ssoToken = ctx.getSSOToken();
			userId = ctx.getUser();
		}
		return new TransactionData(userId, ssoToken);
	}

	boolean isDownloadAuthorized(SecurityContext ctx, EObject eobject) {
		// Without a security service every download is allowed.
		if (securityService == null) {
			return true;
		}
		if (LOG.isLoggable(Level.FINE)) {
			LOG.fine("Authorizing download " + ctx.getUser());
		}
		if (!securityService.authorizeRead(ctx
				.getSSOToken(), eobject, DOWNLOAD_AREAS)) {
			LOG.fine("User \"" + ctx.getUser()
					+ "\" is not authorized to download object contents");
			return false;
		}
		return true;
	}

	boolean isReadAuthorized(SecurityContext ctx, EObject eobject) {
		// Internal objects stay hidden even without a security service.
		if (RestEMFUtil.isInternal(eobject)) {
			return false;
		}
		if (securityService == null) {
			return true;
		}
		if (LOG.isLoggable(Level.FINE)) {
			LOG.fine("Authorizing read " + ctx.getUser());
		}
		// An object in no resource and with no adapters is readable without asking the security
		// service. Edit and delete refuse the same case below.
		if (eobject.eResource() == null && eobject.eAdapters().size() == 0) {
			return true;
		}
		if (!securityService.authorizeRead(ctx.getSSOToken(), 
				eobject)) {
			LOG.fine("User \"" + ctx.getUser()
					+ "\" is not authorized to access object " + eobject);
			return false;
		}
		return true;
	}

	private boolean isCreateAuthorized(SecurityContext ctx, EClass eClass,
			EObject container) {
		if (securityService == null) {
			return true;
		}
		if (LOG.isLoggable(Level.FINE)) {
			LOG.fine("Authorizing create " + ctx.getUser());
		}
		return securityService.authorizeCreate(ctx.getSSOToken(),
				eClass, container);
	}

	private boolean isEditAuthorized(SecurityContext ctx, EObject eobject) {
		// Unmodifiable objects are never editable, whatever the security service says.
		if (!RestEMFUtil.isModifiable(eobject)) {
			return false;
		}
		if (securityService == null) {
			return true;
		}
		if (LOG.isLoggable(Level.FINE)) {
			LOG.fine("Authorizing edit " + ctx.getUser());
		}
		if (eobject.eResource() == null && eobject.eAdapters().size() == 0) {
			return false;
		}
		return securityService.authorizeUpdate(ctx.getSSOToken(), 
				eobject, null);
	}

	private boolean isDeleteAuthorized(SecurityContext ctx, EObject eobject) {
		if (!RestEMFUtil.isModifiable(eobject)) {
			return false;
		}
		if (securityService == null) {
			return true;
		}
		if (LOG.isLoggable(Level.FINE)) {
			LOG.fine("Authorizing delete " + ctx.getUser());
		}
		if (eobject.eResource() == null && eobject.eAdapters().size() == 0) {
			return false;
		}
		return securityService.authorizeDelete(ctx.getSSOToken(), 
				eobject);
	}

	/**
	 * Refuses the write with 403 when the security service does not authorize it.
	 */
	private void authorizeWrite(SecurityContext ctx, boolean authorized) throws RESTException {
		// Used for create, update and delete alike, always with the UNAUTH_UPDATE message.
		if (!authorized) {
			throw new RESTException(RESTException.FORBIDDEN, new Message(BUNDLE, "UNAUTH_UPDATE",
					new Object[] { ctx.getUser() }));
		}
	}

	private void handleErrorsAndWarnings() {
		return;
	}

	public void registerCollectionService(RESTCollectionService service) {
		EPackage epkg;
		EClass eclass = service.getEClass();
		// A service without a class gets no package. Such collections are always writable and
		// filter out subclasses exactly when the service excludes them.
		if (eclass != null) {
			epkg = eclass.getEPackage();
		} else {
			epkg = null;
		}
		addCollection(service.getName(), epkg, eclass,
				service.getHandler(), !service.includeSubclasses(), true);
	}

	public void unregisterCollectionService(RESTCollectionService service) {
		removeCollection(service.getName());
	}

	/**
	 * Always throws, so code after a catch that calls it runs only on success. RESTException
	 * passes through unchanged, AuthorizationException becomes 403 with its own message, and
	 * anything else becomes 500.
	 */
	private void throwException(Exception e) throws RESTException {
		if (e instanceof RESTException) {
			throw (RESTException) e;
		} else if (e instanceof AuthorizationException) {
			AuthorizationException ex = (AuthorizationException) e;
			throw new RESTException(RESTException.FORBIDDEN, ex.getI18nMessage());
		} else {
			throw new RESTException(RESTException.INTERNAL_SERVER_ERROR, e);
		}
	}
}
