/*
 * Declares the Maven repository operations a service offers: building a search index for a
 * repository identified by its guid, on a new thread or the caller's, waiting for such a thread,
 * resolving one artifact's dependency tree against given repositories, and querying an index.
 */
package com.gallerel.repository.maven.osgi;

import com.gallerel.soa.model.MavenRepository;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.queryParser.ParseException;
import org.apache.maven.shared.dependency.tree.DependencyNode;

public interface IRepositoryMavenService{
    void index(String userId, String ssoToken, String mavenRepoGuid, boolean asynchronous)
        throws ParseException ;
    void index(String userId, String ssoToken, String mavenRepoGuid,
               String indexDirToUse, boolean asynchronous)
        throws ParseException ;

    void waitForIndexThreadToFinish(String guid);
    
    DependencyNode resolve(String groupid, String artifactId,
                           String version, String scope,
                           List<MavenRepository> mavenReposToUse) throws ParseException, IOException;

    Iterator<Document> search(String query, MavenRepository mavenRepo);
}
