/*
 * Maps repository EObjects to Lucene documents and back, on top of the shared-writer index in
 * SearchIndex. Each object becomes one document keyed by its guid in the id field, with its URI
 * stored for lookup and its set attributes and searchHints values added as analyzed, unstored
 * fields. When the base constructor finds no index files, the initialize override sets a flag that
 * makes this constructor load every instance of each concrete class that has an ID attribute.
 * Search resolves each hit's stored URI back to an object through the repository, while add,
 * update and delete keep single documents in step.
 */
package com.gallerel.repository.search;

import com.gallerel.soa.model.repository.RepositoryPackage;
import com.gallerel.soa.model.scheduling.SchedulingPackage;
import com.gallerel.soa.model.security.SecurityPackage;
import com.gallerel.soa.repository.EMFUtil;
import com.gallerel.soa.repository.SOARepository;
import com.gallerel.soa.repository.status.RepositoryException;
import com.gallerel.soa.repository.util.ExceptionHelper;
import com.gallerel.soa.resourceset.ResourceSetQueryHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.Term;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

public class EObjectSearchIndex extends SearchIndex {
	private static final String ID_FIELD = "id";
	private static final String URI_FIELD = "uri";
	
	/**
	 * Attributes left out of every document; eObjtoDoc checks membership with contains before
	 * indexing an attribute.
	 */
	private static final Collection<EAttribute> UNINDEXED_ATTRS = new ArrayList<EAttribute>();
	
	private SOARepository repository;
	/**
	 * Set only by initialize(), which runs inside super(indexDir); since this field has no
	 * initializer, Java does not reset it after the super call, so the value survives into the
	 * constructor body.
	 */
	private boolean indexRepo;
	
	static {
		// attributes that are never written to the search index
		UNINDEXED_ATTRS.add(RepositoryPackage.eINSTANCE.getIPersistableObject_GenerationNumber());
		UNINDEXED_ATTRS.add(RepositoryPackage.eINSTANCE.getIPersistableObject_Guid());
		UNINDEXED_ATTRS.add(RepositoryPackage.eINSTANCE.getIPersistableObject_Internal());
		UNINDEXED_ATTRS.add(RepositoryPackage.eINSTANCE.getIPersistableObject_Modifiable());
		UNINDEXED_ATTRS.add(SecurityPackage.eINSTANCE.getUser_Password());
		UNINDEXED_ATTRS.add(SchedulingPackage.eINSTANCE.getScheduledTask_Password());
	}
	
	
	public EObjectSearchIndex(String indexDir, SOARepository repo) throws IOException {
		super(indexDir);
		this.repository = repo;
		
		// True only when the directory held no index files, so a full load happens for a fresh
		// index and an existing index keeps its documents untouched.
		if (this.indexRepo) {
            IndexWriter iwriter = openIndexWriter();
            try {
            	//iterate over all concrete eclasses:
				for (EClass eClass : repository.getModelRegistry().getAllEClasses()) {					
					// Only concrete classes with an ID attribute are loaded; every other class is
					// skipped entirely.
					if (!eClass.isAbstract() && eClass.getEIDAttribute() != null) {
						try {
							//get all (object) instances of this eclass from the repository
							for (EObject eObj : ResourceSetQueryHandler.executeQuery(repository.getResourceSet(), eClass, true)) {
								// Documents are added without a prior delete, because initialize
								// has just created the index empty.
								iwriter.addDocument(eObjtoDoc(eObj));
							}
						} catch (Exception e) {
							// A failure for one class is logged and the loop moves on to the next
							// class; documents already added for the failing class stay in the
							// index.
							LOG.log(Level.WARNING, "Exception adding eclass " + eClass + " to index", e);
						} 
					}
				}	            
            }
            finally {
                // Runs even when iteration throws, so the shared writer count is decremented and
                // the writer released.
                closeIndexWriter();
            }
        }	
	}

