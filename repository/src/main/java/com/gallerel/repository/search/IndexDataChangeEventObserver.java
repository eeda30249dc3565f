package com.gallerel.repository.search;

import com.gallerel.repository.event.DataChangeEventObserver;
import com.gallerel.soa.expression.Equals;
import com.gallerel.soa.expression.Expression;
import com.gallerel.soa.expression.Operand;
import com.gallerel.soa.model.events.DataChangeEvent;
import com.gallerel.soa.model.repository.RepositoryPackage;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.emf.ecore.EObject;

/*
 * Observer that hooks into the data change notifications and updates
 * the Lucene index when objects are added, deleted or updated.
 */
public class IndexDataChangeEventObserver implements DataChangeEventObserver{
	
	private static final Logger LOG = Logger.getLogger(IndexDataChangeEventObserver.class.getName());
	private EObjectSearchIndex searchIndex;
	
    public IndexDataChangeEventObserver(EObjectSearchIndex index){
    	LOG.log(Level.INFO, "Registering data change event observer for LuceneSearchService");
    	this.searchIndex = index;
    }

    
    /**
     * On changes of objects this method is called.
     * 
     * @param dataEvent the data change event to process
     */
	
	public void dataChanged(DataChangeEvent dataEvent) {
		
		// Change kinds 0, 1 and 2 are add, delete and update; any other kind is ignored.
		switch (dataEvent.getChangeKind().getValue()) {
			case 0: // add
				// A null from the lookup is ignored by addObject and updateObject.
				searchIndex.addObject(getObjectFromRepository(dataEvent));
				break;
			case 1: // delete
				// Works from the guid alone, since the object may already be gone from the
				// repository.
				searchIndex.deleteObject(dataEvent.getTargetGuid());
				break;
			case 2: // update
				searchIndex.updateObject(getObjectFromRepository(dataEvent));
				break;
			default:
				break;
		}
		
	}

	
	/*
	 * 
	 * Retrieves the changed object of the DataChangeEvent from the underlying repository
	 */
	
	private EObject getObjectFromRepository(DataChangeEvent event){
		try {
			Operand guidOper = new Operand(RepositoryPackage.Literals.IPERSISTABLE_OBJECT__GUID.getName());
			Operand valueOper = new Operand(event.getTargetGuid());
			Expression expr = new Equals(new Object[] {guidOper, valueOper});	
			// Looks for objects of the target type whose guid equals the event's guid. If several
			// match, only the first is used.
			Collection<EObject> objects = searchIndex.getRepository().getResourceSet().executeQuery(event.getTargetType(), expr, true);
			if (objects.isEmpty()){
				// object not in repository, maybe it was added and deleted between retrieval and processing
				return null;
			}
			else {
				return objects.iterator().next();
			}
		}
		catch (Exception ex){
			// Any failure yields null, so the event never reaches the index.
			LOG.log(Level.SEVERE, "Error occured retrieving object <" + event.getTargetGuid() + ">", ex);
			return null;
		}
		
	}
	
	
}
