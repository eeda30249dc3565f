/*
 * Resolves one Maven artifact's dependency tree by writing a throwaway pom that declares the given
 * repositories and that single dependency, then driving an embedded Maven over it. After the
 * project is built, each resolved artifact has its packaging read from the .pom beside its local
 * file and a download URL formed from the repository URL recorded by SpiderArtifactResolver plus
 * the default layout path. Both results go into instance maps keyed by groupId+artifactId+version,
 * which traverse then copies onto every node of the dependency tree. Each call that creates an
 * embedder disposes its container before returning.
 */
package com.gallerel.repository.maven.resolve;

import com.gallerel.repository.maven.util.MavenDelegatingLogger;
import com.gallerel.repository.maven.util.MavenUtils;
import com.gallerel.repository.maven.util.SpiderContainerCustomizer;
import com.gallerel.soa.model.MavenRepository;
import com.gallerel.soa.repository.util.InputStreamHelper;
import com.gallerel.soa.repository.util.TempUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.factory.ArtifactFactory;
import org.apache.maven.artifact.handler.ArtifactHandler;
import org.apache.maven.artifact.metadata.ArtifactMetadataSource;
import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.artifact.resolver.ArtifactCollector;
import org.apache.maven.artifact.resolver.filter.ScopeArtifactFilter;
import org.apache.maven.embedder.Configuration;
import org.apache.maven.embedder.ConfigurationValidationResult;
import org.apache.maven.embedder.DefaultConfiguration;
import org.apache.maven.embedder.MavenEmbedder;
import org.apache.maven.embedder.MavenEmbedderException;
import org.apache.maven.model.Model;
import org.apache.maven.profiles.DefaultProfileManager;
import org.apache.maven.profiles.ProfileManager;
import org.apache.maven.project.DefaultProjectBuilderConfiguration;
import org.apache.maven.project.MavenProject;
import org.apache.maven.project.MavenProjectBuilder;
import org.apache.maven.project.ProjectBuildingException;
import org.apache.maven.shared.dependency.tree.DependencyNode;
import org.apache.maven.shared.dependency.tree.DependencyTreeBuilder;
import org.apache.maven.shared.dependency.tree.DependencyTreeBuilderException;
import org.codehaus.plexus.component.repository.exception.ComponentLookupException;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;

public class Resolver {

    private static final Logger LOG = Logger.getLogger(Resolver.class.getName());
    private static final String SCOPE_ALL = "all";

    /**
     * Both maps are filled by resolve and read by traverse; entries persist across calls on the
     * same instance.
     */
    private Map<String, String> artifactDownloadUrlMap = new HashMap<String, String>();
    private Map<String, String> artifactPackagingMap = new HashMap<String, String>();

