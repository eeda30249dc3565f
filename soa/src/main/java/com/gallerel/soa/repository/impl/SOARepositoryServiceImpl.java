/*
 * Holds one repository together with the security and search services that go with it. The
 * repository is fixed when the object is built, and either service can be replaced later through
 * its setter.
 */
package com.gallerel.soa.repository.impl;

import com.gallerel.soa.repository.SOARepository;
import com.gallerel.soa.repository.SOARepositoryService;
import com.gallerel.soa.search.SearchService;
import com.gallerel.soa.security.RepositorySecurityService;
import com.gallerel.soa.security.SecurityService;

/**
 * Hands out the repository and the security and search services that the start sets.
 */
public class SOARepositoryServiceImpl implements SOARepositoryService {

    private final SOARepository repository;

    private SecurityService securityService;

    /**
     * No default: getSearchService returns null until setSearchService runs.
     */
    private SearchService searchService;

    public SOARepositoryServiceImpl(SOARepository repository) {
        this.repository = repository;
        // Built over the same repository, so getSecurityService returns a service even before any
        // setter call; setSecurityService replaces it.
        this.securityService = new RepositorySecurityService(repository);
    }

    public SOARepository getRepository() {
        return repository;
    }

    public SecurityService getSecurityService() {
        return securityService;
    }

    public void setSecurityService(SecurityService securityService) {
        this.securityService = securityService;
    }

    public SearchService getSearchService() {
        return searchService;
    }

    public void setSearchService(SearchService searchService) {
        this.searchService = searchService;
    }
}