	/**
	 * Returns null rather than an empty list for a null query or a query that fails, while a valid
	 * query with no hits yields an empty list.
	 */
	public List<EObject> search(String query) throws RepositoryException {
		if (query == null){
			LOG.warning("<null> search query not supported");
			return null;
		}
		Iterator<Document> docs = null;
		try {
			LOG.log(Level.FINE, "Querying being passed executed: {0}", query);
			docs = queryIndex(query);
		}
		catch (Exception e) {
			LOG.warning("Lucene query for '" + query + "' aucsed an error: " + e);
			LOG.fine(ExceptionHelper.getStackTraceAsString(e));
			return null;
		}

		if (docs == null){
			return null;
		}

		List<EObject> result = new LinkedList<EObject>();
		Document doc;
		while (docs.hasNext()){
			doc = docs.next();
			// The uri field is stored and not analyzed, so the exact string written by eObjtoDoc
			// comes back here.
			URI uri = URI.createURI(doc.get(URI_FIELD));
			EObject theObject = repository.getEObject(uri, true);
			// Hits whose URI no longer resolves are dropped, and an object matched by several
			// documents, such as one added twice by addObject, appears once at its first-ranked
			// position.
			if (theObject != null && !result.contains(theObject)) {
				result.add(theObject);
			}
		}
		return result;

	}
	
	/**
	 * 
	 * Adds the object to the Lucene index.
	 * @param eObj
	 */

	public void addObject(EObject eObj) {
		if (eObj == null) {
			return;
		}
		LOG.log(Level.FINE, "Adding EObject in index: {0}", eObj);

		Document doc = eObjtoDoc(eObj);
		try {
			// Appends a new document without removing an existing one with the same id, so calling
			// this for an already indexed object leaves two documents; search then collapses them.
			addToIndex(doc);
		}
		catch (Exception ioe) {
			LOG.warning("Error updating object " + EMFUtil.getLongName(eObj) + " to index: " + ioe);
			LOG.fine(ExceptionHelper.getStackTraceAsString(ioe));
		}
	}
	
	/**
	 * 
	 * Updates the Lucene index with the modified object.
	 * This can handle the object being new, or modified.
	 * @param eObj
	 */

	public void updateObject(EObject eObj) {
		if (eObj == null) {
			return;
		}		
		LOG.log(Level.FINE, "Updating EObject in index: {0}", eObj);
		Document doc = eObjtoDoc(eObj);		
		// The id field is not analyzed, so this term matches the stored guid exactly.
		Term term = new Term(ID_FIELD, EMFUtil.getGuid(eObj));
		try {
			IndexWriter iwriter = openIndexWriter();
            try {
            	// Deletes every document whose id equals the guid and then adds the new one, so a
            	// new object is simply added and earlier duplicates collapse to one document.
            	iwriter.updateDocument(term, doc);
            }
            finally {
                closeIndexWriter();
            }			
		}
		catch (Exception ioe) {
			LOG.warning("Error adding object " + EMFUtil.getLongName(eObj) + " to index: " + ioe);
			LOG.fine(ExceptionHelper.getStackTraceAsString(ioe));
		}	
	}
	

	
	/**
	 * 
	 * Deletes the indexed object from the Lucene index.
	 * 
	 * @param guid
	 */

	public void deleteObject(String guid) {
		if (guid == null) {
			return;
		}		
		LOG.log(Level.FINE, "Deleting EObject from index: {0}", guid);
		Term term = new Term(ID_FIELD, guid);
		try {
			// Removes all documents carrying this guid; an unknown guid leaves the index
			// unchanged.
			removeFromIndex(term);
		}
		catch (Exception ioe) {
			LOG.warning("Error removing object " + guid + " from index: " + ioe);
			LOG.fine(ExceptionHelper.getStackTraceAsString(ioe));
		}
	}	
	
    public SOARepository getRepository(){
    	return this.repository;
    }	
	
	@Override
	protected void initialize() throws IOException {
		super.initialize();
		// a freshly created index is filled from the repository in the constructor
		this.indexRepo = true;
	}

