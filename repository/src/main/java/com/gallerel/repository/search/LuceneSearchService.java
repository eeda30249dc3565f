package com.gallerel.repository.search;

import com.gallerel.repository.event.DataChangeAdapter;
import com.gallerel.soa.repository.SOARepository;
import com.gallerel.soa.repository.configuration.ConfigurationService;
import com.gallerel.soa.repository.status.RepositoryException;
import com.gallerel.soa.repository.util.ExceptionHelper;
import com.gallerel.soa.search.SearchService;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.eclipse.emf.ecore.EObject;
import org.springframework.beans.factory.InitializingBean;

public class LuceneSearchService implements SearchService, InitializingBean {
	private static final Logger LOG = Logger.getLogger(LuceneSearchService.class.getName());
	
	private ConfigurationService configService;
	private EObjectSearchIndex index;

	public LuceneSearchService(){
	}
		
	public void setConfigurationService(ConfigurationService c){
		LOG.fine("Configuration service available");
		configService = c;
	}

	/*
	 * Set the SOARepository (must be invoked after setConfigurationService)
	 * - retrieve the index dir and create the search index in it.
	 * Register a data change observer that will observe data changes 
	 * and update the index.
	 */


	public void setSOARepository(SOARepository repo){
		// configService must already be set by setConfigurationService, otherwise this throws a
		// NullPointerException.
		Map<String, String> config = configService.getConfiguration();
		String indexDir = config.get("search.index.dir");
		if (indexDir == null){
			// fall back on the default index directory
			indexDir = "../etc/storage/index";
		}
		
		try {
            index = new EObjectSearchIndex(indexDir, repo);
        } catch (IOException ioe) {
            LOG.warning("Unable to create lucene index: " + ioe);
            LOG.fine(ExceptionHelper.getStackTraceAsString(ioe));
            // A setter cannot throw the checked IOException, so it is wrapped; the observer below
            // is then never registered.
            throw new RuntimeException(ioe);
        }

		// Runs only once the index exists, so change events always have an index to update. Each
		// call registers a new observer.
		IndexDataChangeEventObserver observer = new IndexDataChangeEventObserver(index);
		DataChangeAdapter.getInstance().registerObserver(observer);

	}

	
	public void afterPropertiesSet() throws Exception {
	}
	
	
	public List<EObject> search(String query) throws RepositoryException {

		// index stays null until setSOARepository succeeds, so earlier searches throw
		// NullPointerException.
		return index.search(query);

	}
	

}
