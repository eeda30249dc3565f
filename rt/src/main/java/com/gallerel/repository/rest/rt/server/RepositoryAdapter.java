/*
 * Adapts an Abdera Atom server collection to a repository behind a RESTAdapter. Each HTTP handler
 * reads the collection, id, subcollection and query parameters from the request target and puts
 * them in a fresh RESTContext. It then calls the matching RESTAdapter operation, which fills that
 * context, and turns the resulting resources into Atom entries or feeds through the entry and feed
 * factories. The query's _min flag selects reduced entry options. _orderBy, _ascending, _count and
 * _page drive sorting and OpenSearch paging. The factories and base path are fixed at
 * construction. Every handler maps a RESTException to its own status and any other Throwable to
 * 500.
 */
package com.gallerel.repository.rest.rt.server;

import com.gallerel.repository.rest.RESTContext;
import com.gallerel.repository.rest.RESTException;
import com.gallerel.repository.rest.RESTQuery;
import com.gallerel.repository.rest.atom.AbderaUtil;
import com.gallerel.repository.rest.atom.AtomEntryFactory;
import com.gallerel.repository.rest.atom.AtomEntryOptions;
import com.gallerel.repository.rest.resource.Resource;
import com.gallerel.repository.rest.resource.ResourceComparator;
import com.gallerel.repository.rest.rt.atom.AtomFeedFactory;
import com.gallerel.repository.rest.rt.osgi.MessageBundle;
import com.gallerel.repository.util.i18n.Message;
import com.gallerel.soa.repository.util.ExceptionHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.activation.MimeType;
import javax.mail.BodyPart;
import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.servlet.http.HttpServletResponse;

import org.apache.abdera.Abdera;
import org.apache.abdera.ext.opensearch.OpenSearchConstants;
import org.apache.abdera.factory.Factory;
import org.apache.abdera.model.Base;
import org.apache.abdera.model.Document;
import org.apache.abdera.model.Element;
import org.apache.abdera.model.Entry;
import org.apache.abdera.model.Feed;
import org.apache.abdera.model.Link;
import org.apache.abdera.protocol.server.ProviderHelper;
import org.apache.abdera.protocol.server.RequestContext;
import org.apache.abdera.protocol.server.ResponseContext;
import org.apache.abdera.protocol.server.Target;
import org.apache.abdera.protocol.server.context.EmptyResponseContext;
import org.apache.abdera.protocol.server.context.MediaResponseContext;
import org.apache.abdera.protocol.server.context.ResponseContextException;
import org.apache.abdera.protocol.server.impl.AbstractCollectionAdapter;

/**
 * The REST Repository Atom Collection (feed) adapter which interfaces to the
 * underlying Repository implementation.
 * 
 */
public class RepositoryAdapter extends AbstractCollectionAdapter {

    /**
     * Resource bundle behind every Message used here, including titles, the default author and all
     * error texts.
     */
    private static final ResourceBundle BUNDLE = MessageBundle.getInstance();
    private static final Logger LOG = Logger.getLogger(RepositoryAdapter.class.getName());
    /**
     * Sort attribute used when the query has no _orderBy; getComparator hands it to
     * ResourceComparator.
     */
    private static final String DEFAULT_ORDERING_ATTRIBUTE = "timestamp"; 
    /**
     * Epoch date that seeds the newest-entry scan in addResourcesToFeed, so a feed with no entries
     * reports this as its updated time.
     */
    private static final Date OLDEST_DATE = new Date(0); 
    /**
     * Shared options for full entries, used unless the query sets _min; no code here modifies it.
     */
    private static final AtomEntryOptions DEFAULT_ENTRY_OPTIONS = new AtomEntryOptions();
    /**
     * Options chosen when the query sets _min: no related links, summary or XHTML, but the
     * resource itself stays in the entry.
     */
    private static final AtomEntryOptions MINIMAL_ENTRY_OPTIONS = new AtomEntryOptions()
                                    .includeRelatedLinks(false)
                                    .includeSummary(false)
                                    .includeXhtml(false)
                                    .includeResource(true);
    /**
     * Single Abdera instance whose parser reads request bodies and which builds error documents.
     */
    private static Abdera abdera = AbderaUtil.getAbdera();
    
    private AtomFeedFactory feedFactory;
    private AtomEntryFactory entryFactory;
    private RESTAdapter restAdapter;
    /**
     * Appended directly to the request's base URI in getBaseUri to form the absolute base for
     * links and Location headers.
     */
    private String basePath;
    /**
     * Same path with a leading slash, stripped from request URIs in getRelativeUri; basePath
     * "rest" gives "/rest".
     */
    private String fullBasePath;
    
    /**
     * Create anew instance.
     * 
     * @param restAdapter
     * @param feedFactory
     * @param entryFactory
     * @param basePath
     */
    public RepositoryAdapter(RESTAdapter restAdapter,
            AtomFeedFactory feedFactory,
            AtomEntryFactory entryFactory,
            String basePath) {
        this.restAdapter = restAdapter;
        this.feedFactory = feedFactory;
        this.entryFactory = entryFactory;
        this.basePath = basePath;
        this.fullBasePath = "/" + basePath;
    }
    
    @Override
	public String getId(RequestContext request) {
		return null;
	}