	private Document eObjtoDoc(EObject eObj) {

		EClass cls = eObj.eClass();
		Collection<?> vals;
		Document doc = new Document();
		// Stored and unanalyzed: id gives the exact term used by update and delete, uri is read
		// back to resolve hits.
		doc.add(new Field(ID_FIELD, EMFUtil.getGuid(eObj), Field.Store.YES, Field.Index.NOT_ANALYZED));
		doc.add(new Field(URI_FIELD, EMFUtil.getProxyURI(eObj).toString(), Field.Store.YES, Field.Index.NOT_ANALYZED));
		/*
		 * Only attributes that are set on this object are indexed; the ID attribute
		 * and the attributes in UNINDEXED_ATTRS are skipped.
		 */
		for (EAttribute attr : cls.getEAllAttributes()){
			// eIsSet skips attributes still at their default, so unset values never reach the
			// index.
			if (!attr.equals(cls.getEIDAttribute()) && !UNINDEXED_ATTRS.contains(attr) && eObj.eIsSet(attr)){
				String attrName = attr.getName();
				if (attr.isMany()) {
					vals = (Collection<?>)eObj.eGet(attr);
				}
				else {
					// A single value is wrapped so both cases share the loop; each value adds its
					// own field under the same name, e.g. a many-valued tags attribute holding a
					// and b yields two tags fields.
					vals = Collections.singletonList(eObj.eGet(attr));
				}
				for (Object val: vals) {
					if (val != null) {	
						String strVal = EcoreUtil.convertToString((EDataType)attr.getEType(), val);
						LOG.log(Level.FINE, "adding this to index {0} value: {1}", new Object[] {attrName, strVal});
						// Analyzed but not stored: a query such as name:x can match it, but the
						// value cannot be read back from a hit.
						doc.add(new Field(attrName, strVal, Field.Store.NO, Field.Index.ANALYZED));
					}				
				}
			}
		}
		
		/*
		 * The "searchHints" annotation maps reference names to an attribute of the
		 * referenced objects, so that those values are indexed with this object too.
		 */
		EAnnotation ann = eObj.eClass().getEAnnotation("searchHints");
		if (ann != null) {
			EMap<String, String> annotationDetails = ann.getDetails();
			
			//for every key of this EMap
			for (String referenceName : annotationDetails.keySet()) {
				EStructuralFeature reference = eObj.eClass().getEStructuralFeature(referenceName);
				if (reference instanceof EReference) {
					Collection<EObject> objs;					
					if (reference.isMany()) {
						objs = (Collection<EObject>)eObj.eGet(reference);
					}
					else {
						// A single-valued reference is wrapped like the attributes above; an unset
						// reference gives a null element, which the loop skips.
						objs = Collections.singletonList((EObject)eObj.eGet(reference));
					}					
					for (EObject referred : objs) {
						if (referred == null) {
							continue;
						}
						// For a detail mapping owner to name, the name of each referred object is
						// added under the field owner, so owner:x matches this object.
						String attributeName = annotationDetails.get(referenceName);
						EStructuralFeature attr = referred.eClass().getEStructuralFeature(attributeName);
						String attributeValue = null;
						if (attr instanceof EAttribute) {
							Object value = referred.eGet(attr);
							// Uses toString, not convertToString as for direct attributes, so the
							// indexed text may differ for the same value type.
							attributeValue = value == null ? null : value.toString();
						}
						else {
							LOG.log(Level.WARNING, "Attribute {0} found in searchHints annotation does not exist in {1}", new Object[] {attributeName, referred});							
						}
						if (attributeValue != null) {
							doc.add(new Field(referenceName, attributeValue, Field.Store.NO, Field.Index.ANALYZED));
						}
					}					
				}
				else {
					LOG.log(Level.WARNING, "Reference {0} found in searchHints annotation does not exist in {1}", new Object[] {referenceName, eObj});
				}
			}
		}
		
		return doc;
	}

	
}
