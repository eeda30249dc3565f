package com.gallerel.repository.rest.rt.server;

import org.apache.abdera.protocol.server.impl.SimpleWorkspaceInfo;

/**
 * The one workspace of the repository's service document; it lists
 * every collection of the REST adapter (see {@link RepositoryProvider}).
 */
public class RepositoryWorkspaceInfo extends SimpleWorkspaceInfo {
}