    /**
     * Get the title of this collection.
     * 
     * @param request
     * @return
     */
    @Override
	public String getTitle(RequestContext request) {
		// Title text comes from the COLLECTION_TITLE bundle entry.
		return new Message(BUNDLE, "COLLECTION_TITLE").toString();
	}

	/**
	 * Not supported
	 */
	@Override
	public String getHref() {
		return null;
	}

	/**
	 * Not supported.
	 */
	@Override
	public ResponseContext getCategories(RequestContext request) {
		// Category requests are answered with a 404 carrying the NO_CATAGORIES message.
		return ProviderHelper.notfound(request, new Message(BUNDLE, "NO_CATAGORIES").toString());
	}

	/**
	 * Returns the default author.
	 */
	@Override
	public String getAuthor(RequestContext request) 
            throws ResponseContextException {
		// Author text comes from the DEFAULT_AUTHOR bundle entry.
		return new Message(BUNDLE, "DEFAULT_AUTHOR").toString();
	}

	/**
	 * Response to HTTP GET by returning an Atom Feed representing the Resources
	 * in this collection.
	 */
	@Override
	public ResponseContext getFeed(RequestContext request) {	
	    // Either both id and subcollection are absent, which lists the main collection, or both
	    // are present, which lists a sub-collection; supplying exactly one is a 400.
	    try {
	        Target target = request.getTarget();
	        String baseUri = getBaseUri(request);
	        String collection = getCollection (request);
	        String id = target.getParameter ("id");
	        String subcollection = target.getParameter ("subcollection");
	        // The single "query" target parameter is parsed into a RESTQuery whose own parameters
	        // (_min, _orderBy, _ascending, _count, _page) steer options, sorting and paging below.
	        RESTQuery query = new RESTQueryImpl (target.getParameter ("query"));
	        AtomEntryOptions options = DEFAULT_ENTRY_OPTIONS; 
	        if (query.isSet ("_min")) {
	            options = MINIMAL_ENTRY_OPTIONS;
	        }
	        RESTContext ctx = new RESTContextImpl()
	                            .setRequest(request)
	                            .setCollection(collection)
	                            .setRestQuery(query);
            Feed feed = null;
	        if (id == null && subcollection == null) {
	            // query collection
	            restAdapter.getCollection (ctx, collection, query);
	            
	            // construct feed
	            feed = feedFactory.createFeed(baseUri, collection, ctx.getCollectionTitle());
	            
	            // sort resources
	            Comparator<? super Resource> comparator = getComparator (query.getParameter ("_orderBy"), query.getParameter ("_ascending"));
	            // Sorting is done in place on the context's list before addResourcesToFeed pages
	            // through it, so pages are slices of the sorted order.
	            if (comparator != null) {
	                Collections.sort (ctx.getResourceList(), comparator);
	            }
	            
	            // add feed entries for the resurces, handling paging if requested
                Date last = addResourcesToFeed(request, feed, ctx, baseUri, collection, options, query);
                // The feed's updated time is the newest entry timestamp that addResourcesToFeed
                // found, or the epoch if it added no entry.
                feed.setUpdated(last);
	        } else if (id != null && subcollection != null) {
	            // query sub-collection
	            String path = collection + "/" + id + ";" + subcollection; 
	            restAdapter.getSubCollection (ctx, collection, id, subcollection);
	            
	            // construct feed
	            feed = feedFactory.createFeed(baseUri, path, ctx.getCollectionTitle());
	            
                // sort resources
                Comparator<? super Resource> comparator = getComparator (query.getParameter ("_orderBy"), query.getParameter ("_ascending"));
                if (comparator != null) {
                    Collections.sort (ctx.getResourceList(), comparator);
                }
	            
                // add feed entries for the resurces, handling paging if requested
                Date last = addResourcesToFeed(request, feed, ctx, baseUri, path, options, query);
                feed.setUpdated(last);
	        }  else {
	            // Reached when only one of id and subcollection is set.
	            throw new RESTException(HttpServletResponse.SC_BAD_REQUEST,
	                    request,
	                    new Message (BUNDLE, "BAD_SUBCOLLECTION", new Object[] {request.getMethod(), request.getResolvedUri()}));
	        }
	        // okDocResponse adds an entity tag computed from the feed and headers that forbid
	        // caching.
	        return okDocResponse (feed, feed.getUpdated());
	    } catch (RESTException ex) {
	        // A RESTException keeps its own status code; any other failure below is reported as a
	        // 500.
	        return errorResponse(ex);
	    } catch (Throwable t) {
	        return errorResponse(request, t);
	    }
	}

	/**
	 * Response to HTTP GET by returning the entry associated with the supplied HTTP request. 
	 * If this is an intrinsic media resource then the media content will be returned.
	 */
	@Override
	public ResponseContext getEntry(RequestContext request) {
		try {
		    String baseUri = getBaseUri(request);
		    String collection = getCollection(request);
	        // getResourceId fails with 400 before the _media check, so media requests also need a
	        // non-empty id.
	        String id = getResourceId(request);  
	        
            Target target = request.getTarget();
            RESTQuery query = new RESTQueryImpl (target.getParameter ("query"));

            // check if request for media resource content rather than resource Atom entry
            if (query.isSet ("_media")) {
                // getMedia reads the collection and id again itself and builds its own context.
                return getMedia(request);
            }
            
            AtomEntryOptions options = DEFAULT_ENTRY_OPTIONS; 
            if (query.isSet ("_min")) {
                options = MINIMAL_ENTRY_OPTIONS;
            }
            RESTContext ctx = new RESTContextImpl()
                                .setRequest(request)
                                .setCollection(collection)
                                .setRestQuery(query);
            restAdapter.getResource(ctx, collection, id);
            // The entry is built from the resource the adapter placed in the context.
            Entry entry = createAtomEntry(ctx.getResource(), baseUri, options);
            if (query.isSet("_feed")) {
                // With _feed the single entry is wrapped in a one-entry feed instead of being
                // returned alone.
                return convertEntryToFeed (ctx, entry);
            } else {
                return okDocResponse (entry, entry.getUpdated());
            }
        } catch (RESTException ex) {
            return errorResponse(ex);
        } catch (Throwable t) {
            return errorResponse(request, t);
        }
	}

