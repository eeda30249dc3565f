package com.gallerel.soa.repository;

import com.gallerel.soa.search.SearchService;
import com.gallerel.soa.security.SecurityService;

/**
 * Hands out the repository and the services that work on it.
 */
public interface SOARepositoryService {

    SOARepository getRepository();

    SecurityService getSecurityService();

    /**
     * Null when no search service has been set.
     */
    SearchService getSearchService();
}
