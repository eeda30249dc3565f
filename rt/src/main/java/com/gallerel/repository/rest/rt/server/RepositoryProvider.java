package com.gallerel.repository.rest.rt.server;

import com.gallerel.repository.rest.RESTException;
import com.gallerel.repository.rest.atom.AtomEntryFactory;
import com.gallerel.repository.rest.rt.atom.AtomFeedFactory;
import com.gallerel.repository.rest.rt.osgi.MessageBundle;
import com.gallerel.repository.util.i18n.Message;
import com.gallerel.soa.security.SecurityService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Logger;

import org.apache.abdera.Abdera;
import org.apache.abdera.protocol.server.CollectionAdapter;
import org.apache.abdera.protocol.server.CollectionInfo;
import org.apache.abdera.protocol.server.Filter;
import org.apache.abdera.protocol.server.Provider;
import org.apache.abdera.protocol.server.RequestContext;
import org.apache.abdera.protocol.server.TargetType;
import org.apache.abdera.protocol.server.WorkspaceInfo;
import org.apache.abdera.protocol.server.filters.MethodOverrideFilter;
import org.apache.abdera.protocol.server.impl.AbstractWorkspaceProvider;
import org.apache.abdera.protocol.server.impl.RegexTargetResolver;
import org.apache.abdera.protocol.server.impl.SimpleCollectionInfo;

/**
 * Atom provider for the repository.
 * <p>
 * A provider is the first object in the request-processing chain.  This
 * class reads incoming request information and calls the required
 * REST adapter to implement the operation.  A provider sets the protocol
 * properties and writes the HTTP response.
 */
public class RepositoryProvider extends AbstractWorkspaceProvider implements Provider {

    private static final ResourceBundle BUNDLE = MessageBundle.getInstance();
    private static final Logger LOG = Logger.getLogger(RepositoryProvider.class.getName());

    private RepositoryAdapter adapter;
    private SecurityService securityService;
    private RESTAdapter restAdapter;
    private AtomFeedFactory feedFactory;
    private AtomEntryFactory entryFactory;
    private String path;
    private String adjustedPath;

    /**
     * Constructor.
     *
     * @param restAdapter The internal support code that implements the REST operations.
     * @param securityService The security service.
     * @param feedFactory An object used by the adaptor when it needs to create feeds.
     * @param entryFactory An object used by the adaptor when it needs to create entries.
     * @param path The server and context root portion of any URI.
     */
    public RepositoryProvider(RESTAdapter restAdapter,
                              SecurityService securityService,
                              AtomFeedFactory feedFactory,
                              AtomEntryFactory entryFactory,
                              String path) {
        this.restAdapter = restAdapter;
        this.securityService = securityService;
        this.feedFactory = feedFactory;
        this.entryFactory = entryFactory;
        this.path = path;
        // Drops the first character of path and appends "/", so "/atom" becomes "atom/". path must
        // be non-empty, or substring throws. The result is joined to base URIs in
        // createCollectionInfo.
        adjustedPath = path.substring(1) + "/";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void init(Abdera abdera, Map<String, String> properties) {
        super.init(abdera, properties);

        LOG.info("Atom servlet path: " + path);

        // path is inserted as regex text, so any regex metacharacters in it act as regex. Segments
        // stop at / # ? or ;. An optional "?query" is captured separately. "collection/id;sub" is
        // resolved as a collection target, not an entry.
        setTargetResolver(new RegexTargetResolver()
                .setPattern(path + "/?(\\?[^#]*)?", TargetType.TYPE_SERVICE)
                .setPattern(path + "/([^/#?;]+)", TargetType.TYPE_COLLECTION, "collection")
                .setPattern(path + "/([^/#?;]+)\\?(.*)", TargetType.TYPE_COLLECTION, "collection", "query")
                .setPattern(path + "/([^/#?;]+)/([^/#?;]+)", TargetType.TYPE_ENTRY, "collection", "id")
                .setPattern(path + "/([^/#?;]+)/([^/#?;]+)\\?(.*)", TargetType.TYPE_ENTRY, "collection", "id", "query")
                .setPattern(path + "/([^/#?;]+)/([^/#?;]+);([^/#?;]+)", TargetType.TYPE_COLLECTION, "collection", "id", "subcollection")
                .setPattern(path + "/([^/#?;]+)/([^/#?;]+);([^/#?;]+)\\?(.*)", TargetType.TYPE_COLLECTION, "collection", "id", "subcollection", "query")
        );

        // Built here rather than in the constructor, so getCollectionAdapter returns null until
        // init has run.
        adapter = new RepositoryAdapter(restAdapter, feedFactory, entryFactory, adjustedPath);

        addFilter(new MethodOverrideFilter());
        addFilter(new AuthFilter(securityService));
        addFilter(new LoggingFilter());

        // Log the collection names
        StringBuilder sb = new StringBuilder();
        for (String name : restAdapter.getCollections()) {
            sb.append("\n    ").append(name).append("   [");
            // Starts as an empty array so that a failed lookup logs "[]" instead of failing the
            // loop.
            String[] accepts = new String[0];
            try {
                accepts = restAdapter.getCollectionAccepts(name);
            } catch (RESTException e) {
                // Ignored; accepts stays empty
            }
            // Comma-joins the accepted types, giving a line such as "items   [a, b]".
            boolean first = true;
            for (String a : accepts) {
                if (!first) {
                    sb.append(", ");
                }
                sb.append(a);
                first = false;
            }
            sb.append("]");
        }
        LOG.info("Atom Collections available: " + sb.toString());
    }

    /**
     * Get the collection that is the target of the current request.
     * <p>
     * This method is called by functions in the parent class which handle
     * the HTTP request.
     *
     * @param request The current request, used to extract some information.
     * @return The collection all operations act on.
     */
    public CollectionAdapter getCollectionAdapter(RequestContext request) {
        // Every collection, entry and subcollection is served by this one adapter; the request is
        // not consulted.
        return adapter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<WorkspaceInfo> getWorkspaces(RequestContext request) {
        List<WorkspaceInfo> workspaces = new ArrayList<WorkspaceInfo>();
        RepositoryWorkspaceInfo workspace = new RepositoryWorkspaceInfo();
        workspace.setTitle(new Message(BUNDLE, "WORKSPACE_TITLE", new Object[0]).toString());
        for (String name : restAdapter.getCollections()) {
            // On a failed lookup, null is passed as the whole varargs array, not as a one-element
            // array.
            String[] accepts = null;
            try {
                accepts = restAdapter.getCollectionAccepts(name);
            } catch (RESTException e) {
                // Ignored; accepts stays null
            }
            CollectionInfo info = createCollectionInfo(request.getBaseUri().toString(), name, accepts);
            workspace.addCollection(info);
            LOG.info("Added \"" + info.getTitle(null) + "\" " + info.getHref(null));
        }
        workspaces.add(workspace);
        return workspaces;
    }

    /**
     * Create an object which describes an Atom connection.
     *
     * @param baseUri The servers base Uri.
     * @param collection The collection name.
     * @param accepts A list of supported mime types.
     * @return The collection information object.
     */
    private CollectionInfo createCollectionInfo(String baseUri, String collection, String ... accepts) {
        return new SimpleCollectionInfo(collection, baseUri + adjustedPath + collection, accepts);
    }
}