    public DependencyNode resolve(String configPath,
                                  String groupid,
                                  String artifactId, 
                                  String version,
                                  String scope,
                                  List<MavenRepository> mavenRepos) throws IOException, ComponentLookupException {

        // An unknown scope does not throw here; it ends as a null filter, meaning no scope
        // filtering.
        ScopeArtifactFilter filter = validateScopeAndRetrieveFilter(scope);

        Configuration configuration = null;

        // Creating a vanilla pom for to pass to maven.
        File pomFile = new File(TempUtil.createTempDir(), "pom.xml");

        FileOutputStream fos = new FileOutputStream(pomFile);

        String repositoriesXml = "";
        int count = 0;
        // An empty list writes no repositories element; repositories without a URL are skipped and
        // count advances only for written ones, so ids run repo0, repo1 and so on without gaps.
        // Snapshots are disabled for each.
        if (mavenRepos.size() > 0) {
            repositoriesXml += "<repositories>";

            for(MavenRepository repo: mavenRepos) {

                URI repoUri = repo.getUrl();
                if (repoUri != null) {
                    repositoriesXml += "<repository>"+"<id>repo" + count + "</id>"
                                  +"<name>Maven Repository Switchboard</name>"
                                  +"<layout>default</layout>"
                                  +"<url>"+escapeXml(repoUri.toString()) + "</url>"
                                  +"<snapshots>"+"<enabled>false</enabled>"+"</snapshots>"
                                  +"</repository>";
                    count++;
                }   
            }

            repositoriesXml += "</repositories>";
        }
        
        // Every value goes through escapeXml so characters like & or < cannot break the XML; a
        // null value comes back null and concatenation writes it as the text null.
        String dependency = "<dependencies><dependency><groupId>"+ escapeXml(groupid)
                            +"</groupId>"+"<artifactId>"+escapeXml(artifactId) 
                            +"</artifactId>"+"<version>"+escapeXml(version)
                            +"</version>"+"</dependency>"+"</dependencies>";

        // A fixed wrapper project com.gallerel:it-depo-resolve:1.0 whose content is just the
        // repositories and the one dependency.
        String vanillaPom = "<project xmlns=\"http://maven.apache.org/POM/4.0.0\" "
                            + "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
                            + "xsi:schemaLocation=\"http://maven.apache.org/POM/4.0.0 "
                            + "http://maven.apache.org/maven-v4_0_0.xsd\">"
                            + "<modelVersion>4.0.0</modelVersion>"
                            + "<name>DependencyResolve</name>"
                            + "<artifactId>it-depo-resolve</artifactId>"
                            + "<url>http://wiki.example/docs/</url>"
                            + "<version>1.0</version>" + " <groupId>com.gallerel</groupId>"
                            + repositoriesXml + dependency + "</project>";

        fos.write(vanillaPom.getBytes());
        fos.close();

        // Without a settings path Maven's defaults apply; otherwise the file is used as the user
        // settings. The embedder's class loader is set in both cases.
        if (configPath == null) {
            configuration = new DefaultConfiguration().setClassLoader(MavenEmbedder.class
                .getClassLoader());
            
        } else {
            File configFile = new File(configPath);
            configuration = new DefaultConfiguration().setUserSettingsFile(configFile)
                .setClassLoader(MavenEmbedder.class.getClassLoader());
        }

        configuration.setMavenEmbedderLogger(new MavenDelegatingLogger());

        MavenEmbedder mavenEmbedder = null;

        configuration.setConfigurationCustomizer(new SpiderContainerCustomizer());

        ConfigurationValidationResult validationResult = MavenEmbedder
            .validateConfiguration(configuration);

        // An invalid configuration skips everything below and returns null without building.
        if (validationResult.isValid()) {

            try {
                mavenEmbedder = new MavenEmbedder(configuration);
            } catch (MavenEmbedderException e) {
                LOG.log(Level.FINE, "exception caught", e);
                // Embedder start-up failures reach the caller as an IOException.
                throw new IOException(e);
            }
            MavenProject mavProj = null;
            try {

                ProfileManager profManager = new DefaultProfileManager(mavenEmbedder
                    .getPlexusContainer(), null);

                MavenProjectBuilder mavenProjectBuilder = (MavenProjectBuilder) mavenEmbedder
                    .getPlexusContainer().lookup(MavenProjectBuilder.class.getName());

                // Building the project with dependencies resolves the declared artifact and its
                // dependencies into the local repository, which fills getArtifacts below.
                mavProj = mavenProjectBuilder.buildProjectWithDependencies(pomFile,
                        new DefaultProjectBuilderConfiguration().setLocalRepository(mavenEmbedder.getLocalRepository())
                            .setGlobalProfileManager(profManager)).getProject();

                Set artifacts = mavProj.getArtifacts();

                Iterator i = artifacts.iterator();
                while (i.hasNext()) {
                    Artifact a = (Artifact)i.next();
                    // Packaging must be cached before the URL is built, because getLocation picks
                    // the file extension from artifactPackagingMap.
                    forceRetrievePackagingInfo(a, mavenEmbedder);

                    // When no repository URL is found, concatenation yields e.g.
                    // nullorg/foo/bar/1.0/bar-1.0.jar; traverse recognises this prefix and marks
                    // the artifact unresolved.
                    artifactDownloadUrlMap.put(buildMapId(a), 
                                               getRepositoryUrl(a) + getLocation(a));
                }
            } catch (ProjectBuildingException e) {
                LOG.log(Level.FINE, "exception caught", e);
                // A project that cannot be built still has its container disposed before null is
                // returned.
                mavenEmbedder.getPlexusContainer().dispose();
                return null;
            }

            ArtifactRepository localRepository = mavenEmbedder.getLocalRepository();

            DependencyNode depNode = null;
            try {
                DependencyTreeBuilder dependencyTreeBuilder = 
                        (DependencyTreeBuilder)mavenEmbedder.getPlexusContainer()
                                                            .lookup(DependencyTreeBuilder.ROLE);
                
                ArtifactFactory factory = 
                        (ArtifactFactory)mavenEmbedder.getPlexusContainer()
                                                      .lookup(ArtifactFactory.ROLE);
                
                ArtifactCollector collector =
                        (ArtifactCollector)mavenEmbedder.getPlexusContainer()
                                                        .lookup(ArtifactCollector.class.getName());
                
                ArtifactMetadataSource artifactMetadataSource =
                        (ArtifactMetadataSource)mavenEmbedder.getPlexusContainer()
                                                       .lookup(ArtifactMetadataSource.ROLE);
                
                // The scope filter, null for all scopes, limits which dependencies the tree
                // includes. A failed lookup or tree build is only logged and leaves depNode null.
                depNode = dependencyTreeBuilder.buildDependencyTree(mavProj, 
                                                                    localRepository, 
                                                                    factory, 
                                                                    artifactMetadataSource,
                                                                    filter,
                                                                    collector);            
            } catch (ComponentLookupException e) {
                LOG.log(Level.FINE, "exception caught", e);
            } catch (DependencyTreeBuilderException e) {
                LOG.log(Level.FINE, "exception caught", e);
            } finally {
                // stop the embedder's container, as MavenEmbedder.stop() does
                mavenEmbedder.getPlexusContainer().dispose();
            }
            // traverse ignores a null tree, so a failed tree build returns null.
            traverse(depNode);

            return depNode;
        }
        return null;
    }

