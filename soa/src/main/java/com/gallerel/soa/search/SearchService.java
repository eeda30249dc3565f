package com.gallerel.soa.search;

import java.util.List;

import org.eclipse.emf.ecore.EObject;

import com.gallerel.soa.repository.status.RepositoryException;

/**
 * Full-text search over the repository's objects.
 */
public interface SearchService {

    /**
     * Failures come as RepositoryException, which carries the HTTP code to answer with.
     */
    List<EObject> search(String query) throws RepositoryException;
}