	/**
	 * Response to HTTP POST by creating a resource entry in the underlying repository.
	 * 
	 * The Repository only supports one level of collections today, so either 
	 * 
	 * 		/rest/{collection-id}
	 * or
	 *      /rest/{collection-id}/{resource-id};{sub-collection-id}
	 * 
	 * If the "subcollection" param is supplied then the POST is creating a resource
	 * in the sub-collection.  Otherwise it is creating a new resource in the main
	 * {collection-id} collection.  
	 * 
	 * Note that the collection specified is not related to the resource being 
	 * supplied in the POST.  
	 * 
	 */
	@Override
	public ResponseContext postEntry(RequestContext request) {
	    try {
	        LOG.fine ("Rest Adapter : handling POST");
	        Target target = request.getTarget();
	        String baseUri = getBaseUri(request);
	        String collection = getCollection(request);
	        String id = target.getParameter ("id");
	        String subcollection = target.getParameter ("subcollection");
            RESTQuery query = new RESTQueryImpl (target.getParameter ("query"));
	        LOG.fine ("Rest Adapter : collection >" + collection + "<");
	        LOG.fine ("Rest Adapter : subcollection >" + subcollection + "<");
	        AtomEntryOptions options = DEFAULT_ENTRY_OPTIONS; 
            if (query.isSet ("_min")) {
                options = MINIMAL_ENTRY_OPTIONS;
            }
            // A body whose root is a feed means bulk creation; for any other body this returns
            // null and the body is then read as a single entry.
            Feed queryFeed = getAtomFeedFromRequest (request);
            if (queryFeed != null) {
                // create multiple resources
                List<Resource> resources = new ArrayList<Resource> (queryFeed.getEntries().size());
                for (Entry entry : queryFeed.getEntries()) {
                    Resource resource = AbderaUtil.getResource(entry);
                    if (resource != null) {
                        resources.add (resource);
                    } else {
                        throw new RESTException(HttpServletResponse.SC_BAD_REQUEST, new Message(BUNDLE, "RESOURCE_NOT_IN_ENTRY"));
                    }
                }
                RESTContext ctx = new RESTContextImpl()
                                        .setRequest(request)
                                        .setResourceList(resources)
                                        .setCollection(collection)
                                        .setRestQuery(query);
                // The bulk branch ignores id and subcollection and always creates in the main
                // collection.
                restAdapter.createResources (ctx, collection);
                Feed responseFeed = feedFactory.createFeed(baseUri, collection, ctx.getCollectionTitle());
                // The response feed lists the context's resource list after creation and follows
                // the same _count and _page rules as a GET, so a _count of 0 raises 400 here even
                // though createResources has already run.
                Date last = addResourcesToFeed(request, responseFeed, ctx, baseUri, collection, options, query);
                responseFeed.setUpdated(last);
                String location = baseUri + responseFeed.getLink("self").getHref().toString();
                return okDocResponse (responseFeed, responseFeed.getUpdated(), HttpServletResponse.SC_CREATED).addHeader("Location", location);
            } else {
                // create single resource        
    	        Entry entry = getAtomEntry (request);
    	        
    	        // get resource from the Atom entry
                Resource resource = AbderaUtil.getResource(entry);
                if (resource == null) {
                    // Posting an entry that carries no resource is a client error.
                    throw new RESTException(HttpServletResponse.SC_BAD_REQUEST, new Message(BUNDLE, "RESOURCE_NOT_IN_ENTRY"));
                }
                
                RESTContext ctx = new RESTContextImpl()
                                        .setRequest(request)
                                        .setResource(resource)
                                        .setCollection(collection)
                                        .setRestQuery(query);
    	       
    	        // now we know if POST is to main collection or sub-collection
    	        if (id == null && subcollection == null) {
    	            // create new entry in main collection.
                    restAdapter.createResource (ctx, collection);
    	        } else if (id != null && subcollection != null) {
    	            //  create new entry in sub collection.
    	            LOG.fine ("Rest Adapter : need to create sub collection obj");
                    restAdapter.createSubcollectionResource (ctx, collection, id, subcollection);
    	        } else {
    	            throw new RESTException(HttpServletResponse.SC_BAD_REQUEST, request, new Message (BUNDLE, "BAD_SUBCOLLECTION", new Object[] {request.getMethod(), request.getResolvedUri()}));
    	        }
    	        
    	        // construct Atom entry representing created entry.
    	        entry = createAtomEntry(ctx.getResource(), baseUri, options);
                String location = baseUri + entry.getLink("self").getHref().toString();
                // Answers 201 with a Location header pointing at the new entry's self link.
                return okDocResponse (entry, entry.getUpdated(), HttpServletResponse.SC_CREATED).addHeader("Location", location);
            }	
	    } catch (RESTException ex) {
            return errorResponse(ex);
	    } catch (Throwable t) {
            return errorResponse(request, t);
	    }	    
	}

