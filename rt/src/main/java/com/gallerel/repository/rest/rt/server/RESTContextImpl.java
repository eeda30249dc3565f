/*
 * Holds the state of one REST operation. This covers the request, query, collection, repository,
 * security context and the resources read or produced. Setters return this so calls can be
 * chained. The slug, base URI and request attributes are read from the wrapped Abdera
 * RequestContext when one is set. Without a request they return null, or only an explicitly set
 * slug.
 */
package com.gallerel.repository.rest.rt.server;

import com.gallerel.repository.rest.RESTContext;
import com.gallerel.repository.rest.RESTQuery;
import com.gallerel.repository.rest.resource.Resource;
import com.gallerel.soa.repository.SOARepository;
import com.gallerel.soa.security.SecurityContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.abdera.protocol.server.RequestContext;

/**
 * Implementation of the {@link RESTContext} interface.
 */
public class RESTContextImpl implements RESTContext {

    /**
     * Stays null until setRequest is called. Every getter that reads from the request checks for
     * null first.
     */
    private RequestContext request;
    private RESTQuery query;
    private Resource resource;
    private List<Resource> resourceList;
    private InputStream inputStream;
    private String contentType;
    private String collection;

    private SOARepository soaRepo;

    /**
     * An explicitly set slug takes precedence over the Slug value from the request.
     */
    private String slug;
    private String collectionTitle;

    private SecurityContext securityContext;

    /**
     * Defaults to true unless setEditable(false) is called.
     */
    private boolean isEditable = true;

    public RESTContextImpl() {
        request = null;
    }

    public RESTContext setRequest(RequestContext r) {
        this.request = r;
        return this;
    }

    public String getSlug() {
        if (this.slug != null) {
            return this.slug;
        }
        if (request != null) {
            return this.request.getSlug();
        }
        return null;
    }

    public RESTContext setSlug(String s) {
        this.slug = s;
        return this;
    }

    public RESTContext setSecurityContext(SecurityContext s) {
        this.securityContext = s;
        return this;
    }

    public SecurityContext getSecurityContext() {
        return securityContext;
    }

    /**
     * The token is discarded, so no getter can return it.
     */
    public RESTContext setSSOToken(String s) {
        // The token is ignored
        return this;
    }

    public String getContentType() {
        return contentType;
    }

    public RESTContext setContentType(String ct) {
        this.contentType = ct;
        return this;
    }

    /**
     * Returns whatever stream was last set, possibly null. Nothing here throws the declared
     * IOException.
     */
    public InputStream getInputStream() throws IOException {
        return inputStream;
    }

    public RESTContext setInputStream(InputStream is) {
        this.inputStream = is;
        return this;
    }

    public List<Resource> getResourceList() {
        return resourceList;
    }

    public RESTContext setResourceList(List<Resource> l) {
        this.resourceList = l;
        return this;
    }

    public Resource getResource() {
        return resource;
    }

    public RESTContext setResource(Resource r) {
        this.resource = r;
        return this;
    }

    public String getBaseUri() {
        if (request != null) {
            String basePath = request.getTargetBasePath();
            String base = request.getBaseUri().toString();
            if (basePath.startsWith("/")) {
                return base + basePath.substring(1);
            } else {
                return base + basePath;
            }
        }
        return null;
    }

    public String getCollection() {
        return collection;
    }

    public RESTContext setCollection(String c) {
        this.collection = c;
        return this;
    }

    public RESTQuery getRestQuery() {
        return query;
    }

    public RESTContext setRestQuery(RESTQuery aQuery) {
        this.query = aQuery;
        return this;
    }

    public String getCollectionTitle() {
        return collectionTitle;
    }

    public RESTContext setCollectionTitle(String n) {
        this.collectionTitle = n;
        return this;
    }

    public SOARepository getRepo() {
        return soaRepo;
    }

    public RESTContext setRepo(SOARepository repo) {
        this.soaRepo = repo;
        return this;
    }

    /**
     * Reads request-scope attributes, such as the "securityctx" value AuthFilter stores.
     */
    public Object getRequestAttribute(String name) {
        if (request != null) {
            return request.getAttribute(RequestContext.Scope.REQUEST, name);
        }
        return null;
    }

    public boolean isEditable() {
        return isEditable;
    }

    public RESTContext setEditable(boolean editable) {
        this.isEditable = editable;
        return this;
    }

}
