/*
 * Crawls a Maven repository's folder tree over a Wagon connection and writes one Lucene document
 * per artifact found next to a pom file. index builds the artifact repository, embedder and wagon,
 * connects, and hands off to createIndex. createIndex walks folders breadth-first from the root or
 * a chosen subfolder, queues subfolders, and downloads each pom into the embedder's local
 * repository. Each pom is parsed there and turned into a document by processPom and
 * createDocument. Coordinates that are missing from a pom, or left as ${...} placeholders, are
 * worked out from the group/artifact/version/file path layout. The index writer comes from the
 * SearchIndex base class and is closed in a finally block, which also logs a summary.
 */
package com.gallerel.repository.maven.index;

import com.gallerel.repository.maven.util.MavenUtils;
import com.gallerel.repository.search.SearchIndex;
import com.gallerel.soa.model.MavenRepository;
import com.gallerel.soa.repository.util.Out;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.CorruptIndexException;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.queryParser.ParseException;
import org.apache.maven.artifact.Artifact;
import org.apache.maven.artifact.manager.WagonManager;
import org.apache.maven.artifact.repository.ArtifactRepository;
import org.apache.maven.artifact.repository.DefaultArtifactRepository;
import org.apache.maven.artifact.repository.layout.DefaultRepositoryLayout;
import org.apache.maven.embedder.MavenEmbedder;
import org.apache.maven.embedder.MavenEmbedderException;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.Model;
import org.apache.maven.wagon.TransferFailedException;
import org.apache.maven.wagon.Wagon;
import org.apache.maven.wagon.WagonException;
import org.apache.maven.wagon.providers.file.FileWagon;
import org.apache.maven.wagon.repository.Repository;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;

/**
 * We use the Maven embedder to provide us metadata about Maven repository
 * artifacts.
 */
public class Maven2Indexer extends SearchIndex {
    
    private static final Logger LOG = Logger.getLogger(Maven2Indexer.class.getName());
    private static final String TRAILING_SLASH = "/";
    /**
     * File-name suffixes of checksum files, which processPom skips when it searches for the
     * artifact beside a pom.
     */
    private static final String []CHECKSUM_IDS = new String []{"md5", "sha1"};
    private static final String ROOT_DIR = "/";
    /**
     * Listings can include a parent entry; addDirectory excludes names ending in this so the crawl
     * never climbs back up.
     */
    private static final String PARENT_DIR = "../";
    /**
     * Passed to the MavenUtils singleton each time an embedder is created.
     */
    private String mavenSettingsPath;


    /**
     * Create a new Maven2Indexer.
     *
     * @param indexStorageDir the directory location for the Lucene index
     * @param settingsPath the path to the per-user settings.xml file
     */
    public Maven2Indexer(String indexStorageDir, String settingsPath) throws IOException {
        // The base class is given the Lucene index folder; openIndexWriter and closeIndexWriter
        // later work on it.
        super(indexStorageDir);

        mavenSettingsPath = settingsPath;
    }

    /**
     * Indexes the whole repository, starting at the root folder.
     */
    public void index(MavenRepository mavenRepo) throws ParseException {
        index(mavenRepo, null);
    }