	/**
	 * Updates an existing resource from an Atom entry body, or with _media replaces its media
	 * content through putMedia; a missing id or a body without a resource is a 400.
	 */
	public ResponseContext putEntry(RequestContext request) {
	    try {
            String baseUri = getBaseUri(request);
            String collection = getCollection(request);
            String id = getResourceId(request);
            Target target = request.getTarget();
            RESTQuery query = new RESTQueryImpl (target.getParameter ("query"));
            
            // check if request for media resource content rather than resource Atom entry
            if (query.isSet ("_media")) {
                return putMedia(request);
            }

            AtomEntryOptions options = DEFAULT_ENTRY_OPTIONS; 
            if (query.isSet ("_min")) {
                options = MINIMAL_ENTRY_OPTIONS;
            }
            
            // get Atom entry from PUT content
            Entry entry = getAtomEntry (request);
            
            // get resource from the Atom entry
            Resource resource = AbderaUtil.getResource(entry);
            if (resource == null) {
                throw new RESTException(HttpServletResponse.SC_BAD_REQUEST, new Message(BUNDLE, "RESOURCE_NOT_IN_ENTRY"));
            }
            RESTContext ctx = new RESTContextImpl()
                                    .setRequest(request)
                                    .setResource(resource)
                                    .setCollection(collection)
                                    .setRestQuery(query);
            // The adapter looks up the resource by collection and id; the posted resource is
            // passed only through the context.
            restAdapter.updateResource (ctx, collection, id);
            
            // construct Atom entry representing updated resource.
            entry = createAtomEntry(ctx.getResource(), baseUri, options);
            // Answers 200 with the updated entry and no Location header.
            return okDocResponse (entry, entry.getUpdated());
        } catch (RESTException ex) {
            return errorResponse(ex);
        } catch (Throwable t) {
            return errorResponse(request, t);
        }
	}
	

    /**
     * Response to HTTP GET by return media content associated with a named media resource. 
     * 
     */
    public ResponseContext getMedia(RequestContext request) {
        // The adapter supplies both the stream and its content type through the context; the
        // stream goes back with status 200 and no entity tag or cache headers.
        try {
            String collection = getCollection(request);
            String id = getResourceId(request);
            RESTContext ctx = new RESTContextImpl()
                                .setRequest(request)
                                .setCollection(collection);
            restAdapter.getMediaResource(ctx, collection, id);
            InputStream is = ctx.getInputStream();

            // construct response
            return new MediaResponseContext(is, HttpServletResponse.SC_OK)
                                            .addHeader ("Content-Type", ctx.getContentType());
        } catch (RESTException ex) {
            return errorResponse(ex);
        } catch (Throwable t) {
            return errorResponse(request, t);
        }
    }
    
    
    /**
     * Response to HTTP POST by creating a media resource entry in the underlying repository
     * and adding associated content.  This POST can simply contain the
     * media content in the request payload, or encode the content in a multipart/form-data
     * MIME type.
     * 
     * @param request
     * @return
     */
    public ResponseContext postMedia(RequestContext request) {
        try {
            String baseUri = getBaseUri(request);
            String collection = getCollection (request);
            RESTContext ctx = new RESTContextImpl()
                                    .setRequest(request)
                                    .setCollection(collection);
            Target target = request.getTarget();
            RESTQuery query = new RESTQueryImpl (target.getParameter ("query"));
            AtomEntryOptions options = DEFAULT_ENTRY_OPTIONS; 
            if (query.isSet ("_min")) {
                options = MINIMAL_ENTRY_OPTIONS;
            }
        
            MimeType mimeType = request.getContentType();
            LOG.info ("Content-Type: " + mimeType);
            // With no Content-Type the body is ignored and a plain resource is created with a null
            // resource in the context; the 201 answer carries no Location header.
            if (mimeType == null) {
                // there is no Content-Type specified; this assumes there will
                // just be metadata specified and a simple resource will
                // be created.
                ctx.setResource(null);
                LOG.info ("No Content-Type; assuming empty resource");
                restAdapter.createResource(ctx, collection);
                Entry entry = createAtomEntry(ctx.getResource(), baseUri, options);
                return okDocResponse (entry, entry.getUpdated(), HttpServletResponse.SC_CREATED);
            }

	        // configure context with media content and creation
	        ctx.setInputStream (request.getInputStream());

	        // if MIME type is multipart/form-data then extract the content otherwise
	        // assume POST content is media stream.
            boolean isFormData = false;
            if (mimeType != null) {
                // The string form of the MimeType, parameters included, becomes the context's
                // content type unless processMultipart overrides it.
                ctx.setContentType("" + mimeType);
                // Any multipart primary type is handed to processMultipart, which rejects every
                // subtype except form-data with 400.
                if (mimeType.getPrimaryType().equals("multipart")) {
                    processMultipart (ctx, mimeType);
                    isFormData = true;
                }
            }
            
            // create the resource
            restAdapter.createMediaResource(ctx, collection);

            if (isFormData) {
                // Form uploads get a plain-text 201 answer holding a URI built from baseUri, the
                // collection and the new resource id, instead of an Atom entry.
                String uri = baseUri + collection + "/" + ctx.getResource().getId();
                LOG.info ("Returning: " + uri);
                return textResponse(request, HttpServletResponse.SC_CREATED, uri);
            } else {
                // construct response for intrinsic media resource case
                Entry entry = createAtomEntry(ctx.getResource(), baseUri, options);
                String location = baseUri + entry.getLink("self").getHref().toString();
                // Non-form uploads answer 201 with the Atom entry and a Location header taken from
                // its self link.
                return okDocResponse (entry, entry.getUpdated(), HttpServletResponse.SC_CREATED).addHeader("Location", location);
            }
        } catch (RESTException ex) {
            return errorResponse(ex);
        } catch (Throwable t) {
            return errorResponse(request, t);
        } 
    }
    
