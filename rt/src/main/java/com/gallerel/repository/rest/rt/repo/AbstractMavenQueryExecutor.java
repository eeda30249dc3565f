package com.gallerel.repository.rest.rt.repo;

import com.gallerel.soa.model.MavenRepository;
import com.gallerel.soa.model.SOA_NetworkPackage;
import com.gallerel.soa.repository.EMFUtil;
import com.gallerel.soa.repository.SOARepository;
import com.gallerel.soa.search.SearchService;

import java.io.IOException;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClass;

/**
 * Abstract superclass for queries that need to get the Maven repository.
 */
abstract public class AbstractMavenQueryExecutor extends RESTQueryExecutor {

	public AbstractMavenQueryExecutor(SOARepository soaRepo, SearchService searchService) {
		super(soaRepo, searchService);
	}

	/**
	 * Loads the Maven repository with the given id, or returns null if it cannot be loaded.
	 */
	protected MavenRepository getMavenRepo(String id) {
		MavenRepository mavenRepo = null;
		EClass eclass = SOA_NetworkPackage.eINSTANCE.getMavenRepository();
		URI uri = EMFUtil.getProxyURI(eclass, id);
		try {
			// Passing true lets EMF load the containing resource on demand. The cast assumes the
			// URI built from the MavenRepository class resolves to that type.
			mavenRepo = (MavenRepository) getSOARepository().getResourceSet().getEObject(uri, true);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Stays null when an IOException is caught, so callers must check for null.
		return mavenRepo;
	}
}