    /**
     * Create Lucene documents for each artifact in a repository.
     *
     * @param mavenRepo the repository for which to store models
     */
    public void index(MavenRepository mavenRepo, String specificDirIndex) throws ParseException {
        // Everything below is wrapped so that any failure is logged once and rethrown as an
        // unchecked IllegalStateException, so ParseException is never thrown from here in
        // practice.
        LOG.info("The Indexer may take a while , depending on the size of the repository(s) specified in your configuration");
        String repoURL = mavenRepo.getUrl().toString();
        try {
            ArtifactRepository artifactRepository = new DefaultArtifactRepository(
                mavenRepo.getId(), repoURL, new DefaultRepositoryLayout());

            // this isn't built to work without the maven2 embedder
            MavenEmbedder embedder = createEmbedder();

            // create a wagon repository
            WagonManager wagonManager = embedder.getPlexusContainer().lookup(WagonManager.class);
            // Folder paths in the crawl start with "/", so the base URL loses its trailing slash
            // to avoid a double slash when the two are joined.
            Repository wagonRepository = new Repository(mavenRepo.getId(),removeTrailingSlash(repoURL));
            Wagon wagon = wagonManager.getWagon(wagonRepository);
            // Every later listing and download goes through this one connection, so it must be
            // open before createIndex runs.
            wagon.connect(wagonRepository);
            
            try {
                // create a bespoke index for the artifact
                createIndex(mavenRepo, embedder, artifactRepository, wagon, specificDirIndex);
            } finally {
                // Disconnects whether the crawl finished or threw.
                wagon.disconnect();
            }
        } catch (Exception ex) {
            LOG.log(Level.SEVERE, "Error during indexing", ex); 
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Create an index for a specific repository.
     *
     */
    void createIndex(MavenRepository mavenRepo, MavenEmbedder mavenEmbedder,
            ArtifactRepository artifactRepository, Wagon wagon) {
        createIndex(mavenRepo, mavenEmbedder, artifactRepository, wagon, null);
    }
    
    /**
     * Create an index for a specific repository.
     *
     */
    void createIndex(MavenRepository mavenRepo, MavenEmbedder mavenEmbedder,
            ArtifactRepository artifactRepository, Wagon wagon, String specificDirIndex) {
        // If the writer cannot be opened, nothing is indexed and the summary is not logged,
        // because the finally block below is never reached.
        IndexWriter writer = null;
        try {
            writer = openIndexWriter();
        } catch (IOException ioe) {
            LOG.log(Level.WARNING, "Error opening lucene index writer", ioe);
            return;
        }
        Date startTime = new Date();

        // A mutable holder, so storeDocument can raise the count and the finally block can still
        // read it after an exception.
        Out<Integer> numOfArtifacts = new Out<Integer>(0);
        try {
            LOG.log(Level.INFO, "Commencing index of {0} ({1})", new Object[]{mavenRepo.getName(), mavenRepo.getUrl()});
            
            // A one-element read-only collection holding the repository being indexed, passed
            // through to processPom.
            Collection<ArtifactRepository> artifactRepos = Collections.unmodifiableList(
                Collections.singletonList(artifactRepository));

            String repoURL = removeTrailingSlash(mavenRepo.getUrl().toString());

            String repoGuid = mavenRepo.getGuid();

            // The list is used as a FIFO queue: folders are taken from the front and added at the
            // back, which makes the walk breadth-first.
            List<String> toSearch = initialiseToSearchDir(specificDirIndex);
            Collection<String> alreadySearched = new HashSet<String>();
            Collection<String> visitedPoms = new ArrayList<String>();

            // Starts at 1 so the first log line reports folder 1; the counter is raised before
            // each listing attempt, failed ones included.
            int foldersSearched = 1;
            while (toSearch.size() > 0) {
                String folderPath = toSearch.remove(0);
                
                // Adds one to the queue size to count the folder just taken off it.
                logFolderInfo(foldersSearched, (toSearch.size() + 1),
                        numOfArtifacts.get(), 
                        wagon.getRepository().getUrl()+folderPath.toString());

                // Marked as searched before listing, so a folder that fails to list is not queued
                // again later.
                alreadySearched.add(folderPath);

                Collection<String> fileList = null;
                try {
                    foldersSearched++;
                    fileList = wagon.getFileList(folderPath);
                } catch (Throwable t) {
                    // A timeout only logs the path; other errors include the stack trace only when
                    // FINE logging is on. Either way the folder is skipped and the crawl
                    // continues.
                    if (t.getCause() instanceof SocketTimeoutException) {
                        LOG.log(Level.WARNING, "Timeout reading directory " + repoURL + folderPath);
                    } else if (LOG.isLoggable(Level.FINE)) {
                        LOG.log(Level.WARNING, "Error reading directory " + repoURL + folderPath, t);
                    } else {
                        LOG.log(Level.WARNING, "Error reading directory " + repoURL + folderPath + " - " + t);
                    }
                    continue;
                }

                for (String file : fileList) {
                    String filePath = folderPath+file;

                    // we don't want to search folders that we have already searched
                    if (!alreadySearched.contains(filePath) && !toSearch.contains(filePath)) {
                        // Subfolders are queued here; anything else is treated as a file.
                        boolean isDirectory = addDirectory(file, filePath, toSearch, wagon);
                        if (!isDirectory) {
                            // Only names ending in "pom" are processed, and each pom path once;
                            // every other file is looked at only as a possible artifact inside
                            // processPom.
                            if (!visitedPoms.contains(filePath) && file.endsWith("pom")) {
                                visitedPoms.add(filePath);
                                try {
                                    // Downloads the pom into the embedder's local repository so
                                    // the embedder can read it from disk.
                                    File pom = retrievePom(mavenEmbedder, wagon, folderPath, filePath);

                                    Model model = null;
                                    try {
                                        // A pom that cannot be parsed leaves the model null, and
                                        // processPom then works out all coordinates from the path.
                                        model = mavenEmbedder.readModel(pom);
                                    } catch (XmlPullParserException ex) {
                                        LOG.log(Level.FINE, "Problem reading pom model for " + filePath, ex);
                                    }

                                    // Aggregator poms have no artifact of their own; this continue
                                    // moves on to the next file in the listing.
                                    if ((model != null) && model.getPackaging().equals("pom")) {
                                        // do not index pom modules
                                        continue;
                                    }

                                    Document doc = processPom(repoURL, repoGuid, model, mavenEmbedder,
                                        artifactRepos, filePath, fileList);

                                    // A null document, meaning no artifact was matched, is ignored
                                    // without raising the count.
                                    storeDocument(writer, doc, numOfArtifacts);
                                } catch (Exception ex) {
                                    // Any failure on one pom is logged and the crawl moves on to
                                    // the next file.
                                    if (ex.getCause() instanceof SocketTimeoutException) {
                                        LOG.log(Level.WARNING, "Timeout processing pom " + repoURL + filePath);
                                    } else if (LOG.isLoggable(Level.FINE)) {
                                        LOG.log(Level.WARNING, "Error processing pom " + repoURL + filePath, ex);
                                    } else {
                                        LOG.log(Level.WARNING, "Error processing pom " + repoURL + filePath + " - " + ex);
                                    }
                                }
                            } 
                        }
                    }
                }
            }
        } finally {
            try {
                // Runs even when the crawl throws, so the writer is released and the summary with
                // the partial count is still logged.
                closeIndexWriter();
            } catch (IOException ex) {
                LOG.log(Level.WARNING, "Error closing lucene index writer", ex);
            }
            logIndexingSummary(mavenRepo, startTime, numOfArtifacts.get());
        }
    }

    /**
     * Returns true and queues the path if the entry is a folder. Names ending in "/" count as
     * folders without any network call. For a FileWagon, whose listings may lack the trailing
     * slash, the entry is probed by listing it, and success means it is a folder.
     */
    private boolean addDirectory(String file, String filePath, List<String> toSearch, Wagon wagon) {
        // determine if this file path is actually a directory (based upon 
        // whether we can get a file list from it or not)
        boolean isDirectory = false;
        if (file.endsWith(TRAILING_SLASH) && !file.endsWith(PARENT_DIR)) {
            isDirectory = true;
        } else if (wagon instanceof FileWagon) {
            try {
                // append a trailing slash before listing the path
                filePath = filePath + TRAILING_SLASH;
                wagon.getFileList(filePath);
                isDirectory = true;
            } catch (Exception e) {
                isDirectory = false;
            }
        }

        // if the file path is actually a directory, then add it to the 
        // list of directories to be searched
        if (isDirectory) {
            toSearch.add(filePath);
        }

        return isDirectory;
    }

    /**
     * Adds the document and raises the artifact count; the count changes only after addDocument
     * succeeds.
     */
    private void storeDocument(IndexWriter writer, Document doc, Out<Integer> numOfArtifacts) throws CorruptIndexException, IOException {
        if (doc != null) {
            if (LOG.isLoggable(Level.INFO)) {
                StringBuilder sb = new StringBuilder();
                sb.append("Added document to index:\n");
                for (Object o : doc.getFields()) {
                    // The cast assumes every field in the document is a Field, which holds for
                    // documents built by createDocument.
                    Field f = (Field) o;
                    sb.append("    ").append(f.name()).append(" =\"").append(f.stringValue()).append("\"");
                }
                LOG.info(sb.toString());
            }

            writer.addDocument(doc);
            // Out holds an Integer, so the count is read, increased and stored back.
            numOfArtifacts.set(numOfArtifacts.get() + 1);
        }
    }

    /**
     * Builds the starting queue. Joining folderPath and a file name assumes folders end in "/", so
     * a specificDirIndex such as "org/foo/" should end with one and gives "/org/foo/".
     */
    private List<String> initialiseToSearchDir(String specificDirIndex) {
        List<String> toSearch = new ArrayList<String>();
        if (specificDirIndex == null) {
            toSearch.add(ROOT_DIR);
        } else {
            toSearch.add(ROOT_DIR+specificDirIndex);
        }
        return toSearch;
    }

    private File retrievePom(MavenEmbedder mavenEmbedder, Wagon wagon, String folderPath, String fullPath) throws WagonException {
        // The local copy mirrors the remote layout; for example, pom path
        // "/org/foo/bar/1.0/bar-1.0.pom" is saved under the local repository base folder at that
        // same relative path.
        File mavenRepository = new File(mavenEmbedder.getLocalRepository().getBasedir());
        String abPath = mavenRepository.getAbsolutePath();
        File pomDir = new File(abPath+folderPath);

        File pom = new File(abPath + fullPath);

        try {
            // Listing names can contain segments such as "..", so both paths are resolved and must
            // stay inside the local repository; if not, the download is refused with
            // TransferFailedException.
            if (!isWithin(mavenRepository, pomDir) || !isWithin(mavenRepository, pom)) {
                throw new TransferFailedException("Path " + fullPath + " lies outside the local repository " + abPath);
            }
        } catch (IOException ioe) {
            throw new TransferFailedException("Unable to resolve local path for " + fullPath, ioe);
        }

        // ensures the pom directory is existing , and if not creates it.
        pomDir.mkdirs();

        if (!pom.exists()) {
            pomDir.mkdirs();
        }
        
        // Downloads the remote pom onto the local file, over any copy left from an earlier run.
        wagon.get(fullPath, pom);
        
        return pom;
    }

    /**
     * Compares canonical paths. The base gets a trailing separator before the prefix test, so
     * "/repo2/x" is not counted as inside "/repo", while "/repo" itself and "/repo/x" are.
     */
    private static boolean isWithin(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    private void logIndexingSummary(MavenRepository mavenRepo, Date startTime, int numOfArtifacts) {
        Date endTime = new Date();

        // Elapsed wall-clock time in milliseconds, measured from when createIndex started.
        long totalTime = endTime.getTime() - startTime.getTime();

        LOG.log(Level.INFO, "Completed indexing for {0}", mavenRepo.getName());
        LOG.log(Level.INFO, "Indexed {0} artifacts in {1} ms", new Object[]{numOfArtifacts, totalTime});
    }

    private void logFolderInfo(int foldersSearched,
                               int foldersLeftToSearch,
                               int numOfArtifacts,
                               String folderBeingIndexed) {

        LOG.info("Folders Searched = " + foldersSearched);
        LOG.info("Known folders left to search = " + foldersLeftToSearch);
        LOG.info("Number of artifacts indexed so far = " + numOfArtifacts);
        LOG.info("Indexing " + folderBeingIndexed);
    }

    /**
     * Builds a document for the artifact a pom describes, or returns null if no matching artifact
     * file is in the pom's folder. Each coordinate is taken from the model first, then from the
     * parent, then from the path. A null model means every value comes from the path.
     */
    private Document processPom(String repoURL, String repoGuid,
                                Model inModel, MavenEmbedder mavenEmbedder,
                                Collection<ArtifactRepository> repos, String filePath,
                                Collection<String> fileList) {
        String groupId = null;
        String version = null;
        String packaging = null;
        Collection<Dependency> dependencies = new ArrayList<Dependency>();
        String artifactId = null;

        if (inModel != null) {
            groupId = inModel.getGroupId();
            version = inModel.getVersion();
            packaging = inModel.getPackaging();
            dependencies = inModel.getDependencies();
            artifactId = inModel.getArtifactId();
        }
        
        // A placeholder group ID such as "${project.parent.groupId}" is taken from the path even
        // when a parent is declared.
        if (groupId == null) {
            if (inModel != null && inModel.getParent() != null) {
                groupId = inModel.getParent().getGroupId();
            } else {
                // populate the group id from path
                groupId = getGroupIdFromPath(filePath, groupId);

            }
        } else if (groupId.contains("${") && groupId.contains("}") ) {
           // populate the group id from path
            groupId = getGroupIdFromPath(filePath, groupId);
        }

        // Same rules as groupId: the model's value, else the parent's, else the path. A
        // placeholder version always comes from the path.
        if (version == null) {
            if (inModel != null && inModel.getParent() != null) {
                version = inModel.getParent().getVersion();
            } else {
                version = getVersionFromPath(filePath);
            }
        } else if (version.contains("${") && version.contains("}")) {
           version = getVersionFromPath(filePath);
        }

        // "bundle" packaging produces a jar, and a missing packaging defaults to jar as well.
        if ((packaging == null) || packaging.equals("bundle")) {
            packaging = "jar";
        }

        if (artifactId == null) {
            artifactId = getArtifactIdFromPath(filePath);
        }
             
        Artifact artifact = null;
        // The extension chosen from the packaging is used both as the artifact type and in the
        // file-name guess below.
        String fileExtension = MavenUtils.guessFileExtensionFromMavenPackaging(packaging);

        // jbi-component artifacts get the "installer" classifier; the other two branches make the
        // same call without a classifier.
        if (packaging.equals("jbi-component")) {
            artifact = mavenEmbedder.createArtifactWithClassifier(groupId, artifactId, version,
                                                                  fileExtension, "installer");
        } else if (packaging.equals("jbi-service-assembly")) {
            artifact = mavenEmbedder.createArtifact(groupId, artifactId, version, Artifact.SCOPE_COMPILE,
                                                    fileExtension);
        } else {
            artifact = mavenEmbedder.createArtifact(groupId, artifactId, version, Artifact.SCOPE_COMPILE,
                                                    fileExtension);
        }

        // Takes the pom's file name without ".pom"; for example, "/org/foo/bar/1.0/bar-1.0.pom"
        // gives "bar-1.0".
        int startIndex = filePath.lastIndexOf("/")+1;
        int endIndex = filePath.lastIndexOf(".pom");
        // the artifactId filename, which maybe unrelated to the pom.xml artifact id!!!!
        String fileNoExtention = filePath.substring(startIndex==-1?0:startIndex , endIndex==-1?1:endIndex);
        // With jar packaging the first guess is "bar-1.0.jar", checked against the names in the
        // pom's own folder listing.
        String bestGuess = fileNoExtention+"."+packaging;

        // If that name is not listed, the first file whose name starts with "bar-1.0." and which
        // is not a folder, checksum or pom is used instead, such as "bar-1.0.zip".
        if (!fileList.contains(bestGuess)) {
            // the BestGuess didnt work we have to do some searching.
            for (String name : fileList) {
                if (!name.endsWith(TRAILING_SLASH)) {
                    // this not a dir , what kind of file is it?
                    if (!name.endsWith(CHECKSUM_IDS[0]) && !name.endsWith(CHECKSUM_IDS[1]) &&
                            !name.endsWith("pom")) {

                        // we have to use an artifactId with more than one part
                        // e.g. activemq.xml , activemq,extra.xml , new_file_stuff.xml etc..
                        if (name.startsWith(fileNoExtention+".")) {
                            bestGuess = name;
                            break;
                        }

                    }
                }
            }
        }

        // If neither the guess nor the search found a listed file, or createDocument fails, null
        // is returned and nothing is indexed.
        if (fileList.contains(bestGuess)) {
            String artifactLocation = getArtifactLocation(repoURL, filePath, bestGuess);
            try {
                return createDocument(artifactLocation, artifact, packaging, dependencies, repoGuid);
            } catch (IOException ioe) {
                LOG.warning("Error adding artifact to index : "+groupId+":"+artifact.getArtifactId()+":"+version+"\n "+ioe.toString());
            }
        }
        return null;
    }

    /**
     * Returns the name of the folder that holds the pom; for example,
     * "/org/foo/bar/1.0/bar-1.0.pom" gives "1.0".
     */
    private String getVersionFromPath(String filePath) {
        int endIndex = filePath.lastIndexOf("/");
        String intermPath = filePath.substring(0, endIndex==-1?1:endIndex);

        int startIndex = intermPath.lastIndexOf("/") == -1 ? 0 : intermPath.lastIndexOf("/");

        return filePath.substring(startIndex==-1?0:startIndex+1 , endIndex==-1?0:endIndex);
    }

    /**
     * Takes the pom's file name up to the character before the last place the version appears; for
     * example, "/org/foo/bar/1.0/bar-1.0.pom" with version "1.0" gives "bar".
     */
    private String getArtifactIdFromPath(String filePath) {
        String version = getVersionFromPath(filePath);
        int startIndex = filePath.lastIndexOf("/");
        int endIndex = filePath.lastIndexOf(version);

        return filePath.substring(startIndex + 1 , endIndex - 1 );
    }

    /**
     * Drops the file, version and artifact parts and turns the slashes into dots. For example,
     * "/org/foo/bar/1.0/bar-1.0.pom" gives "org.foo". A path with no "/" returns the groupId
     * argument unchanged.
     */
    private String getGroupIdFromPath(String filePath, String groupId) {
        int index = filePath.lastIndexOf("/");
        if (index != -1) {
            groupId = filePath.substring(0, index);
            // skip the version and the artifact folders
            index = groupId.lastIndexOf("/", groupId.lastIndexOf("/") - 1);
            // When too few folders remain, as with "/bar/1.0/bar-1.0.pom", the found slash is at
            // index 0, so the result stays "/bar/1.0" with slashes.
            if (index > 0) {
                // we need to swap over '/' to '.'
                groupId = filePath.substring(1,index);
                groupId = groupId.replace("/", ".");
            }
        }

        return groupId;
    }

    private String getArtifactLocation(String repoURL, String pomLocation, String artifactName) {
        int breakAt = pomLocation.lastIndexOf('/')+1;
        return repoURL+pomLocation.substring(0 ,breakAt)+artifactName;
    }


    private Document createDocument(String strURL,
                                    Artifact artifact, String artifactPackaging,
                                    Collection<Dependency> deps, String repoGuid) throws IOException {
        

        Document doc = new Document();
        // Every field is stored so it can be shown in results, and all except dependencies are
        // analyzed so they can be searched.
        doc.add(new Field("artifactId", artifact.getArtifactId(), Field.Store.YES,
                          Field.Index.ANALYZED));

        doc.add(new Field("groupId", artifact.getGroupId(), Field.Store.YES, Field.Index.ANALYZED)); 

        doc.add(new Field("version", artifact.getVersion(), Field.Store.YES, Field.Index.ANALYZED)); 

        doc.add(new Field("type", artifact.getType(), Field.Store.YES, Field.Index.ANALYZED)); 

        if (artifactPackaging != null) {
            doc.add(new Field("packaging", artifactPackaging, Field.Store.YES, Field.Index.ANALYZED));
        }

        String classifier = artifact.getClassifier();

        if (classifier != null) {
            doc.add(new Field("classifier", classifier, Field.Store.YES, Field.Index.ANALYZED)); 
        }
        doc.add(new Field("url", strURL, Field.Store.YES, Field.Index.ANALYZED));

        // Each dependency becomes "group:artifact:version:classifier:type:scope," with a trailing
        // comma. A null part appears as the text "null", and no dependencies gives an empty
        // string.
        String dependencies = "";
        for (Dependency dep : deps) { 
            dependencies += dep.getGroupId() + ":"+dep.getArtifactId() + 
                            ":"+dep.getVersion() + ":"+dep.getClassifier()+
                            ":"+dep.getType() + ":"+dep.getScope() + ",";
        }

        // Stored but not indexed, so the list can be read back from a hit but cannot be searched.
        doc.add(new Field("dependencies", dependencies, Field.Store.YES, Field.Index.NO));
        // Records which repository the artifact came from, so documents can be found or filtered
        // by repository GUID.
        doc.add(new Field("mavenRepoGUID", repoGuid, Field.Store.YES, Field.Index.ANALYZED));

        return doc;
    }

    String removeTrailingSlash(String path) {
        if (path.lastIndexOf(TRAILING_SLASH) == (path.length() - 1)) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * Passes the stored settings path to the MavenUtils singleton, which returns an embedder;
     * index calls this once per run.
     */
    private MavenEmbedder createEmbedder() throws MavenEmbedderException {
        return MavenUtils.getInstance().getMavenEmbedder(mavenSettingsPath);
    }
}