    /**
     * Respond to HTTP PUT by updating the media content of an existing
     * intrinsic media resource.
     * 
     * @param request
     */
    public ResponseContext putMedia(RequestContext request) {
        // Replaces the media content of an existing resource with the request body; the content
        // type is set only when the request carries one.
        try {
            String baseUri = getBaseUri(request);
            String collection = getCollection (request);
            String id = getResourceId(request);
            RESTContext ctx = new RESTContextImpl()
                                    .setRequest(request)
                                    .setCollection(collection);
            Target target = request.getTarget();
            RESTQuery query = new RESTQueryImpl (target.getParameter ("query"));
            AtomEntryOptions options = DEFAULT_ENTRY_OPTIONS; 
            if (query.isSet ("_min")) {
                options = MINIMAL_ENTRY_OPTIONS;
            }
                    
            // configure context with media content and creation
            ctx.setInputStream (request.getInputStream());
 
            // get the MIME type.
            MimeType mimeType = request.getContentType();
            if (mimeType != null) {
                ctx.setContentType("" + mimeType);
            }
            
            // update resource
            restAdapter.updateMediaResource(ctx, collection, id);
            
            // construct response.
            Entry entry = createAtomEntry(ctx.getResource(), baseUri, options);
            String location = baseUri + entry.getLink("self").getHref().toString();
            // Unlike postMedia this answers 200, but it still adds a Location header.
            return okDocResponse (entry, entry.getUpdated()).addHeader("Location", location);
        } catch (RESTException ex) {
            return errorResponse(ex);
        } catch (Throwable t) {
            return errorResponse(request, t);
        }
    }
	
	
	@Override
	public ResponseContext deleteEntry(RequestContext request) {
	    try {
            // Deletion needs both a non-empty collection and a non-empty id; the context carries
            // only the request.
            String collection = getCollection (request);
            String id = getResourceId(request);
            RESTContext ctx = new RESTContextImpl()
                                .setRequest(request);
            restAdapter.deleteResource(ctx, collection, id);
            // Success is a 204 whose status text is the RESOURCE_DELETED message naming the
            // collection and id.
            return emptyResponse (request, new Message (BUNDLE, "RESOURCE_DELETED", new Object[] {collection, id}));
	    } catch (RESTException ex) {
            return errorResponse(ex);
        } catch (Throwable t) {
            return errorResponse(request, t);
        }
	}
	
	/**
	 * Parses a multipart/form-data body from the context's stream. An artifactFile part supplies
	 * the content type and stream and is mandatory. A simpleFileName part supplies the slug, and
	 * any other part is logged and ignored. A non-form-data subtype, zero parts or a missing
	 * artifactFile part is a 400; any other failure becomes a 500.
	 */
	private void processMultipart (RESTContext ctx, MimeType mimeType) 
	    throws RESTException {

	    LOG.info ("multipart message, mime type: " + mimeType);
	    
        if (!mimeType.getSubType().equals("form-data")) {
            // cannot handle anything other than form-data
            throw new RESTException(HttpServletResponse.SC_BAD_REQUEST, new Message(BUNDLE, "MULTIPART_NOT_SUPPORTED"));
        }

        // trick to get multipart handler to parse the input stream the way
        // we want it.  Add the headers.
        try {
            LOG.info ("multipart message, mime type: " + mimeType);
            // The boundary comes from the request's Content-Type parameter and must match the one
            // used in the body.
            String boundary = mimeType.getParameter("boundary");
            // A synthetic header block ending in a blank line is placed before the raw body, so
            // MimeMessage parses the body as the content of a multipart message.
            String header = "Content-Type: multipart/form-data; boundary=" + boundary + "\r\n" +
                            "\r\n";
            // String.getBytes uses the platform default charset, which is enough for this ASCII
            // header.
            InputStream headerInputStream = new ByteArrayInputStream (header.getBytes());
            SequenceInputStream is = new SequenceInputStream (headerInputStream, ctx.getInputStream());
            
            // No mail Session is needed just to parse the stream.
            MimeMessage msg = new MimeMessage(null, is);
            msg.setHeader("Content-Type", mimeType.toString());
            // Reading the content parses the parts using the boundary from the Content-Type
            // header.
            MimeMultipart mp = (MimeMultipart)msg.getContent();
            if (mp.getCount() == 0) {
                throw new RESTException(HttpServletResponse.SC_BAD_REQUEST, new Message(BUNDLE, "NO_PARTS"));
            }
            boolean foundContent = false;
            for (int i=0; i<mp.getCount(); i++) {
                BodyPart part = mp.getBodyPart(i);

                if (LOG.isLoggable (Level.FINE)) {
                    Enumeration e = part.getAllHeaders();
                    while (e.hasMoreElements()) {
                        Header h = (Header)e.nextElement();
                        LOG.fine ("Header - " + h.getName() + " = " + h.getValue());
                    }
                }
                String name = getPartDispositionName (part);
                LOG.info ("Part disposition name " + name);

                // If several parts are named artifactFile, the last one sets the context's content
                // type and stream.
                if ("artifactFile".equals (name)) {
                    ctx.setContentType(part.getContentType());
                    ctx.setInputStream(part.getInputStream());
                    foundContent = true;
                } else if ("simpleFileName".equals(name)) {
                    // readStringContent drops line breaks, so a multi-line file name becomes one
                    // line.
                    ctx.setSlug(readStringContent (part.getInputStream()));
                } else {
                    LOG.warning ("Ignoring message part " + name);
                }
            }

            // actual content is mandatory.  Everything else optional.
            if (!foundContent) {
                throw new RESTException(HttpServletResponse.SC_BAD_REQUEST, new Message(BUNDLE, "MULTIPART_MISSING_CONTENT"));
            }
            
        } catch (RESTException e) {
            // Rethrown as is so that 400 errors raised above keep their code instead of becoming a
            // 500.
            throw e;
        } catch (Exception e) {
            throw new RESTException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
        }	
    }
	