    /**
     * Replaces the five XML special characters with entities, e.g. a&b<c becomes a&amp;b&lt;c; all
     * other characters, and null, pass through unchanged.
     */
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&apos;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Null or all gives a null filter, meaning every scope is kept, and a recognised scope gives a
     * ScopeArtifactFilter. Anything else throws inside the try, is logged as SEVERE and also ends
     * as null, so a mistyped scope silently disables filtering.
     */
    private ScopeArtifactFilter validateScopeAndRetrieveFilter(String scope) {

        ScopeArtifactFilter filter = null;
        try {
            if (scope != null && !SCOPE_ALL.equals(scope)) { //default to no filter if unspecified or all.
                 if (!getValidScopeValues().contains(scope)) {
                     throw new IllegalArgumentException(scope);
                 }
                 filter = new ScopeArtifactFilter(scope);
            }
        } catch (Exception e) {
            LOG.log(Level.SEVERE, "Scope value isn't valid", e);
        }

        return filter;
    }

    private List<String> getValidScopeValues() {
        List<String> validScopes = new ArrayList<String>();
        validScopes.add(Artifact.SCOPE_COMPILE);
        validScopes.add(Artifact.SCOPE_IMPORT);
        validScopes.add(Artifact.SCOPE_PROVIDED);
        validScopes.add(Artifact.SCOPE_RUNTIME);
        validScopes.add(Artifact.SCOPE_SYSTEM);
        validScopes.add(Artifact.SCOPE_TEST);
        validScopes.add(SCOPE_ALL);

        return validScopes;   
    }

    /**
     * Concatenates without separators, e.g. org.foo, bar and 1.0 give org.foobar1.0; both maps and
     * traverse rely on this same key.
     */
    private String buildMapId(Artifact a) {
        return a.getGroupId() + a.getArtifactId() + a.getVersion();
    }

    /**
     * Derives the pom name by swapping the file's last extension, e.g. bar-1.0.jar becomes
     * bar-1.0.pom in the same directory, and caches that model's packaging. Parse or read errors
     * are only logged and leave no entry, so getLocation then falls back to the file's own
     * extension.
     */
    private void forceRetrievePackagingInfo(Artifact a,
                             MavenEmbedder mavenEmbedder) {

        try {

            String fileName = a.getFile().getName();
            String pomFileName = fileName.substring(0, fileName.lastIndexOf(".")) + ".pom";

            Model mvnModel = 
                    mavenEmbedder.readModel(new File(a.getFile().getParent(), pomFileName));

            artifactPackagingMap.put(buildMapId(a), mvnModel.getPackaging());

        } catch (XmlPullParserException e) {
            LOG.log(Level.FINE, "exception caught", e);
        } catch (IOException e) {
            LOG.log(Level.FINE, "exception caught", e);
        } // end try
    } // end forceRetrievePackagingInfo

