/*
 * Registers a class handler that accepts nothing; its constructor ignores the adapter it is given.
 */
package com.gallerel.repository.rest.rt.repo;

import com.gallerel.repository.rest.repo.EClassHandler;

/**
 * Search operations are emulated here.
 */
public class SearchHandler extends AbstractEClassHandler implements
        EClassHandler {

    /**
     * Empty, so getAccepts reports no accepted types.
     */
    private static final String[] ACCEPTS = new String[] {
    };

    /** Constructor. */
    public SearchHandler(RepositoryRESTAdapter repositoryRESTAdapter) {
    }

    /*
     * (non-Javadoc)
     * @see com.gallerel.repository.rest.repo.EClassHandler#getAccepts()
     */
    public String[] getAccepts() {
        return ACCEPTS;
    }
}