    /**
     * Returns the name from a part's first Content-Disposition header; for form-data;
     * name="artifactFile"; filename="a.txt" it returns "artifactFile". It returns null if the
     * header is missing, has no name=" marker, has no closing quote, or cannot be read.
     */
    private String getPartDispositionName (BodyPart part) {
        try {
            String[] headers = part.getHeader ("Content-Disposition");
            if (headers == null || headers.length == 0) {
                return null;
            }
            String name = headers[0];
            int i = name.indexOf("name=\"");
            if (i == -1) {
                return null;
            } else {
                // The offset of 6 skips the six characters of name=" so the substring starts at
                // the value.
                name = name.substring (i+6);
            }
            i = name.indexOf("\"");
            if (i == -1) {
                return null;
            } else {
                name = name.substring (0, i);
            }
            return name;
        } catch (MessagingException e) {
            e.printStackTrace();
            return null;
        }
    }
    
	/**
	 * Adds a self link, and a create link when the context is editable, then adds entries for the
	 * context's resources. A missing or negative _count adds every resource. A positive _count
	 * adds one page plus OpenSearch totals and first/last/previous/next links. It returns the
	 * newest entry update time, or the epoch when no entry is added.
	 */
	private Date addResourcesToFeed(RequestContext request, Feed feed, 
	                                RESTContext ctx, String baseUri, String path, 
	                                AtomEntryOptions options, RESTQuery query) 
	    throws RESTException {
        String relHref = getRelativeUri(request, baseUri);
        feed.addLink(relHref, "self").setMimeType("application/atom+xml");
        if (ctx.isEditable()) {
            feed.addLink(relHref, "create").setMimeType("application/atom+xml");
        }
        Date lastUpdated = OLDEST_DATE;
        // The default of -1 means paging was not requested; a _count of 0 is rejected because it
        // would divide by zero when the last page is computed.
        int count = query.getIntParameter ("_count", -1);
        if (count == 0) {
            throw new RESTException (HttpServletResponse.SC_BAD_REQUEST, new Message (BUNDLE, "ZERO_COUNT"));
        }
        List<Resource> resources = ctx.getResourceList();
        int page = 0;
        if (count < 0) {
            // paging not requested
            for (Resource resource : resources) {
                Entry entry = createAtomEntry(resource, baseUri, options);
                feed.addEntry(entry);
                // update feed timestamp if necessary
                if (entry.getUpdated().after(lastUpdated)) {
                    lastUpdated = entry.getUpdated();
                }
            }
        } else {
	        // header values from OpenSearch extension
            int size = resources.size();
	        // Pages start at 0; with _count 10 and _page 2, base is 20 and entries 20 to 29 are
	        // added if the list is that long.
	        page = query.getIntParameter ("_page", 0);
	        int base = count * page;
            Factory abderaFactory = AbderaUtil.getAbderaFactory();
	                
            // totalResults is the size of the whole list, not just this page.
            Element e = abderaFactory.newElement(OpenSearchConstants.TOTAL_RESULTS);
            e.setText(Integer.toString(size));
            feed.addExtension(e);
	        
            e = abderaFactory.newElement(OpenSearchConstants.ITEMS_PER_PAGE);
            e.setText(Integer.toString(count));
            feed.addExtension(e);
	                
            // start index is calculated from the page number
            e = abderaFactory.newElement(OpenSearchConstants.START_INDEX);
            // startIndex is the zero-based offset of the first entry on this page.
            e.setText(Integer.toString(base));
            feed.addExtension(e);
	                
            LOG.fine ("count = " + count + ", page = " + page + ", size " + size + ", base " + base);
            // Stops after count entries or at the end of the list, so a page past the end yields a
            // feed with no entries.
            for (int i=0; i<count && base + i < size; i++) {
                Resource r = resources.get (base+i);
                Entry entry = createAtomEntry(r, baseUri, options);
                feed.addEntry(entry);
                // update feed timestamp if necessary
                if (entry.getUpdated().after(lastUpdated)) {
                    lastUpdated = entry.getUpdated();
                }
            }
                    
            // build base for paging query parameters
            StringBuilder sb = new StringBuilder (path).append ("?");
            for (String name : query.getParameterNames()) {
                if (!"_page".equals (name)) {
                    sb.append(name).append("=").append(query.getParameter (name)).append("&");
                }
            }
            String pageLinkBase = sb.toString();

            // set the paging URLs in the feed links
            feed.addLink(pageLinkBase + "_page=0", "first").setMimeType("application/atom+xml; type=feed");
            // index of the last non-empty page (0 when there are no resources)
            int last = (size - 1) / count;
            feed.addLink(pageLinkBase + "_page="+last, "last").setMimeType("application/atom+xml; type=feed");
            if (page > 0) {
                // A previous link is added whenever page is above 0, even if page is beyond the
                // last page.
                feed.addLink(pageLinkBase + "_page="+(page-1), "previous").setMimeType("application/atom+xml; type=feed");
            }
            if (page < last) {
                // A next link appears only before the last page, so on page 2 of the example above
                // there is none.
                feed.addLink(pageLinkBase + "_page="+(page+1), "next").setMimeType("application/atom+xml; type=feed");
            }
        }
        return lastUpdated;
	}
	