    /**
     * Builds the path in the default Maven layout: group dots become slashes, then artifactId,
     * version and artifactId-version plus extension, e.g. org.foo:bar:1.0 with extension jar gives
     * org/foo/bar/1.0/bar-1.0.jar. With no guessed extension, everything from the last dot of the
     * local file path is used, dot included.
     */
    private String getLocation(Artifact a) {
        // Get the extension to append for the file containing the maven pacakging
        String guessedExt = MavenUtils.guessFileExtensionFromMavenPackaging(artifactPackagingMap
            .get(buildMapId(a)));

        // If have a good guess on the extesion use it, if not try to fallback on
        // current code
        String extension = (guessedExt != null) ? "." + guessedExt : a.getFile().getAbsolutePath()
                .substring(a.getFile().getAbsolutePath().lastIndexOf("."));

        String location = a.getGroupId().replace('.', '/');
        // TODO If we support snapshot repositories this code should check to see
        // if it is stored as a SNAPSHOT and use the timestamped file name.
        location += "/" + a.getArtifactId() + "/" + a.getVersion() + "/";
        location += a.getArtifactId() + "-" + a.getVersion() + (extension);

        return location;
    }

    /*
     * want to get the repository that a resource was downloaded from. we dont have
     * access to the repositories at present time in maven. so will just write it out to disk
     * when we download it using the SpiderArtifactResolver. Read it back from disk understanding
     * that it needs to be re-downloaded to a local disk.
     */
    public static String getRepositoryUrl(Artifact a) throws IOException {

        // Reads the URL from mavenUrl.txt, which SpiderArtifactResolver writes beside each
        // artifact it downloads. No local file gives null; a missing mavenUrl.txt falls back to
        // the artifact's own download URL, returned without the slash handling below.
        String url = null;

        // TODO If we allow for manually add jars we would have to get the
        // repository that was registered,
        //Can't just yank it from maven.
        if (a.getFile() == null) {
            return null;
        }

        //Read the repository url written out to mavenUrl.txt next to the artifact
        FileInputStream fis = null;
        File mavenUrlFile = null;
        try {
            File absoluteDir = a.getFile().getParentFile();
            mavenUrlFile = new File(absoluteDir.getAbsolutePath() + File.separatorChar + "mavenUrl.txt");
            fis = new FileInputStream(mavenUrlFile);
        } catch (FileNotFoundException e) {
            LOG.log(Level.FINE, "exception caught", e);
            // just return repo download might be configured in local settings.xml
            return a.getDownloadUrl();
        }

        if (fis != null) {
            // The whole file is read and decoded with the platform default charset, with no
            // trimming, so its content must be exactly the URL.
            byte[] input = InputStreamHelper.drain(fis);
            fis.close();
            url = new String(input);
        }

        // A trailing slash is added so that appending getLocation yields a path under the
        // repository, e.g. .../maven2 becomes .../maven2/.
        if (url != null && !url.endsWith("/")) {
            url = url + "/";
        }

        return url;
    }
    
    /**
     * Walks the tree depth first, parent before children, applying the cached data to each node's
     * artifact. A node counts as resolved only if a URL was recorded and it does not start with
     * null plus the group path, the form produced when no repository URL was found. Its download
     * URL is replaced, null included, and its handler is wrapped so getPackaging returns the
     * cached packaging, possibly null, while every other method delegates to the old handler.
     */
    public void traverse(DependencyNode depNode){
        
        if (depNode != null) {
            Artifact a = depNode.getArtifact();
            if (a != null) {
                String url = artifactDownloadUrlMap.get(buildMapId(a));
                String groupId = a.getGroupId().replace('.', '/');

                depNode.getArtifact()
                       .setResolved(url != null && !url.startsWith("null" + groupId));
                depNode.getArtifact().setDownloadUrl(url);

                // expose the cached packaging through the artifact handler
                final String packaging = artifactPackagingMap.get(buildMapId(a));
                final ArtifactHandler ah = depNode.getArtifact().getArtifactHandler();
                a.setArtifactHandler(new ArtifactHandler() {

                    public String getClassifier() {
                        return ah.getClassifier();
                    }

                    public String getDirectory() {
                        return ah.getDirectory();
                    }

                    public String getExtension() {
                        return ah.getExtension();
                    }

                    public String getLanguage() {
                        return ah.getLanguage();
                    }

                    public String getPackaging() {
                        return packaging;
                    }

                    public boolean isAddedToClasspath() {
                        return ah.isAddedToClasspath();
                    }

                    public boolean isIncludesDependencies() {
                        return ah.isIncludesDependencies();
                    }
                });
            }
            // Children are visited even for a node without an artifact.
            for (Object obj : depNode.getChildren()) {
                traverse((DependencyNode) obj);
            }
        }
    } // end traverse

}