	/**
	 * Create an Atom entry for a resource.
	 * 
	 * @param resource
	 * @param baseUri
	 * @param options
	 * @return
	 */
	private Entry createAtomEntry(Resource resource, String baseUri, AtomEntryOptions options) {
	    // The entry factory builds the base entry from the resource's own collection, not from the
	    // requested one.
	    Entry entry = entryFactory.createEntry(resource, baseUri, resource.getCollection(), options);
	    
	    // if this is an intrinic media resource we will add a link to the media content
	    Object contentType = resource.getProperty("MediaContentType");
	    Object uri = resource.getProperty("MediaUri");
	    // An edit-media link is added only when both the MediaContentType and MediaUri properties
	    // are set; the link's media type is the content type.
	    if (contentType != null && uri != null) {
	        entry.addLink(uri.toString(), "edit-media").setMimeType (contentType.toString());
	    }
	    
	    // add a link to get a feed version of the this entry.
	    Link selfLink = entry.getSelfLink();
	    if (selfLink != null) {
            // The it_feed link points at the self href with ?_feed appended, which getEntry
            // answers with a one-entry feed.
            entry.addLink(entry.getSelfLink().getHref() + "?" + "_feed", "it_feed").setMimeType ("application/atom+xml; type=feed");
	    }
	    return entry;
	}

	/**
	 * Convert an entry to a feed containing the entry.
	 * 
	 * @param ctx
	 * @param entry
	 * @return
	 */
    private ResponseContext convertEntryToFeed(RESTContext ctx, Entry entry) {
        // Wraps one entry in a feed whose identity path is collection/id, whose title is "name
        // (collection)" and whose updated time is the entry's edited date.
        Resource resource = ctx.getResource();
        String title = resource.getName() + " (" + ctx.getCollection() + ")";
        Feed feed = feedFactory.createFeed(ctx.getBaseUri(), resource.getCollection() + "/" + resource.getId(), title);
        feed.addEntry(entry);
        feed.setUpdated(entry.getEdited());
        return okDocResponse (feed, feed.getUpdated());
    }
	
	private Entry getAtomEntry(RequestContext request) 
	    throws RESTException {
	    try {
	        // A missing document, or one whose root element is not an Atom entry, is a 400; a body
	        // that fails to parse is a 500.
	        Document<Entry> entryDoc = request.getDocument(abdera.getParser());
	        if (entryDoc == null || !"entry".equals(entryDoc.getRoot().getQName().getLocalPart())) {
	            throw new RESTException(HttpServletResponse.SC_BAD_REQUEST, request, new Message (BUNDLE, "ATOM_ENTRY_MISSING"));
	        }
	        return entryDoc.getRoot();
	    } catch (RESTException e) {
	        throw e;
	    } catch (Exception e) {
            throw new RESTException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, request, e);
        }
    }
	
    /**
     * Returns null rather than throwing an exception if the request content is not a feed.
     * 
     * @param request
     * @return
     * @throws RESTException
     */
    private Feed getAtomFeedFromRequest(RequestContext request) 
        throws RESTException {
        try {
            // Parse failures are a 500 here; a non-feed root returns null so the caller can fall
            // back to reading a single entry.
            Document<Feed> feedDoc = request.getDocument(abdera.getParser());
            if (feedDoc != null && "feed".equals(request.getDocument().getRoot().getQName().getLocalPart())) {
                return feedDoc.getRoot();
            } else {
                return null;
            } 
        } catch (Exception e) {
            throw new RESTException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, request, e);
        }
    }
    
	private String getResourceId(RequestContext request) 
	    throws RESTException {
        // Returns the target's id parameter; a null or empty id is a 400 carrying the method and
        // resolved URI.
        Target target = request.getTarget();
        String id = target.getParameter ("id");
        if (id != null && !"".equals (id)) {
            return id;
        }
        throw new RESTException (HttpServletResponse.SC_BAD_REQUEST, request, new Message(BUNDLE, "MISSING_RESOURCE_ID", new Object[] {request.getMethod(), request.getResolvedUri()}));
	}
	
	private String getCollection(RequestContext request) 
	    throws RESTException {
        // Returns the target's collection parameter; a null or empty collection is a 400 carrying
        // the method and resolved URI.
        Target target = request.getTarget();
        String collection = target.getParameter ("collection");
        if (collection != null && !"".equals (collection)) {
            return collection;
        }
        throw new RESTException (HttpServletResponse.SC_BAD_REQUEST, request, new Message(BUNDLE, "NO_COLLECTION", new Object[] {request.getMethod(), request.getResolvedUri()}));
    }
    
    private Comparator<? super Resource> getComparator (String orderBy, String ascending) {
        // Ascending order is chosen when _ascending is present with any value, so _ascending=false
        // still sorts ascending.
        return new ResourceComparator (orderBy == null ? DEFAULT_ORDERING_ATTRIBUTE : orderBy, ascending != null);
    }
    
    private String getBaseUri(RequestContext request) {
        // Plain concatenation with no separator added between the request base URI and basePath.
        return request.getBaseUri().toString() + basePath;
    }
    
    private String getRelativeUri(RequestContext request, String baseUri) {
            // Strips the /basePath prefix from the request URI, so "/rest/docs" with basePath
            // "rest" becomes "/docs"; a URI without the prefix is returned unchanged.
            String relUri = request.getUri().toString();
            // remove base prefix, if any
            if (relUri.startsWith (fullBasePath)) {
                relUri = relUri.substring (fullBasePath.length());
            }
            return relUri;
    }
	
	private ResponseContext okDocResponse (Base base, Date updated) {
	    // Status 200 variant of the response below.
	    return okDocResponse(base, updated, HttpServletResponse.SC_OK);
	}
	
	private ResponseContext okDocResponse (Base base, Date updated, int code) {
        // The entity tag is computed from the returned document, and Expires 0 with Cache-Control
        // max-age=0 and no-store keeps clients and proxies from caching it.
        return ProviderHelper.returnBase (base, code, updated)
                    .setEntityTag(ProviderHelper.calculateEntityTag(base))
                    .addHeader("Expires", "0")
                    .addHeaders("Cache-Control", "max-age=0", "no-store");
    }
        
	private ResponseContext emptyResponse(RequestContext request, Message msg) {
	    // Answers 204 with the message text as the status reason.
	    return new EmptyResponseContext (HttpServletResponse.SC_NO_CONTENT, msg.toString());
	}

	private ResponseContext textResponse(RequestContext request, int code, String text) {
	    LOG.fine ("Content: " + text);
	    // The text is HTML-escaped, then encoded in the platform default charset, and sent as
	    // text/html.
	    InputStream is = new ByteArrayInputStream(escapeHtml(text).getBytes());
	    return new MediaResponseContext(is, code)
	                                    .addHeader ("Content-Type", "text/html");
	}

	/**
	 * Escapes the five HTML-special characters; "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
	 * All other characters pass through.
	 */
	private static String escapeHtml(String text) {
	    StringBuilder sb = new StringBuilder(text.length());
	    for (int i = 0; i < text.length(); i++) {
	        char c = text.charAt(i);
	        switch (c) {
	            case '<': sb.append("&lt;"); break;
	            case '>': sb.append("&gt;"); break;
	            case '&': sb.append("&amp;"); break;
	            case '"': sb.append("&quot;"); break;
	            case '\'': sb.append("&#39;"); break;
	            default: sb.append(c);
	        }
	    }
	    return sb.toString();
	}
	
    private ResponseContext errorResponse (RESTException ex) {
        // Server errors are logged at SEVERE and client errors at WARNING; the full stack trace
        // appears only when FINE logging is on.
        Level logLevel = ex.isServerError() ? Level.SEVERE : Level.WARNING;
        String prefix = ex.isServerError() ? "Server Error" : "Client Error";
        if (LOG.isLoggable (Level.FINE)) {
            LOG.fine (ExceptionHelper.getStackTraceAsString(ex));
        }
        String msg = ex.getMessage();
        if (msg == null) {
            // A null exception message becomes an empty string in both the log and the error
            // document.
            msg="";
        }
        int code = ex.getCode();
        LOG.log (logLevel, prefix + " " + code + ": " + msg);
        Throwable cause = ex.getCause();
        if (cause != null) {
            LOG.log (logLevel, "Cause: ", cause);
        }
        // Abdera builds the error document carrying the exception's status code and message.
        return ProviderHelper.createErrorResponse(abdera, code, msg);
    }

    private ResponseContext errorResponse (RequestContext request, Throwable t) {
        // Any failure that is not a RESTException is wrapped as a 500 and reported through the
        // same logging path.
        return errorResponse (new RESTException (HttpServletResponse.SC_INTERNAL_SERVER_ERROR, request, t));
    }

    
    /**
     * Reads the stream line by line with the default charset and joins the lines without
     * separators, so "a\nb" yields "ab"; the reader, and so the stream, is closed afterwards.
     */
    private String readStringContent (InputStream is)
        throws Exception {

        BufferedReader br = new BufferedReader (new InputStreamReader (is));
        StringBuilder sb = new StringBuilder ();
        String line = null;
        for (line = br.readLine(); line != null; line = br.readLine()) {
            sb.append (line);
        }
        br.close();
        return sb.toString();
    }
    
}
